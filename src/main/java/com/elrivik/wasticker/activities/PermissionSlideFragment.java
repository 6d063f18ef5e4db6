/*
 * Provides an intro slide that asks for storage write and read permissions and keeps the user on
 * it until both are granted. Pressing the slide's button reaches requestPermissions through the
 * inner click listener, which asks the system for both permissions under request code 23.
 * canMoveFurther checks the live permission state on each call rather than reading the
 * permissionGranted field, which onRequestPermissionsResult sets from the first result only.
 */
package com.elrivik.wasticker.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import agency.tango.materialintroscreen.SlideFragment;

import com.elrivik.wasticker.R;

public class PermissionSlideFragment extends SlideFragment {

    private int requestCode=23;
    boolean permissionGranted=false;
    ImageButton grantButton;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
     View   view = inflater.inflate(R.layout.custom_slide1,container,false);
        grantButton = (ImageButton)view.findViewById(R.id.btn_grant_permission);
        grantButton.setOnClickListener(new PermissionClickListener());
        return view;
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
     * Returns true only when write and read storage permissions are both granted at this moment.
     * Granting just one keeps the user on the slide.
     */
    @Override
    public boolean canMoveFurther() {
        return (ContextCompat.checkSelfPermission(getActivity(),Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
        ContextCompat.checkSelfPermission(getActivity(),Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);

    }

    @Override
    public String cantMoveFurtherErrorMessage() {
        // Text shown when the user tries to leave this slide before canMoveFurther() returns true.
        return "Grant permission to move further";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void requestPermissions() {
        // Both branches request the same storage permissions.
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                    requestCode);
        } else {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                    requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results tagged with any other request code belong to a different request and leave
        // permissionGranted untouched.
        if (requestCode != this.requestCode) {
            return;
        }

        // Only the first entry is checked, which is the write permission given the request order.
        // An empty result array, as from a cancelled request, counts as not granted.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            permissionGranted = true;

        } else {

            permissionGranted = false;
        }
    }

    /**
     * Forwards grant-button presses to requestPermissions.
     */
    class PermissionClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            requestPermissions();
        }
    }
}
