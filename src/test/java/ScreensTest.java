/*
 * Paints Input and LogoScreen into a 176 x 220 image and reads the pixels back with getRGB.
 * Input's state is set directly by reflection (currentState, transitionType, transitioning,
 * frameCounter, loading) rather than by running its loop. Device.init runs once for the whole
 * class.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.BeforeClass;
import org.junit.Test;

// Input's loading bar and seven transitions, the logo screen's frames, colours and timing, and the
// sound effects that Input sets up.
public class ScreensTest {
  @BeforeClass
  public static void device() {
    Device.init();
  }

  /**
   * Row-major copy of the whole image, so pixel (x, y) is at y * 176 + x.
   */
  private static int[] screen(Image image) {
    int[] px = new int[176 * 220];
    image.getRGB(px, 0, 176, 0, 0, 176, 220);
    return px;
  }

  /**
   * With black set, counts pixels whose RGB is 0; otherwise counts pixels that are not white.
   * Alpha is ignored.
   */
  private static int count(int[] px, boolean black) {
    int n = 0;
    for (int i = 0; i < px.length; i++) {
      n += black ? ((px[i] & 0xffffff) == 0 ? 1 : 0) : ((px[i] & 0xffffff) != 0xffffff ? 1 : 0);
    }
    return n;
  }

  @Test
  public void transitionsCoverTheScreenWhileClosing() throws Exception {
    Image image = Image.createImage(176, 220);
    Graphics g = image.getGraphics();
    Device.set(Input.class, "currentState", new Byte((byte) 1));
    for (int type = 0; type < 7; type++) {
      int[] covered = new int[3];
      for (int step = 0; step < 2; step++) {
        // A white screen before each paint, so non-white pixels are what the transition drew.
        g.setColor(0xffffff);
        g.fillRect(0, 0, 176, 220);
        Device.set(Input.class, "transitionType", new Integer(type));
        Device.set(Input.class, "transitioning", Boolean.TRUE);
        // Frame 4 is early in the transition and frame 16 is when it is closed.
        Device.set(Input.class, "frameCounter", new Integer(step == 0 ? 4 : 16));
        Device.input.paint(g);
        int[] px = screen(image);
        covered[step] = count(px, true);
        covered[2] = step == 0 ? count(px, false) : covered[2];
      }
      int all = 176 * 220;
      // With 38720 pixels, a quarter in needs more than 1936 non-white and under 34848 black;
      // closed needs over 34848 black.
      assertTrue("type " + type + " a quarter in: " + covered[2], covered[2] > all / 20 && covered[0] < all * 9 / 10);
      assertTrue("type " + type + " closed: " + covered[1], covered[1] > all * 9 / 10);
    }
  }

  @Test
  public void loadingBarFillsWithTheProgress() throws Exception {
    Image image = Image.createImage(176, 220);
    Device.set(Input.class, "loading", Boolean.TRUE);
    Device.set(Input.class, "loadProgress", new Integer(50));
    Device.input.paint(image.getGraphics());
    Device.set(Input.class, "loading", Boolean.FALSE);
    int[] px = screen(image);
    int filled = 0;
    // (220 >> 1) - 2 + 2 is row 110.
    int row = (220 >> 1) - 2 + 2;
    for (int x = 0; x < 176; x++) {
      filled += (px[row * 176 + x] & 0xffffff) == 0x202020 ? 1 : 0;
    }
    // At 50 % the 170-pixel bar fills 170 * 50 / 100 = 85 pixels of 0x202020.
    assertEquals("170 px scaled by 50 %", 85, filled);
  }

  @Test
  public void logoFramesShowOverTheirColoursAndMoveOn() throws Exception {
    Image image = Image.createImage(176, 220);
    LogoScreen logo = new LogoScreen();
    logo.paint(image.getGraphics());
    assertEquals("blue, green, red from the table", 0x102040, screen(image)[0] & 0xffffff);
    Device.keys(0, 0);
    // Runs 31 updates, from 0 to 30.
    for (int i = 0; i <= 30; i++) {
      logo.update();
    }
    assertEquals("next frame queued after 30 updates", 2, ((Number) Device.get(Input.class, "pendingState")).intValue());
    assertEquals(1, ((Number) Device.get(Input.class, "nextScreen")).intValue());
    logo.setFrame(1);
    logo.loadFrame();
    logo.paint(image.getGraphics());
    assertEquals(0x203010, screen(image)[0] & 0xffffff);
    // An unnamed key mask pressed on the last frame.
    Device.keys(4096, 4096);
    logo.update();
    assertEquals("a key after the last frame starts the game", 6, ((Number) Device.get(Input.class, "nextScreen")).intValue());
  }

  @Test
  public void effectsPlayTheirEntryOfSndPakWhileTheSoundIsOn() throws Exception {
    SilentMixer.on = true;
    // SilentMixer must be on before this call so the clips get a mixer.
    Device.input.loadFrame();                    // sets the channels up from snd.pak
    SoundPlayer.setVolume(66);
    SoundPlayer.play(3);
    AudioInputStream entry = AudioSystem.getAudioInputStream(new ByteArrayInputStream(MathUtil.loadPakEntry("/snd.pak", 3)));
    // started holds the frame count of the last clip started, so it matches the decoded length of
    // entry 3.
    assertEquals("entry 3 plays", entry.getFrameLength(), SilentMixer.started);
    SoundPlayer.setVolume(0);                    // setting 42 at 0
    SilentMixer.started = 0;
    SoundPlayer.play(3);
    assertEquals("nothing starts", 0, SilentMixer.started);
  }
}
