package net.calrinex.liveoperator;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's missing GPU part: Robolectric has no EGL natives, so this host offers no display and
 * no configurations, and the image cropper falls back to its default texture size.
 */
@Implements(className = "com.google.android.gles_jni.EGLImpl")
public class ShadowEGLImpl {

    @Implementation
    protected static void __staticInitializer__() {}

    @Implementation
    protected EGLDisplay eglGetDisplay(Object display) {
        return null;
    }

    @Implementation
    protected boolean eglInitialize(EGLDisplay display, int[] version) {
        return false;
    }

    @Implementation
    protected boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int size, int[] count) {
        count[0] = 0;
        return false;
    }

    @Implementation
    protected boolean eglTerminate(EGLDisplay display) {
        return true;
    }
}
