import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/*
 * A sound device for machines without one, which Java Sound finds through META-INF/services. While
 * 'on' is set it offers one mixer whose clips play nothing; 'started' is the frame count of the
 * last clip started.
 */
public final class SilentMixer extends MixerProvider implements InvocationHandler {
  static boolean on;
  static long started;
  private static final Mixer.Info INFO = new Mixer.Info("silent", "", "", "") {};
  private long opened;

  public Mixer.Info[] getMixerInfo() {
    return on ? new Mixer.Info[]{INFO} : new Mixer.Info[0];
  }

  public Mixer getMixer(Mixer.Info info) {
    return (Mixer) Proxy.newProxyInstance(SilentMixer.class.getClassLoader(), new Class[]{Mixer.class, Clip.class}, this);
  }

  // The mixer and its clip are one proxy: every line is supported, and the clip is the line.
  public Object invoke(Object line, Method m, Object[] args) {
    if (args != null && args[0] instanceof AudioInputStream) {
      opened = ((AudioInputStream) args[0]).getFrameLength();
    } else if (m.getName().equals("start")) {
      started = opened;
    }
    Class type = m.getReturnType();
    if (!type.isPrimitive()) {
      return type.isInstance(line) ? line : null;
    }
    Object zero = type == long.class ? (Object) new Long(0) : type == float.class ? (Object) new Float(0) : new Integer(0);
    return type == boolean.class ? Boolean.TRUE : type == void.class ? null : zero;
  }
}
