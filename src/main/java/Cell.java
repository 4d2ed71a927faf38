/*
 * One scrolling layer of the Stage's tile map: a screen rectangle (x, y, width, height) that shows
 * the map from a view position, with the sprites gathered for the frame drawn over it.
 *
 * View: a world point (wx, wy) is shown at screen (wx + x - offsetX + scrollX, ...), as
 * Stage.layerPixelX/Y compute it, so the view's world top-left is (offsetX - scrollX,
 * offsetY - scrollY). Layer 0 keeps its offset at 0 and moves by scrollX/scrollY, which the
 * camera methods (scrollTo, centerOn, follow) keep inside the map. Script layers move by
 * setScroll, setOffset and setPixelOffset, unclamped.
 *
 * Tiles: 'image' is a width x height buffer holding the map at the current view. It is rendered
 * again when the view (or the tile animation index) has changed since it was drawn; cells that
 * Stage.placeTile changes are queued in 'pending' by markDirty and redrawn by flush.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Cell {
  public int x, y, width, height;
  public int offsetX, offsetY;
  public short scrollX, scrollY;
  public Sprite2[] sprites = new Sprite2[0]; // on-screen sprites gathered since the last clear
  public boolean visible = true;             // false: the tiles are not drawn, the sprites are
  public Image image;
  public int[] pending = new int[0];         // queued cell rectangles, 4 ints each: c0, r0, c1, r1

  private Stage stage;
  private int index;                         // animation step of the tiles baseFrame.. (setIndex)
  private boolean drawn;                     // image shows the view below
  private int drawnLeft, drawnTop, drawnIndex;
  private Sprite2[] order = new Sprite2[0];  // draw-order scratch

  public Cell(Stage stage) {
    this.stage = stage;
  }

  public final void setOrigin(int x, int y) {
    this.x = x;
    this.y = y;
  }

  // Resizes the rectangle and its buffer, and renders the buffer at once (Menu takes 'image' as
  // its backdrop straight after this).
  public final void setSize(int w, int h) {
    width = w;
    height = h;
    image = Image.createImage(w, h);
    drawn = false;
    refresh();
  }

  public final void scrollTo(int sx, int sy) {
    scrollX = (short) clamp(sx, width, stage.widthPx);
    scrollY = (short) clamp(sy, height, stage.heightPx);
  }

  // Puts world point (wx, wy) at the centre of the view, as far as the map allows.
  public final void centerOn(int wx, int wy) {
    scrollTo((width >> 1) - wx, (height >> 1) - wy);
  }

  // Moves a quarter of the way (at least 1 px) towards centring (wx, wy).
  public final void follow(int wx, int wy) {
    scrollTo(scrollX + ease(clamp((width >> 1) - wx, width, stage.widthPx) - scrollX),
        scrollY + ease(clamp((height >> 1) - wy, height, stage.heightPx) - scrollY));
  }

  // Centres world point (wx, wy) in the layer (script op 66).
  public final void setOffset(int wx, int wy) {
    offsetX = wx - (width >> 1);
    offsetY = wy - (height >> 1);
  }

  public final void setPixelOffset(int ox, int oy) {
    offsetX = ox;
    offsetY = oy;
  }

  public final void setScroll(int sx, int sy) {
    scrollX = (short) sx;
    scrollY = (short) sy;
  }

  // Animated tiles: a tile t in [baseFrame, baseFrame + frameCount) of the map header is drawn as
  // tile baseFrame + (t - baseFrame + i) mod frameCount.
  public final void setIndex(int i) {
    index = i;
  }

  public final void reset() {
    offsetX = offsetY = 0;
    scrollX = scrollY = 0;
    index = 0;
  }

  // -(view's world left), kept so that the view stays inside the map; 0 when the map is smaller.
  private static int clamp(int s, int view, int map) {
    if (map <= view || s > 0) {
      return 0;
    }
    return s < view - map ? view - map : s;
  }

  private static int ease(int d) {
    int step = d / 4;
    if (step == 0 && d != 0) {
      step = d > 0 ? 1 : -1;
    }
    return step;
  }

  public final void clear() {
    sprites = new Sprite2[0];
  }

  // Keeps the sprite when its current frame lies in this layer's view; the view layer (layers[0])
  // also marks it onScreen or not.
  public final void add(Sprite2 s) {
    int[] b = s.bounds();
    int left = s.x + b[0] - (offsetX - scrollX);
    int top = s.y + b[1] - (offsetY - scrollY);
    boolean shown = left < width && left + b[2] > 0 && top < height && top + b[3] > 0;
    if (this == stage.layers[0]) {
      s.onScreen = shown;
    }
    if (shown) {
      Sprite2[] a = new Sprite2[sprites.length + 1];
      System.arraycopy(sprites, 0, a, 0, sprites.length);
      a[sprites.length] = s;
      sprites = a;
    }
  }

  // Draws the tiles (unless hidden) and the gathered sprites by priority, inside the rectangle.
  public final void draw(Graphics g) {
    int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
    g.clipRect(x, y, width, height);
    if (visible) {
      refresh();
      g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }
    // Stable insertion sort by priority, ascending; sprites keeps the gathering order.
    int n = sprites.length;
    if (order.length < n) {
      order = new Sprite2[n];
    }
    for (int i = 0; i < n; i++) {
      Sprite2 s = sprites[i];
      int j = i;
      while (j > 0 && order[j - 1].priority > s.priority) {
        order[j] = order[j - 1];
        j--;
      }
      order[j] = s;
    }
    int ox = x - offsetX + scrollX;
    int oy = y - offsetY + scrollY;
    for (int i = 0; i < n; i++) {
      order[i].draw(g, ox, oy);
      order[i] = null;
    }
    g.setClip(cx, cy, cw, ch);
  }

  // Queues a cell rectangle for flush.
  public final void markDirty(int c0, int r0, int c1, int r1) {
    int n = pending.length;
    int[] a = new int[n + 4];
    System.arraycopy(pending, 0, a, 0, n);
    a[n] = c0;
    a[n + 1] = r0;
    a[n + 2] = c1;
    a[n + 3] = r1;
    pending = a;
  }

  // Redraws the queued cells (or the whole buffer if the view has moved) and empties the queue.
  public final void flush() {
    if (!moved()) {
      int tw = stage.tileWidth, th = stage.tileHeight;
      for (int i = 0; i < pending.length; i += 4) {
        render(pending[i] * tw, pending[i + 1] * th,
            (pending[i + 2] + 1) * tw, (pending[i + 3] + 1) * th);
      }
      pending = new int[0];
    } else {
      refresh();
    }
  }

  private boolean moved() {
    return drawnLeft != offsetX - scrollX || drawnTop != offsetY - scrollY || drawnIndex != index;
  }

  // Brings the buffer up to date with the view and the queued cells.
  private void refresh() {
    if (!drawn || moved()) {
      drawnLeft = offsetX - scrollX;
      drawnTop = offsetY - scrollY;
      drawnIndex = index;
      drawn = true;
      pending = new int[0];
      render(drawnLeft, drawnTop, drawnLeft + width, drawnTop + height);
    } else if (pending.length > 0) {
      flush();
    }
  }

  // Redraws world pixels [px0, px1) x [py0, py1) (as far as they are in the buffer): black, the
  // tiles of the cells there, then every placed object whose image overlaps them, in map order.
  private void render(int px0, int py0, int px1, int py1) {
    px0 = Math.max(px0, drawnLeft);
    py0 = Math.max(py0, drawnTop);
    px1 = Math.min(px1, drawnLeft + width);
    py1 = Math.min(py1, drawnTop + height);
    if (px0 >= px1 || py0 >= py1) {
      return;
    }
    Graphics g = image.getGraphics();
    g.setClip(px0 - drawnLeft, py0 - drawnTop, px1 - px0, py1 - py0);
    g.setColor(0);
    g.fillRect(px0 - drawnLeft, py0 - drawnTop, px1 - px0, py1 - py0);
    Stage st = stage;
    int tw = st.tileWidth, th = st.tileHeight;
    int c0 = Math.max(px0 / tw, 0), c1 = Math.min((px1 - 1) / tw, st.columns - 1);
    int r0 = Math.max(py0 / th, 0), r1 = Math.min((py1 - 1) / th, st.rows - 1);
    for (int r = r0; r <= r1; r++) {
      for (int c = c0; c <= c1; c++) {
        // attr 1/2/3 (the mirrored collision sets) = MIDP transform 1/2/3 (flip Y, X, both)
        MathUtil.drawImage(g, st.tileImages.frame(tileImage(st.getTileIndex(c, r))),
            c * tw - drawnLeft, r * th - drawnTop, 0, 0, st.getCellAttr(c, r), 0);
      }
    }
    // A room without a script has no objects.
    if (st.frameImages == null) {
      return;
    }
    byte[][] defs = st.tileDefs;
    // How far object images reach beyond their origin cell, to find the ones that overlap.
    int minX = 0, maxX = 0, minY = 0, maxY = 0;
    for (int d = 0; d < defs.length; d++) {
      int ix = objectX(d), iy = objectY(d);
      minX = Math.min(minX, ix);
      maxX = Math.max(maxX, ix + st.frameImages.getWidth(d));
      minY = Math.min(minY, iy);
      maxY = Math.max(maxY, iy + st.frameImages.getHeight(d));
    }
    c0 = Math.max((px0 - maxX) / tw - 1, 0);
    c1 = Math.min((px1 - minX) / tw + 1, st.columns - 1);
    r0 = Math.max((py0 - maxY) / th - 1, 0);
    r1 = Math.min((py1 - minY) / th + 1, st.rows - 1);
    for (int r = r0; r <= r1; r++) {
      for (int c = c0; c <= c1; c++) {
        if (st.isOccupied(c, r)) {
          // the origin cell holds the def index in bits 9-12 and the mirror kind in bits 13-14
          int d = (st.cells[c][r] & 0x1e00) >>> 9;
          int ix = c * tw + objectX(d), iy = r * th + objectY(d);
          if (ix < px1 && ix + st.frameImages.getWidth(d) > px0
              && iy < py1 && iy + st.frameImages.getHeight(d) > py0) {
            MathUtil.drawImage(g, st.frameImages.frame(d), ix - drawnLeft, iy - drawnTop, 0, 0,
                st.getCellKind(c, r), 0);
          }
        }
      }
    }
  }

  // An object's image relative to its origin cell, as Stage.placeTile places it: centred on the
  // def's width in tiles, bottom at its last row less the y offset.
  private int objectX(int d) {
    return stage.tileDefs[d][2] * stage.tileWidth - stage.frameImages.getWidth(d) >> 1;
  }

  private int objectY(int d) {
    return stage.tileDefs[d][3] * stage.tileHeight - stage.frameImages.getHeight(d)
        - stage.tileDefs[d][4];
  }

  private int tileImage(int t) {
    int base = stage.baseFrame, n = stage.frameCount;
    if (t >= base && t < base + n) {
      t = base + ((t - base + index) % n + n) % n;
    }
    return t;
  }
}
