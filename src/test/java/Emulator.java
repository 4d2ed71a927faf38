import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/*
 * Runs GameMIDlet in MicroEmulator's headless device, loaded by the emulator's MIDlet class
 * loader as the README's command runs it, and reaches into it by reflection: static fields of
 * the game's classes, instance fields, key presses through Input's canvas callbacks.
 */
final class Emulator {
  private static ClassLoader loader;

  static synchronized void start() throws Exception {
    if (loader != null) {
      return;
    }
    Thread thread = new Thread(new Runnable() {
      public void run() {
        Headless.main(new String[]{"GameMIDlet"});
      }
    });
    thread.setDaemon(true);
    thread.start();
    long end = System.currentTimeMillis() + 20000;
    MIDlet midlet;
    while ((midlet = MIDletBridge.getCurrentMIDlet()) == null || !midlet.getClass().getName().equals("GameMIDlet")) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("the MIDlet did not start");
      }
      Thread.sleep(50);
    }
    loader = midlet.getClass().getClassLoader();
  }

  static Object get(String className, String field) throws Exception {
    return Device.get(loader.loadClass(className), field);
  }

  static int getInt(Object target, String field) throws Exception {
    return ((Number) Device.get(target, field)).intValue();
  }

  /*
   * Reads a field just after a frame ends, once three frame ends in a row have shown the same
   * value, so no read falls inside a frame or before the value settles.
   */
  static int steady(Object target, String field) throws Exception {
    int value = getInt(target, field);
    for (int same = 0; same < 3; ) {
      frames(1);
      int now = getInt(target, field);
      same = now == value ? same + 1 : 0;
      value = now;
    }
    return value;
  }

  // Waits until the game loop has ended the given number of frames.
  static void frames(int count) throws Exception {
    long end = System.currentTimeMillis() + 10000;
    for (Object frame = get("Input", "frameCounter"); count > 0; count--) {
      while (frame.equals(get("Input", "frameCounter"))) {
        if (System.currentTimeMillis() > end) {
          throw new AssertionError("the game loop stopped");
        }
        Thread.sleep(2);
      }
      frame = get("Input", "frameCounter");
    }
  }

  static Object screen() throws Exception {
    return get("Input", "currentScreen");
  }

  // Waits until the current screen is of the named class.
  static Object waitForScreen(String className, long ms) throws Exception {
    long end = System.currentTimeMillis() + ms;
    while (System.currentTimeMillis() < end) {
      Object s = screen();
      if (s != null && s.getClass().getName().equals(className) && Boolean.TRUE.equals(get("Input", "screenUpdating")) && Boolean.FALSE.equals(get("Input", "transitioning"))) {
        return s;
      }
      Thread.sleep(50);
    }
    throw new AssertionError("screen " + className + " not reached; now " + screen());
  }

  // Holds a key for the given number of frames, pressed and released through Input's canvas
  // callbacks.
  static void key(int keyCode, int frameCount) throws Exception {
    Object input = get("Input", "instance");
    Method press = input.getClass().getMethod("keyPressed", new Class[]{int.class});
    Method release = input.getClass().getMethod("keyReleased", new Class[]{int.class});
    press.invoke(input, new Object[]{new Integer(keyCode)});
    frames(frameCount);
    release.invoke(input, new Object[]{new Integer(keyCode)});
  }
}
