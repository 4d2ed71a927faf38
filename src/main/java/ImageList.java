/*
 * An indexed strip of images (tiles, sprite frames, menu pieces).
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
    return (Image) images.elementAt(i);
  }

  public final int getWidth(int i) {
    return frame(i).getWidth();
  }

  public final int getHeight(int i) {
    return frame(i).getHeight();
  }

  // Image idx transformed by transform, placed in the box x, y, w, h by anchor (see MathUtil).
  public final void draw(Graphics g, int idx, int x, int y, int w, int h, int transform, int anchor) {
    MathUtil.drawImage(g, frame(idx), x, y, w, h, transform, anchor);
  }
}
