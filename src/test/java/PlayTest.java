/*
 * Each test builds a Play in a chosen room, drives it one frame at a time with Input key masks,
 * and reads EnemyAI's private fields through Device's reflection. Positions are written in fixed
 * point (pixels << 8), while x and y read back in pixels, and rooms are laid out in 16-pixel
 * tiles. Most waits are loops with a frame cap, so a state that never changes ends the loop and
 * the next assertion fails instead of hanging. Input's static fields and Input.saveData outlive a
 * single Play, so values a test writes there carry over to later tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The game screen played frame by frame: doors, the save point, the shop, a finishing move,
// noticing, a boss fight with its gates, the minimap, a fall and the ending.
public class PlayTest {
  /**
   * Masks passed to Play.frame as pressed and held keys. In these tests FIRE strikes and pages
   * through text, SOFT1 answers the restart prompt, KEY7 toggles the minimap and KEY0 leaves the
   * ending text.
   */
  static final int RIGHT = 32768, LEFT = 16384, FIRE = 262144, SOFT1 = 65536, KEY0 = 1, KEY7 = 128;

  @Test
  public void doorLoadsTheNextRoomThroughInput() throws Exception {
    Play play = new Play(0);
    Sprite2 player = play.player();
    // Shift binds after the arithmetic, so this is (384 - 2) << 8: two pixels left of column 24,
    // with the height kept.
    player.setPosition(24 * 16 - 2 << 8, player.fixedY);
    play.frame(0, 0);
    // The door only queues the change in Input; the room is not loaded until the screen is
    // reopened.
    assertEquals("the door asks Input to reopen the screen", 2, ((Number) Device.get(Input.class, "pendingState")).intValue());
    // Does what Input would do for the queued screen, so the next room is built by loadFrame.
    play.reopen();
    play.frame(0, 0);
    assertEquals(2, play.getInt("levelIndex"));
    // Column 1's centre is 1 * 16 + 8 = 24 pixels.
    assertEquals("entry column of the door", 1 * 16 + 8, play.player().x);
    assertEquals("arrives facing the way it went", 2, play.player().facing);
  }

  @Test
  public void savePointKeepsTheRoomAndShopGrantsItsItem() throws Exception {
    Play play = new Play(12);
    // Type 23 is the save point; touching it sets its anim to 1 and writes the room into the save
    // file.
    Sprite2 save = play.find(23);
    play.player().setPosition(save.fixedX, save.fixedY);
    play.frames(2, 0);
    assertEquals(1, save.anim);
    // Index 2 of the save file holds the room number.
    assertEquals("saved in room 12", 12, MathUtil.readSaveFile()[2]);

    play = new Play(0);
    // Bit 8 of itemMask is the hook's bit.
    assertTrue("no hook yet", (play.getInt("itemMask") & 8) == 0);
    // The first sprite of group 5 in room 0 is the shop item, and its param 3 is the item id.
    Sprite2 hook = play.world().spriteGroups[5][0];
    assertEquals(3, hook.param);
    // Only x is moved onto the item, so the player stays on the floor.
    play.player().setPosition(hook.fixedX, play.player().fixedY);
    play.frames(2, 0);
    assertEquals("item text", 7, play.getInt("mode"));
    // Presses FIRE on every other frame to page through the item text until mode leaves 7, giving
    // up after 60 frames.
    for (int i = 0; i < 60 && play.getInt("mode") == 7; i++) {
      play.frame(i % 2 == 0 ? FIRE : 0, 0);
    }
    assertTrue("the hook is owned", (play.getInt("itemMask") & 8) != 0);
  }

  @Test
  public void finishingMoveFromBehindKillsTheGuard() throws Exception {
    Play play = new Play(1);
    Sprite2 guard = play.find(10);                       // asleep, facing -X
    Sprite2 player = play.player();
    // place takes pixels and runs 12 frames so the camera settles before the strike.
    play.place(guard.x + 12, guard.y);                   // behind it, facing the same way
    assertEquals(guard.facing, player.facing);
    // One frame with FIRE pressed and held, then one with nothing, so the key is released before
    // mode is read.
    play.frame(FIRE, FIRE);
    play.frame(0, 0);
    assertEquals("finishing move", 1, play.getInt("mode"));
    // The move plays out while mode is 1; after it, 20 more frames let the guard reach state 5 or
    // 10.
    for (int i = 0; i < 200 && play.getInt("mode") == 1; i++) {
      play.frame(0, 0);
    }
    play.frames(20, 0);
    assertTrue("the guard died: " + guard.state, guard.state == 5 || guard.state == 10);
    assertTrue((guard.flags[0] & 256) != 0);
  }

  @Test
  public void guardNoticesThePlayerInFront() throws Exception {
    Play play = new Play(1);
    Sprite2 guard = play.find(9);
    Sprite2 player = play.player();
    // Three idle frames with the player out of sight must leave alertLevel at 0.
    play.frames(3, 0);
    assertEquals(0, play.getInt("alertLevel"));
    for (int i = 0; i < 40 && play.getInt("alertLevel") < 2; i++) {
      // Facing 2 puts the player on the +X side and facing 0 on the -X side, 60 pixels off; the
      // player is placed again on each frame because the guard may turn.
      int side = guard.facing == 2 ? 1 : -1;             // in front of it, facing it
      player.setPosition(guard.fixedX + side * (60 << 8), guard.fixedY);
      // setFlip(2) toggles facing between 0 and 2, so it runs only when the player faces away from
      // the guard.
      if (player.facing == (side > 0 ? 2 : 0)) {
        player.setFlip(2);
      }
      play.frame(0, 0);
    }
    assertEquals("alarm raised", 2, play.getInt("alertLevel"));
  }

  @Test
  public void throwerThrowsAtAPlayerItHasSeen() throws Exception {
    Play play = new Play(1);
    Sprite2 thrower = play.find(11);
    Sprite2 player = play.player();
    Sprite2 shot = null;
    for (int i = 0; i < 200 && shot == null; i++) {
      int side = thrower.facing == 2 ? 1 : -1;
      // 10 * 16 is the floor row, 160 pixels down, and 90 pixels in front of the thrower.
      player.setPosition(thrower.fixedX + side * (90 << 8), 10 * 16 << 8);   // on the floor below, in front
      if (player.facing == (side > 0 ? 2 : 0)) {
        player.setFlip(2);
      }
      play.frame(0, 0);
      // Type 12 is the thrown shot, looked up again on every frame until one exists.
      shot = play.find(12);
    }
    assertNotNull("a shot in the air", shot);
    int y = shot.y;
    play.frames(3, 0);
    // Either it moved vertically in three frames or it already changed state, for example by
    // landing.
    assertTrue("it arcs", shot.y != y || shot.state != 0);
  }

  @Test
  public void hidingSpotHidesThePlayerAndWatchersSendRunners() throws Exception {
    Play play = new Play(1);
    Sprite2 spot = play.find(34);
    Sprite2 watcher = null;
    // A type-22 sprite in group 5 with bit 16 of param set counts as armed; the last match is
    // kept.
    Sprite2[] vents = play.world().spriteGroups[5];
    for (int i = 0; i < vents.length; i++) {
      if (vents[i].type == 22 && (vents[i].param & 16) != 0) {
        watcher = vents[i];
      }
    }
    assertNotNull("an armed watcher", watcher);
    play.frames(2, 0);
    Sprite2 runner = play.find(21);
    // The watcher may take a few frames to see the player, so the runner (type 21) is awaited for
    // up to 40 more frames.
    for (int i = 0; i < 40 && runner == null; i++) {
      play.frame(0, 0);
      runner = play.find(21);
    }
    assertNotNull("the watcher sent a runner", runner);
    assertEquals("disarmed while it runs", 0, watcher.param & 16);
    // Up to 600 frames for the runner to arrive and be removed, after which bit 16 is set again.
    for (int i = 0; i < 600 && play.find(21) != null; i++) {
      play.frame(0, 0);
    }
    assertEquals("the runner reached the other watcher", null, play.find(21));
    assertTrue("re-armed", (watcher.param & 16) != 0);

    play.place(spot.x, spot.y);
    // An unnamed key mask pressed for one frame puts the player in state 24, at priority 0, with
    // bit 262144 of flags[0] set; the next mask brings back state 1.
    play.frame(4096, 4096);
    play.frame(0, 0);
    Sprite2 player = play.player();
    assertEquals("hidden", 24, player.state);
    assertEquals("drawn behind the spot", 0, player.priority);
    assertTrue((player.flags[0] & 262144) != 0);
    play.frame(8192, 8192);
    play.frame(0, 0);
    assertEquals(1, player.state);
  }

  @Test
  public void guardianCanBeBeatenAndItsGatesOpen() throws Exception {
    Play play = new Play(50);
    Sprite2 guardian = play.find(19);
    // The first sprite of group 0 in this room is the gate whose y is compared before and after
    // the fight.
    Sprite2 gate = play.world().spriteGroups[0][0];
    int closedY = gate.y;
    // scriptRooms[8] stays non-negative while the opening script runs; FIRE on even frames
    // advances its dialogue.
    for (int i = 0; i < 300 && ((short[]) play.get("scriptRooms"))[8] >= 0; i++) {
      play.frame(i % 2 == 0 ? FIRE : 0, 0);            // the guard's word; the diver leaves
    }
    assertEquals("no script runs through the fight", null, play.world().scripts);
    play.place(guardian.x - 60, guardian.y);
    for (int i = 0; i < 3000 && guardian.state != 4; i++) {
      // Health is put back to 20 each frame so the player lasts the up to 3000 frames of the
      // fight.
      Device.set(play.game, "health", new Byte((byte) 20));
      Sprite2 player = play.player();
      // strike it to start the fight, then only in its open moment after the pellet
      boolean open = guardian.state == 3 || guardian.state == 8 && guardian.stateTimer > 52 && guardian.stateTimer < 80;
      int side = guardian.facing == 2 ? 1 : -1;
      // 20 pixels when open, 30 while it walks in state 1, otherwise 70 to stay out of reach.
      int distance = open ? 20 : guardian.state == 1 ? 30 : 70;    // let it come close when it walks
      player.setPosition(guardian.fixedX + side * (distance << 8), guardian.fixedY);
      if (player.facing == (side > 0 ? 2 : 0)) {
        player.setFlip(2);
      }
      // FIRE only when open, the player is in state 1, and on every fourth frame.
      play.frame(open && player.state == 1 && i % 4 == 0 ? FIRE : 0, 0);
    }
    assertEquals("dying", 4, guardian.state);
    play.frames(20, 0);
    // Three tiles of 16 pixels: 48 pixels up from where it was closed.
    assertEquals("the gate rose three tiles", closedY - 48, gate.y);
    assertTrue("the room's script is done", ((short[]) play.get("scriptRooms"))[7] < 0);
  }

  @Test
  public void minimapOpensAndCloses() throws Exception {
    Play play = new Play(0);
    // The key is pressed for one frame and released on the next; the same pair closes the map.
    play.frame(KEY7, KEY7);
    play.frame(0, 0);
    assertEquals(8, play.getInt("mode"));
    assertNotNull("the map image", play.get("mapImage"));
    play.frame(KEY7, KEY7);
    play.frame(0, 0);
    assertEquals(0, play.getInt("mode"));
  }

  @Test
  public void fallingOutOfTheRoomOffersARestartFromTheSave() throws Exception {
    Play play = new Play(2);
    Sprite2 player = play.player();
    // Column 21 at 13 * 16 + 110 = 318 pixels down; 20 frames are enough to fall out of the room.
    player.setPosition(21 * 16 << 8, 13 * 16 + 110 << 8);
    play.frames(20, 0);
    assertEquals("restart prompt", 2, play.getInt("phase"));
    // phase returns to 0 within this same frame, before any reopen.
    play.frame(SOFT1, SOFT1);
    assertEquals(0, play.getInt("phase"));
    // Reopening reloads from the save, with health at 20 again.
    play.reopen();
    play.frame(0, 0);
    assertEquals(20, play.getInt("health"));
  }

  @Test
  public void roomScriptsPlayTheirSceneDialogueAndTextThenAreDone() throws Exception {
    Play play = new Play(12);
    Sprite2 runner = play.find(27);
    Sprite2 charger = play.find(33);
    int runnerStates = 0, chargerStates = 0, heldStates = 0, portraits = 0;
    boolean text = false;
    // Runs until the second script of room 12, scriptRooms[3], is marked done, for at most 900
    // frames.
    for (int i = 0; i < 900 && ((short[]) play.get("scriptRooms"))[3] >= 0; i++) {
      // FIRE is pressed on even frames, and only while mode is 2, the dialogue with a portrait.
      play.frame(i % 2 == 0 && play.getInt("mode") == 2 ? FIRE : 0, 0);
      // Each mask gains bit n when state n is seen, so all states met along the way are kept.
      runnerStates |= 1 << runner.state;
      chargerStates |= 1 << charger.state;
      heldStates |= play.find(27) != null ? 1 << play.player().state : 0;
      portraits |= play.getInt("mode") == 2 ? 1 << play.getInt("portraitIndex") : 0;
      text |= play.getInt("mode") == 3;
    }
    // 0x3c is bits 2 to 5 and 0xe is bits 1 to 3.
    assertEquals("op 45 took the runner through its states", 0x3c, runnerStates);
    assertEquals("and the charger", 0xe, chargerStates);
    // Only states 3 and 28 are seen for the player while the runner is still in the room.
    assertEquals("the player was held meanwhile", 1 << 3 | 1 << 28, heldStates);
    assertTrue("both left", play.find(27) == null && play.find(33) == null);
    assertEquals("then the keeper and the scribe", 1 << 2 | 1 << 3, portraits);
    assertTrue("then the scrolling text", text);
    short[] done = (short[]) play.get("scriptRooms");
    assertTrue("both scripts of room 12 done", done[2] < 0 && done[3] < 0);
    assertEquals(0, play.getInt("mode"));
    assertEquals("control is back", 1, play.player().state);
  }

  @Test
  public void scriptWindowShowsTheMuralWhileTheViewDecidesWhatIsOnScreen() throws Exception {
    Play play = new Play(56);
    Stage world = play.world();
    play.frames(2, 0);
    int[] shown = new int[1], tile = new int[1];
    // Reads one pixel at (16, 16) of layer 1's image and compares it with pixel (8, 8) of tile
    // frame 7.
    world.layers[1].image.getRGB(shown, 0, 1, 16, 16, 1, 1);   // map pixel (168, 56): the mural
    world.tileImages.frame(7).getRGB(tile, 0, 1, 8, 8, 1, 1);
    assertEquals(tile[0], shown[0]);
    assertTrue("the player beside the window is still on screen", play.player().onScreen);
    // After the script in scriptRooms[10] ends, its actors are gone and the extra layer is
    // removed.
    for (int i = 0; i < 900 && ((short[]) play.get("scriptRooms"))[10] >= 0; i++) {
      play.frame(0, 0);
    }
    assertTrue("the spinner and the diver left", play.find(30) == null && play.find(38) == null);
    assertEquals("the window is closed", 1, world.layers.length);
  }

  @Test
  public void obstaclesLeaveOnceTheirScriptsAreDone() throws Exception {
    assertNotNull(new Play(0).find(29));
    // Offset 35 of the save data holds the done-script bits; bits 30 to 27 mark scripts 1 to 4,
    // and the next Play spawns room 0 without type 29.
    MathUtil.writeInt(Input.saveData, 35, 1 << 30 | 1 << 29 | 1 << 28 | 1 << 27);   // scripts 1..4 done
    assertEquals(null, new Play(0).find(29));
    Play play = new Play(12);
    assertTrue(play.find(27) == null && play.find(33) == null);
    assertNotNull("the rest stays", play.find(23));
    // Leaves only bit 30 set for the tests that run after this one.
    MathUtil.writeInt(Input.saveData, 35, 1 << 30);
  }

  @Test
  public void endingTextReturnsToTheMainMenu() throws Exception {
    Play play = new Play(64);
    play.frames(3, 0);
    assertEquals("the ending text", 3, play.getInt("mode"));
    // KEY0 queues screen 2 through Input, with pendingState 1.
    play.frame(KEY0, KEY0);
    assertEquals(2, ((Number) Device.get(Input.class, "nextScreen")).intValue());
    assertEquals("closing before the main menu is built", 1, ((Number) Device.get(Input.class, "pendingState")).intValue());
  }

  @Test
  public void meleeEnemyHitInTheAirFallsAndFightsOnAndKeepsItsPlaceInTheRoom() throws Exception {
    Play play = new Play(1);
    Sprite2 player = play.player();
    // A fresh type-13 sprite from the room's template, placed 40 pixels right of and above the
    // player in group 1.
    Sprite2 melee = play.world().sprites[13].obtain();
    melee.setPosition(player.fixedX + (40 << 8), player.fixedY - (40 << 8));   // above the floor
    play.world().addSprite(1, melee);
    // Forcing state 7 makes it take a hit in mid-air; the loop waits up to 60 frames for it to
    // reach the player's floor.
    melee.nextState = 7;                                 // hit
    for (int i = 0; i < 60 && melee.y != player.y; i++) {
      play.frame(0, 0);
    }
    assertEquals("it fell to the floor", player.y, melee.y);
    play.frames(2, 0);
    assertTrue("and acts again: " + melee.state, melee.state != 15 && melee.state != 7);
    // Moved away, then the room is saved and restored through the private methods; it must keep
    // this spot.
    melee.setPosition(100 << 8, 160 << 8);
    Device.call(play.game, "saveRoomState");                 // the room is left and entered again
    Device.call(play.game, "restoreRoomState");
    assertEquals("the save skips it, and so does the restore", 100, melee.x);
    assertEquals(160, melee.y);
  }
}
