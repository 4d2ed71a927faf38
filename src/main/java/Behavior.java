import javax.microedition.lcdui.Graphics;

/*
 * A screen that Input runs: update and paint once per frame, setFrame and loadFrame when Input
 * moves the screen to another frame, and the canvas' hide and show notices.
 */
public interface Behavior {
  void update();

  void paint(Graphics g);

  void setFrame(int frame);

  void loadFrame();

  void hideNotify();

  void showNotify();
}
