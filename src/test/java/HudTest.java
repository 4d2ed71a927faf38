/*
 * Builds Hud boxes directly on the initialised device and checks them through fields read by
 * reflection. "|" breaks lines and a backtick-c tag with hex colours the text after it.
 * advanceScroll returns false until paging or self-scrolling is done, so the loops count its
 * calls.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

// Hud texts through MathUtil's font: wrapping, colour tags, paging and self-scrolling.
public class HudTest {
  @BeforeClass
  public static void device() {
    Device.init();
  }

  @Test
  public void wrapsToTheWidthAndDrawsTaggedColours() throws Exception {
    Hud hud = new Hud(1, 60, 28, 0xffffffff, 0, 0xff000000, 2);
    // The tag sets red, the bar forces a break, and the words wrap at 60 px.
    hud.setText("`cFF0000Red words that wrap over the line|and more");
    String[] lines = (String[]) Device.get(hud, "lines");
    assertTrue("wrapped: " + lines.length, lines.length > 2);
    for (int i = 0; i < lines.length; i++) {
      assertTrue(MathUtil.textWidth(lines[i]) <= 60);
    }
    Image image = Image.createImage(70, 40);
    hud.paint(image.getGraphics(), 0, 0);
    int[] px = new int[70 * 40];
    image.getRGB(px, 0, 70, 0, 0, 70, 40);
    boolean red = false;
    for (int i = 0; i < px.length; i++) {
      red |= (px[i] & 0xffffff) == 0xff0000;
    }
    assertTrue("the tag's colour is drawn", red);
  }

  @Test
  public void pagesTurnOnTheKeyAndScrollingEndsAfterOnePass() throws Exception {
    Hud paged = new Hud(1, 156, 28, -1, 0, 0, 2);
    // 262176 includes the 262144 bit pressed below, so that key turns the pages.
    paged.keyMasks[3] = 262176;
    paged.setText("one|two|three|four|five");
    Device.keys(0, 0);
    // With no key down, the first page stays.
    assertFalse(paged.advanceScroll());
    int pages = 0;
    Device.keys(262144, 262144);
    while (!paged.advanceScroll()) {
      pages++;
    }
    // Five lines at two a page give two turns before advanceScroll reports the end.
    assertEquals("two rows a page", 2, pages);
    Hud scrolling = new Hud(2, 156, 50, -1, 0, 0, 0);
    scrolling.setText("a|b");
    Device.keys(0, 0);
    int frames = 0;
    while (!scrolling.advanceScroll()) {
      frames++;
    }
    // The text runs from below the 50 px view to past the top. With lineHeight 12, that is 50 +
    // 2*14 - 3 = 75 frames.
    assertEquals("from below the view to past the top", 50 + 2 * (MathUtil.lineHeight + 2) - 2 - 1, frames);
  }

  @Test
  public void keyScrolledTextTakesABarOnlyWhenItOverflows() throws Exception {
    int row = MathUtil.lineHeight + 2;
    // Each row is lineHeight + 2 high; dropping the last gap makes three rows fit exactly.
    Hud full = new Hud(0, 60, 3 * row - 2, -1, 0, 0, 0);
    full.setText("a|b|c");                               // three rows fill the box exactly
    assertFalse((Boolean) Device.get(full, "scrollbarVisible"));
    full.paint(Image.createImage(70, 3 * row).getGraphics(), 0, 0);
    Hud over = new Hud(0, 60, 3 * row - 2, -1, 0, 0, 0);
    over.setText("`cFF0000a|b|c|d");
    assertTrue((Boolean) Device.get(over, "scrollbarVisible"));
    // A second layout, the one with the scrollbar, must not record the tag twice.
    assertEquals("the tag once, from the second layout", 1, ((int[][]) Device.get(over, "tagMarks")).length);
  }
}
