/*
 * Plays one MIDI or WAV resource through a single MMAPI Player held in a field. play builds,
 * realizes and prefetches the player with endless looping and volume 30. loadLooped does the same
 * with a chosen loop count, start begins playback, and reset stops and closes the player. Each
 * play replaces the held player, and start, reset and isInState act on the latest one.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Control;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {

    public InputStream in;
    public Player player;

    public SoundPlayer() {
    }

    public final void play(int soundType, int trackId) {
        try {
            // Type 0 loads /<trackId>.mid and type 1 loads /<trackId>.wav, e.g. track 3 as type 0
            // reads /3.mid; any other type builds no new player.
            switch (soundType) {
                case 0:
                    Log.log((new StringBuffer()).append("/").append(trackId).append(".mid").toString());
                    in = getClass().getResourceAsStream((new StringBuffer()).append("/").append(trackId).append(".mid").toString());
                    player = Manager.createPlayer(in, "audio/midi");
                    break;

                case 1:
                    Log.log((new StringBuffer()).append("/").append(trackId).append(".wav").toString());
                    in = getClass().getResourceAsStream((new StringBuffer()).append("/").append(trackId).append(".wav").toString());
                    player = Manager.createPlayer(in, "audio/x-wav");
                    break;
            }

            // Realizing and prefetching acquire resources before start is called; a loop count of
            // -1 repeats indefinitely.
            player.realize();
            player.prefetch();
            player.setLoopCount(-1);

            Control controls[] = ((Controllable) player).getControls();
            for (int i = 0; i < controls.length; i++) {
                if (controls[i] instanceof VolumeControl) {
                    VolumeControl volume = (VolumeControl) controls[i];
                    // Sets the first VolumeControl found to 30 on its 0 to 100 scale.
                    volume.setLevel(30);
                    break;
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void loadLooped(int soundType, int trackId, int loopCount) {
        try {
            play(soundType, trackId);
            // Replaces the endless loop set by play, e.g. 1 plays once.
            player.setLoopCount(loopCount);
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
    }

    public final void start() {
        try {
            // Starting an already started player is skipped.
            if (player.getState() == Player.STARTED) {
                return;
            }
            player.start();
            
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void reset() {
        try {
            if (player == null) {
                return;
            }
            
            // Already closed players are left alone. The field keeps the closed player, so
            // isInState(Player.CLOSED) then returns true.
            if (player.getState() != Player.CLOSED) {
                player.stop();
                player.close();
            }
            
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final boolean isInState(int state) {
        // Returns false before any player has been created.
        if (player == null) {
            return false;
        }
        
        if (player.getState() == state) {
            return true;
        }
        
        return false;
    }
}
