package javax.microedition.khronos.egl;

import javax.microedition.khronos.opengles.GL;

/**
 * Stand-in for EGL's context class, on the test classpath ahead of android-all: getEGL() answers
 * with a stand-in for the device's EGL driver that reports one RGBA 8888 window config and lets
 * every call succeed. Drawing itself goes through android.opengl.GLES11, which the host runs as
 * no-ops.
 */
public abstract class EGLContext {

    private static final EGL10 EGL = new Driver();

    public static EGL getEGL() {
        return EGL;
    }

    public abstract GL getGL();

    /** A context or the "no context" value. */
    static final class Context extends EGLContext {
        @Override
        public GL getGL() {
            return new GL() { };
        }
    }

    /** The driver: one config, every call succeeds. */
    private static final class Driver implements EGL10 {
        private final EGLConfig config = new EGLConfig() { };

        public boolean eglChooseConfig(EGLDisplay display, int[] attribs, EGLConfig[] configs, int size, int[] count) {
            // This reports one config whatever attribs ask for; a real driver counts only the
            // matching ones.
            count[0] = 1;
            if (configs != null && size > 0) {
                configs[0] = config;
            }
            return true;
        }

        public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share, int[] attribs) {
            return new Context();
        }

        public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window, int[] attribs) {
            return new EGLSurface() { };
        }

        public boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
            return true;
        }

        public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
            return true;
        }

        public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
            switch (attribute) {
                case EGL_SURFACE_TYPE: value[0] = EGL_WINDOW_BIT; return true;
                case EGL_RED_SIZE: value[0] = 8; return true;
                // Other attributes give false here, while real EGL answers every valid one.
                default: return false;
            }
        }

        public EGLDisplay eglGetDisplay(Object nativeDisplay) {
            return new EGLDisplay() { };
        }

        public int eglGetError() {
            return EGL_SUCCESS;
        }

        public boolean eglInitialize(EGLDisplay display, int[] version) {
            version[0] = 1;
            version[1] = 0;
            return true;
        }

        public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
            return true;
        }

        public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
            return true;
        }

        public boolean eglTerminate(EGLDisplay display) {
            return true;
        }
    }
}
