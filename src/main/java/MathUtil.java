/*
 * Shared static helpers: the layout globals that Input.sizeChanged sets, the resource containers
 * (*.pak) and the settings record, big-endian bytes and bit fields, and ARGB drawing of rects,
 * images, digits and text.
 *
 * A pak is big-endian: u16 N, then N x u32 entry length, then the entries' bytes one after the
 * other (an entry may be empty). Paks preloaded by loadPak(path, type, from, to) stay in a cache
 * until releasePak(path) or releaseAll(); the "current" pak (frames) is the one that readChunk and
 * loadImage index.
 *
 * Drawing boxes: the 8-argument drawImage, ImageList.draw and drawText place the (transformed)
 * image or text inside the box x, y, w, h by the MIDP anchor; a w or h of 0 makes that axis a
 * point, as with plain MIDP anchoring. Anchor 0 means TOP | LEFT.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class MathUtil {
  // Screen size and the 176-wide play area inside it (set by Input.sizeChanged).
  public static int screenWidth, screenHeight, originX, originY, clipHeight;
  // Bounds height of the dialog Hud: two 14-px rows fit in the 33-px dialog panel.
  public static final int HUD_Y = 28;
  // Global scroll handed to the layers that scripts add (Cell.setScroll).
  public static int scrollX, scrollY;
  public static int frameTime = 66; // ms per frame
  public static boolean quit;
  public static boolean paused;     // game pause, set on hideNotify
  public static GameMIDlet midlet;
  public static int loadTarget;     // 0..100, the loading bar moves towards it

  public static byte[][] frames;    // entries of the current pak
  private static Hashtable cache = new Hashtable(); // path -> byte[][] of preloaded paks

  public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  public static int lineHeight = font.getHeight();

  private static final Random rnd = new Random();

  // Blended fills draw this tile of one ARGB colour over the clipped rect.
  private static final int TILE = 32;
  private static Image blendTile;
  private static int blendColor;

  // Preloads a pak (type 0) or a raw file kept as one entry (type 1) and moves the loading bar
  // target from 'from' to 'to'.
  public static void loadPak(String path, int type, int from, int to) {
    loadTarget = from;
    cache.put(path, type == 1 ? new byte[][]{loadBytes(path)} : readPak(path, -1));
    loadTarget = to;
  }

  // All entries of a pak, which becomes the current one. The array stays valid after release.
  public static byte[][] loadPak(String path) {
    byte[][] entries = (byte[][]) cache.get(path);
    if (entries == null) {
      entries = readPak(path, -1);
    }
    return frames = entries;
  }

  public static byte[] readChunk(int i) {
    return frames[i];
  }

  public static Image loadImage(int i) {
    return Image.createImage(frames[i], 0, frames[i].length);
  }

  // The whole raw resource.
  public static byte[] loadBytes(String path) {
    InputStream in = open(path);
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[1024];
      int n;
      while ((n = in.read(buf)) > 0) {
        out.write(buf, 0, n);
      }
      return out.toByteArray();
    } catch (IOException e) {
      throw new RuntimeException(path);
    } finally {
      close(in);
    }
  }

  // One entry of a named pak; the current pak is not touched.
  public static byte[] loadPakEntry(String path, int i) {
    byte[][] entries = (byte[][]) cache.get(path);
    return entries != null ? entries[i] : readPak(path, i)[i];
  }

  public static void releasePak() {
    frames = null;
  }

  // Makes a preloaded pak the current one and drops it from the cache.
  public static void releasePak(String path) {
    frames = (byte[][]) cache.remove(path);
  }

  public static void releaseAll() {
    cache.clear();
    frames = null;
  }

  // Table id = entry id of /strings.pak: u16 count, then per string u16 length + UTF-8 bytes.
  public static String[] loadStrings(int id) {
    byte[] data = loadPakEntry("/strings.pak", id);
    String[] strings = new String[readShort(data, 0) & 0xffff];
    int pos = 2;
    for (int i = 0; i < strings.length; i++) {
      byte[] text = new byte[readShort(data, pos) & 0xffff];
      System.arraycopy(data, pos + 2, text, 0, text.length);
      strings[i] = readString(text);
      pos += 2 + text.length;
    }
    return strings;
  }

  public static String readString(byte[] b) {
    try {
      return new String(b, "UTF-8");
    } catch (IOException e) {
      return new String(b);
    }
  }

  // mmap chunk 0: u8 rooms, per room u8 doors, per door u8 length + bytes.
  public static byte[][][] parseTiles(byte[] b) {
    byte[][][] rooms = new byte[b[0] & 0xff][][];
    int pos = 1;
    for (int r = 0; r < rooms.length; r++) {
      rooms[r] = new byte[b[pos++] & 0xff][];
      for (int d = 0; d < rooms[r].length; d++) {
        rooms[r][d] = new byte[b[pos++] & 0xff];
        System.arraycopy(b, pos, rooms[r][d], 0, rooms[r][d].length);
        pos += rooms[r][d].length;
      }
    }
    return rooms;
  }

  // mmap chunk 1: u8 rooms, per room u8 length + bytes.
  public static byte[][] parseRows(byte[] b) {
    byte[][] rows = new byte[b[0] & 0xff][];
    int pos = 1;
    for (int r = 0; r < rows.length; r++) {
      rows[r] = new byte[b[pos++] & 0xff];
      System.arraycopy(b, pos, rows[r], 0, rows[r].length);
      pos += rows[r].length;
    }
    return rows;
  }

  // Reads a pak; with only >= 0 reading stops after that entry (later ones stay null).
  private static byte[][] readPak(String path, int only) {
    DataInputStream in = new DataInputStream(open(path));
    try {
      byte[][] entries = new byte[in.readUnsignedShort()][];
      int[] lengths = new int[entries.length];
      for (int i = 0; i < lengths.length; i++) {
        lengths[i] = in.readInt();
      }
      for (int i = 0; i < entries.length && (only < 0 || i <= only); i++) {
        in.readFully(entries[i] = new byte[lengths[i]]);
      }
      return entries;
    } catch (IOException e) {
      throw new RuntimeException(path);
    } finally {
      close(in);
    }
  }

  private static InputStream open(String path) {
    InputStream in = MathUtil.class.getResourceAsStream(path);
    if (in == null) {
      throw new RuntimeException(path);
    }
    return in;
  }

  private static void close(InputStream in) {
    try {
      in.close();
    } catch (IOException e) {
    }
  }

  private static final String SAVE_STORE = "save";

  public static byte[] readSaveFile() {
    RecordStore rs = null;
    try {
      rs = RecordStore.openRecordStore(SAVE_STORE, false);
      return rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
    } catch (RecordStoreException e) {
      return null;
    } finally {
      closeStore(rs);
    }
  }

  public static void writeSaveFile(byte[] b) {
    RecordStore rs = null;
    try {
      rs = RecordStore.openRecordStore(SAVE_STORE, true);
      if (rs.getNumRecords() > 0) {
        rs.setRecord(1, b, 0, b.length);
      } else {
        rs.addRecord(b, 0, b.length);
      }
    } catch (RecordStoreException e) {
    } finally {
      closeStore(rs);
    }
  }

  private static void closeStore(RecordStore rs) {
    if (rs != null) {
      try {
        rs.closeRecordStore();
      } catch (RecordStoreException e) {
      }
    }
  }

  public static short readShort(byte[] b, int p) {
    return (short) (b[p] << 8 | b[p + 1] & 0xff);
  }

  public static int readInt(byte[] b, int p) {
    return b[p] << 24 | (b[p + 1] & 0xff) << 16 | (b[p + 2] & 0xff) << 8 | b[p + 3] & 0xff;
  }

  public static void writeShort(byte[] b, int p, int v) {
    b[p] = (byte) (v >> 8);
    b[p + 1] = (byte) v;
  }

  public static void writeInt(byte[] b, int p, int v) {
    b[p] = (byte) (v >> 24);
    b[p + 1] = (byte) (v >> 16);
    b[p + 2] = (byte) (v >> 8);
    b[p + 3] = (byte) v;
  }

  public static boolean hasFlag(int v, int m) {
    return (v & m) != 0;
  }

  public static int setFlag(int v, boolean on, int m) {
    return on ? v | m : v & ~m;
  }

  public static int setField(int v, int val, int m, int s) {
    return v & ~m | val << s & m;
  }

  // A copy with n zero slots inserted at pos, or -n slots removed at pos when n < 0.
  public static byte[] grow(byte[] a, int pos, int n) {
    byte[] b = new byte[a.length + n];
    System.arraycopy(a, 0, b, 0, pos);
    System.arraycopy(a, n < 0 ? pos - n : pos, b, n < 0 ? pos : pos + n, a.length - pos - (n < 0 ? -n : 0));
    return b;
  }

  public static int[] grow(int[] a, int pos, int n) {
    int[] b = new int[a.length + n];
    System.arraycopy(a, 0, b, 0, pos);
    System.arraycopy(a, n < 0 ? pos - n : pos, b, n < 0 ? pos : pos + n, a.length - pos - (n < 0 ? -n : 0));
    return b;
  }

  // lo..hi inclusive.
  public static int random(int lo, int hi) {
    return lo + (rnd.nextInt() >>> 1) % (hi - lo + 1);
  }

  // {x, y, w, h} of a pixel rect transformed about the point (cx, cy) by a MIDP transform:
  // 1 mirrors Y, 2 mirrors X, 3 both; 4..7 transpose (4 = diagonal, 5 = ROT90, 6 = ROT270, 7 = anti-diagonal).
  public static int[] transformRect(int x, int y, int w, int h, int cx, int cy, int t) {
    switch (t) {
      case 1: return new int[]{x, 2 * cy - y - h, w, h};
      case 2: return new int[]{2 * cx - x - w, y, w, h};
      case 3: return new int[]{2 * cx - x - w, 2 * cy - y - h, w, h};
      case 4: return new int[]{cx + y - cy, cy + x - cx, h, w};
      case 5: return new int[]{cx + cy - y - h, cy + x - cx, h, w};
      case 6: return new int[]{cx + y - cy, cy + cx - x - w, h, w};
      case 7: return new int[]{cx + cy - y - h, cy + cx - x - w, h, w};
    }
    return new int[]{x, y, w, h};
  }

  // ARGB fill: alpha 0xff is a plain fill, alpha 0 draws nothing, other alphas are blended.
  public static void fillRect(Graphics g, int x, int y, int w, int h, int argb) {
    if ((argb >>> 24) == 0 || w <= 0 || h <= 0) {
      return;
    }
    if ((argb >>> 24) == 0xff) {
      g.setColor(argb);
      g.fillRect(x, y, w, h);
      return;
    }
    Image tile = blendTile;
    if (tile == null || blendColor != argb) {
      int[] rgb = new int[TILE * TILE];
      for (int i = 0; i < rgb.length; i++) {
        rgb[i] = argb;
      }
      blendTile = tile = Image.createRGBImage(rgb, TILE, TILE, true);
      blendColor = argb;
    }
    int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
    g.clipRect(x, y, w, h);
    // Only the visible part is tiled.
    int x0 = g.getClipX(), y0 = g.getClipY(), x1 = x0 + g.getClipWidth(), y1 = y0 + g.getClipHeight();
    for (int ty = y0; ty < y1; ty += TILE) {
      for (int tx = x0; tx < x1; tx += TILE) {
        g.drawImage(tile, tx, ty, Graphics.TOP | Graphics.LEFT);
      }
    }
    g.setClip(clipX, clipY, clipW, clipH);
  }

  // Outline of lw pixels inside the rect.
  public static void drawRect(Graphics g, int x, int y, int w, int h, int lw, int argb) {
    fillRect(g, x, y, w, lw, argb);
    fillRect(g, x, y + h - lw, w, lw, argb);
    fillRect(g, x, y + lw, lw, h - 2 * lw, argb);
    fillRect(g, x + w - lw, y + lw, lw, h - 2 * lw, argb);
  }

  public static void drawImage(Graphics g, Image img, int x, int y, int anchor) {
    drawImage(g, img, x, y, 0, 0, 0, anchor);
  }

  // The image transformed by t, placed in the box by anchor.
  public static void drawImage(Graphics g, Image img, int x, int y, int w, int h, int t, int anchor) {
    int iw = img.getWidth(), ih = img.getHeight();
    g.drawRegion(img, 0, 0, iw, ih, t, boxX(x, w, t >= 4 ? ih : iw, anchor),
        boxY(y, h, t >= 4 ? iw : ih, anchor), Graphics.TOP | Graphics.LEFT);
  }

  // Left/top of an item of the given size placed in a box by anchor.
  private static int boxX(int x, int w, int size, int anchor) {
    return (anchor & Graphics.HCENTER) != 0 ? x + (w - size) / 2 : (anchor & Graphics.RIGHT) != 0 ? x + w - size : x;
  }

  private static int boxY(int y, int h, int size, int anchor) {
    return (anchor & Graphics.VCENTER) != 0 ? y + (h - size) / 2 : (anchor & Graphics.BOTTOM) != 0 ? y + h - size : y;
  }

  // The part sx, sy, w, h of an image, drawn with its top left at dx, dy.
  public static void drawImageRegion(Graphics g, Image img, int sx, int sy, int w, int h, int dx, int dy) {
    g.drawRegion(img, sx, sy, w, h, 0, dx, dy, Graphics.TOP | Graphics.LEFT);
  }

  // The image (transformed by mode) tiled over the rect.
  public static void drawImageRect(Graphics g, Image img, int x, int y, int w, int h, int mode) {
    int tw = mode >= 4 ? img.getHeight() : img.getWidth();
    int th = mode >= 4 ? img.getWidth() : img.getHeight();
    int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
    g.clipRect(x, y, w, h);
    for (int ty = y; ty < y + h; ty += th) {
      for (int tx = x; tx < x + w; tx += tw) {
        drawImage(g, img, tx, ty, 0, 0, mode, 0);
      }
    }
    g.setClip(clipX, clipY, clipW, clipH);
  }

  // Text drawn with images in one row: char c is digits image firstIndex + (c - first). The glyphs
  // go left to right, 'spacing' pixels apart, and the row is anchored at x, y. rowGap, the gap
  // between rows, is ignored, as the text is one row.
  public static void drawNumber(Graphics g, ImageList digits, char first, int firstIndex, String text, int x, int y, int spacing, int rowGap, int anchor) {
    int w = 0, h = 0;
    for (int i = 0; i < text.length(); i++) {
      int idx = firstIndex + text.charAt(i) - first;
      w += digits.getWidth(idx) + (i > 0 ? spacing : 0);
      h = Math.max(h, digits.getHeight(idx));
    }
    x = boxX(x, 0, w, anchor);
    y = boxY(y, 0, h, anchor);
    for (int i = 0; i < text.length(); i++) {
      int idx = firstIndex + text.charAt(i) - first;
      digits.draw(g, idx, x, y, 0, 0, 0, 0);
      x += digits.getWidth(idx) + spacing;
    }
  }

  // size is a Font size (SIZE_SMALL 8, SIZE_MEDIUM 0, SIZE_LARGE 16).
  public static void setFontType(int size) {
    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);
    lineHeight = font.getHeight();
  }

  public static int textWidth(String s) {
    return font.stringWidth(s);
  }

  // Text in the box by anchor, in fg (alpha 0 = not drawn). Style bits 0..8 name the cells of a
  // 3x3 grid around the text (bit = (dy + 1) * 3 + dx + 1); a copy in bg (alpha 0 = none) is drawn
  // one pixel off in each named direction first: 256 = shadow, 170 = cross outline, 495 = full outline.
  public static void drawText(Graphics g, String s, int fg, int bg, int x, int y, int w, int h, int style, int anchor) {
    g.setFont(font);
    x = boxX(x, w, font.stringWidth(s), anchor);
    y = boxY(y, h, font.getHeight(), anchor);
    if ((bg >>> 24) != 0) {
      g.setColor(bg);
      for (int i = 0; i < 9; i++) {
        if (i != 4 && (style >> i & 1) != 0) {
          g.drawString(s, x + i % 3 - 1, y + i / 3 - 1, Graphics.TOP | Graphics.LEFT);
        }
      }
    }
    if ((fg >>> 24) != 0) {
      g.setColor(fg);
      g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }
  }
}
