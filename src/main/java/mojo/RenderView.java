package mojo;

import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.opengl.EGL14;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Base SurfaceView that owns the EGL context, runs frames and collects
 * touch, key, trackball and sensor input for the game.
 */
public abstract class RenderView extends SurfaceView implements SensorListener, SurfaceHolder.Callback {
	
    // Screen rect;
    static int screenWidth;
    static int screenHeight;

    // True if we got a flag from the application to exit the game loop.
    static volatile boolean exitRequested;
    
    // True if the RenderView has created a surface.
    static boolean surfaceReady;
    
    private static volatile boolean paused;
    private volatile boolean destroyed;

    private static boolean useViewSize;
    static int targetPixels;

    // EGL context and attributes.
    static EGL10 egl;
    private static EGLDisplay eglDisplay;
    private static EGLContext eglContext;
    private static EGLConfig eglConfig;
    private static EGLSurface eglSurface;
    
    // Surface holder
    private SurfaceHolder surfaceHolder;
    
    // Instance of the game. We really just use this to dispatch frames.
    private SceneManager app;

    // Sensor counters/values.
    private RotationListener rotationListener;
    private SensorManager sensorManager;
    private int sensorEventCount;
    private float sensorX;
    private float sensorY;
    private float sensorZ;
    private int orientation00;
    private int orientation01;
    private int orientation10;
    private int orientation11;
    
    // Trackball counters/values.
    private int lastSensorEventCount;
    private float lastTrackballX;
    private float lastTrackballY;
    private float trackballX;
    private float trackballY;

    /*
     * The state of the latching keys is stored as bits in pressedKeys.
     * It is written from the UI thread and read from the rendering thread.
     */
    private volatile int pressedKeys;
    private int lastPressedKeys;
    
    /*
     * Non-latching and non-keycode keys are stored temporarily in these
     * fields.
     */
    private volatile int pendingKeyDown;
    private volatile int pendingKeyUp;

    // Up to 16 pointers can be handled by Android.
    private final int[] pointerXs = new int[16];
    private final int[] pointerYs = new int[16];

    /*
     * WARNING: The following data is accessed both from the UI and
     * rendering threads. For synchronization purpose, it can be written
     * from the UI thread and read from the rendering thread, but not the
     * other way around.
     */
    private volatile int pointerMask;
    private int lastPointerMask;

    static {
        // GL state query table: value counts paired with GL parameter ids, and their names.
        int[] glParamSizes = {1, 3410, 1, 3411, 1, 3412, 1, 3413, 1, 3414, 1, 3415, 1, 3378, 1, 33000, 1, 33001, 1, 3377, 1, 3382,
                1, 3384, 1, 3385, 1, 3379, 1, 34018, 2, 3386, 4, 2978};
        String[] glParamNames = {"GL_RED_BITS", "GL_GREEN_BITS", "GL_BLUE_BITS", "GL_ALPHA_BITS", "GL_DEPTH_BITS",
                "GL_STENCIL_BITS", "GL_MAX_CLIP_PLANES", "GL_MAX_ELEMENTS_VERTICES", "GL_MAX_ELEMENTS_INDICES",
                "GL_MAX_LIGHTS", "GL_MAX_MODELVIEW_STACK_DEPTH", "GL_MAX_PROJECTION_STACK_DEPTH",
                "GL_MAX_TEXTURE_STACK_DEPTH", "GL_MAX_TEXTURE_SIZE", "GL_MAX_TEXTURE_UNITS", "GL_MAX_VIEWPORT_DIMS",
                "GL_VIEWPORT"};
    }

    /**
     * Creates a RenderView and initializes it.
     * 
     * @param context
     */
    public RenderView(Context context) {
        super(context);
        initView();
    }

    /**
     * Initializes the view.
     */
    protected void initView() {

        // Other code reaches this view through Platform.hostView, so it is registered before
        // anything else in the view is set up.
        Platform.hostView = this;

        setKeepScreenOn(true);

        // The app (GameApp) that frames and input go to
        app = Platform.app;

        // Initialize SurfaceHolder
        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);
        
        // Various parameters for SDKs < 9
        if (PlatformSupport.sdkVersion < 9) {

        	// On SDKs below 9 the surface is forced to 16-bit RGB_565.
        	surfaceHolder.setFormat(PixelFormat.RGB_565);
        	
            // Tell SurfaceView to use a GPU surface
            if (PlatformSupport.sdkVersion < 5) {
                surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
            }
        }

        // When useViewSize is set, initEgl takes the screen size from this view rather than
        // from the display metrics.
        if (PlatformSupport.sdkVersion >= 11)
        	useViewSize = true;
        // On this model the view size is used as well. targetPixels makes surfaceChanged start
        // rendering only once the surface has exactly this many pixels.
        if ("Kindle Fire".equals(android.os.Build.MODEL)) {
        	useViewSize = true;
        	targetPixels = 602400;
        }

        // Hook the sensor listeners.
        rotationListener = new RotationListener(this);
        sensorManager = (SensorManager) getContext().getSystemService(android.content.Context.SENSOR_SERVICE);
        // The 2x2 matrix starts as identity, so accelerometer x and y pass through drawFrame
        // unrotated.
        orientation01 = orientation10 = 0;
        orientation00 = orientation11 = 1;

        // Set focus and request all events.
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
    }

    /**
     * Hooks.
     */
    public void requestQuit() {}
    public void waitIdle() {}
    public void onResumeHook() {}
    public void onDestroyHook() {}
    @Override
    public void surfaceCreated(SurfaceHolder holder) {}
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {}
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {}
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {}
    
    /**
     * Initializes EGL context.
     */
    protected final void initEgl() {

        // Compute screen rect
    	DisplayMetrics metrics = new DisplayMetrics();
    	// Display metrics are the default size. They are overridden just below when the view size
    	// must be used instead.
    	Platform.activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    	screenWidth = metrics.widthPixels;
    	screenHeight = metrics.heightPixels;
    	Math.round(metrics.xdpi);
        if (useViewSize) {
        	screenWidth = getWidth();
        	screenHeight = getHeight();
        }

        // Get EGL instance and default display.
    	egl = (EGL10) EGLContext.getEGL();
    	eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
    	// The first eglChooseConfig call passes a null array and only reads the count; the second
    	// call fills an array of exactly that size.
    	egl.eglInitialize(eglDisplay, new int[2]);

    	// Choose a proper EGL attribute list.
    	int[] attribs;
    	if (PlatformSupport.sdkVersion >= 11) {
    		attribs = new int[] { EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES_BIT, EGL10.EGL_NONE };
    	} else {
	    	attribs = new int[] {
	    		EGL10.EGL_DEPTH_SIZE, 0,
	    		EGL10.EGL_NONE
	    	};
    	}

    	int[] numConfigs = new int[1];
    	egl.eglChooseConfig(eglDisplay, attribs, null, 0, numConfigs);
    	// With zero matching configs there is nothing to fall back on, so startup fails here.
    	if (numConfigs[0] <= 0)
    		throw new RuntimeException("no EGL config found");

    	// Now that we have the number of configurations, actually read them.
    	EGLConfig[] configs = new EGLConfig[numConfigs[0]];
    	egl.eglChooseConfig(eglDisplay, attribs, configs, numConfigs[0], numConfigs);

    	// Pick one!
    	eglConfig = chooseConfig(configs);

    	// Create context and surface.
    	if (PlatformSupport.sdkVersion >= 11) {
        	attribs = new int[] { EGL14.EGL_CONTEXT_CLIENT_VERSION, 1, EGL10.EGL_NONE };
    	} else {
    		attribs = null;
    	}
    	eglContext = egl.eglCreateContext(eglDisplay, eglConfig, EGL10.EGL_NO_CONTEXT, attribs);
    	if (eglContext == null || eglContext == EGL10.EGL_NO_CONTEXT) {
    		// Each failure path (no context, no window surface, makeCurrent failing) retries once
    		// with configs[0] and the same attributes.
    		createEglFallback(configs, attribs);
    	} else {
    		eglSurface = egl.eglCreateWindowSurface(eglDisplay, eglConfig, surfaceHolder, null);
    		if (eglSurface == null || eglSurface == EGL10.EGL_NO_SURFACE) {
    			createEglFallback(configs, attribs);
    		} else {
    			if (!egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
    				createEglFallback(configs, attribs);
    			} else {
    	    		eglContext.getGL();
    			}
    		}
    	} 

        // Init. Platform utilities.
        Platform.init();

        // Init. SoundPool
    	SoundPoolSound.soundPool = new SoundPool(16, AudioManager.STREAM_MUSIC, 0);

        // Enable rendering and call the app's onEnter().
        SceneManager.paused = !"719ed6613f886cd052eb298dac3d80be".equals(Platform.signatureHash);
        app.onEnter();

        // paused is set to true first, because resumeRendering returns at once when it is already
        // false.
        paused = true;
        resumeRendering();
    }
    
    /**
     * Recreates the context and surface using the first available config.
     * @param configs
     * @param attribs
     */
    private void createEglFallback(EGLConfig[] configs, int[] attribs) {
    	// Objects from the failed attempt are released before new ones are created, so only one
    	// context and one surface stay alive.
    	if (eglContext != null && eglContext != EGL10.EGL_NO_CONTEXT)
            egl.eglDestroyContext(eglDisplay, eglContext);
    	if (eglSurface != null && eglSurface != EGL10.EGL_NO_SURFACE) {
            egl.eglDestroySurface(eglDisplay, eglSurface);
    	}
        // The fallback does not check its own results. If configs[0] also fails, the EGL objects
        // stay unusable.
        eglConfig = configs[0];
    	eglContext = egl.eglCreateContext(eglDisplay, eglConfig, EGL10.EGL_NO_CONTEXT, attribs);
        eglSurface = egl.eglCreateWindowSurface(eglDisplay, eglConfig, surfaceHolder, null); 
        egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
		eglContext.getGL();
    }

    /**
     * Picks a conformant, window-capable config with 8 bits of red, if the
     * device allows it; otherwise the first config.
     * @param configs
     * @return
     */
    private EGLConfig chooseConfig(EGLConfig[] configs) {

    	// The default config to use, in case we don't find a suitable one.
    	EGLConfig defaultConfig = configs[0];

    	// Device-specific EGL implementation issues
    	boolean allowConfigSearch
    			= PlatformSupport.sdkVersion >= 9
            	&& !"X10i".equals(android.os.Build.MODEL)
            	&& !"R800x".equals(android.os.Build.MODEL)
                && !"Droid".equals(android.os.Build.MODEL)
                && !"Milestone".equals(android.os.Build.MODEL)
                && !"MB525".equals(android.os.Build.MODEL)
                && !"ME525".equals(android.os.Build.MODEL);
    	
    	// Iterate over configs.
    	if (allowConfigSearch) {
	        // One scratch array is shared by every attribute query in the loop.
	        int[] value = new int[1];
	    	for (int i = 0; i < configs.length; ++i) {
	
	    		// Config must not be non-conformant.
	    		EGLConfig config = configs[i];
	    		// An attribute that cannot be read gets the supplied default. EGL_NONE and 0 never
	    		// match the wanted values, so such a config is not skipped for that attribute.
	    		if (getConfigAttrib(value, config, EGL10.EGL_CONFIG_CAVEAT, EGL10.EGL_NONE) == EGL10.EGL_NON_CONFORMANT_CONFIG)
	    			continue;

	    		// Config has to support window surfaces.
	    		if ((getConfigAttrib(value, config, EGL10.EGL_SURFACE_TYPE, 0) & EGL10.EGL_WINDOW_BIT) == 0)
	    			continue;
	
	    		// Config needs to have 8 bits of red.
	    		if (getConfigAttrib(value, config, EGL10.EGL_RED_SIZE, 0) != 8)
	    			continue;
	    		
	    		// The first config that passes every test wins; the order eglChooseConfig returned
	    		// is kept.
	    		return config;
	    	}
    	}

    	// On the listed models and on SDKs below 9 no search is done, and configs[0] is always
    	// used.
    	return defaultConfig;
    }

    /**
     * value is a one-element out-array that the caller reuses across queries.
     */
    private static int getConfigAttrib(int[] value, EGLConfig config, int attrib, int defaultValue) {
    	return egl.eglGetConfigAttrib(eglDisplay, config, attrib, value)
      			? value[0] : defaultValue;
    }

    /**
     * Resumes rendering: notifies the game and re-enables sensors.
     */
    protected final void resumeRendering() {
        
        // This makes the call idempotent. A second resume without a pause in between does nothing.
        if (!paused)
            return;

        // Enable sensors
        if (Platform.isFlagSet(2))
            enableSensor(SensorManager.SENSOR_ACCELEROMETER);
        // Platform flag 2 enables the accelerometer and flag 1 the orientation listener;
        // pauseRendering checks the same flags.
        if (Platform.isFlagSet(1))
            enableSensor(SensorManager.SENSOR_ORIENTATION);
        
        // Recreate the window surface if it was destroyed on pause.
        if (eglSurface == null) {        	
            // pauseRendering destroys the window surface, so it has to be recreated and made
            // current before any frame is drawn.
            eglSurface = egl.eglCreateWindowSurface(eglDisplay, eglConfig, surfaceHolder, null);
            egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
        }
        
        // Resume sound
        if (MediaPlayerSound.current != null) MediaPlayerSound.current.play();
        SoundPoolSound.resumeAll();
        
        // paused is cleared only after the surface and sound are back.
        paused = false;
        
        // Tell the game that rendering has resumed
        app.onRenderingResumed();
    }

    /**
     * Pauses rendering: notifies the game and disables sensors.
     */
    protected final void pauseRendering() {
        
        // Idempotent like resumeRendering. destroyEgl relies on this when the thread is already
        // paused.
        if (paused)
            return;
        
        // The flag is set first, so a repeated call during teardown returns early.
        paused = true;

        app.onRenderingPaused();
        
        // Disable sensors
        if (Platform.isFlagSet(2))
            disableSensor(SensorManager.SENSOR_ACCELEROMETER);
        if (Platform.isFlagSet(1))
            disableSensor(SensorManager.SENSOR_ORIENTATION);
        
        if (eglSurface != null) {
            // The surface is unbound before it is destroyed, and the field is nulled so
            // resumeRendering knows to recreate it.
            egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            egl.eglDestroySurface(eglDisplay, eglSurface);
            eglSurface = null;
        }
        
        // Pause sound
        if (MediaPlayerSound.current != null) MediaPlayerSound.current.stop();
        SoundPoolSound.pauseAll();
    }

    /**
     * Destroys all EGL related stuff and releases sound.
     */
    protected final void destroyEgl() {

        if (destroyed) return;
        // The guard makes teardown run once even if several stop paths reach it.
        destroyed = true;

        pauseRendering();
        
        egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
        egl.eglDestroyContext(eglDisplay, eglContext);
        if (eglSurface != null)
        	egl.eglDestroySurface(eglDisplay, eglSurface);
        egl.eglTerminate(eglDisplay);

        // screenWidth 0 marks "no EGL". waitIdle then does nothing, and the next surfaceChanged
        // starts a fresh render thread.
        screenWidth = 0;
        eglSurface = null;
        eglContext = null;
        eglDisplay = null;

        // Stop sound
        if (SoundPoolSound.soundPool != null) {
	        SoundPoolSound.soundPool.release();
	        SoundPoolSound.soundPool = null;
        }
        MediaPlayerSound.stopCurrent();
    }

    /**
     * About 30 frames per second.
     */
    private final static int FRAMETIME 		= 33;     // aimed frame time (ms)
    
    /**
     * Enables a sensor.
     * @param type
     */
    private void enableSensor(int type) {
        if (type == SensorManager.SENSOR_ACCELEROMETER) {
        	sensorManager.registerListener(this, SensorManager.SENSOR_ACCELEROMETER, SensorManager.SENSOR_DELAY_GAME);
        } else if (type == SensorManager.SENSOR_ORIENTATION) {
            rotationListener.enable();
        }
    }

    /**
     * Disables a sensor.
     * @param type
     */
    private void disableSensor(int type) {
        if (type == SensorManager.SENSOR_ACCELEROMETER) {
            sensorManager.unregisterListener(this);
        } else if (type == SensorManager.SENSOR_ORIENTATION) {
            rotationListener.disable();
        }
    }
    
    /**
     * Render a frame - called by Game Thread 
     */
    protected final void drawFrame() {

        // Wall-clock start of the frame, used to compute how long to sleep at the end.
        long ticks = System.currentTimeMillis(); 

        Platform.runQueuedTasks();

        /*
         * Dispatch touches while any pointer is or was down.
         */
        {
            int newPointerMask = this.pointerMask;
            // Touches are sent while any pointer is down and once more on the frame after the last
            // release, when lastPointerMask is nonzero and the new mask is 0.
            if ((lastPointerMask | newPointerMask) != 0) {
                app.handleTouch(lastPointerMask, newPointerMask, pointerXs, pointerYs);
                lastPointerMask = newPointerMask;
            }
        }

        /*
         * Dispatch pressed keys and send applicable keyUp/keyDown events.
         */
        {
            int newPressedKeys = this.pressedKeys;
            // Each set bit is a key whose state changed. For example last=0b1000 and new=0b0010
            // give changes=0b1010, which is a keyUp for 3 and a keyDown for 1.
            int changes = lastPressedKeys ^ newPressedKeys;
            if (changes != 0) {
                lastPressedKeys = newPressedKeys;
                while (changes != 0) {
                    int key = Integer.numberOfTrailingZeros(changes);
                    int mask = 1 << key;
                    // The lowest changed bit is cleared each time, so keys are sent in ascending
                    // bit order.
                    changes &= ~mask;
                    if ((mask & newPressedKeys) != 0) {
                        app.handleKeyDown(key);
                    } else {
                        app.handleKeyUp(key);
                    }
                }
                // The menu and back keys (bits 1 and 2) don't latch.
                this.pressedKeys &= ~6;
            }
            // A Unicode key read here is sent once. A second press before the next frame
            // overwrites the first.
            if (pendingKeyDown != 0) {
                int key = pendingKeyDown;
                pendingKeyDown = 0;
                app.handleKeyDown(key);
            }
            if (pendingKeyUp != 0) {
                int key = pendingKeyUp;
                pendingKeyUp = 0;
                app.handleKeyUp(key);
            }
        }

        /*
         * Dispatch position deltas received from the trackball.
         */
        float trackballX = this.trackballX;
        float trackballY = this.trackballY;
        // Trackball travel is turned into 16.16 fixed point. A movement of 0.5 gives 32768.
        float dx = (trackballX - lastTrackballX) * (65536.0f);
        float dy = (trackballY - lastTrackballY) * (65536.0f);
        if (dx != 0 || dy != 0) {
            lastTrackballX = trackballX;
            lastTrackballY = trackballY;
            app.onTrackball((int) dx, (int) dy);
        }

        /*
         * Dispatch 3D rotation events for the accelerometer if needed.
         */
        int eventCount = sensorEventCount;
        // The counter detects new samples without locking. The three values may come from
        // different samples if the UI thread writes during the read.
        if (lastSensorEventCount != eventCount) {
            lastSensorEventCount = eventCount;
            // Scales m/s^2 to 16.16 fixed point in units of g.
            float scale = 6682.812f;
            // For example 9.80665 m/s² × 6682.812 ≈ 65536, which is 1.0 g in 16.16.
            int x = (int) (sensorX * scale);
            int y = (int) (sensorY * scale);
            int z = (int) (sensorZ * scale);
            // The orientation matrix maps device axes to game axes. z is passed through unrotated.
            int rotatedX = orientation00 * x + orientation01 * y;
            int rotatedY = orientation10 * x + orientation11 * y;
            app.onAccelerometer(rotatedX, rotatedY, z);
        }

        app.advanceFrame();

        app.drawCurrent();

        // Display the frame.
        egl.eglSwapBuffers(eglDisplay, eglSurface);

        GlState.current.clear();

        // Compute sleep time.
        ticks = FRAMETIME - (int) (System.currentTimeMillis() - ticks);
        if (ticks > 1) {
            SystemClock.sleep(ticks - 1);
        }
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        switch (event.getAction()) {
        case KeyEvent.ACTION_DOWN: return onKeyDown(event.getKeyCode(), event);
        case KeyEvent.ACTION_UP: return onKeyUp(event.getKeyCode(), event);
        // Other actions, such as ACTION_MULTIPLE, are consumed without being dispatched.
        default: return true;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        /*
         * Decode the event into a Key code.
         */
        int key = mapKeyCode(keyCode, event);
        // Unmapped keys return false so the system can handle them.
        if (key == -1)
            return false;
        
        /*
         * Set the key pressed state for latching keys corresponding to actual
         * key codes. This will later get delivered to the game in
         * lastPressedKeys.
         */
        if (event.getRepeatCount() > 0)
            return true;
        // Bit 0x10000 marks a Unicode key. Those keys go through pendingKeyDown instead of a bit
        // in pressedKeys, whose bit indices run 0–10 (trackball press uses bit 7).
        if ((key & 0x10000) == 0) {
            pressedKeys |= 1 << key;
        } else {
            pendingKeyDown = key;
        }
        return true;
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        /*
         * Decode the event into a Key code.
         */
        int key = mapKeyCode(keyCode, event);
        if (key == -1)
            return false;

        /*
         * Clear the key pressed state for latching keys; the menu and back
         * keys are cleared after being dispatched instead.
         */
        if ((key & 0x10000) == 0) {
            // Bits 1 and 2 (menu, back) are never cleared here. drawFrame clears them after
            // dispatch, so a press and release between two frames still reaches the game as a
            // press.
            pressedKeys &= ~((1 << key) & ~6);
        } else {
            pendingKeyUp = key;
        }
        return true;
    }

    /**
     * Convert Android key codes into our key codes.
     * @param keyCode The keyCode as passed by Android.
     * @param event Further information about the event.
     * @return The corresponding game code, or -1 if the key should be ignored.
     */
    private static int mapKeyCode(int keyCode, KeyEvent event) {
        
        switch (keyCode) {
        
        // 0–10 are bit indices into pressedKeys, so every value here must stay below 31.
        case KeyEvent.KEYCODE_BACK: case KeyEvent.KEYCODE_CALL: return 2;

        /*
         * Up, left, down, right associate naturally.
         */
        case KeyEvent.KEYCODE_DPAD_UP: return 3;
        case KeyEvent.KEYCODE_DPAD_DOWN: return 4;
        case KeyEvent.KEYCODE_DPAD_LEFT: return 5;
        case KeyEvent.KEYCODE_DPAD_RIGHT: return 6;
        
        case KeyEvent.KEYCODE_DPAD_CENTER: case KeyEvent.KEYCODE_BUTTON_SELECT: return 7;
        case KeyEvent.KEYCODE_MENU: case KeyEvent.KEYCODE_BUTTON_START: return 1;
        case KeyEvent.KEYCODE_BUTTON_X: return 8;
        case KeyEvent.KEYCODE_BUTTON_Y: return 9;
        case KeyEvent.KEYCODE_BUTTON_L1: return 0;
        case KeyEvent.KEYCODE_BUTTON_R1: return 10;
        }

        /*
         * Use Unicode for other keys (letters, symbols, etc.).
         */
        int unicode = event.getUnicodeChar();
        // A zero Unicode value means the key has no character and is ignored.
        return (unicode != 0) ? 0x10000 | unicode : -1;
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        PlatformSupport support = PlatformSupport.instance;
        int action = event.getAction();
        // The low byte is the action; the second byte is the pointer index for pointer up and
        // down.
        int actionCode = action & MotionEvent.ACTION_MASK;
        if (actionCode == MotionEvent.ACTION_MOVE) {
            int pointerCount = support.getPointerCount(event);
            int pointerMask = 0;
            for (int i = 0; i < pointerCount; i++) {
                int x = (int) support.getPointerX(event, i);
                int y = (int) support.getPointerY(event, i);
                int pointerId = support.getPointerId(event, i);
                // Pointer ids index 16-slot arrays, so any id above 15 would fall outside them.
                pointerXs[pointerId] = x;
                pointerYs[pointerId] = y;
                pointerMask |= 1 << pointerId;
            }
            // The whole mask is replaced, so pointers missing from a move event are treated as up.
            this.pointerMask = pointerMask;
        } else {
            // Only the pointer this event refers to changes.
            int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
            int x = (int) support.getPointerX(event, pointerIndex);
            int y = (int) support.getPointerY(event, pointerIndex);
            int pointerId = support.getPointerId(event, pointerIndex);
            pointerXs[pointerId] = x;
            pointerYs[pointerId] = y;
            // Down-type actions set the pointer's bit, up-type ones clear it.
            int down = ((actionCode >> 2) ^ actionCode ^ 1) & 1;
            // Only this pointer's bit is rewritten and all other bits are kept, except that a
            // cancel lifts every pointer.
            pointerMask = actionCode == MotionEvent.ACTION_CANCEL ? 0 : (down << pointerId) | (~(1 << pointerId) & pointerMask);
        }
        return true;
    }
    
    @Override
    public boolean dispatchTrackballEvent(MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN: {
            // Trackball press latches as key bit 7 through the same path as keys.
            pressedKeys |= 0x80;
            break;
        }
        case MotionEvent.ACTION_UP: {
            pressedKeys &= ~0x80;
            break;
        }
        case MotionEvent.ACTION_MOVE: {
            // Movement accumulates until drawFrame takes the difference from what it last
            // dispatched.
            trackballX += event.getX();
            trackballY += event.getY();
            break;
        }
        }
        return true;
    }
    
    @Override
    public void onSensorChanged(int type, float[] values) {
        // The count is bumped so drawFrame sees a new sample.
        sensorEventCount++;
        sensorX = values[0];
        sensorY = values[1];
        sensorZ = values[2];
    }
    
    @Override
    public void onAccuracyChanged(int type, int accuracy) {
        /* Nothing done. */
    }

    /**
     * Handles orientation changes.
     */
    public static void onRotationChanged() {
    }
}
