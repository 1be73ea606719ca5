/*
 * Records a video's pixel width and height from its metadata whenever a source is set, and uses
 * them in onMeasure to size the view to the video's aspect ratio. setVideoURI and setVideoPath
 * each read the dimensions with a MediaMetadataRetriever, free it through releaseRetriever and
 * then hand the source to VideoView. If the metadata can't be read, the fields keep their earlier
 * values, which start at 0, and measuring then falls back to the default sizes.
 */
package com.privotix.unityplugin;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.VideoView;

/**
 * VideoView that scales the video to fill the view while keeping its aspect ratio.
 */
public class FillScreenVideoView extends VideoView {
    /**
     * Stays 0 until a source's metadata is read; onMeasure changes the sizes only when both
     * dimensions are positive.
     */
    private int mVideoWidth;
    private int mVideoHeight;

    public FillScreenVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FillScreenVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public FillScreenVideoView(Context context) {
        super(context);
    }

    @Override
    public void setVideoURI(Uri uri) {
        MediaMetadataRetriever mediaMetadataRetriever = null;
        try {
            mediaMetadataRetriever = new MediaMetadataRetriever();
            mediaMetadataRetriever.setDataSource(this.getContext(), uri);
            // Integer.parseInt throws on a null or non-numeric value, and the catch absorbs it.
            mVideoWidth = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            mVideoHeight = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) mediaMetadataRetriever.close();
        } catch(Throwable throwable){
            if(Utile.isDebug()) Log.e("FillScreenVideoView", "setVideoURI, close MediaMetadataRetriever Exception:"+throwable.toString());
        } finally {
            releaseRetriever(mediaMetadataRetriever);
        }
        // The superclass call comes after the metadata read and runs even when that read failed,
        // so playback setup does not depend on it.
        super.setVideoURI(uri);
    }

    @Override
    public void setVideoPath(String path) {
        MediaMetadataRetriever mediaMetadataRetriever = null;
        try {
            mediaMetadataRetriever = new MediaMetadataRetriever();
            mediaMetadataRetriever.setDataSource(path);
            mVideoWidth = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            mVideoHeight = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) mediaMetadataRetriever.close();
        } catch(Throwable throwable){
            if(Utile.isDebug()) Log.e("FillScreenVideoView", "setVideoPath, close MediaMetadataRetriever Exception:"+throwable.toString());
        } finally {
            releaseRetriever(mediaMetadataRetriever);
        }
        super.setVideoPath(path);
    }

    /**
     * Called from the finally blocks, so it runs on every path; errors from release are only
     * logged.
     */
    private static void releaseRetriever(MediaMetadataRetriever retriever) {
        if (retriever == null) return;
        try {
            retriever.release();
        } catch (Throwable throwable) {
            if(Utile.isDebug()) Log.e("FillScreenVideoView", "release MediaMetadataRetriever Exception:"+throwable.toString());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize gives the spec size for EXACTLY and AT_MOST, and the video dimension for
        // UNSPECIFIED.
        int width = getDefaultSize(mVideoWidth, widthMeasureSpec);
        int height = getDefaultSize(mVideoHeight, heightMeasureSpec);
        int size;
        if (0 < mVideoWidth && 0 < mVideoHeight) {
            // Compares the two aspect ratios by cross-multiplying. Example: a 1920x1080 video in a
            // 1000x1000 spec gives 1920*1000 = 1920000, which is more than 1000*1080 = 1080000.
            // The width then becomes 1920*1000/1080 = 1777 and the height stays 1000, so the video
            // fills the height and runs past the view's width.
            size = mVideoWidth * height;
            if (size > width * mVideoHeight) {
                width = mVideoWidth * height / mVideoHeight;
            } else if (size < width * mVideoHeight) {
                // For a video taller than the view, the height is enlarged to match the width
                // instead. Example: 1080x1920 in 1000x1000 gives a height of 1920*1000/1080 =
                // 1777.
                height = mVideoHeight * width / mVideoWidth;
            }
        }
        setMeasuredDimension(width, height);
    }
}
