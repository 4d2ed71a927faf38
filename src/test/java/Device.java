import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.app.Headless;

/*
 * MicroEmulator's headless device for tests that use the game's classes directly (system class
 * loader): Image, Graphics, Font and RecordStore then behave as on the emulated phone.
 */
final class Device {
  private static boolean started;
  static Input input;

  static synchronized void init() {
    if (!started) {
      Headless.main(new String[]{"--appclassloader", "system"});
      input = new Input();
      input.sizeChanged(176, 220);               // the play area, as the canvas reports it
      started = true;
    }
  }

  // Key masks as Input latches them for one frame: pressed this frame and held.
  static void keys(int pressed, int held) throws Exception {
    set(Input.class, "pressedFrame", new Integer(pressed));
    set(Input.class, "heldFrame", new Integer(held));
  }

  static void set(Object target, String name, Object value) throws Exception {
    Field f = field(target instanceof Class ? (Class) target : target.getClass(), name);
    f.set(target instanceof Class ? null : target, value);
  }

  static Object get(Object target, String name) throws Exception {
    return field(target instanceof Class ? (Class) target : target.getClass(), name).get(target instanceof Class ? null : target);
  }

  static Object call(Object target, String name) throws Exception {
    Method m = (target instanceof Class ? (Class) target : target.getClass()).getDeclaredMethod(name, new Class[0]);
    m.setAccessible(true);
    return m.invoke(target instanceof Class ? null : target, new Object[0]);
  }

  private static Field field(Class c, String name) throws Exception {
    while (true) {
      try {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
      } catch (NoSuchFieldException e) {
        if ((c = c.getSuperclass()) == null) {
          throw e;
        }
      }
    }
  }
}
