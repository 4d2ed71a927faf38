/*
 * Sound effects and music over MMAPI (javax.microedition.media). The sounds are WAV entries of
 * /snd.pak: effect channel n plays entry n (kept by setChannel while snd.pak is the current pak),
 * and music id n plays entry n in a loop. A sound the media system cannot play stays silent.
 * Each start makes a new player from the kept bytes.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
  private static final String TYPE = "audio/x-wav";
  private static final int CHANNELS = 5;

  private static byte[][] sounds = new byte[CHANNELS][];
  private static int[] loops = new int[CHANNELS];
  private static Player[] effects = new Player[CHANNELS];
  private static byte[] musicData;
  private static Player music;
  private static int volume = 100;

  // Sets up channel 'channel' with entry 'channel' of the current pak, played loopCount times.
  // Every channel has its own player, so the priority is ignored.
  public static void setChannel(int channel, int priority, int loopCount) {
    close(effects[channel]);
    effects[channel] = null;
    sounds[channel] = MathUtil.readChunk(channel);
    loops[channel] = loopCount;
  }

  // Restarts effect id from its beginning.
  public static void play(int id) {
    if (volume > 0) {
      close(effects[id]);
      effects[id] = start(sounds[id], loops[id]);
    }
  }

  // Replaces the music with a never-ending loop of entry id of /snd.pak.
  public static void playMusic(int id) {
    close(music);
    music = null;
    musicData = MathUtil.loadPakEntry("/snd.pak", id);
    if (volume > 0) {
      music = start(musicData, -1);
    }
  }

  // Sets the level (0..100) of every player. 0 stops the music and keeps new sounds from
  // starting; turning the sound back on starts the music again.
  public static void setVolume(int percent) {
    boolean wasOff = volume <= 0;
    volume = percent;
    for (int i = 0; i < CHANNELS; i++) {
      applyVolume(effects[i]);
    }
    applyVolume(music);
    if (volume <= 0) {
      close(music);
      music = null;
    } else if (wasOff && musicData != null) {
      close(music);
      music = start(musicData, -1);
    }
  }

  public static void release() {
    for (int i = 0; i < CHANNELS; i++) {
      close(effects[i]);
      effects[i] = null;
    }
    close(music);
    music = null;
  }

  // A started player for WAV bytes, or null when the media system refuses them.
  private static Player start(byte[] data, int loopCount) {
    Player p = null;
    try {
      p = Manager.createPlayer(new ByteArrayInputStream(data), TYPE);
      p.prefetch();
      applyVolume(p);
      // A count of 1 is the default and is not set again.
      if (loopCount != 1) {
        p.setLoopCount(loopCount);
      }
      p.start();
    } catch (Exception e) {
      // silence
    }
    return p;
  }

  private static void applyVolume(Player p) {
    if (p == null) {
      return;
    }
    try {
      VolumeControl vc = (VolumeControl) p.getControl("VolumeControl");
      if (vc != null) {
        vc.setLevel(volume);
      }
    } catch (Exception e) {
      // a closed player has no controls
    }
  }

  private static void close(Player p) {
    if (p != null) {
      p.close();
    }
  }
}
