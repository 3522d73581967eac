/*
 * Provides two helpers: one uploads a fixed 1x32 gradient as a new GL texture, the other shifts a
 * color's lightness toward the opposite end.
 */
package usage;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.nio.IntBuffer;

import androidx.core.graphics.ColorUtils;

public class TextureUtils {

    public static int createTexture(int filterType) {
        final int[] textures = new int[1];
        // Like the other GLES20 calls here, this needs a current GL context on the calling thread.
        GLES20.glGenTextures(1, textures, 0);
        final int textureId = textures[0];

        // 1x32 black gradient whose alpha fades from nearly opaque to nearly transparent
        final Bitmap bmp = Bitmap.createBitmap(1, 32, Bitmap.Config.ARGB_8888);
        bmp.copyPixelsFromBuffer(IntBuffer.wrap(new int[]{
                -33554432, -33554432, -67108864, -83886080, -100663296,
                -117440512, -150994944, -201326592, -251658240, -318767104, -402653184, -486539264, -603979776,
                -738197504, -872415232, -1023410176, -1191182336, -1392508928, -1593835520, -1828716544, -2080374784,
                1962934272, 1711276032, 1459617792, 1224736768, 973078528, 754974720, 553648128, 369098752, 218103808,
                117440512, 33554432,
        }));

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        // Minification is always linear; only magnification follows the caller's filterType.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, filterType);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bmp, 0);
        // The pixels are already copied into the texture, so the bitmap memory is released right
        // away.
        bmp.recycle();

        return textureId;
    }

    public static int adjustBrightness(int originalColor) {
        float[] hsl = new float[3];
        ColorUtils.colorToHSL(originalColor, hsl);

        // Light colors are halved, mid ones raised by 0.35 and dark ones by 0.65: 0.8 becomes 0.4,
        // 0.4 becomes 0.75, and exactly 0.25 falls to the last branch and becomes 0.9, so
        // lightness never exceeds 0.9.
        if (hsl[2] > 0.5f) {
            hsl[2] *= 0.5f;
        } else if (hsl[2] > 0.25f) {
            hsl[2] += 0.35f;
        } else {
            hsl[2] += 0.65f;
        }

        return ColorUtils.HSLToColor(hsl);
    }

}
