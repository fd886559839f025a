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
 * this shadow writes the picture's luma (the NV21 Y plane) as a grey JPEG with the JDK's ImageIO.
 */
@Implements(YuvImage.class)
public class JpegYuvImage {
    @RealObject
    YuvImage real;

    @Implementation
    protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
        BufferedImage image = new BufferedImage(rect.width(), rect.height(), BufferedImage.TYPE_BYTE_GRAY);
        for (int y = 0; y < rect.height(); y++) {
            for (int x = 0; x < rect.width(); x++) {
                image.getRaster().setSample(x, y, 0, real.getYuvData()[(rect.top + y) * real.getWidth() + rect.left + x] & 0xff);
            }
        }
        try {
            return ImageIO.write(image, "jpg", stream);
        } catch (IOException e) {
            return false;
        }
    }
}
