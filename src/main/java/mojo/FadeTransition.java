/*
 * Cross-fades from one layer to another in two phases. start arms phase 1, where each update
 * raises alpha from 0x00 toward 0xff over frames up to 10 while fromScreen is drawn underneath.
 * Once frame passes 10, the old layer is stopped, garbage is collected and the new layer is
 * started, and phase 2 lowers alpha back to 0x00 over toScreen. After phase 2 the state returns to
 * 0 and the scene manager is given toScreen. draw paints shownScreen and then covers the logical
 * screen with colour alpha << 24, whose RGB bits are zero.
 */
package mojo;

import net.brinevio.everlands.MathUtil;

public final class FadeTransition extends Layer {

    private Layer fromScreen, toScreen, shownScreen;
    /**
     * state is 0 when idle, 1 while fading out and 2 while fading in; frame counts up to 10 within
     * a phase, and the next update switches phase.
     */
    private int frame, state, startAlpha, endAlpha, alpha;

    public FadeTransition() {
    }

    @Override
    protected final void goBack() {
        // noop
    }

    public final void start(Layer from, Layer to) {
        fromScreen = from;
        toScreen = to;
        configureFade(fromScreen, 0x00, 0xff, 1);
        state = 1;
    }

    public final void setNext(Layer layer) {
        if (state == 1) {
            // During a fade-out only the destination changes, and the running fade carries on
            // undisturbed.
            toScreen = layer;
        } else if (state == 2) {
            fromScreen = toScreen;
            toScreen = layer;
            // A change arriving mid fade-in makes the partly revealed layer the new source and
            // restarts the fade-out at the mirrored frame, so the overlay darkens from about where
            // it stands: frame 4 of the fade-in resumes at frame 10 - 4 + 1 = 7, with max keeping
            // the frame at least 0.
            configureFade(fromScreen, 0x00, 0xff, Math.max(0, 10 - frame + 1));
            state = 1;
        }
    }

    @Override
    public final void update() {
        if (frame > 10) {
            if (state == 1) {
                fromScreen.onStop();
                // Collection runs after the old layer stops and before the new one starts.
                Platform.collectGarbage();
                toScreen.onStart();
                configureFade(toScreen, 0xff, 0x00, 1);
                state = 2;
            } else if (state == 2) {
                state = 0;
                SceneManager.instance.assignScene(toScreen);
            }
        } else {
            if (state == 2) {
                // Only the incoming layer is updated, so during the fade-out the outgoing layer is
                // drawn but frozen.
                shownScreen.update();
            }
            // Alpha is taken from the current frame before frame advances, so each frame value up
            // to 10 is shown once before the switch.
            alpha = MathUtil.interpolateScaled(startAlpha, endAlpha, frame, 10);
            ++frame;
        }
    }

    private void configureFade(Layer screen, int from, int to, int startFrame) {
        this.shownScreen = screen;
        frame = startFrame;
        startAlpha = from;
        endAlpha = to;
        alpha = MathUtil.interpolateScaled(startAlpha, endAlpha, frame, 10);
    }

    @Override
    public final void draw() {
        shownScreen.draw();
        final Renderer renderer = Renderer.instance;
        renderer.setColor(alpha << 24);
        renderer.drawRect(0, 0, SceneManager.logicalWidth, SceneManager.logicalHeight);
    }

}
