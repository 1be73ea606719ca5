package com.privotix.unityplugin.images2mp4;

import android.graphics.Bitmap;

import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.io.File;
import java.io.IOException;

/**
 * Encodes bitmaps, one frame each, into an H.264 MP4 file at a fixed frame rate. finish() writes
 * the file's index; a file that is not finished cannot be played.
 */
public class SequenceEncoder {
    private final org.jcodec.api.SequenceEncoder mEncoder;

    public SequenceEncoder(File out, int fps) throws IOException {
        mEncoder = org.jcodec.api.SequenceEncoder.createSequenceEncoder(out, fps);
    }

    public void encodeImage(Bitmap bitmap) throws IOException {
        mEncoder.encodeNativeFrame(toPicture(bitmap));
    }

    public void finish() throws IOException {
        mEncoder.finish();
    }

    /** The bitmap's pixels as an RGB picture, each channel shifted to -128..127 as jcodec keeps it. */
    private static Picture toPicture(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        Picture picture = Picture.create(width, height, ColorSpace.RGB);
        byte[] data = picture.getPlaneData(0);
        for (int i = 0, o = 0; i < pixels.length; i++) {
            int color = pixels[i];
            data[o++] = (byte) (((color >> 16) & 0xff) - 128);
            data[o++] = (byte) (((color >> 8) & 0xff) - 128);
            data[o++] = (byte) ((color & 0xff) - 128);
        }
        return picture;
    }
}
