package com.drabevo.vsuite.android.core.util;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

/**
 * Files for the camera and the signature pad. File uris are used (CoreApplication lifts the VM
 * policy that would refuse them), because FormFragment, FlowViewModel and DocumentUploadService
 * read the file's path from the uri.
 */
public class CameraUtil {

    public static final int MEDIA_TYPE_IMAGE = 1;

    /**
     * The uri of a new image file in Pictures/MyCameraApp, or null for another type or when the
     * directory cannot be made.
     */
    public static Uri getOutputMediaFileUri(Context context, int type) {
        if (type != MEDIA_TYPE_IMAGE) {
            return null;
        }

        File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MyCameraApp");
        if (!directory.exists() && !directory.mkdirs()) {
            LogUtil.w("Cannot create directory " + directory);
            return null;
        }

        return Uri.fromFile(new File(directory, "IMG_" + System.currentTimeMillis() + ".jpg"));
    }
}
