package mojo;

import android.view.OrientationListener;

/**
 * Listens to rotation events.
 */
final class RotationListener extends OrientationListener
{
    private RenderView owner;

    /**
     * Creates a rotation listener.
     * @param owner The owning view.
     */
    public RotationListener(RenderView owner) {
        super(owner.getContext());
        // The view is kept so orientation changes can be forwarded to it.
        this.owner = owner;
    }

    @Override
    public final void onOrientationChanged(int angle) {
        // Every angle change is forwarded; the angle value itself is not passed on.
        owner.onRotationChanged();
    }
}
