import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

// The MIDlet as the README starts it: splash, logo screen, then the game in room 0.
public class GameTest {
  @BeforeClass
  public static void startMidlet() throws Exception {
    Emulator.start();
  }

  @Test
  public void startsInRoomZeroWhereThePlayerStandsAndWalks() throws Exception {
    Emulator.waitForScreen("LogoScreen", 60000);
    Object game = Emulator.waitForScreen("EnemyAI", 30000);
    Thread.sleep(1500);
    assertEquals(0, Emulator.getInt(game, "levelIndex"));
    Object player = Device.get(game, "player");
    assertEquals("standing", 1, Emulator.getInt(player, "state"));
    Object stage = Device.get(game, "world");
    int floorY = Emulator.getInt(player, "y");
    int row = floorY / 16;
    int col = Emulator.getInt(player, "x") / 16;
    assertTrue("on the floor", ((short[][]) Device.get(stage, "cells"))[col][row] != 0);
    int x = Emulator.getInt(player, "x");
    Emulator.key(-4, 600);
    assertTrue("walked right", Emulator.getInt(player, "x") > x + 10);
    assertEquals("still on the floor", floorY, Emulator.getInt(player, "y"));
  }
}
