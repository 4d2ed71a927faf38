/*
 * Shows a splash canvas; launch then runs Input's frame loop on its own thread, and the MIDlet
 * exits when that loop returns.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable {
  public Input canvas;

  // MIDlet entry point: configures and starts the splash canvas. A resume finds the splash or the
  // game still current and keeps it running.
  public void startApp() {
    if (Display.getDisplay(this).getCurrent() != null) {
      return;
    }
    SplashCanvas splash = new SplashCanvas(this);
    splash.setFrameDelay(50);
    splash.setDuration(3000L);
    splash.start();
  }

  public void pauseApp() {
    MathUtil.paused = true;
  }

  public void destroyApp(boolean unconditional) {
   super.notifyDestroyed();
  }
  
  public void run() {
    canvas.update();
    destroyApp(true);
  }
  
  public void launch() {
    // Set before the thread starts, because Input.update gets the Display through MathUtil.midlet.
    MathUtil.midlet = this;
    canvas = new Input();
    new Thread(this).start();
  }
  
  public void cleanup() {
  }
}
