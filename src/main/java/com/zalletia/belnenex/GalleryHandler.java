/*
 * Dispatches gallery messages on the handler's thread to the gallery's scale-or-translate
 * listener, and ignores every code when no listener is set. Code 0 scales and code 1 translates,
 * both using the current image's relative offset; code 1 also passes the image's scale. Code 2
 * refreshes with the pinching flag, and code 3 shows the desktop warning.
 */
package com.zalletia.belnenex;

import android.os.Handler;
import android.os.Message;

class GalleryHandler extends Handler {
    final MyGallery gallery;

    GalleryHandler(MyGallery gallery) {
        this.gallery = gallery;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what != 0) {
            if (msg.what != 1) {
                if (msg.what != 2) {
                    if (msg.what == 3 && this.gallery.scaleOrTranslateListener != null) {
                        this.gallery.scaleOrTranslateListener.showDesktopWarning();
                    }
                } else if (this.gallery.scaleOrTranslateListener != null) {
                    this.gallery.scaleOrTranslateListener.onRefresh(this.gallery.pinching);
                }
            } else if (this.gallery.scaleOrTranslateListener != null) {
                float[] values = this.gallery.currentImage.getRelativeOffset();
                this.gallery.scaleOrTranslateListener.translate(values[0], values[1], this.gallery.currentImage.getScale());
            }
        } else if (this.gallery.scaleOrTranslateListener != null) {
            float[] values = this.gallery.currentImage.getRelativeOffset();
            // For code 0, msg.obj must be a Float holding the requested scale.
            float scale = ((Float) msg.obj).floatValue();
            // Clamps the scale to the range 0.8 to 8.0 before it is passed on, so 10.0 becomes 8.0
            // and 0.5 becomes 0.8.
            if (scale > 8.0f) {
                scale = 8.0f;
            }
            if (scale < 0.8f) {
                scale = 0.8f;
            }
            this.gallery.scaleOrTranslateListener.scale(values[0], values[1], scale);
        }
    }
}
