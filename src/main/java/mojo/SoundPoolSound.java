/*
 * Plays short effects through one static SoundPool, which must be assigned before any instance is
 * built because the constructor loads the asset into it. Each instance is pushed onto a singly
 * linked list starting at head, and pauseAll and resumeAll walk that list to act on every sound
 * with a stream. No shown code removes an instance from the list.
 */
package mojo;

import android.content.res.AssetFileDescriptor;
import android.media.SoundPool;

public final class SoundPoolSound extends Sound {

    static SoundPool soundPool;
    private static SoundPoolSound head;

    private int soundId;
    private int streamId;
    private SoundPoolSound next;

    SoundPoolSound(AssetFileDescriptor file) {
        soundId = soundPool.load(file, 1);
        next = head;
        head = this;
    }

    @Override
    public final void play() {
        // A looping sound stops its previous stream before starting again, so repeated plays do
        // not stack loops; one-shot plays may overlap, and only the newest stream id is kept.
        if (looping && streamId != 0) {
            soundPool.stop(streamId);
        }
        float volume = this.volume * Platform.soundVolume / 100 / 100.0f;
        volume *= volume;
        // SoundPool loops forever on -1 and plays once on 0.
        int numLoops = looping ? -1 : 0;
        streamId = soundPool.play(soundId, volume, volume, 0, numLoops, 1.0f);
    }

    @Override
    public final void stop() {
        if (streamId != 0) {
            soundPool.stop(streamId);
            // A streamId of 0 means no stream, so a later stop does nothing and the pause and
            // resume loops skip this sound.
            streamId = 0;
        }
    }

    public static void pauseAll() {
        SoundPoolSound sound = head;
        while (sound != null) {
            if (sound.streamId != 0) {
                soundPool.pause(sound.streamId);
            }
            sound = sound.next;
        }
    }

    public static void resumeAll() {
        SoundPoolSound sound = head;
        while (sound != null) {
            if (sound.streamId != 0) {
                soundPool.resume(sound.streamId);
            }
            sound = sound.next;
        }
    }

}
