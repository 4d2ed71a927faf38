/*
 * Checks MathUtil's pak containers and fillRect blending. loadPak with a progress range moves
 * loadTarget, and releasePak then makes the pak's entries the current frames and chunks.
 * releaseAll clears them. Blended fills are read back pixel by pixel from an opaque white image.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

// MathUtil's resource containers and blended fills.
public class MathUtilTest {
  @BeforeClass
  public static void device() {
    Device.init();
  }

  @Test
  public void pakEntriesBecomeTheCurrentPak() {
    MathUtil.loadPak("/logo.pak", 0, 10, 20);
    // The last argument, 20, is where the progress bar aims after this step.
    assertEquals("the bar target moves to the end of the step", 20, MathUtil.loadTarget);
    MathUtil.releasePak("/logo.pak");
    assertEquals(3, MathUtil.frames.length);
    assertEquals(120, MathUtil.loadImage(0).getWidth());
    assertEquals(6, MathUtil.readChunk(2).length);
    MathUtil.releaseAll();
    assertNull(MathUtil.frames);
    byte[][] all = MathUtil.loadPak("/scripts.pak");
    byte[] shop = MathUtil.loadPakEntry("/scripts.pak", 16);
    // Entry 16 carries its own id three bytes from its end, and loading it alone yields the same
    // bytes as the whole pak.
    assertEquals("script id in its trailer", 16, shop[shop.length - 3]);
    assertArrayEquals(all[16], shop);
    MathUtil.releasePak();
    assertEquals(15, MathUtil.loadStrings(5).length);
    // readString decodes UTF-8: bytes C3 A9 give é.
    assertEquals("\u00e9", MathUtil.readString(new byte[]{(byte) 0xc3, (byte) 0xa9}));
  }

  @Test
  public void fillRectBlendsPartialAlpha() {
    Image image = Image.createImage(10, 10);
    Graphics g = image.getGraphics();
    MathUtil.fillRect(g, 0, 0, 10, 10, 0xffffffff);
    // Alpha 0x80 over white should give a grey near 0x7f, within 0x60 to 0xa0.
    MathUtil.fillRect(g, 0, 0, 5, 10, 0x80000000);
    MathUtil.fillRect(g, 5, 0, 5, 10, 0x00000000);
    int[] px = new int[2];
    image.getRGB(px, 0, 2, 2, 2, 2, 1);
    int grey = px[0] & 0xff;
    assertTrue("half black over white: " + grey, grey > 0x60 && grey < 0xa0);
    image.getRGB(px, 0, 2, 7, 2, 2, 1);
    assertEquals("alpha 0 draws nothing", 0xffffff, px[0] & 0xffffff);
  }
}
