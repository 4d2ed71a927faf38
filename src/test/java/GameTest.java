/*
 * Starts GameMIDlet once in the headless emulator and follows it through LogoScreen to the EnemyAI
 * screen. Fields are read by reflection after values settle over three frames, so no read falls
 * mid-frame. Both tests wait for EnemyAI first, so they do not depend on running order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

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
    assertEquals(0, Emulator.getInt(game, "levelIndex"));
    Object player = Device.get(game, "player");
    Object stage = Device.get(game, "world");
    // steady returns y only after three frame ends in a row show the same value.
    int floorY = Emulator.steady(player, "y");
    assertEquals("standing", 1, Emulator.getInt(player, "state"));
    int x = Emulator.steady(player, "x");
    // The cell under the player's feet, x / 16 by floorY / 16, holds a non-zero tile.
    assertTrue("on the floor", ((short[][]) Device.get(stage, "cells"))[x / 16][floorY / 16] != 0);
    // Key code -4 held for 9 frames must move the player more than 10 px.
    Emulator.key(-4, 9);
    assertTrue("walked right", Emulator.steady(player, "x") > x + 10);
    assertEquals("still on the floor", floorY, Emulator.steady(player, "y"));
  }

  @Test
  public void resumingKeepsTheRunningGame() throws Exception {
    Object game = Emulator.waitForScreen("EnemyAI", 90000);
    Object input = Emulator.get("Input", "instance");
    MIDletAccess access = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
    access.pauseApp();                                   // as the window is minimised and restored
    access.startApp();
    Thread.sleep(4000);                                  // longer than the splash
    assertSame("the same canvas", input, Emulator.get("Input", "instance"));
    assertSame("the same game", game, Emulator.screen());
    // After pauseApp and startApp, the game sits in MathUtil's paused flag until a key plays on.
    assertTrue("paused", ((Boolean) Emulator.get("MathUtil", "paused")).booleanValue());
    Emulator.key(-7, 2);                                 // the right soft key plays on
    assertFalse(((Boolean) Emulator.get("MathUtil", "paused")).booleanValue());
  }
}
