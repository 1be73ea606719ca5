/*
 * Plays a video file in an endless loop as an Android live wallpaper. Each engine creates a
 * MediaPlayer bound to the wallpaper surface when the surface appears, and releases it when the
 * surface goes away. Visibility changes pause the player or resume it in between. The video file
 * is looked up by reflection on a separate singleton class. The prepared flag is shared between
 * the prepare listener and the visibility handler, so playback is never restarted before
 * preparation has finished.
 */
package com.privotix.unityplugin;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import java.io.File;
import java.lang.reflect.Method;

public class MyVideoWallpaperService extends WallpaperService {
    private static final String TAG = "MyVideoWallpaperService";

    @Override
    public Engine onCreateEngine() {
        return new VideoEngine();
    }

    /**
     * One engine exists per wallpaper instance, and each engine owns its player independently of
     * the others.
     */
    private final class VideoEngine extends Engine {

        /**
         * Null while there is no surface or no usable video file; assigned in createMediaPlayer
         * and cleared in destroyMediaPlayer.
         */
        MediaPlayer mediaPlayer;
        /**
         * Becomes true only in the prepared callback and is reset when the player is released;
         * starting a player before preparation would put it in an invalid state.
         */
        boolean prepared;

        private VideoEngine() {
        }

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);
            isPreview();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            isPreview();
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
            isPreview();
            // The player needs the surface to render into, so it is created here rather than in
            // onCreate.
            createMediaPlayer(holder);
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            isPreview();
            // Releasing here stops the player from rendering into a surface that no longer exists
            // and frees the decoder until the next onSurfaceCreated.
            destroyMediaPlayer();
        }

        //得到MediaPlayer的实例对象
        private void createMediaPlayer(SurfaceHolder holder) {
            try {
                Uri uri;
                // getVideoFile returns null on any lookup failure; a null or missing file leaves
                // mediaPlayer null, and the visibility handler then does nothing.
                File file = getVideoFile(null);
                if (file != null) {
                    if (file.exists()) {
                        uri = Uri.fromFile(file);
                    } else {
                        return;
                    }
                } else {
                    //video file path is null
                    return;
                }

                mediaPlayer = new MediaPlayer();
                mediaPlayer.setSurface(holder.getSurface());
                mediaPlayer.setDataSource(MyVideoWallpaperService.this, uri);
                // The video fills the whole surface with its aspect ratio kept, and whatever
                // overflows the surface is cropped.
                mediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
                mediaPlayer.setLooping(true);
                // prepareAsync returns at once, so playback is started from this listener once
                // decoding is ready.
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        prepared = true;
                        mediaPlayer.start();
                    }
                });
                mediaPlayer.prepareAsync();
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }

        //回收MediaPlayer占用的资源
        private void destroyMediaPlayer() {
            // Does nothing when no player exists, so repeated surface teardowns are harmless; the
            // field is cleared even if stop or release throws.
            if (mediaPlayer != null) {
                try {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }
                    mediaPlayer.release();
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                mediaPlayer = null;
                prepared = false;
            }
        }

        /**
         * Loads the Wallpaper class by name and calls getInstance with the class object as
         * receiver, which succeeds only for a static method. It then calls the public
         * getWallpaperVideoFile(Context) on that instance, passing the given context through; this
         * engine passes null. Any failure, including a returned object that is not a File, is
         * logged in debug builds and yields null.
         */
        private File getVideoFile(Context context) {
            File file = null;
            Object retObj;
            try {
                String className = "com.privotix.unityplugin.Wallpaper";
                Class<?> objClass = Class.forName(className);
                Method method = objClass.getDeclaredMethod("getInstance");
                Object instance = method.invoke(objClass);

                String methodName = "getWallpaperVideoFile";
                Method methodCall = objClass.getMethod(methodName, Context.class); //第一个参数是Method名, 第二个参数是参数类型
                retObj = methodCall.invoke(instance, context);
                if (retObj != null) {
                    file = (File) retObj;
                }
            } catch (Throwable ie) {
                if (Utile.isDebug()) Utile.LogError(TAG + ", VideoEngine, getVideoFile Throwable:" + ie.toString());
            }
            return file;
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            isPreview();
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            isPreview();
            // No player exists when the video file was missing or setup failed.
            if (mediaPlayer == null) {
                return;
            }
            //可见时继续播放，不可见时暂停播放
            try {
                if (visible) {
                    // Before preparation finishes, the prepared listener starts playback itself,
                    // so only a prepared player is restarted here.
                    if (prepared && !mediaPlayer.isPlaying()) {
                        mediaPlayer.start();
                    }
                } else {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                    }
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }

    }
}
