package mojo;

import android.content.Context;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL11;

/**
 * RenderView that runs its rendering loop on a dedicated thread.
 */
public final class ThreadedRenderView extends RenderView implements Runnable {
	
    /*
     * Thread status variables and lock object.
     */
    private static final int RUNNING = 1;
    private static final int PAUSED = 2;
    private static final int STOPPED = 3;
    /**
     * One shared monitor guards requestedState and threadState between the UI and render threads.
     */
    private static final Object[] lock = new Object[0];
    /**
     * The UI thread writes requestedState and the render thread writes threadState. A request is
     * done when the two are equal.
     */
    private volatile int requestedState;
    private volatile int threadState;
    private Thread renderThread;

	/**
     * Creates a RenderView and initializes it.
     * 
     * @param context
     */
    public ThreadedRenderView(Context context) {
        super(context);
    }

    /**
     * Initializes the view.
     */
    @Override
    protected final void initView() {
        super.initView();
    }
    
    /**
     * Request quit.
     */
    @Override
    public final void requestQuit() {
        // Set before the state change, so run() finishes the activity once the loop ends.
        exitRequested = true;
        synchronized (lock) {
            requestedState = STOPPED;
        }
    }

    /**
     * Sets the render thread in a paused state and waits until it
     * is actually paused.
     */
    @Override
    public final void waitIdle() {
        // With no surface, no EGL, or an exit already under way, there is no running thread to
        // wait for.
        if (surfaceReady && screenWidth != 0 && !exitRequested) {
            synchronized (lock) {
                if (threadState == RUNNING && requestedState != STOPPED) {
                    requestedState = PAUSED;
                    // This blocks the UI thread until processState has released the surface and
                    // set PAUSED.
                    while (requestedState != threadState)
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {}
                }
            }
        }
    }
    
    /**
     * Hooks.
     */
    @Override public final void onResumeHook() {}
    @Override public final void onDestroyHook() {
    	if (!exitRequested) { 
    		// During exit the thread is already stopping, so it is not stopped a second time.
    		stopRender();
    	}
    }
    
    @Override public final void surfaceCreated(SurfaceHolder holder) {
    	surfaceReady = true;
    }
    @Override public final void surfaceDestroyed(SurfaceHolder holder) {
    	// The render thread must release the EGL surface before the holder's surface goes away.
    	waitIdle();
    	surfaceReady = false;
    }
    
    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        /*
         * The surface has been created or its size has changed.
         * This event may be posted several times during the initial activity
         * creation process.
         */
        if (!GameActivity.resumed)
            return;
        // A lost context cannot be recovered here, so the app exits.
        if (egl != null && egl.eglGetError() == EGL11.EGL_CONTEXT_LOST) {
        	exitRequested = true;
        	stopRender();
        } else if (screenWidth == 0) {
            // When a target size is set, intermediate sizes are ignored until the final one
            // arrives.
            if (targetPixels != 0 && targetPixels != w * h)
            	return;
            // threadState is set before start, so waitIdle sees RUNNING right away.
            threadState = RUNNING;
            renderThread = new Thread(this);
            renderThread.start();
        } else if (w == screenWidth) {
            resumeRender();
        }
    }
    
    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        if (surfaceReady && hasFocus) resumeRender();
    }

    /**
     * Resumes the rendering thread.
     */
    private void resumeRender() {
        synchronized (lock) {
            if (threadState == PAUSED) {
                requestedState = RUNNING;
                // This wakes the render thread waiting in processState, then waits until it
                // reports RUNNING.
                lock.notify();
                while (requestedState != threadState)
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {}
            }
        }
    }
    
    /**
     * Stop the rendering thread.
     */
    private void stopRender() {
        synchronized (lock) {
            if (threadState != STOPPED) {
	            requestedState = STOPPED;
	            // A paused thread is blocked in wait and has to be woken to see STOPPED.
	            if (threadState == PAUSED)
	                lock.notify();
	            while (requestedState != threadState)
	                try {
	                    lock.wait();
	                } catch (InterruptedException e) {}
            }
        }
    }

    /**
     * Main rendering loop.
     */
    @Override
    public final void run() {
        initEgl();        
        do {
            drawFrame();
        } while (requestedState == RUNNING || !processState());
        if (exitRequested)
        	Platform.activity.finish();
    }
    
    /**
     * Handles changes of state request: pause and resume are notified to the
     * game, and the loop is torn down if needed.
     * 
     * @return True if the rendering loop should end.
     */
    private boolean processState() {
        synchronized (lock) {
            // The context is given up here, on the render thread, because that thread owns EGL.
            if (requestedState == PAUSED) {

                // Pause requested -> release OpenGL context.
                pauseRendering();
                
                threadState = PAUSED;
                lock.notify();

                // Wait for thread to resume.
                while (requestedState == PAUSED) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {}
                }
            }
            
            // This is also reached after waking from pause with STOPPED, which then goes to the
            // teardown branch.
            if (requestedState == RUNNING) {

                // Resume requested -> re-acquire OpenGL context.
                resumeRendering();

                threadState = RUNNING;
                lock.notify();
            } else if (requestedState == STOPPED) {

                // Quit requested -> tear down EGL context.
                destroyEgl();
                
                threadState = STOPPED;
                lock.notify();
                
                return true;
            }
        }
        return false;
    }
}
