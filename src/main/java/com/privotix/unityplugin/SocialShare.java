/*
 * Builds Android share intents for text, one image, several images or one video, and opens a
 * system chooser for them from the stored activity. Every share method follows the same path. It
 * checks the static context, fills an empty title, subject or content with a default, and turns
 * file paths into URIs through AndroidUtile.UriFromFile. It then attaches read grants with
 * AddReadPermission and posts the chooser launch to the UI thread with a fixed request code. When
 * no media URI resolves, each media method falls back to a plain text share, so the constructor
 * must have run with an Activity before any share call.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SocialShare {

    private static final String TAG = "SocialShare";

    /**
     * Gates every Log call in this class and is switched by SocialShareManager.SetDebug, so errors
     * are silent unless it is on.
     */
    private static boolean mDebug = false;
    public static void SetDebug(boolean debug) {
        mDebug = debug;
    }

    /**
     * Static, so each constructor call replaces the context every instance uses. It must be an
     * Activity, because the cast in each share method sits outside its try block and any other
     * context throws to the caller.
     */
    private static Context mContext = null;
    private static SocialShare mSocialShare = null;

    /**
     * Creates the shared instance on first use; the context passed on later calls is ignored, so
     * the first caller decides which context is stored.
     */
    public static SocialShare getInstance(Context context) {

        if (mSocialShare == null) {
            mSocialShare = new SocialShare(context);
        }

        return mSocialShare;
    }

    public SocialShare(Context context) {
        mContext = context;
    }

	/**
	 * Grants the chosen app read access to one URI. The read flag covers the URIs in the intent's
	 * data and ClipData, so the URI is also placed in ClipData to bring the EXTRA_STREAM item
	 * under the grant.
	 */
	private static void AddReadPermission(Intent intent, Uri uri) {
        if ((intent != null) && (uri != null)) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setClipData(ClipData.newRawUri("shared", uri));
        }
    }

    /**
     * Same grant for several URIs. Null entries are skipped; the first non-null URI creates the
     * ClipData and later ones are appended as items, so [null, a, b] yields a clip holding a then
     * b. If every entry is null, the flag is still added but no ClipData is set.
     */
    private static void AddReadPermission(Intent intent, List<Uri> uris) {
        if ((intent != null) && (uris != null) && (!uris.isEmpty())) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            ClipData clipData = null;
            Iterator<Uri> iterator = uris.iterator();
            while(iterator.hasNext()) {
                Uri uri = iterator.next();
                if (uri == null) {
                    continue;
                }

                if (clipData == null) {
                    clipData = ClipData.newRawUri("shared", uri);
                }
                else {
                    clipData.addItem(new ClipData.Item(uri));
                }
            }

            if (clipData != null) {
                intent.setClipData(clipData);
            }
        }			
	}

	/**
	 * Shares plain text through an ACTION_SEND chooser. Null or empty arguments become fixed
	 * defaults, so shareText(null, "", "hi") sends subject "Subject" and text "hi" under the
	 * chooser title "Share Text".
	 */
	public void shareText(String title, String subject, String content) {
        Context context = mContext;
        if (context == null) {
            if (mDebug) {
                Log.e(TAG, "shareText, mContext is null");
            }
            return;
        }

        final Activity activity = (Activity)context;
        if (activity == null) {
            if (mDebug) {
                Log.e(TAG, "shareText, activity is null");
            }
            return;
        }

        if ((title == null) || (title.isEmpty())) {
            title = "Share Text";
        }
        if ((subject == null) || (subject.isEmpty())) {
            subject = "Subject";
        }
        if ((content == null) || (content.isEmpty())) {
            content = "Content";
        }

		// The outer catch covers only building the intent and posting the runnable. The launch
		// runs later on the UI thread, so its failures are caught separately inside the runnable.
		try {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			intent.putExtra(Intent.EXTRA_TEXT, content);
            final String titleF = title;
            // The launch is posted to the activity's UI thread so the method can be called from
            // any thread; request code 35 comes back through onActivityResult.
            activity.runOnUiThread(new Runnable(){
                public void run() {
                    try {
 						activity.startActivityForResult(Intent.createChooser(intent, titleF), 35);
                    }
                    catch(Exception e) {
                        if (mDebug) {
                            Log.e(TAG, "shareText, Throwable: " + e.toString());
                        }
                    }
                }
            });
		}
		catch(Throwable t)	{
            if (mDebug) {
                Log.e(TAG, "shareText, Throwable: " + t.toString());
            }
		}
	}

	/**
	 * Shares one image with subject and text. If imagePath is null, empty or yields no URI, the
	 * intent is sent as text/plain instead, with the same subject and content and no stream.
	 */
	public void shareSingleImage(String title, String subject, String content, String imagePath) {
        Context context = mContext;
        if (context == null) {
            if (mDebug) {
                Log.e(TAG, "shareSingleImage, mContext is null");
            }
            return;
        }

        final Activity activity = (Activity)context;
        if (activity == null) {
            if (mDebug) {
                Log.e(TAG, "shareSingleImage, activity is null");
            }
            return;
        }

        if ((title == null) || (title.isEmpty())) {
            title = "Share Image";
        }
        if ((subject == null) || (subject.isEmpty())) {
            subject = "Subject";
        }
        if ((content == null) || (content.isEmpty())) {
            content = "Content";
        }

		try {
            Uri imageUri = null;
            if ((imagePath != null) && (!imagePath.isEmpty())) {
                // A null result here is not an error; it selects the text-only branch below.
                imageUri = AndroidUtile.UriFromFile(activity, imagePath);
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            if (imageUri != null) {
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_STREAM, imageUri);

                // Without this grant the receiving app gets the URI but cannot open it.
                AddReadPermission(intent, imageUri);
            }
            else {
                intent.setType("text/plain");
            }

			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			intent.putExtra(Intent.EXTRA_TEXT, content);
            final String titleF = title;
            activity.runOnUiThread(new Runnable(){
                public void run() {
                    try {
 						activity.startActivityForResult(Intent.createChooser(intent, titleF), 36);
                    }
                    catch(Exception e) {
                        if (mDebug) {
                            Log.e(TAG, "shareSingleImage, Throwable: " + e.toString());
                        }
                    }
                }
            });
		}
		catch(Throwable t)	{
            if (mDebug) {
                Log.e(TAG, "shareSingleImage, Throwable: " + t.toString());
            }
		}
	}

	/**
	 * Shares several images with ACTION_SEND_MULTIPLE, dropping null or empty paths and paths that
	 * give no URI. For example ["a.png", "", null], with a.png resolving, sends a one-item list,
	 * and a list that resolves to nothing falls back to a text/plain ACTION_SEND.
	 */
	public void shareMultipleImage(String title, String subject, String content, List<String> imagePaths) {
        Context context = mContext;
        if (context == null) {
            if (mDebug) {
                Log.e(TAG, "shareMultipleImage, mContext is null");
            }
            return;
        }

        final Activity activity = (Activity)context;
        if (activity == null) {
            if (mDebug) {
                Log.e(TAG, "shareMultipleImage, activity is null");
            }
            return;
        }

        if ((title == null) || (title.isEmpty())) {
            title = "Share Images";
        }
        if ((subject == null) || (subject.isEmpty())) {
            subject = "Subject";
        }
        if ((content == null) || (content.isEmpty())) {
            content = "Content";
        }

		try {
            ArrayList<Uri> uris = null;
            if ((imagePaths != null) && (imagePaths.size() > 0)) {
                uris = new ArrayList<Uri>();
                for (int i = 0; i < imagePaths.size(); i++) {
                    String imagePath = imagePaths.get(i);
                    if ((imagePath == null) || (imagePath.isEmpty())) {
                        continue;
                    }

                    Uri uri = AndroidUtile.UriFromFile(activity, imagePath);
                    if (uri != null) {
                        uris.add(uri);
                    }
                }
            }

            Intent intent = null;
            if ((uris != null) && (uris.size() > 0)) {
                intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                intent.setType("image/*");
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

                AddReadPermission(intent, uris);
            }
            else {
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");                
            }

			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			intent.putExtra(Intent.EXTRA_TEXT, content);
            // intent is assigned in two branches, so it is not effectively final; this copy is
            // what the anonymous Runnable may capture, and titleF exists for the same reason
            // because title is reassigned above.
            final Intent intentF = intent;
            final String titleF = title;
            activity.runOnUiThread(new Runnable(){
                public void run() {
                    try {
 						activity.startActivityForResult(Intent.createChooser(intentF, titleF), 37);
                    }
                    catch(Exception e) {
                        if (mDebug) {
                            Log.e(TAG, "shareMultipleImage, Throwable: " + e.toString());
                        }
                    }
                }
            });
		}
		catch(Throwable t)	{
            if (mDebug) {
                Log.e(TAG, "shareMultipleImage, Throwable: " + t.toString());
            }
		}
	}

    public void shareVideo(String title, String subject, String content, String videoPath) {
        Context context = mContext;
        if (context == null) {
            if (mDebug) {
                Log.e(TAG, "shareVideo, mContext is null");
            }
            return;
        }

        final Activity activity = (Activity)context;
        if (activity == null) {
            if (mDebug) {
                Log.e(TAG, "shareVideo, activity is null");
            }
            return;
        }

        if ((title == null) || (title.isEmpty())) {
            title = "Share Video";
        }
        if ((subject == null) || (subject.isEmpty())) {
            subject = "Subject";
        }
        if ((content == null) || (content.isEmpty())) {
            content = "Content";
        }

        try {
            Uri videoUri = null;
            if ((videoPath != null) && (!videoPath.isEmpty())) {
                videoUri = AndroidUtile.UriFromFile(activity, videoPath);
            }

            final Intent intent = new Intent(Intent.ACTION_SEND);
            if (videoUri != null) {
                intent.setType("video/*");
                intent.putExtra(Intent.EXTRA_STREAM, videoUri);

                AddReadPermission(intent, videoUri);
            }
            else {
                intent.setType("text/plain");
            }

            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, content);
            final String titleF = title;
            activity.runOnUiThread(new Runnable(){
                public void run() {
                    try {
 						activity.startActivityForResult(Intent.createChooser(intent, titleF), 39);
                    }
                    catch(Exception e) {
                        if (mDebug) {
                            Log.e(TAG, "shareVideo, Throwable: " + e.toString());
                        }
                    }
                }
            });
        }
        catch(Throwable t)  {
            if (mDebug) {
                Log.e(TAG, "shareVideo, Throwable: " + t.toString());
            }
        }
    }

    /**
     * Receives the results forwarded by SocialShareManager.onActivityResult but does nothing with
     * them, so the request codes above reach the game only through the manager's OnShareResult
     * message.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }
}
