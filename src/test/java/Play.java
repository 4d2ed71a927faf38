import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * Runs the game screen frame by frame as Input's loop does (update, then paint), with the keys of
 * each frame given as Input masks, and reaches its private state by reflection.
 */
final class Play {
  final EnemyAI game;
  private final Graphics g;

  // Starts the game in the given room, from settings as a new game leaves them.
  Play(int room) throws Exception {
    Device.init();
    g = Image.createImage(176, 220).getGraphics();
    Device.input.loadFrame();                    // settings and the start-up paks, once
    Input.setSetting(2, room);
    game = new EnemyAI();
    Device.set(Input.class, "currentScreen", game);
    frame(0, 0);
  }

  void frame(int pressed, int held) throws Exception {
    Device.keys(pressed, held);
    game.update();
    game.paint(g);
  }

  void frames(int n, int held) throws Exception {
    for (int i = 0; i < n; i++) {
      frame(0, held);
    }
  }

  // Input's answer to queueScreen(n): the screen is moved to frame n.
  void reopen() {
    game.setFrame(0);
    game.loadFrame();
  }

  // Puts the player at a world position and lets the camera settle on it.
  void place(int x, int y) throws Exception {
    player().setPosition(x << 8, y << 8);
    frames(12, 0);
  }

  Object get(String field) throws Exception {
    return Device.get(game, field);
  }

  int getInt(String field) throws Exception {
    return ((Number) get(field)).intValue();
  }

  Sprite2 player() throws Exception {
    return (Sprite2) get("player");
  }

  Stage world() throws Exception {
    return (Stage) get("world");
  }

  Sprite2 find(int type) throws Exception {
    Stage w = world();
    for (int gr = 0; gr < w.spriteGroups.length; gr++) {
      for (int i = 0; i < w.spriteGroups[gr].length; i++) {
        if (w.spriteGroups[gr][i].type == type) {
          return w.spriteGroups[gr][i];
        }
      }
    }
    return null;
  }
}
