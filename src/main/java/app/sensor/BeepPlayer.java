/*
 * Plays a short bundled beep once on each call, using a new MediaPlayer each time at one tenth
 * volume. Completion and error listeners are attached before loading. If loading throws
 * IOException, the player is reset and released at once.
 */
package app.sensor;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import app.sensor.BeepCompletionListener;
import app.sensor.BeepErrorListener;

import com.dorvitro.rider.R;

import java.io.IOException;

public final class BeepPlayer {

    public final Context context;
    public boolean enabled = true;

    /**
     * While the activity is in front, its volume keys adjust the music stream, which suits the
     * music content type set on the player. Only the application context is kept.
     */
    public BeepPlayer(Activity activity) {
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        this.context = activity.getApplicationContext();
    }

    /** Creates a MediaPlayer and plays the bundled beep sound; releases the player if loading fails. */
    public final void playBeep() {
        MediaPlayer player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        player.setOnCompletionListener(new BeepCompletionListener());
        player.setOnErrorListener(new BeepErrorListener());

        try {
            AssetFileDescriptor afd = context.getResources().openRawResourceFd(R.raw.zxing_beep);
            try {
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                // Closed as soon as setDataSource returns, so the descriptor is closed even when
                // setDataSource throws.
                afd.close();
            }
            player.setVolume(0.1f, 0.1f);
            player.prepare();
            player.start();
        } catch (IOException e) {
            Log.w("e", e);
            player.reset();
            player.release();
        }
    }
}
