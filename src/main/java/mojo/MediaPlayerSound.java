/*
 * Plays one asset through an Android MediaPlayer, and the static current field keeps at most one
 * such sound playing. play stops whatever sound is current, then builds and prepares a new player
 * from the asset descriptor, sets looping and volume and starts it; stop releases the player. On
 * completion prepared is cleared and listeners get event 3, so the next play builds a new player.
 */
package mojo;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

public final class MediaPlayerSound extends Sound implements MediaPlayer.OnCompletionListener {

    /**
     * The sound last started by play; play and stopCurrent stop it before another sound plays.
     */
    static MediaPlayerSound current;
    private AssetFileDescriptor descriptor;
    private MediaPlayer player;
    private boolean prepared;

    static void stopCurrent() {
        if (current != null) {
            current.stop();
            current = null;
        }
    }

    MediaPlayerSound(AssetFileDescriptor file) {
        descriptor = file;
    }

    @Override
    public final void onCompletion(MediaPlayer mp) {
        // Clearing prepared makes the next play rebuild the player instead of treating this sound
        // as still running.
        prepared = false;
        notifyListeners(3, null);
    }

    @Override
    public final void play() {
        // A repeated play on the sound that is already current and still prepared does nothing, so
        // it does not restart the track.
        if (current != this || !prepared) {
            if (current != null) {
                current.stop();
                current = null;
            }
            // prepared and current are set only after every setup call has succeeded, so a failure
            // leaves no current sound.
            prepared = false;
            try {
                player = new MediaPlayer();
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                player.prepare();
                player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                player.setOnCompletionListener(this);
                player.setLooping(looping);
                applyVolume();
                prepared = true;
                current = this;
                player.start();
            } catch (Exception e) {
                Platform.logInfo(e.toString());
                // The failed player is released here, since no later stop reaches it.
                if (player != null) {
                    player.release();
                    player = null;
                }
            }
        }
    }

    @Override
    public final void stop() {
        if (player != null) {
            try {
                player.stop();
                player.release();
            } catch (Exception e) {
                Platform.logInfo(e.toString());
            }
            // player and prepared are cleared even when stop or release throws.
            player = null;
            prepared = false;
        }
    }

    final void applyVolume() {
        if (player != null) {
            // Same squared percentage curve as sound pool playback, but scaled by musicVolume
            // rather than soundVolume.
            float volume = this.volume * Platform.musicVolume / 100 / 100.0f;
            // Squaring steepens the curve: volume 100 with musicVolume 50 gives 0.5, which squares
            // to 0.25.
            volume *= volume;
            player.setVolume(volume, volume);
        }
    }

}
