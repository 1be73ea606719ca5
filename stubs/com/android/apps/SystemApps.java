/*
 * Stand-in for the phone's own apps that answer an activity started for a result, as a user who
 * goes along with each would: the system UI's screen capture consent grants a media projection
 * (a token of the system's projection service, whose stop tells the app); the camera writes a
 * photo (a plain 640x480 picture) to the EXTRA_OUTPUT it was given; the gallery picks the newest
 * image of the media store's collection; the crop app writes the centre square of its image,
 * outputX by outputY, to its EXTRA_OUTPUT. A chooser hands on to the first app. The Facebook app,
 * which the start puts on the phone for -Dfacebook.app, answers the SDK's dialogs as that setting
 * says: a post id shares with that id (a game request with it as the request's id, to the request's
 * recipients), "cancel" backs out, "error:<message>" reports that error. The start and the tests
 * deliver the result to the activity that asked.
 */
package com.android.apps;

import android.app.Activity;
import android.app.Instrumentation.ActivityResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.MediaStore;

import com.facebook.internal.FacebookDialogBase;

import java.io.InputStream;
import java.io.OutputStream;

public class SystemApps {
    /** The consent's result extra that carries the projection (MediaProjectionManager's). */
    public static final String EXTRA_MEDIA_PROJECTION = "android.media.projection.extra.EXTRA_MEDIA_PROJECTION";

    /** The result the phone's app gives for the request, or null when no app of the phone takes it. */
    public static ActivityResult answer(Context context, Intent request) throws Exception {
        if (Intent.ACTION_CHOOSER.equals(request.getAction())) {
            request = request.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        }
        ComponentName component = request.getComponent();
        if (component != null && component.getClassName().endsWith("MediaProjectionPermissionActivity")) {
            return new ActivityResult(Activity.RESULT_OK, new Intent().putExtra(EXTRA_MEDIA_PROJECTION, new Projection().asBinder()));
        }
        if (MediaStore.ACTION_IMAGE_CAPTURE.equals(request.getAction())) {
            Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(photo);
            canvas.drawColor(Color.rgb(40, 110, 200));
            Paint sun = new Paint();
            sun.setColor(Color.YELLOW);
            canvas.drawCircle(480, 140, 70, sun);
            write(context, photo, request.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class));
            return new ActivityResult(Activity.RESULT_OK, null);
        }
        if (Intent.ACTION_PICK.equals(request.getAction()) && request.getData() != null) {
            try (Cursor c = context.getContentResolver().query(request.getData(), new String[]{"_id"}, null, null, "date_added desc")) {
                if (c == null || !c.moveToFirst()) {
                    return new ActivityResult(Activity.RESULT_CANCELED, null);
                }
                return new ActivityResult(Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(request.getData(), c.getString(0))));
            }
        }
        String facebook = System.getProperty("facebook.app");
        if (FacebookDialogBase.ACTION.equals(request.getAction()) && facebook != null) {
            if (facebook.equals("cancel")) {
                return new ActivityResult(Activity.RESULT_CANCELED, null);
            }
            if (facebook.startsWith("error:")) {
                return new ActivityResult(Activity.RESULT_OK, new Intent().putExtra("error", facebook.substring(6)));
            }
            Bundle params = request.getBundleExtra("params");
            return new ActivityResult(Activity.RESULT_OK, "apprequests".equals(request.getStringExtra("method"))
                    ? new Intent().putExtra("request", facebook).putStringArrayListExtra("to", params.getStringArrayList("to"))
                    : new Intent().putExtra("postId", facebook));
        }
        if ("com.android.camera.action.CROP".equals(request.getAction())) {
            Bitmap image;
            try (InputStream in = context.getContentResolver().openInputStream(request.getData())) {
                image = BitmapFactory.decodeStream(in);
            }
            if (image == null) {
                return new ActivityResult(Activity.RESULT_CANCELED, null);
            }
            int side = Math.min(image.getWidth(), image.getHeight());
            Bitmap square = Bitmap.createBitmap(image, (image.getWidth() - side) / 2, (image.getHeight() - side) / 2, side, side);
            int size = request.getIntExtra("outputX", side);
            write(context, Bitmap.createScaledBitmap(square, size, request.getIntExtra("outputY", size), true),
                    request.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class));
            return new ActivityResult(Activity.RESULT_OK, null);
        }
        return null;
    }

    private static void write(Context context, Bitmap bitmap, Uri output) throws Exception {
        try (OutputStream out = context.getContentResolver().openOutputStream(output)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** The system's media projection that the consent grants: it may project video until stopped. */
    static class Projection extends IMediaProjection.Stub {
        private IMediaProjectionCallback callback;
        private boolean valid = true;

        @Override
        public void start(IMediaProjectionCallback callback) {
            this.callback = callback;
        }

        @Override
        public void stop() throws RemoteException {
            if (valid) {
                valid = false;
                callback.onStop();
            }
        }

        @Override
        public boolean canProjectAudio() {
            return false;
        }

        @Override
        public boolean canProjectVideo() {
            return true;
        }

        @Override
        public boolean canProjectSecureVideo() {
            return false;
        }

        @Override
        public int applyVirtualDisplayFlags(int flags) {
            return flags;
        }

        @Override
        public void registerCallback(IMediaProjectionCallback callback) {
            this.callback = callback;
        }

        @Override
        public void unregisterCallback(IMediaProjectionCallback callback) {
        }

        @Override
        public android.app.ActivityOptions.LaunchCookie getLaunchCookie() {
            return null;
        }

        @Override
        public int getTaskId() {
            return -1;
        }

        @Override
        public void setLaunchCookie(android.app.ActivityOptions.LaunchCookie cookie) {
        }

        @Override
        public void setTaskId(int taskId) {
        }

        @Override
        public boolean isValid() {
            return valid;
        }

        @Override
        public void notifyVirtualDisplayCreated(int displayId) {
        }
    }
}
