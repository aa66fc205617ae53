package net.calrinex.liveoperator;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's missing GPU part: the image cropper asks EGL for the maximum texture size, but
 * javax.microedition.khronos.egl is never loaded into Robolectric's sandbox (a "javax." package),
 * so EGL's native part cannot be shadowed; the cropper gets its default size (2048) instead.
 */
@Implements(className = "com.canhub.cropper.BitmapUtils", isInAndroidSdk = false)
public class ShadowCropperBitmapUtils {

    /**
     * Replaces the EGL query: every call gets 2048, whatever the host.
     */
    @Implementation
    protected int getMaxTextureSize() {
        return 2048;
    }
}
