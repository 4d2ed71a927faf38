/*
 * Loads room 0 once into a Stage shared by all tests, then checks placed sprites and fresh ones
 * obtained from the templates in stage.sprites, which are indexed by type. setFlip(2) toggles
 * facing between 0 and 2 and mirrors the hitbox.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

// Sprite2 as Stage builds it from config.pak: spawning, animation timing, per-frame hitboxes.
public class SpriteTest {
  private static Stage stage;

  @BeforeClass
  public static void loadRoom() {
    Device.init();
    stage = new Stage();
    stage.spawnSprites(stage.loadMap(0));
  }

  @Test
  public void stagePlacesTheRoomsSpritesOnTheFloor() {
    Sprite2 player = stage.spriteGroups[2][0];
    assertEquals(0, player.type);
    // Floor row 10 is 160 pixels down, and column 3's centre is 56; fixedY is y << 8.
    assertEquals("feet on the floor row", 10 * 16, player.y);
    assertEquals(3 * 16 + 8, player.x);
    assertEquals(player.y << 8, player.fixedY);
    boolean saveFound = false;
    for (int i = 0; i < stage.spriteGroups[9].length; i++) {
      Sprite2 s = stage.spriteGroups[9][i];
      saveFound |= s.type == 23;
      assertEquals("map sprites are drawn at priority 2", 2, s.priority);
    }
    assertTrue(saveFound);
    assertEquals("shop item ids come from the spawn value", 3, stage.spriteGroups[5][0].param);
    assertEquals("orb pick-ups take animation 2", 2, stage.spriteGroups[5][stage.spriteGroups[5].length - 1].anim);
  }

  @Test
  public void animateRunsByDurationsAndNextFrameByCalls() {
    Sprite2 effect = stage.sprites[8].obtain();
    // Five calls return false and reach frame 2; the sixth runs out the last frame's time, returns
    // true and goes back to frame 0.
    effect.setAnimation(0);                      // three frames of two updates
    for (int i = 0; i < 5; i++) {
      assertFalse(effect.animate());
    }
    assertEquals(2, effect.frame);
    assertTrue("ends after the last frame's time", effect.animate());
    assertEquals(0, effect.frame);
    // nextFrame steps once per call: 0 to 1 gives false, 1 to 2 gives true, then it wraps to 0
    // with false.
    assertFalse(effect.nextFrame());
    assertTrue("true on reaching the last frame", effect.nextFrame());
    assertFalse(effect.nextFrame());
    assertEquals("wraps after the last frame", 0, effect.frame);
    // With lifetime 2, the second animate returns true whatever the frame timing.
    effect.lifetime = 2;
    assertFalse(effect.animate());
    assertTrue("a timed effect ends with its lifetime", effect.animate());
  }

  @Test
  public void hitboxFollowsTheFrameAndTheFacing() {
    Sprite2 player = stage.sprites[0].obtain();
    player.setAnimation(29);                     // attack: wind-up, strike, recover
    assertEquals("no attack shape in the wind-up", 5, player.hitbox.count);
    player.nextFrame();
    assertEquals(6, player.hitbox.count);
    assertEquals(-30, player.hitbox.getX(5));
    player.setFlip(2);
    assertEquals(2, player.facing);
    assertEquals("mirrored to the front", 6, player.hitbox.getX(5));
    // A second toggle brings back facing 0 and the unmirrored x of -30.
    player.setFlip(2);
    assertEquals(0, player.facing);
    assertEquals(-30, player.hitbox.getX(5));
    player.setAnimation(3);
    assertEquals("crouching body", 14, player.hitbox.getHeight(0));
  }

  @Test
  public void segmentsTurnWithTheTransposingTransforms() {
    // Transform 4 swaps x and y; 5 also maps the new x to -v - 1, 6 the new y, and 7 both, so
    // under 5 the point (1, 2) becomes (-3, 1).
    int[][] turned = {{2, 1, 5, 3}, {-3, 1, -6, 3}, {2, -2, 5, -4}, {-3, -2, -6, -4}};
    for (int angle = 4; angle <= 7; angle++) {
      Sprite shape = new Sprite();
      shape.append(1, 0, new byte[]{1, 2, 3, 5});      // from (1, 2) to (3, 5)
      shape.transform(angle, 0, 0);
      for (int k = 0; k < 4; k++) {
        assertEquals("transform " + angle + " point value " + k, turned[angle - 4][k], shape.coords[0][k]);
      }
    }
  }
}
