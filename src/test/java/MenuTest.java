import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

// Menu: the volume row sets setting 42 and the players' level, saved when the row is left; the
// main menu's intro brings the hero in over the scrolling backdrop.
public class MenuTest {
  private static final int CONFIRM = 262144;
  private static final int RIGHT = 32768;
  private static final int BACK = 131072;

  @BeforeClass
  public static void device() {
    Device.init();
  }

  // Neighbouring pixels of the screen that differ: a drawn picture has many.
  private static int colourChanges(Image screen) {
    int[] px = new int[176 * 220];
    screen.getRGB(px, 0, 176, 0, 0, 176, 220);
    int colours = 0;
    for (int i = 1; i < px.length; i++) {
      colours += px[i] != px[i - 1] ? 1 : 0;
    }
    return colours;
  }

  @Test
  public void volumeChoiceIsSetAndSavedOnLeavingTheRow() throws Exception {
    Input.setSetting(42, 2);
    Menu menu = new Menu(false);                 // pause menu: row 1 = resume, restart, sound, quit
    assertEquals(1, menu.selRow);
    Device.keys(RIGHT, RIGHT);
    menu.processInput();
    menu.processInput();
    Device.keys(CONFIRM, CONFIRM);
    assertEquals("sound opens row 2", 5, menu.processInput());
    assertEquals(2, menu.selRow);
    assertEquals(6 + 2, menu.processInput());    // level 2 shown: choosing it steps to 3
    assertEquals(3, Input.getSetting(42));
    assertEquals(100, Device.get(SoundPlayer.class, "volume"));
    menu.processInput();                         // level 3 steps round to off
    assertEquals(0, Input.getSetting(42));
    assertEquals(0, Device.get(SoundPlayer.class, "volume"));
    Device.keys(BACK, BACK);
    menu.processInput();
    assertEquals("back in row 1", 1, menu.selRow);
    assertEquals("saved once the row is left", 0, MathUtil.readSaveFile()[42]);
    Input.setSetting(42, 3);
    assertTrue((Boolean) Device.call(Input.class, "loadSettings"));
    assertEquals("read back from the record", 0, Input.getSetting(42));
  }

  @Test
  public void mainMenuIntroDropsTheHeroOverTheBackdrop() throws Exception {
    Menu menu = new Menu(true);
    Image background = (Image) Device.get(menu, "background");
    assertEquals("map 66 drawn whole", 288, background.getWidth());
    Sprite2 hero = (Sprite2) Device.get(menu, "hero");
    int startY = hero.y;
    Device.keys(0, 0);
    Image screen = Image.createImage(176, 220);
    Graphics g = screen.getGraphics();
    for (int i = 0; i < 16; i++) {             // as Input runs it: update, then paint
      menu.update();
      menu.paint(g);
    }
    assertEquals("dropped to mid-screen", MathUtil.screenHeight >> 1, hero.y);
    assertTrue(startY < 0);
    for (int i = 0; i < 12; i++) {
      menu.update();
      menu.paint(g);
    }
    assertTrue("the timeline went on to the title", hero.step >= 28);
    assertTrue("backdrop, title and option drawn", colourChanges(screen) > 200);
  }

  @Test
  public void pauseMenuRunsAndDrawsItsOptions() throws Exception {
    Menu menu = new Menu(false);
    Image screen = Image.createImage(176, 220);
    Device.keys(RIGHT, RIGHT);
    menu.update();
    menu.paint(screen.getGraphics());
    assertEquals("moved to the next option", 1, menu.selCol);
    assertTrue("the option drawn", colourChanges(screen) > 20);
  }
}
