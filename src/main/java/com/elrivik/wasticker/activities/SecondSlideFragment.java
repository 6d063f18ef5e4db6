/*
 * Supplies the second intro slide, inflating a fixed layout with the app's primary background and
 * accent buttons, and never stops the user from moving on.
 */
package com.elrivik.wasticker.activities;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import agency.tango.materialintroscreen.SlideFragment;

import com.elrivik.wasticker.R;

public class SecondSlideFragment extends SlideFragment{
    @Nullable
    @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.custom_slide2,container,false);
    }

    @Override
    public int backgroundColor() {
        return R.color.colorPrimary;
    }

    @Override
    public int buttonsColor() {
        return R.color.colorAccent;
    }

    /**
     * No condition applies here, so the user can always advance past this slide.
     */
    @Override
    public boolean canMoveFurther() {
        return true;
    }
}
