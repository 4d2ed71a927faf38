/*
 * Shows a splash screen. The constructor builds a logo image from a resource wrapped in fixed
 * leading and trailing bytes, then makes this canvas current. start() runs the animation on its
 * own thread, and once the time shown passes duration the logo is dropped and GameMIDlet's launch
 * is called. The midlet sits in a static field that currentDisplayable also reads, so a
 * SplashCanvas must be built before that method is used. Each frame, progress grows by 4 pixels,
 * and paint reads it to decide how much of the logo is covered.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class SplashCanvas extends FullCanvas implements Runnable {

    public static MIDlet midlet;
    private Image logo;
    private int logoWidth;
    private int logoHeight;
    private int screenWidth;
    private int screenHeight;
    private int progress;
    /**
     * Frame length in milliseconds; duration and elapsed are also milliseconds, and elapsed grows
     * only while the canvas is shown.
     */
    public int frameDelay = 50;
    public long duration = 2000L;
    public long elapsed = 0L;

    public SplashCanvas(MIDlet midlet) {
        SplashCanvas.midlet = midlet;
        loadResources();
        Display.getDisplay(SplashCanvas.midlet).setCurrent(this);
    }

    public static Displayable currentDisplayable() {
        // Returns null both when nothing is current and while the splash itself is current, so
        // callers only ever get some other screen.
        return Display.getDisplay(midlet).getCurrent() != null ? (Display.getDisplay(midlet).getCurrent() instanceof SplashCanvas ? null : Display.getDisplay(midlet).getCurrent()) : null;
    }

    public void setFrameDelay(int delay) {
        frameDelay = delay;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void start() {
        new Thread(this).start();
    }

    public void run() {
        // With the defaults of 50 and 2000, 41 shown frames of 50 ms pass before the loop ends.
        while (elapsed <= duration) {
            if (isShown()) {
                long startTime = System.currentTimeMillis();
                advance();
                repaint();
                serviceRepaints();
                int elapsedTime = (int) (System.currentTimeMillis() - startTime);
                // A fast frame sleeps out the rest of frameDelay and counts as a full frame, while
                // a slow frame counts its real time, so elapsed tracks time on screen.
                if (elapsedTime < frameDelay) {
                    try {
                        Thread.sleep(frameDelay - elapsedTime);
                    } catch (Exception e) {
                    }
                    elapsed += frameDelay;
                } else {
                    elapsed += elapsedTime;
                }
            } else {
                // Waits for the canvas to be shown without spinning, so the check sees the change.
                try {
                    Thread.sleep(frameDelay);
                } catch (Exception e) {
                }
            }
        }
        // The logo is dropped before launching so its memory can be reclaimed; any exception from
        // launch, including a failed cast of the midlet, is discarded.
        releaseLogo();
        try {
            startGame();
        } catch (Exception e) {
        }
    }

    private void releaseLogo() {
        logo = null;
        System.gc();
    }

    public void loadResources() {
        // The resource holds only the middle of a PNG file; its leading and trailing bytes are kept here.
        byte[] header = {(byte) 137, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 100, 0, 0, 0, 51, 8, 3, 0, 0, 0, 86, (byte) 183, 93, 41, 0, 0, 0, 105, 80, 76, 84, 69, 54, 43, 0, (byte) 190, (byte) 159, 33, (byte) 255, (byte) 204, 0};
        byte[] trailer = {(byte) 182, 105, 25, (byte) 196, 115, 32, (byte) 158, 19, 123, (byte) 239, (byte) 193, 2, 77, (byte) 230, 86, 58, 33, (byte) 153, 13, (byte) 243, 27, 89, (byte) 226, (byte) 224, 75, (byte) 136, (byte) 183, (byte) 232, (byte) 253, 127, (byte) 158, 53, 47, (byte) 194, 76, (byte) 243, (byte) 133, (byte) 155, 0, 0, 0, 0, 73, 69, 78, 68, (byte) 174, 66, 96, (byte) 130};
        screenWidth = getWidth();
        screenHeight = getHeight();
        try {
            // The whole resource: available() and one read may give only a part of it.
            byte[] imageData = MathUtil.loadBytes("/minisoyo.pak");
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bos.write(header);
            bos.write(imageData);
            bos.write(trailer);
            imageData = bos.toByteArray();
            bos.close();
            logo = Image.createImage(imageData, 0, imageData.length);
            logoWidth = logo.getWidth();
            logoHeight = logo.getHeight();
        } catch (Exception e) {
            // Any failure to read or decode the logo ends the midlet.
            midlet.notifyDestroyed();
        }
    }

    public void advance() {
        // Growth stops once progress passes logoWidth, which is when paint stops drawing stripes.
        if (progress > logoWidth) {
            return;
        }
        progress += 4;
    }

    public void startGame() throws Exception {
        ((GameMIDlet) midlet).launch();
    }

    protected void paint(Graphics g) {
        g.setColor(16777215);
        g.fillRect(0, 0, getWidth(), getHeight());
        // Anchor 3 is HCENTER | VCENTER, so the logo is centred on the screen and its left edge is
        // (screenWidth - logoWidth) / 2, as used below.
        g.drawImage(logo, screenWidth / 2, screenHeight / 2, 3);
        // In the first half, a white block covers the middle and shrinks from both sides while
        // white lines every 2 pixels stripe the uncovered edges; in the second half, the striped
        // bands shrink back toward the edges until none are left.
        if (progress < logoWidth / 2) {
            g.fillRect(progress + (screenWidth - logoWidth) / 2, (screenHeight - logoHeight) / 2, logoWidth - 2 * progress, logoHeight);
            for (int i = 0; i < progress; i += 2) {
                g.drawLine((screenWidth - logoWidth) / 2 + i, 0, (screenWidth - logoWidth) / 2 + i, screenHeight);
                g.drawLine((screenWidth - logoWidth) / 2 + logoWidth - i, 0, (screenWidth - logoWidth) / 2 + logoWidth - i, screenHeight);
            }
        } else {
            for (int i = 0; i < logoWidth - progress; i += 2) {
                g.drawLine((screenWidth - logoWidth) / 2 + i, 0, (screenWidth - logoWidth) / 2 + i, screenHeight);
                g.drawLine((screenWidth - logoWidth) / 2 + logoWidth - i, 0, (screenWidth - logoWidth) / 2 + logoWidth - i, screenHeight);
            }
        }
    }
}
