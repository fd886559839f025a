package com.zalletia.emylive;

import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/**
 * For tests: Robolectric has no JPEG encoder behind YuvImage (compressToJpeg writes nothing), so
 * this shadow turns the NV21 picture into a JPEG with the JDK's ImageIO.
 */
@Implements(YuvImage.class)
public class JpegYuvImage {
    @RealObject
    YuvImage real;

    @Implementation
    protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
        int w = rect.width(), h = rect.height(), frame = real.getWidth() * real.getHeight();
        byte[] nv21 = real.getYuvData();
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int px = rect.left + x, py = rect.top + y;
                int lum = (nv21[py * real.getWidth() + px] & 0xff) - 16;
                int uv = frame + (py / 2) * real.getWidth() + (px & ~1);
                int v = (nv21[uv] & 0xff) - 128, u = (nv21[uv + 1] & 0xff) - 128;
                int r = clamp(1.164 * lum + 1.596 * v), g = clamp(1.164 * lum - 0.392 * u - 0.813 * v),
                        b = clamp(1.164 * lum + 2.017 * u);
                image.setRGB(x, y, (r << 16) | (g << 8) | b);
            }
        }
        try {
            return ImageIO.write(image, "jpg", stream);
        } catch (IOException e) {
            return false;
        }
    }

    private static int clamp(double c) {
        return (int) Math.max(0, Math.min(255, c));
    }
}
