/*
 * Wraps the library's Crop builder. of creates it, the with and as methods change it and return
 * this for chaining, and start launches its intent for a result. pickImage opens any app that
 * answers ACTION_GET_CONTENT for images, and shows the library's error toast when no app can.
 * getOutput and getError read the result Intent with the library's own helpers.
 */
package com.vellatra.teacher.weight.crop;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

/**
 * Picking and cropping an image, handed on to android-crop (com.soundcloud.android.crop), whose
 * CropImageActivity does the cropping; this adds the androidx Fragment entry points the app uses.
 * Results come back with REQUEST_PICK / REQUEST_CROP; a failed crop returns result code 404 with the error.
 */
public class Crop {
    /**
     * Same codes as the library's, so a result handler can compare against either class.
     */
    public static final int REQUEST_CROP = com.soundcloud.android.crop.Crop.REQUEST_CROP;
    public static final int REQUEST_PICK = com.soundcloud.android.crop.Crop.REQUEST_PICK;

    private final com.soundcloud.android.crop.Crop crop;

    private Crop(Uri source, Uri destination) {
        crop = com.soundcloud.android.crop.Crop.of(source, destination);
    }

    public static Crop of(Uri source, Uri destination) {
        return new Crop(source, destination);
    }

    public Crop withAspect(int x, int y) {
        crop.withAspect(x, y);
        return this;
    }

    public Crop asSquare() {
        crop.asSquare();
        return this;
    }

    public Crop withMaxSize(int width, int height) {
        crop.withMaxSize(width, height);
        return this;
    }

    public void start(Activity activity) {
        activity.startActivityForResult(crop.getIntent(activity), REQUEST_CROP);
    }

    public void start(Context context, Fragment fragment) {
        // The intent is built from the context, but the fragment receives the result in its own
        // onActivityResult.
        fragment.startActivityForResult(crop.getIntent(context), REQUEST_CROP);
    }

    public static Uri getOutput(Intent result) {
        return com.soundcloud.android.crop.Crop.getOutput(result);
    }

    public static Throwable getError(Intent result) {
        return com.soundcloud.android.crop.Crop.getError(result);
    }

    public static void pickImage(Activity activity) {
        try {
            activity.startActivityForResult(imagePicker(), REQUEST_PICK);
        } catch (ActivityNotFoundException e) {
            pickError(activity);
        }
    }

    public static void pickImage(Context context, Fragment fragment) {
        try {
            fragment.startActivityForResult(imagePicker(), REQUEST_PICK);
        } catch (ActivityNotFoundException e) {
            pickError(context);
        }
    }

    private static Intent imagePicker() {
        return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
    }

    private static void pickError(Context context) {
        Toast.makeText(context, com.soundcloud.android.crop.R.string.crop__pick_error, Toast.LENGTH_SHORT).show();
    }
}
