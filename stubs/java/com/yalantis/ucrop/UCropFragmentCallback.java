/*
 * Stand-in for uCrop's UCropFragmentCallback (com.yalantis:ucrop, in the fork the app uses, where the
 * crop screen is a dialog): how a UCropFragment reports back. The caller dismisses the fragment.
 */
package com.yalantis.ucrop;

public interface UCropFragmentCallback {

    /**
     * The crop ended: mResultCode is Activity.RESULT_OK with the output written, or
     * UCrop.RESULT_ERROR when the image could not be read, cropped or written.
     */
    void onCropFinish(UCropFragment.UCropResult result);

    /**
     * The user left the crop screen (Cancel or Back) without cropping.
     */
    void onCropCancelled();
}
