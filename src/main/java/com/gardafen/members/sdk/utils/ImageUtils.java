package com.gardafen.members.sdk.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.widget.ImageView;

import androidx.exifinterface.media.ExifInterface;

import app.ui.TdLog;

import java.io.IOException;
import java.io.InputStream;

/**
 * Bitmap decoding with EXIF orientation, and the small OpenGL helpers of the texture views.
 */
public final class ImageUtils {

    /** Decoded images are sampled down to about this many pixels on their longer side. */
    private static final int MAX_DECODE_SIZE = 2048;

    private ImageUtils() {
    }

    public static Bitmap decodeBitmapFromUri(Context context, Uri uri) {
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(input, null, bounds);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight);
            try (InputStream again = context.getContentResolver().openInputStream(uri)) {
                return BitmapFactory.decodeStream(again, null, options);
            }
        } catch (IOException | SecurityException e) {
            TdLog.logError(ImageUtils.class, "decodeBitmapFromUri: " + e.getMessage());
            return null;
        }
    }

    public static Bitmap decodeSampledBitmap(Context context, String path) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight);
        return BitmapFactory.decodeFile(path, options);
    }

    private static int sampleSize(int width, int height) {
        int sample = 1;
        while (Math.max(width, height) / sample > MAX_DECODE_SIZE) {
            sample *= 2;
        }
        return sample;
    }

    public static ExifInterface readExifFromUri(Context context, Uri uri) {
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            return input == null ? null : new ExifInterface(input);
        } catch (IOException | SecurityException e) {
            return null;
        }
    }

    public static ExifInterface readExifFromPath(String path) {
        try {
            return new ExifInterface(path);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Shows the bitmap upright (turned by its EXIF orientation), scaled down so its longer side
     * is at most maxSize. False when there is no bitmap.
     */
    public static boolean setRotatedBitmapToView(int maxSize, Bitmap bitmap, ExifInterface exif, ImageView imageView) {
        if (bitmap == null) {
            return false;
        }
        Matrix matrix = new Matrix();
        if (exif != null) {
            matrix.postRotate(exif.getRotationDegrees());
            if (exif.isFlipped()) {
                matrix.postScale(-1, 1);
            }
        }
        float scale = Math.min(1f, (float) maxSize / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        matrix.postScale(scale, scale);
        imageView.setImageBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true));
        return true;
    }

    /** The smallest power of two at least size, but not above max. */
    public static int choosePowerOfTwoSize(float size, int max) {
        int value = 1;
        while (value < size && value < max) {
            value *= 2;
        }
        return Math.min(value, max);
    }

    public static int getMaxTextureSize() {
        int[] size = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, size, 0);
        return size[0] > 0 ? size[0] : 2048;
    }

    public static int compileVertexShader(String source) {
        return compileShader(GLES20.GL_VERTEX_SHADER, source);
    }

    public static int compileFragmentShader(String source) {
        return compileShader(GLES20.GL_FRAGMENT_SHADER, source);
    }

    private static int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            TdLog.logError(ImageUtils.class, "shader compile failed: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    public static int createProgram(int vertexShader, int fragmentShader) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] == 0) {
            TdLog.logError(ImageUtils.class, "program link failed: " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }

    /** A new external (OES) texture, as a SurfaceTexture draws into, bound on the given unit (GL_TEXTURE0...). */
    public static int createTexture(int textureUnit) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glActiveTexture(textureUnit);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return textures[0];
    }
}
