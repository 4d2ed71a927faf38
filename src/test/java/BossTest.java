/*
 * Plays each boss fight frame by frame through Play, refilling the player's health to 20 every
 * frame so no fight is lost. The player is teleported beside the boss only while the boss's state
 * and stateTimer show an opening, and is parked away from it otherwise. FIRE is pressed on every
 * fourth open frame, so the key is released between presses. assertBeaten then checks the dying
 * state, the gate's 48-pixel rise and a negative scriptRooms entry. One test instead loses on
 * purpose and checks that the retry returns to level 42 with the jumper waiting.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The seeker, the jumper and the spitter can be beaten as their code allows, and their gates open.
public class BossTest {
  /**
   * A single-bit key mask (1 << 18), passed as the pressed mask of play.frame.
   */
  static final int FIRE = 262144;

  // Puts the player at dx from the sprite (on its floor), facing it.
  private static void standBy(Play play, Sprite2 target, int dx, int feetY) throws Exception {
    Sprite2 player = play.player();
    // Positions are fixed-point with 8 fraction bits: dx = 20 puts the player 20 px, or 5120
    // units, right of the target.
    player.setPosition(target.fixedX + (dx << 8), feetY << 8);
    // Clears speed left over from before the teleport, so the player stays at feetY for the frame.
    player.velocityY = 0;
    // A player left of the target (dx < 0) is turned when its facing is 0, and one right of it
    // when its facing is 2.
    if (player.facing == (dx < 0 ? 0 : 2)) {
      player.setFlip(2);
    }
  }

  private static void assertBeaten(Play play, Sprite2 boss, int dyingState, int script) throws Exception {
    assertEquals("dying", dyingState, boss.state);
    Sprite2 gate = play.world().spriteGroups[0][0];
    // Pixel y before the rise, read from the fixed-point value.
    int closed = gate.fixedY >> 8;
    play.frames(30, 0);
    assertEquals("the gate rose", closed - 48, gate.y);
    // The boss's script slot is negative once the fight is over, so the boss does not come back.
    assertTrue("beaten for good", ((short[]) play.get("scriptRooms"))[script] < 0);
  }

  @Test
  public void seekerIsHurtWhileItRests() throws Exception {
    Play play = new Play(30);
    Sprite2 seeker = play.find(40);
    int floor = seeker.y;
    play.place(seeker.x - 80, floor);
    // Capped at 4000 frames, and ends as soon as the seeker reaches state 4, the dying state
    // checked afterwards.
    for (int i = 0; i < 4000 && seeker.state != 4; i++) {
      Device.set(play.game, "health", new Byte((byte) 20));
      // Open in state 3, or in state 5 with stateTimer from 2 to 24.
      boolean open = seeker.state == 3 || seeker.state == 5 && seeker.stateTimer > 1 && seeker.stateTimer < 25;
      // When open, the player stands 20 px on the side the seeker faces (facing 2 gives +20);
      // otherwise 90 px away. For example, a seeker at x 200 puts the player at 110.
      standBy(play, seeker, open ? (seeker.facing == 2 ? 20 : -20) : seeker.x > 140 ? -90 : 90, floor);
      // Only in player state 1, and every fourth frame, so each press is a fresh key-down.
      play.frame(open && play.player().state == 1 && i % 4 == 0 ? FIRE : 0, 0);
    }
    assertBeaten(play, seeker, 4, 5);
  }

  @Test
  public void jumperIsHurtAfterItsThrow() throws Exception {
    Play play = new Play(42);
    Sprite2 jumper = play.find(17);
    play.place(jumper.x - 80, jumper.y);
    for (int i = 0; i < 6000 && jumper.state != 4; i++) {
      Device.set(play.game, "health", new Byte((byte) 20));
      // Open in state 3, or in state 7 once stateTimer passes 11.
      boolean open = jumper.state == 3 || jumper.state == 7 && jumper.stateTimer > 11;
      if (open) {
        standBy(play, jumper, jumper.facing == 2 ? 20 : -20, jumper.y);
      } else {
        // dx is chosen so that the player lands at absolute x 60 when the jumper is past 192, else
        // at 330, with feet at 176.
        standBy(play, jumper, (jumper.x > 192 ? 60 : 330) - jumper.x, 11 * 16);   // wait on the far floor
      }
      play.frame(open && play.player().state == 1 && i % 4 == 0 ? FIRE : 0, 0);
    }
    assertBeaten(play, jumper, 4, 6);
  }

  @Test
  public void losingABossFightOffersTheRetryAndTheBossWaitsAgain() throws Exception {
    Play play = new Play(42);
    // Two frames let the room settle before checking that no script is running.
    play.frames(2, 0);
    assertEquals("no script runs through the fight", null, play.world().scripts);
    Device.set(play.game, "health", new Byte((byte) 1));
    // With health at 1, forcing state 20 delivers the killing hit.
    play.player().nextState = 20;                      // the last hit
    for (int i = 0; i < 100 && play.getInt("phase") != 2; i++) {
      play.frame(0, 0);
    }
    assertEquals("the retry prompt", 2, play.getInt("phase"));
    assertEquals(1, play.getInt("barState"));
    // Both masks are given as pressed and held, to answer the retry prompt.
    play.frame(65536, 65536);
    play.reopen();
    play.frames(2, 0);
    assertEquals("back at the save", 42, play.getInt("levelIndex"));
    assertEquals("the jumper waits again", 3, play.find(17).state);
  }

  @Test
  public void spitterIsHurtByItsOwnShotsSentBack() throws Exception {
    Play play = new Play(24);
    Sprite2 spitter = play.find(41);
    // Waits up to 100 frames for the spitter's slot in scriptRooms to go negative, i.e. for its
    // intro script to end.
    for (int i = 0; i < 100 && ((short[]) play.get("scriptRooms"))[4] >= 0; i++) {
      play.frame(0, 0);
    }
    // The floor's top is row 10: 160 px.
    int floor = 10 * 16;
    assertEquals("the script dropped it to the floor", floor, spitter.y);
    assertEquals("where it waits", 6, spitter.state);
    Sprite2 player = play.player();
    int standX = 0;
    for (int i = 0; i < 8000 && spitter.state != 8; i++) {
      Device.set(play.game, "health", new Byte((byte) 20));
      boolean strike = false;
      if (spitter.state == 6) {
        standBy(play, spitter, -40, floor);              // a first strike starts the fight
        strike = true;
      } else {
        if (spitter.state != 4) {
          // The spot is kept while the spitter is in state 4, so the player holds still during a
          // volley.
          standX = spitter.x + (spitter.x > 192 ? -100 : 100);   // on the floor, away from its wall
        }
        player.setPosition(standX << 8, floor << 8);
        player.velocityY = 0;
        if (player.facing == (standX > spitter.x ? 2 : 0)) {
          player.setFlip(2);                             // face it
        }
        // Group 3 holds the flying sprites. A strike is timed to a type 15 shot that is still
        // coming, within 55 px and above the floor.
        Sprite2[] flying = play.world().spriteGroups[3];
        for (int k = 0; k < flying.length; k++) {
          Sprite2 shot = flying[k];
          // the blade comes out two updates after the key: strike while the shot is still coming
          strike |= shot.type == 15 && shot.state == 0 && Math.abs(shot.x - standX) < 55 && shot.y > floor - 60;
        }
      }
      play.frame(strike && player.state == 1 ? FIRE : 0, 0);
    }
    assertBeaten(play, spitter, 8, 4);
  }

  @Test
  public void spitterFallsAfterItsVolleyAndHopsAgain() throws Exception {
    Play play = new Play(24);
    Sprite2 spitter = play.find(41);
    for (int i = 0; i < 100 && ((short[]) play.get("scriptRooms"))[4] >= 0; i++) {
      play.frame(0, 0);
    }
    int floor = spitter.y;
    // Forces the spitter into state 1 rather than waiting for the fight to start it.
    spitter.nextState = 1;                               // walks to its wall, hops and fires
    boolean fired = false;
    // Ends only after state 4 has been seen and state 1 has returned, or after 600 frames.
    for (int i = 0; i < 600 && !(fired && spitter.state == 1); i++) {
      Device.set(play.game, "health", new Byte((byte) 20));
      play.frame(0, 0);
      fired |= spitter.state == 4;
    }
    assertTrue(fired);
    assertEquals("walking again", 1, spitter.state);
    assertEquals("on the floor", floor, spitter.y);
  }
}
