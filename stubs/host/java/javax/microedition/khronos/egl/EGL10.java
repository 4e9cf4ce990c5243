package javax.microedition.khronos.egl;

/**
 * Stand-in for the device's EGL 1.0 interface, on the test classpath ahead of android-all. The real
 * interface's static initializer needs the native GL driver (GLImpl._nativeClassInit), which the
 * host (Robolectric) does not have. Holds the constants and methods that mojo.RenderView uses, with
 * Android's values.
 */
public interface EGL10 extends EGL {
    int EGL_SUCCESS = 12288;
    int EGL_DEPTH_SIZE = 12325;
    int EGL_RED_SIZE = 12324;
    int EGL_CONFIG_CAVEAT = 12327;
    int EGL_SURFACE_TYPE = 12339;
    int EGL_NONE = 12344;
    int EGL_RENDERABLE_TYPE = 12352;
    int EGL_NON_CONFORMANT_CONFIG = 12369;
    int EGL_WINDOW_BIT = 4;

    Object EGL_DEFAULT_DISPLAY = null;
    EGLDisplay EGL_NO_DISPLAY = new EGLDisplay() { };
    EGLContext EGL_NO_CONTEXT = new EGLContext.Context();
    EGLSurface EGL_NO_SURFACE = new EGLSurface() { };

    boolean eglChooseConfig(EGLDisplay display, int[] attribs, EGLConfig[] configs, int size, int[] count);
    EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share, int[] attribs);
    EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window, int[] attribs);
    boolean eglDestroyContext(EGLDisplay display, EGLContext context);
    boolean eglDestroySurface(EGLDisplay display, EGLSurface surface);
    boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value);
    EGLDisplay eglGetDisplay(Object nativeDisplay);
    int eglGetError();
    boolean eglInitialize(EGLDisplay display, int[] version);
    boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context);
    boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface);
    boolean eglTerminate(EGLDisplay display);
}
