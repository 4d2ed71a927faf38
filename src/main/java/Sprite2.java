/*
 * A game object: the player, enemies, pick-ups, effects and the HUD panels. Stage builds one
 * template per sprite type from config.pak with fromData, and every object in play is an obtain()
 * copy of a template. The object keeps a pixel position (x, y) beside its 24.8 fixed-point position
 * (fixedX, fixedY), a state machine driven by EnemyAI, a list of hitbox shapes and timed
 * animations drawn from an ImageList with a MIDP transform (facing).
 *
 * Sprite-type entry of config.pak (byte 0 is read by Stage):
 *   u8 sheet                  image sheet; its first image is the imageBase passed to fromData
 *   u8 group                  sprite group 0..9 that Stage.spawnSprites adds the object to
 *   s8 type                   behaviour selector that EnemyAI dispatches on
 *   u8 bits                   1 solid (sprite collisions), 2 hasShape (tile collisions), 4 hidden
 *   u8 imageCount             the sheet's images imageBase .. imageBase+imageCount-1 form `sheet`
 *   u8 setCount, then per hitbox set: u8 n, then n x {u8 kind, s32 value, s8 c0, c1, c2, c3}
 *                             (shapes as Sprite.append takes them; shape 0 is the body)
 *   u8 partCount, then per part: u8 sheet image                             (frameTiles)
 *   u8 frameCount, then per frame: u8 part, s8 dx, s8 dy, u8 hitbox set     (frames)
 *   u8 animCount, then per animation: u8 n, then n x {u8 frame, u8 duration in updates}; bit 7 of n
 *                             marks an animation that holds its last frame once played
 * The hitbox follows the frame shown: each frame names the set of shapes it collides with, so an
 * attack shape exists only in the frames that strike.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite2 {
  // Each MIDP transform as a 2x2 matrix {xx, xy, yx, yy}, indexed by transform code.
  private static final int[][] TRANSFORMS = {{1, 0, 0, 1}, {1, 0, 0, -1}, {-1, 0, 0, 1}, {-1, 0, 0, -1},
      {0, 1, 1, 0}, {0, -1, 1, 0}, {0, 1, -1, 0}, {0, -1, -1, 0}};

  public short x;
  public short y;
  public int fixedX;
  public int fixedY;
  public int velocityX;
  public int velocityY;

  public int state;
  public int nextState;
  public int stateTimer;
  public byte hitCooldown;
  public int cooldown;
  public byte priority;
  public int[] flags = new int[3];
  public byte[] status = new byte[4];
  public short[] anchors = new short[1];
  public byte param;
  public byte type;
  public int group;
  public Sprite2 owner;
  public byte lifetime;
  public int height;
  public byte extra;
  public boolean alive = true;
  public int step;

  public byte facing;
  public int anim;
  public int frame;
  private int frameTimer;
  public ImageList sheet;
  public byte[][] frames = new byte[0][];
  public byte[] frameTiles;
  public byte[][] animations = new byte[0][];
  private boolean[] holds = new boolean[0];

  private Sprite[] hitboxSets = new Sprite[0];
  public Sprite hitbox = new Sprite();
  public boolean solid;
  public boolean hasShape = true; // a sprite built directly, like EnemyAI's probe, meets tiles
  public boolean hidden;
  public boolean onScreen;

  public static Sprite2 fromData(byte[] data, Image[] images, int imageBase) {
    Sprite2 sprite = new Sprite2();
    int pos = 1;
    sprite.group = data[pos++] & 0xff;
    sprite.type = data[pos++];
    int bits = data[pos++];
    sprite.solid = (bits & 1) != 0;
    sprite.hasShape = (bits & 2) != 0;
    sprite.hidden = (bits & 4) != 0;
    sprite.sheet = new ImageList();
    for (int i = data[pos++] & 0xff; i > 0; i--) {
      sprite.sheet.add(images[imageBase++]);
    }
    sprite.hitboxSets = new Sprite[data[pos++] & 0xff];
    for (int set = 0; set < sprite.hitboxSets.length; set++) {
      sprite.hitboxSets[set] = new Sprite();
      for (int i = data[pos++] & 0xff; i > 0; i--) {
        sprite.hitboxSets[set].append(data[pos], MathUtil.readInt(data, pos + 1), new byte[]{data[pos + 5], data[pos + 6], data[pos + 7], data[pos + 8]});
        pos += 9;
      }
    }
    sprite.frameTiles = new byte[data[pos++] & 0xff];
    System.arraycopy(data, pos, sprite.frameTiles, 0, sprite.frameTiles.length);
    pos += sprite.frameTiles.length;
    sprite.frames = new byte[data[pos++] & 0xff][4];
    for (int i = 0; i < sprite.frames.length; i++) {
      System.arraycopy(data, pos, sprite.frames[i], 0, 4);
      pos += 4;
    }
    sprite.animations = new byte[data[pos++] & 0xff][];
    sprite.holds = new boolean[sprite.animations.length];
    for (int i = 0; i < sprite.animations.length; i++) {
      sprite.holds[i] = (data[pos] & 0x80) != 0;
      sprite.animations[i] = new byte[(data[pos++] & 0x7f) * 2];
      System.arraycopy(data, pos, sprite.animations[i], 0, sprite.animations[i].length);
      pos += sprite.animations[i].length;
    }
    sprite.applyFrame();
    sprite.height = sprite.hitbox.count > 0 ? sprite.hitbox.getHeight(0) : 0;
    return sprite;
  }

  // A copy of this template with its own state, arrays and hitbox; images and animations are shared.
  public final Sprite2 obtain() {
    Sprite2 copy = new Sprite2();
    copy.x = x;
    copy.y = y;
    copy.fixedX = fixedX;
    copy.fixedY = fixedY;
    copy.velocityX = velocityX;
    copy.velocityY = velocityY;
    copy.state = state;
    copy.nextState = nextState;
    copy.stateTimer = stateTimer;
    copy.hitCooldown = hitCooldown;
    copy.cooldown = cooldown;
    copy.priority = priority;
    System.arraycopy(flags, 0, copy.flags, 0, flags.length);
    System.arraycopy(status, 0, copy.status, 0, status.length);
    System.arraycopy(anchors, 0, copy.anchors, 0, anchors.length);
    copy.param = param;
    copy.type = type;
    copy.group = group;
    copy.owner = owner;
    copy.lifetime = lifetime;
    copy.height = height;
    copy.extra = extra;
    copy.alive = alive;
    copy.step = step;
    copy.facing = facing;
    copy.anim = anim;
    copy.frame = frame;
    copy.frameTimer = frameTimer;
    copy.sheet = sheet;
    copy.frames = frames;
    copy.frameTiles = frameTiles;
    copy.animations = animations;
    copy.holds = holds;
    copy.hitboxSets = hitboxSets;
    copy.hitbox = hitbox.copy();
    copy.solid = solid;
    copy.hasShape = hasShape;
    copy.hidden = hidden;
    copy.onScreen = onScreen;
    return copy;
  }

  // Inserts n empty slots at pos, or removes -n elements from pos.
  public static Sprite2[] resizeArray(Sprite2[] array, int pos, int n) {
    Sprite2[] result = new Sprite2[array.length + n];
    System.arraycopy(array, 0, result, 0, pos);
    if (n > 0) {
      System.arraycopy(array, pos, result, pos + n, array.length - pos);
    } else {
      System.arraycopy(array, pos - n, result, pos, result.length - pos);
    }
    return result;
  }

  public final void setPosition(int fixedX, int fixedY) {
    this.fixedX = fixedX;
    this.fixedY = fixedY;
    x = (short) Fixed.toInt(fixedX);
    y = (short) Fixed.toInt(fixedY);
  }

  public final void setCell(int x, int y) {
    setPosition(x << 8, y << 8);
  }

  public final void moveBy(int dx, int dy) {
    setPosition(fixedX + dx, fixedY + dy);
  }

  public final void move() {
    moveBy(velocityX, velocityY);
  }

  public final void stop() {
    velocityX = 0;
    velocityY = 0;
  }

  // Stage.moveSprite's step for a move of less than a pixel: only the fixed position changes.
  public final void settle() {
    fixedX += velocityX;
    fixedY += velocityY;
  }

  public static int combineTransform(int first, int second) {
    int[] a = TRANSFORMS[first & 7];
    int[] b = TRANSFORMS[second & 7];
    int xx = b[0] * a[0] + b[1] * a[2];
    int xy = b[0] * a[1] + b[1] * a[3];
    int yx = b[2] * a[0] + b[3] * a[2];
    int yy = b[2] * a[1] + b[3] * a[3];
    for (int i = 0; i < 8; i++) {
      if (TRANSFORMS[i][0] == xx && TRANSFORMS[i][1] == xy && TRANSFORMS[i][2] == yx && TRANSFORMS[i][3] == yy) {
        return i;
      }
    }
    return 0;
  }

  // Adds a transform to the facing; the hitbox turns with the drawing, about the sprite's origin.
  public final void setFlip(int transform) {
    facing = (byte) combineTransform(facing, transform);
    applyFrame();
  }

  // Takes the hitbox of the frame now shown, turned by the facing. The types without hitbox sets
  // (panels, effects) keep an empty hitbox.
  private void applyFrame() {
    byte[] record = currentFrame();
    if ((record[3] & 0xff) < hitboxSets.length) {
      hitbox = hitboxSets[record[3] & 0xff].copy();
      if (facing != 0) {
        hitbox.transform(facing, 0, 0);
      }
    }
  }

  public final void setAnimation(int anim) {
    setAnimationFrame(anim, 0);
  }

  public final void setAnimationFrame(int anim, int frame) {
    this.anim = anim;
    this.frame = frame;
    frameTimer = 0;
    applyFrame();
  }

  private int frameTotal() {
    return animations[anim].length >> 1;
  }

  // Steps one frame; true on reaching the last frame. The step after the last frame wraps to 0.
  public final boolean nextFrame() {
    frameTimer = 0;
    int total = frameTotal();
    if (++frame >= total) {
      frame = 0;
    }
    applyFrame();
    return frame >= total - 1;
  }

  // Timed playback: true once the last frame has shown for its duration (or the lifetime ran out).
  // The animation then starts again, or keeps its last frame and stays ended if it holds.
  public final boolean animate() {
    if (lifetime > 0 && --lifetime == 0) {
      return true;
    }
    int total = frameTotal();
    // a frame set past the end by setAnimationFrame starts the animation over
    if (frame >= total) {
      frame = 0;
    }
    int duration = animations[anim][(frame << 1) + 1] & 0xff;
    if (frameTimer >= duration && holds[anim]) {
      return true;
    }
    if (++frameTimer < duration) {
      return false;
    }
    if (frame + 1 < total) {
      frameTimer = 0;
      frame++;
    } else if (holds[anim]) {
      return true;
    } else {
      frameTimer = 0;
      frame = 0;
    }
    applyFrame();
    return frame == 0;
  }

  private byte[] currentFrame() {
    return frames[animations[anim][(frame % frameTotal()) << 1] & 0xff];
  }

  // The current frame's box relative to (x, y) as {dx, dy, w, h}, turned with the facing.
  public final int[] bounds() {
    byte[] record = currentFrame();
    int part = frameTiles[record[0] & 0xff] & 0xff;
    return MathUtil.transformRect(record[1], record[2], sheet.getWidth(part), sheet.getHeight(part), 0, 0, facing);
  }

  public final void draw(Graphics g, int originX, int originY) {
    if (hidden) {
      return;
    }
    byte[] record = currentFrame();
    int[] box = bounds();
    sheet.draw(g, frameTiles[record[0] & 0xff] & 0xff, originX + x + box[0], originY + y + box[1], 0, 0, facing, Graphics.TOP | Graphics.LEFT);
  }

  public static boolean hitTest(Sprite2 first, int firstShape, Sprite2 second, int secondShape, boolean bitCheck) {
    return Sprite.overlaps(first.hitbox, firstShape, first.x, first.y, second.hitbox, secondShape, second.x, second.y, bitCheck);
  }

  public static boolean overlapsArea(Sprite2 sprite, int shape, int x, int y, int width, int height) {
    Sprite shapes = sprite.hitbox;
    return Sprite.rectsOverlap(sprite.x + shapes.getX(shape), sprite.y + shapes.getY(shape), shapes.getWidth(shape), shapes.getHeight(shape), x, y, width, height);
  }

  public static boolean overlapsShape(Sprite2 sprite, int shape, Sprite shapes, int index, int x, int y, boolean bitCheck) {
    return Sprite.overlaps(sprite.hitbox, shape, sprite.x, sprite.y, shapes, index, x, y, bitCheck);
  }
}
