package mojo;

/**
 * Holds the single active scene. Switches go through a FadeTransition, and the static fields hold
 * global view state.
 */
public abstract class SceneManager extends EventSource {

    public static SceneManager instance;

    private Layer currentScene;
    private FadeTransition fallbackScene;
    public static boolean fullscreen, paused;
    public static int frameCount, originX, originY, scaleX, scaleY,
            viewWidth, viewHeight;
    public static String sceneName, sceneTag, sceneId;

    public abstract ResourceList createScene(int id);

    public SceneManager() {
        instance = this;
        fallbackScene = new FadeTransition();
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
            if (currentScene == fallbackScene) {
                fallbackScene.setNext(scene);
            } else {
                fallbackScene.start(currentScene, scene);
                currentScene = fallbackScene;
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

    public void onPause() {
    }

    protected final void assignScene(Layer scene) {
        currentScene = scene;
    }

    public void onEnter() {
    }

    public void onUpdate() {
    }

    public final void handleKeyDown(int keyMask) {
        currentScene.onAction(keyMask);
    }

    public final void handleKeyUp(int keyMask) {
        currentScene.onEvent(keyMask);
    }

    /**
     * keyMask and touchMask are per-pointer bitmasks; their XOR marks pointers whose state
     * changed.
     */
    public final void handleTouch(int keyMask, int touchMask, int[] touchX, int[] touchY) {
        final Layer scene = currentScene;

        // Touch coordinates are scaled by 16.16 fixed-point factors.
        int pressedMask = keyMask ^ touchMask,
                touches = Integer.bitCount(keyMask | touchMask),
                firstTouch;
        int scaleX = SceneManager.scaleX,
                scaleY = SceneManager.scaleY;

        if (touches == 1) {
            if (touchMask != 0) {
                firstTouch = Integer.numberOfTrailingZeros(touchMask);
                // Fixed-point scale: with scaleX = 32768 (0.5), a touch at 200 maps to 100.
                int x = (touchX[firstTouch] * scaleX) >> 16,
                        y = (touchY[firstTouch] * scaleY) >> 16;

                // One pointer, none before: a new press, which scenes take in onMove; a held
                // pointer that moves is a drag, which pressAt hands to onTouch.
                if (keyMask == 0) {
                    scene.onMove(x, y);
                } else {
                    pressAt(x, y);
                }
            } else {
                firstTouch = Integer.numberOfTrailingZeros(pressedMask);
                int x = (touchX[firstTouch] * scaleX) >> 16,
                        y = (touchY[firstTouch] * scaleY) >> 16;

                dragTo(x, y);
            }
        } else {
            // A pointer was released: with none left, report a drag at the lowest changed index.
            if ((~touchMask & pressedMask) != 0) {
                if (touchMask == 0) {
                    firstTouch = Integer.numberOfTrailingZeros(pressedMask);
                    int x = (touchX[firstTouch] * scaleX) >> 16,
                            y = (touchY[firstTouch] * scaleY) >> 16;

                    dragTo(x, y);
                } else {
                    touches = Integer.bitCount(touchMask);

                    // Presses are reported only when a single touch remains.
                    if (touches == 1) {
                        firstTouch = Integer.numberOfTrailingZeros(touchMask);
                        int x = (touchX[firstTouch] * scaleX) >> 16,
                                y = (touchY[firstTouch] * scaleY) >> 16;

                        pressAt(x, y);
                    }
                }
            } else if ((pressedMask & touchMask) != 0) {
                // Several pointers with a new press: only the lowest-index new one is reported.
                firstTouch = Integer.numberOfTrailingZeros(pressedMask & touchMask);
                int x = (touchX[firstTouch] * scaleX) >> 16,
                        y = (touchY[firstTouch] * scaleY) >> 16;

                pressAt(x, y);
            }
        }
    }

    private void pressAt(int x, int y) {
        currentScene.onTouch(x, y);
    }

    private void dragTo(int x, int y) {
        currentScene.onHover(x, y);
    }

    public final void onPointerDown(int touchId, int x, int y) {
    }

    public final void onPointerMove(int x, int y) {
    }

    public final void onRender() {
    }

    /**
     * Despite the name, this forwards onResume to the scene.
     */
    public final void pauseCurrent() {
        currentScene.onResume();
    }

    public final void advanceFrame() {
        currentScene.onPause();
        ++frameCount;
    }

    public static void resetOrigin() {
        int x = originX << 16,
                y = originY << 16;
        // The ortho extents come from origin values shifted into 16.16.
        GlState.current.setOrtho(0, x, y, 0, -65536, 65536);
    }

    public static String getLanguage() {
        return Localizer.language;
    }

}
