/*
 * Collects key events into single-bit masks, latches them once per frame, and answers queries
 * through isPressed, isHeld and isActive. Screens are Behavior objects. changeScreen and
 * queueScreen only record a request, and the loop acts on it at the next frame boundary. Each
 * state change starts a 16-frame cover effect drawn in paint, and keys are dropped while it runs.
 * Screens 2 and 6 are built while a second thread animates the loading bar. Settings live in a
 * 44-byte array kept through MathUtil.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

// The canvas owns both the MIDP callbacks and the frame loop.
// It reads keys, drives the loading bar, and switches between screens with transitions.
public final class Input extends FullCanvas implements Behavior, Runnable {
  /**
   * Cleared at the end of loadFrame, so startup loading runs once even though screens 2 and 6 both
   * call it.
   */
  private static boolean firstLoad = true;

  private static int[] intBuffer = new int[0];
  private static short[] shortBuffer = new short[0];

  // Persistent settings, 44 bytes. Slot meanings are resolved by callers.
  public static byte[] saveData = new byte[44];
  
  private static String[] stringTable = new String[0];
  
  private static int heldKeys = 0;
  private static int pressedKeys = 0;
  private static int releasedKeys = 0;
  private static int heldFrame = 0;
  private static int pressedFrame = 0;

  public static Input instance;

  private static Behavior currentScreen = null;
  private static int frameCounter = 0;

  public static boolean screenActive = false;
  /**
   * When true, the loop calls the current screen's update. It is true only in state 0, once any
   * loading thread has finished.
   */
  public static boolean screenUpdating = true;

  private static int nextScreen;
  /**
   * When true, every changeScreen and queueScreen picks a random transition type. setTransition
   * turns it on only for type -2.
   */
  private static boolean randomTransitions = true;
  private static boolean transitioning = false;
  
  private static int transitionType;
  private static int speed = 1;
  private static int fadeColor = 0xff000000;

  // 0 = current screen running, 1 = closing before a new screen is built,
  // 2 = closing before the current screen moves to another frame.
  private static byte currentState = 1;
  private static byte pendingState;

  private static boolean loading = false;
  private static int loadProgress = 0;

  // One-time startup: loads or creates the settings, loads the data paks,
  // and sets up the sound channels and volume.
  public final void loadFrame() {
    if(firstLoad) {
      screenUpdating = false;
      // A missing or short save file resets all 44 bytes to the defaults, and the result is
      // written back straight away.
      if(!loadSettings()) {
        initDefaults();
      }

      saveSettings();
      MathUtil.loadPak("/config.pak", 0, 10, 20);
      MathUtil.loadPak("/img.pak", 0, 20, 70);
      MathUtil.loadPak("/menu.pak", 0, 70, 80);
      MathUtil.loadPak("/scripts.pak", 0, 80, 85);
      MathUtil.loadPak("/snd.pak", 0, 85, 90);
      MathUtil.loadPak("/gameconfig", 1, 90, 95);
      MathUtil.loadPak("/mmap.pak", 0, 95, 98);
      MathUtil.releasePak("/snd.pak");

      for(int channel = 0; channel < 5; ++channel) {
        SoundPlayer.setChannel(channel, 0, 1);
      }

      MathUtil.releaseAll();
      // Setting 42 is scaled by 100/3, so the default of 2 gives 66.
      SoundPlayer.setVolume(getSetting(42) * 100 / 3);
      firstLoad = false;
    }
  }

  public Input() {
    instance = this;
    // No screen exists yet, so this requests state 0, and the first loop frame builds the logo
    // screen with no closing phase.
    changeScreen(1);
  }

  // Default settings, used when no saved settings exist.
  private static void initDefaults() {
    for(int index = 0; index < 44; ++index) {
      saveData[index] = 0;
    }

    // Bytes are signed: setting 34 is stored from 128, and getSetting then returns -128.
    setSetting(42, 2);
    setSetting(43, 1);
    setSetting(34, 128);
    setSetting(35, 64);
  }

  // Reads the 44 setting bytes written by saveSettings.
  private static boolean loadSettings() {
    byte[] bytes;
    if((bytes = MathUtil.readSaveFile()) == null) {
      return false;
    } else {
      try {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));

        // A file shorter than 44 bytes throws EOFException, which is an IOException. Bytes already
        // read stay in saveData, and the method returns false.
        for(int index = 0; index < 44; ++index) {
          saveData[index] = in.readByte();
        }

        in.close();
        return true;
      } catch (IOException e) {
        return false;
      }
    }
  }

  public static void saveSettings() {
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(buffer);
    try {
      for(int index = 0; index < 44; ++index) {
        out.writeByte(saveData[index]);
      }

      out.close();
      byte[] bytes = buffer.toByteArray();
      buffer.close();
      // An IOException while building the bytes skips the save without any report.
      MathUtil.writeSaveFile(bytes);
    } catch (IOException e) {
    }
  }

  public static byte getSetting(int index) {
    return saveData[index];
  }

  public static void setSetting(int index, int value) {
    saveData[index] = (byte)value;
  }

  // Turns raw MIDP keycodes into the higher-level bitmasks used by gameplay and menus.
  private static final int keyToMask(int keyCode) {
    // Each key maps to one bit: '0' to '9' take bits 0 to 9, '#' bit 10, '*' bit 11, and the
    // negative codes bits 12 to 22. This lets masks be ORed and tested together. Unknown codes
    // give 0 and are ignored.
    switch(keyCode) {
    case -50:
      return 4194304;
    case -11:
      return 1048576;
    case -10:
      return 524288;
    case -8:
      return 2097152;
    case -7:
      return 131072;
    case -6:
      return 65536;
    case -5:
      return 262144;
    case -4:
      return 32768;
    case -3:
      return 16384;
    case -2:
      return 8192;
    case -1:
      return 4096;
    case '0':
      return 1;
    case '1':
      return 2;
    case '2':
      return 4;
    case '3':
      return 8;
    case '4':
      return 16;
    case '5':
      return 32;
    case '6':
      return 64;
    case '7':
      return 128;
    case '8':
      return 256;
    case '9':
      return 512;
    case '#':
      return 1024;
    case '*':
      return 2048;
    default:
      return 0;
    }
  }

  // Key events accumulate here; latchKeys copies them once per frame.
  public final void keyPressed(int keyCode) {
    int mask = keyToMask(keyCode);
    // A press and release between two latches leaves the bit here but not in heldKeys, so
    // isPressed sees it for one frame and isHeld never does.
    pressedKeys |= mask;
    heldKeys |= mask;
  }

  public final void keyReleased(int keyCode) {
    int mask = keyToMask(keyCode);
    releasedKeys |= mask;
    heldKeys &= ~mask;
  }

  public final void pointerPressed(int x, int y) {}

	public final void pointerReleased(int x, int y) {}

	public final void pointerDragged(int x, int y) {}

  // One-frame snapshot: after this call held/pressed reflect the current frame's state.
  private static final void latchKeys() {
    pressedFrame = pressedKeys;
    heldFrame = heldKeys;
    // Pressed bits last one frame, while held bits stay until keyReleased clears them.
    pressedKeys = 0;
    releasedKeys = 0;
  }

  public static final void clearKeys() {
    // heldKeys is kept, so a key still down after a transition reads as held again at the next
    // latch.
    releasedKeys = pressedKeys = 0;
    pressedFrame = heldFrame = 0;
  }

  public static final boolean isPressed(int mask) {
    return (pressedFrame & mask) != 0;
  }

  public static final boolean isHeld(int mask) {
    return (heldFrame & mask) != 0;
  }

  public static final boolean isActive(int mask) {
    return ((pressedFrame | heldFrame) & mask) != 0;
  }

  public static final void fillBackground(Graphics graphics, int color) {
    graphics.setColor(color);
    graphics.fillRect(MathUtil.originX, MathUtil.originY, 176, MathUtil.clipHeight);
  }

  public static final void setClipToScreen(Graphics graphics) {
    graphics.setClip(MathUtil.originX, MathUtil.originY, 176, MathUtil.clipHeight);
  }

  public static final int getFrameCount() {
    return frameCounter;
  }

  public final synchronized void sizeChanged(int width, int height) {
    // Keeps the largest size seen, so a smaller report never shrinks the play area.
    MathUtil.screenWidth = Math.max(MathUtil.screenWidth, width);
    MathUtil.screenHeight = Math.max(MathUtil.screenHeight, height);
    MathUtil.clipHeight = MathUtil.screenHeight;
    // Centres the fixed 176-pixel width: a 240-wide screen gives originX 32. originY is always 0
    // because clipHeight equals screenHeight.
    MathUtil.originX = MathUtil.screenWidth - 176 >> 1;
    MathUtil.originY = MathUtil.screenHeight - MathUtil.clipHeight >> 1;
  }

	public final void setFrame(int frame) {}

  // Main loop: runs until MathUtil.quit is set, switching screens, latching keys,
  // updating the current screen and repainting once per frame.
  public final void update() {
    Display.getDisplay(MathUtil.midlet).setCurrent(this);
    sizeChanged(getWidth(), getHeight());

    try {
      while(!MathUtil.quit) {
        long frameStart = System.currentTimeMillis();

        // Requests are handled only here, so a change asked for during update takes effect on the
        // next frame.
        if(pendingState != -1) {
          if(pendingState == 0) {
            MathUtil.frameTime = 66;
            // Coming from state 1 builds a new screen. Coming from state 2 keeps the screen and
            // moves it to frame nextScreen.
            if(currentState == 1) {
              currentScreen = null;
              switch(nextScreen) {
              case 1:
                currentScreen = new LogoScreen();
                break;
              case 2:
                // startLoading runs first so its thread animates the bar while loadFrame and the
                // constructor block this thread. Target 100 lets the bar finish.
                startLoading();
                loadFrame();
                currentScreen = new Menu();
                setLoadTarget(100);
                break;
              case 6:
                startLoading();
                loadFrame();
                setLoadTarget(100);
                currentScreen = new EnemyAI();
                break;
              default:
                // Any other screen number ends the game, so the sound players are released here.
                saveSettings();
                MathUtil.quit = true;
                SoundPlayer.release();
                return;
              }
            } else {
              currentScreen.setFrame(nextScreen);
              currentScreen.loadFrame();
            }
          }

          currentState = pendingState;
          pendingState = -1;
          frameCounter = 0;
          // Every state change starts a 16-frame transition: opening in state 0, closing in states
          // 1 and 2.
          transitioning = true;
          screenUpdating = currentState == 0;
          screenActive = screenUpdating;
        }

        if(transitioning) {
          clearKeys();
        } else {
          latchKeys();
        }

        if(screenUpdating) {
          currentScreen.update();
        }

        // After 16 closing frames the loop requests state 0, which builds or reloads the screen on
        // the next frame.
        if(currentState != 0 && frameCounter >= 16) {
          pendingState = 0;
        }

        repaint();
        serviceRepaints();
        ++frameCounter;
        // Sleeps for the rest of the frame, and always at least 1 ms: a 20 ms frame at frameTime
        // 66 sleeps 46 ms.
        Thread.sleep(Math.max(MathUtil.frameTime - (System.currentTimeMillis() - frameStart), 1L));
      }

      SoundPlayer.release();
    } catch (Exception e) {
    }
  }

  public static final void setTransition(int type) {
    transitionType = type;
    // Type -2 turns random picking back on. Any other type, such as -1, then stays in use for
    // later changes.
    randomTransitions = transitionType == -2;
  }

  public static final void changeScreen(int screen) {
    nextScreen = screen;
    // With no screen yet, the state-1 close is skipped and the next frame builds the screen
    // directly.
    pendingState = (byte)(currentScreen == null ? 0 : 1);
    pickTransition();
  }

  public static final void queueScreen(int screen) {
    pendingState = 2;
    nextScreen = screen;
    pickTransition();
  }

  private static final void pickTransition() {
    if(randomTransitions) {
      transitionType = MathUtil.random(0, 6);
    }
  }

  private static void startLoading() {
    MathUtil.loadTarget = 0;
    loadProgress = 0;
    loading = true;
    (new Thread(instance)).start();
    // Paints the first bar frame before the blocking load starts.
    instance.repaint();
    instance.serviceRepaints();
  }

  private static void setLoadTarget(int target) {
    MathUtil.loadTarget = target;
  }

  private static void drawLoading(Graphics graphics) {
    fillBackground(graphics, 0xff000000);
    MathUtil.drawText(graphics, "\u52A0\u8F7D\u4E2D...", 0xff808080, 0, MathUtil.originX, MathUtil.originY + (MathUtil.clipHeight >> 1) - 16, 176, 0, 0, 3);
    MathUtil.fillRect(graphics, MathUtil.originX + 2, MathUtil.originY + (MathUtil.clipHeight >> 1) - 3, 172, 7, 0xff808080);
    // The fill scales 170 pixels by the percentage, so 50 gives 85.
    MathUtil.fillRect(graphics, MathUtil.originX + 3, MathUtil.originY + (MathUtil.clipHeight >> 1) - 2, 170 * loadProgress / 100, 5, 0xff202020);
  }

  // Loading bar thread: moves the shown progress towards MathUtil.loadTarget until it reaches 100.
  public final void run() {
    while(loadProgress < 100) {
      // Holding frameCounter at 0 and screenUpdating false stops the transition and screen updates
      // until the bar completes.
      frameCounter = 0;
      screenUpdating = false;
      long frameStart = System.currentTimeMillis();
      // Moves a quarter of the remaining gap, and at least 1. From 0 toward 100 the steps are 25,
      // 18, 14, and the last ones are 1.
      loadProgress += Math.max(1, MathUtil.loadTarget - loadProgress >> 2);
      // The bar is held at the target, so the loop keeps repainting until the target is raised to
      // 100.
      if(loadProgress > MathUtil.loadTarget) {
        loadProgress = MathUtil.loadTarget;
      }

      repaint();
      serviceRepaints();

      try {
        Thread.sleep(Math.max(1L, MathUtil.frameTime - (System.currentTimeMillis() - frameStart)));
      } catch (InterruptedException e) {
      }
    }

    loading = false;
    screenUpdating = true;
  }

  // Draws the loading bar while loading; otherwise the current screen with any transition on top.
  public final void paint(Graphics graphics) {
    setClipToScreen(graphics);
    
    if(loading) {
      drawLoading(graphics);
      MathUtil.drawText(graphics, "试玩", -256, 0, 0, 0, MathUtil.screenWidth, MathUtil.screenHeight, 0, 24);
      return;
    }
    
	// The screen is painted only in state 0. While closing, only the overlay is drawn.
	if(screenActive) 
		currentScreen.paint(graphics);
	int lastBand;
	int bandSize;
    if(transitioning) {
      // Each effect uses a step p equal to frameCounter when closing and to 16 minus it when
      // opening. Cover therefore grows to full over 16 frames before a change and shrinks away
      // after it.
      switch(transitionType) {
      case 0:
        // Grid of squares growing or shrinking around each 16-pixel cell corner.
        int size = (currentState == 0 ? 16 - frameCounter : frameCounter) << 1;

        // Squares of side 2p are centred on 16-pixel grid points. At p 16 each is 32 wide, and
        // together they overlap to fill the screen.
        for(int y = MathUtil.screenHeight; y > -16; y -= 16) {
          for(int x = MathUtil.screenWidth; x > -16; x -= 16) {
            MathUtil.fillRect(graphics, x - (size >> 1), y - (size >> 1), size, size, fadeColor);
          }
        }
        break;
      case 1:
        // The top and bottom bars are each h*p/32 high and meet at p 16. With height 208 and p 8,
        // each is 52 pixels.
        int barHeight = MathUtil.screenHeight * (currentState == 0 ? 16 - frameCounter : frameCounter) / 32;
        MathUtil.fillRect(graphics, 0, 0, MathUtil.screenWidth, barHeight, fadeColor);
        MathUtil.fillRect(graphics, 0, MathUtil.screenHeight - barHeight, MathUtil.screenWidth, barHeight, fadeColor);
        break;
      case 2:
        int barWidth = MathUtil.screenWidth * (currentState == 0 ? 16 - frameCounter : frameCounter) / 32;
        MathUtil.fillRect(graphics, 0, 0, barWidth, MathUtil.screenHeight, fadeColor);
        MathUtil.fillRect(graphics, MathUtil.screenWidth - barWidth, 0, barWidth, MathUtil.screenHeight, fadeColor);
        break;
      case 3:
        // Alpha is 255*p/16 over fadeColor's RGB, fully opaque at p 16.
        int alpha = 255 * (currentState == 0 ? 16 - frameCounter : frameCounter) / 16;
        MathUtil.fillRect(graphics, 0, 0, MathUtil.screenWidth, MathUtil.screenHeight, alpha << 24 | fadeColor & 16777215);
        break;
      case 4:
        // At p 16 the ellipse is 1.5 times the screen size, enough to cover the corners. Negative
        // offsets keep it centred.
        int arcWidth = MathUtil.screenWidth * 3 * (currentState == 0 ? 16 - frameCounter : frameCounter) / 32;
        int arcHeight = MathUtil.screenHeight * 3 * (currentState == 0 ? 16 - frameCounter : frameCounter) / 32;
        graphics.setColor(fadeColor);
        graphics.fillArc(MathUtil.screenWidth - arcWidth >> 1, MathUtil.screenHeight - arcHeight >> 1, arcWidth, arcHeight, 0, 360);
        break;
      case 5:
        // The bands are h/10 thick, and lastBand becomes 11 when h/10 leaves a remainder. Band k
        // starts k frames late and fills over 16-lastBand frames, so the last band finishes at frame
        // 16. For height 208: thickness 20, lastBand 11, divisor 5.
        lastBand = 10;
        if((bandSize = MathUtil.screenHeight / lastBand) * 10 < MathUtil.screenHeight) {
          ++lastBand;
        }

        for(int band = 0; band <= lastBand; ++band) {
          int offset = bandSize * (frameCounter - band) / (16 - lastBand);
          if(currentState == 0) {
            MathUtil.fillRect(graphics, 0, band * bandSize + offset, MathUtil.screenWidth, bandSize - offset, fadeColor);
          } else {
            MathUtil.fillRect(graphics, 0, band * bandSize, MathUtil.screenWidth, offset, fadeColor);
          }
        }
        break;
      case 6:
        lastBand = 10;
        if((bandSize = MathUtil.screenWidth / lastBand) * 10 < MathUtil.screenWidth) {
          ++lastBand;
        }

        for(int band = 0; band <= lastBand; ++band) {
        	int offset = bandSize * (frameCounter - band) / (16 - lastBand);
	        if(currentState == 0) {
	        	MathUtil.fillRect(graphics, band * bandSize + offset, 0, bandSize - offset, MathUtil.screenHeight, fadeColor);
	        } else {
	        	MathUtil.fillRect(graphics, band * bandSize, 0, offset, MathUtil.screenHeight, fadeColor);
	        }
        }
        break;
      default:
        // Unknown types, such as -1, end the transition at once.
        frameCounter = 16;
      }

      if(frameCounter >= 16) {
        transitioning = false;
      } else {
        // Adds speed-1 on top of the loop's +1 per frame, so speed 1 leaves the pace to the loop.
        frameCounter += speed - 1;
      }
    }
    MathUtil.drawText(graphics, "试玩", -256, 0, 0, 0, MathUtil.screenWidth, MathUtil.screenHeight, 0, 24);
  }

  // Canvas lifecycle: flag the app as paused whenever it is hidden.
  public final void hideNotify() {
    // This sets MathUtil.paused; the loop here reads only Input.paused.
    MathUtil.paused = true;
    if(currentScreen != null) {
      currentScreen.hideNotify();
    }
  }

  public final void showNotify() {
	// Discards presses recorded before the canvas came back.
	clearKeys();
    if(currentScreen != null) {
      currentScreen.showNotify();
    }
  }
}
