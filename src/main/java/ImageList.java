/*
 * An indexed strip of images (tiles, sprite frames, menu pieces). An index out of range, or an
 * entry added as null, has size 0 and draws nothing.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageList {
  private Vector images = new Vector();

  public final void add(Image img) {
    images.addElement(img);
  }

  public final Image frame(int i) {
    return i >= 0 && i < images.size() ? (Image) images.elementAt(i) : null;
  }

  public final int getWidth(int i) {
    Image img = frame(i);
    return img == null ? 0 : img.getWidth();
  }

  public final int getHeight(int i) {
    Image img = frame(i);
    return img == null ? 0 : img.getHeight();
  }

  // Image idx transformed by transform, placed in the box x, y, w, h by anchor (see MathUtil).
  public final void draw(Graphics g, int idx, int x, int y, int w, int h, int transform, int anchor) {
    MathUtil.drawImage(g, frame(idx), x, y, w, h, transform, anchor);
  }
}
