/*
 * Steps through the logo frames, each drawn over a solid colour taken from the frame data stored
 * at the last index. A frame moves on after 30 updates or a key press by asking Input for a frame
 * change. Input later calls setFrame and then loadFrame. After the last frame this screen frees
 * resources and switches to screen 6.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Logo sequence: shows each frame of /logo.pak over its background colour.
// It decides when to advance frames and when to hand over to the next screen.
public final class LogoScreen implements Behavior {
  private byte[] frameData = null;

  private int frameIndex = 0;
  private int frameCount;
  private int tick = 0;

  private Image frameImage;
  private int frameColor;

  public LogoScreen() {
    MathUtil.frameTime = 66;
    // With type -1, paint ends every transition at once, and pickTransition leaves the type as it
    // is.
    Input.setTransition(-1);

    MathUtil.loadPak("/logo.pak", 0, 0, 0);

    MathUtil.releasePak("/logo.pak");
    frameCount = MathUtil.frames.length - 1;
    frameData = MathUtil.readChunk(frameCount);
    loadFrame();
  }

  public final void setFrame(int index) {
    frameIndex = index;
  }

  public final void loadFrame() {
    frameImage = MathUtil.loadImage(frameIndex);
    int offset;
    if(frameData.length > (offset = frameIndex * 3)) {
      // The bytes at frameIndex*3 are blue, green and red: 0x10, 0x20, 0x30 gives 0xff302010. A
      // table that is too short keeps the previous colour.
      frameColor = 0xff000000 | frameData[offset] & 0xff | frameData[offset + 1] << 8 & 0xff00 | frameData[offset + 2] << 16 & 0xff0000;
    }

    tick = 0;
  }

  // Wait for either time or user input, then ask the controller to move forward.
  public final void update() {
    // At 66 ms per frame, 30 updates take about two seconds.
    if(tick >= 30 || Input.isPressed(-1)) {
      if(frameIndex < frameCount - 1) {
        Input.queueScreen(frameIndex + 1);
      } else {
        MathUtil.releaseAll();
        Input.setTransition(-2);
        Input.changeScreen(6);
      }
    }

    ++tick;
  }

  public final void paint(Graphics graphics) {
    Input.fillBackground(graphics, frameColor);
    MathUtil.drawImage(graphics, frameImage, MathUtil.originX, MathUtil.originY, 176, MathUtil.clipHeight, 0, 3);
  }

	public final void hideNotify() {}

	public final void showNotify() {}
}
