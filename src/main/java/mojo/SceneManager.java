package mojo;

/**
 * Holds the single active scene. Switches go through a FadeTransition, and the static fields hold
 * global view state.
 */
public abstract class SceneManager extends EventSource {

    public static SceneManager instance;

    private Layer currentScene;
    private FadeTransition fade;
    public static boolean fullscreen, paused;
    public static int frameCount, logicalWidth, logicalHeight, scaleX, scaleY,
            inverseScaleX, inverseScaleY;
    public static String appName, appVersion, platformName;

    public abstract ResourceList createResource(int id);

    public SceneManager() {
        instance = this;
        fade = new FadeTransition();
        currentScene = new Layer();
    }

    public final Layer getCurrentScene() {
        return currentScene;
    }

    /**
     * When a fade is already running, the new target is queued on it instead of starting a second
     * fade.
     */
    public final void setScene(Layer scene) {
        if (currentScene != scene) {
            if (currentScene == fade) {
                fade.setNext(scene);
            } else {
                fade.start(currentScene, scene);
                currentScene = fade;
            }
        }
    }

    public final void pushScene(Layer newScene) {
        // The new scene keeps a link to the one it covers, even if that is the fading transition.
        newScene.target = currentScene;
        setScene(newScene);
    }

    /**
     * Unlike setScene, switches immediately with no fade.
     */
    public final void forceScene(Layer scene) {
        currentScene = scene;
    }

    public void onBack() {
    }

    protected final void assignScene(Layer scene) {
        currentScene = scene;
    }

    public void onEnter() {
    }

    public void onRenderingPaused() {
    }

    public final void handleKeyDown(int key) {
        currentScene.onKeyDown(key);
    }

    public final void handleKeyUp(int key) {
        currentScene.onKeyUp(key);
    }

    /**
     * lastPointerMask and pointerMask are the previous and current per-pointer bitmasks; their XOR
     * marks pointers whose state changed.
     */
    public final void handleTouch(int lastPointerMask, int pointerMask, int[] touchX, int[] touchY) {
        final Layer scene = currentScene;

        // Touch coordinates are scaled by 16.16 fixed-point factors.
        int changedMask = lastPointerMask ^ pointerMask,
                touches = Integer.bitCount(lastPointerMask | pointerMask),
                firstTouch;
        int scaleX = SceneManager.scaleX,
                scaleY = SceneManager.scaleY;

        if (touches == 1) {
            if (pointerMask != 0) {
                firstTouch = Integer.numberOfTrailingZeros(pointerMask);
                // Fixed-point scale: with scaleX = 32768 (0.5), a touch at 200 maps to 100.
                int x = (touchX[firstTouch] * scaleX) >> 16,
                        y = (touchY[firstTouch] * scaleY) >> 16;

                // One pointer, none before: a new press, which scenes take in onPress; a pointer
                // still held (moved or not) is a drag, which dragAt hands to onDrag.
                if (lastPointerMask == 0) {
                    scene.onPress(x, y);
                } else {
                    dragAt(x, y);
                }
            } else {
                firstTouch = Integer.numberOfTrailingZeros(changedMask);
                int x = (touchX[firstTouch] * scaleX) >> 16,
                        y = (touchY[firstTouch] * scaleY) >> 16;

                releaseAt(x, y);
            }
        } else {
            // A pointer was released: with none left, report a release at the lowest changed index.
            if ((~pointerMask & changedMask) != 0) {
                if (pointerMask == 0) {
                    firstTouch = Integer.numberOfTrailingZeros(changedMask);
                    int x = (touchX[firstTouch] * scaleX) >> 16,
                            y = (touchY[firstTouch] * scaleY) >> 16;

                    releaseAt(x, y);
                } else {
                    touches = Integer.bitCount(pointerMask);

                    // When exactly one pointer remains, it is reported as a drag.
                    if (touches == 1) {
                        firstTouch = Integer.numberOfTrailingZeros(pointerMask);
                        int x = (touchX[firstTouch] * scaleX) >> 16,
                                y = (touchY[firstTouch] * scaleY) >> 16;

                        dragAt(x, y);
                    }
                }
            } else if ((changedMask & pointerMask) != 0) {
                // Several pointers with a new press: only the lowest-index new one is reported, as
                // a drag.
                firstTouch = Integer.numberOfTrailingZeros(changedMask & pointerMask);
                int x = (touchX[firstTouch] * scaleX) >> 16,
                        y = (touchY[firstTouch] * scaleY) >> 16;

                dragAt(x, y);
            }
        }
    }

    private void dragAt(int x, int y) {
        currentScene.onDrag(x, y);
    }

    private void releaseAt(int x, int y) {
        currentScene.onRelease(x, y);
    }

    public final void onAccelerometer(int x, int y, int z) {
    }

    public final void onTrackball(int x, int y) {
    }

    public final void onRenderingResumed() {
    }

    /**
     * Draws the current scene.
     */
    public final void drawCurrent() {
        currentScene.draw();
    }

    public final void advanceFrame() {
        currentScene.update();
        ++frameCount;
    }

    public static void resetProjection() {
        int x = logicalWidth << 16,
                y = logicalHeight << 16;
        // The ortho extents are the logical size shifted into 16.16.
        GlState.current.setOrtho(0, x, y, 0, -65536, 65536);
    }

    public static String getLanguage() {
        return Localizer.language;
    }

}
