/*
 * Sound effects and music over MMAPI (javax.microedition.media). The sounds are WAV entries of
 * /snd.pak: effect channel n plays entry n (kept by setChannel while snd.pak is the current pak),
 * and music id n plays entry n in a loop. Any media failure (no sound device, a missing or bad
 * entry, a null player) leaves that sound silent; it never ends the game.
 *
 * Each start uses a new player made from the kept bytes: MicroEmulator closes a player as soon as
 * it stops (at its end or on stop()), so an old one cannot be restarted.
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

  // Sets up channel 'channel' with entry 'channel' of the current pak. The priority is accepted
  // as given; every channel has its own player, so it decides nothing.
  public static void setChannel(int channel, int priority, int loopCount) {
    close(effects[channel]);
    effects[channel] = null;
    sounds[channel] = null;
    loops[channel] = loopCount;
    byte[][] pak = MathUtil.frames;
    if (pak != null && channel < pak.length && pak[channel].length > 0) {
      sounds[channel] = MathUtil.readChunk(channel);
    }
  }

  // Restarts effect id from its beginning.
  public static void play(int id) {
    if (volume > 0 && id >= 0 && id < CHANNELS && sounds[id] != null) {
      close(effects[id]);
      effects[id] = start(sounds[id], loops[id]);
    }
  }

  // Replaces the music with a never-ending loop of entry id of /snd.pak.
  public static void playMusic(int id) {
    close(music);
    music = null;
    musicData = null;
    try {
      musicData = MathUtil.loadPakEntry("/snd.pak", id);
    } catch (RuntimeException e) {
      // no pak or no such entry: no music
    }
    if (musicData != null && musicData.length == 0) {
      musicData = null;
    }
    if (musicData != null && volume > 0) {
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
      if (p != null) {
        p.prefetch();
        applyVolume(p);
        // 1 is the default; some implementations start playing on setLoopCount.
        if (loopCount != 1) {
          p.setLoopCount(loopCount);
        }
        p.start();
      }
    } catch (Throwable t) {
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
    } catch (Throwable t) {
      // no volume control: the level only gates starting
    }
  }

  private static void close(Player p) {
    if (p == null) {
      return;
    }
    try {
      p.close();
    } catch (Throwable t) {
      // already gone
    }
  }
}
