import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

// MathUtil's resource container, save record, bytes and bits, and ARGB drawing.
public class MathUtilTest {
  @BeforeClass
  public static void device() {
    Device.init();
  }

  @Test
  public void pakEntriesBecomeTheCurrentPak() {
    MathUtil.loadPak("/logo.pak", 0, 10, 20);
    assertEquals("the bar target moves to the end of the step", 20, MathUtil.loadTarget);
    MathUtil.releasePak("/logo.pak");
    assertEquals(3, MathUtil.frames.length);
    assertEquals(120, MathUtil.loadImage(0).getWidth());
    assertEquals(6, MathUtil.readChunk(2).length);
    MathUtil.releaseAll();
    assertNull(MathUtil.frames);
    byte[][] all = MathUtil.loadPak("/scripts.pak");
    byte[] shop = MathUtil.loadPakEntry("/scripts.pak", 16);
    assertEquals("script id in its trailer", 16, shop[shop.length - 3]);
    assertArrayEquals(all[16], shop);
    MathUtil.releasePak();
    assertEquals(15, MathUtil.loadStrings(5).length);
    assertEquals("\u00e9", MathUtil.readString(new byte[]{(byte) 0xc3, (byte) 0xa9}));
    byte[][][] doors = MathUtil.parseTiles(MathUtil.loadPakEntry("/mmap.pak", 0));
    byte[][] rows = MathUtil.parseRows(MathUtil.loadPakEntry("/mmap.pak", 1));
    assertEquals(rows.length, doors.length);
    assertEquals("room 0 leads to room 2", 2, doors[0][0][4]);
  }

  @Test
  public void bigEndianBytesAndBitFields() {
    byte[] b = new byte[8];
    MathUtil.writeShort(b, 1, 0x9000);
    assertEquals(0x90, b[1] & 0xff);
    assertEquals((short) 0x9000, MathUtil.readShort(b, 1));
    MathUtil.writeInt(b, 4, 0x40000001);
    assertEquals(0x40, b[4]);
    assertEquals(0x40000001, MathUtil.readInt(b, 4));
    assertTrue(MathUtil.hasFlag(6, 2));
    assertFalse(MathUtil.hasFlag(6, 8));
    assertEquals(7, MathUtil.setFlag(6, true, 1));
    assertEquals(4, MathUtil.setFlag(6, false, 2));
    assertEquals(0x8a00, MathUtil.setField(0x8000, 5, 0x1e00, 9));
    assertArrayEquals(new byte[]{1, 0, 0, 2}, MathUtil.grow(new byte[]{1, 2}, 1, 2));
    assertArrayEquals(new int[]{1, 4}, MathUtil.grow(new int[]{1, 2, 3, 4}, 1, -2));
    boolean low = false;
    boolean high = false;
    for (int i = 0; i < 1000; i++) {
      int r = MathUtil.random(0, 6);
      assertTrue(r >= 0 && r <= 6);
      low |= r == 0;
      high |= r == 6;
    }
    assertTrue("both ends can come", low && high);
    assertArrayEquals("mirrored across x = 0", new int[]{-8, 2, 5, 3}, MathUtil.transformRect(3, 2, 5, 3, 0, 0, 2));
    assertArrayEquals("mirrored across y = 0", new int[]{3, -5, 5, 3}, MathUtil.transformRect(3, 2, 5, 3, 0, 0, 1));
  }

  @Test
  public void saveRecordRoundTrips() {
    assertNull(MathUtil.readSaveFile());
    MathUtil.writeSaveFile(new byte[]{1, 2, 3});
    MathUtil.writeSaveFile(new byte[]{4, 5});
    assertArrayEquals(new byte[]{4, 5}, MathUtil.readSaveFile());
  }

  @Test
  public void fillRectBlendsPartialAlpha() {
    Image image = Image.createImage(10, 10);
    Graphics g = image.getGraphics();
    MathUtil.fillRect(g, 0, 0, 10, 10, 0xffffffff);
    MathUtil.fillRect(g, 0, 0, 5, 10, 0x80000000);
    MathUtil.fillRect(g, 5, 0, 5, 10, 0x00000000);
    int[] px = new int[2];
    image.getRGB(px, 0, 2, 2, 2, 2, 1);
    int grey = px[0] & 0xff;
    assertTrue("half black over white: " + grey, grey > 0x60 && grey < 0xa0);
    image.getRGB(px, 0, 2, 7, 2, 2, 1);
    assertEquals("alpha 0 draws nothing", 0xffffff, px[0] & 0xffffff);
  }

  @Test
  public void imagesAndTextArePlacedInTheirBox() {
    Image target = Image.createImage(30, 30);
    Graphics g = target.getGraphics();
    MathUtil.fillRect(g, 0, 0, 30, 30, 0xff000000);
    Image dot = Image.createImage(2, 2);
    Graphics d = dot.getGraphics();
    d.setColor(0xffffff);
    d.fillRect(0, 0, 2, 2);
    MathUtil.drawImage(g, dot, 0, 0, 30, 30, 0, Graphics.BOTTOM | Graphics.RIGHT);
    MathUtil.drawImage(g, dot, 0, 0, 30, 30, 0, Graphics.HCENTER | Graphics.VCENTER);
    int[] px = new int[1];
    target.getRGB(px, 0, 1, 29, 29, 1, 1);
    assertEquals(0xffffff, px[0] & 0xffffff);
    target.getRGB(px, 0, 1, 15, 15, 1, 1);
    assertEquals(0xffffff, px[0] & 0xffffff);
    target.getRGB(px, 0, 1, 0, 0, 1, 1);
    assertEquals(0, px[0] & 0xffffff);
    assertTrue(MathUtil.textWidth("WW") > MathUtil.textWidth("W"));
  }
}
