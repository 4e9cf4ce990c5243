/*
 * Holds the looping flag and a volume that starts at 100. The setters only store the values, and
 * the subclasses' play reads them.
 */
package mojo;

public abstract class Sound extends EventSource {

    protected boolean looping;
    protected int volume = 100;

    public final void setVolume(int volume) {
        this.volume = volume;
    }

    public final void setLooping(boolean looping) {
        this.looping = looping;
    }

    public abstract void play();

    public abstract void stop();

}
