/*
 * Supplies the third intro slide: a fixed layout with the primary background and accent buttons
 * that the user can always leave. It comes last because TimerAppIntroActivity adds it after the
 * others.
 */
package com.elrivik.wasticker.activities;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import agency.tango.materialintroscreen.SlideFragment;

import com.elrivik.wasticker.R;

public class ThirdSlideFragment extends SlideFragment {

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            return inflater.inflate(R.layout.custom_slide3,container,false);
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
         * Returning true means no check runs before the user leaves this slide.
         */
        @Override
        public boolean canMoveFurther() {
            return true;
        }
    }
