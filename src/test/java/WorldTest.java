/*
 * Walks every room listed in mmap.pak (entry 0 parsed as the doors of each room, entry 1 as one
 * row per room) and loads each used room into one Stage. It collects the sprite types seen in all
 * groups in a Hashtable and checks each door's target and arrival point. Then it checks templates
 * that only appear by spawning.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.Test;

// The shipped world as the game's own parsers read it: every room loads, doors lead into rooms,
// and every kind of object of the game is placed somewhere or can be spawned.
public class WorldTest {
  @Test
  public void roomsLoadAndDoorsLeadIntoThem() {
    Device.init();
    byte[][][] doors = MathUtil.parseTiles(MathUtil.loadPakEntry("/mmap.pak", 0));
    byte[][] rows = MathUtil.parseRows(MathUtil.loadPakEntry("/mmap.pak", 1));
    Stage stage = new Stage();
    Hashtable types = new Hashtable();
    int rooms = 0;
    for (int room = 0; room < rows.length; room++) {
      // The third value of a room's row is 0 for an unused room.
      if (rows[room][2] == 0) {
        assertEquals("no doors in an unused room", 0, doors[room].length);
        continue;
      }
      rooms++;
      stage.spawnSprites(stage.loadMap(room));
      assertEquals("the player comes first in group 2", 0, stage.spriteGroups[2][0].type);
      assertTrue(stage.sprites.length >= 49);
      for (int g = 0; g < 10; g++) {
        for (int i = 0; i < stage.spriteGroups[g].length; i++) {
          types.put(new Integer(stage.spriteGroups[g][i].type), Boolean.TRUE);
        }
      }
      if (stage.spriteGroups[8].length > 0) {
        assertEquals("two gates first in group 0", 18, stage.spriteGroups[0][1].type);
      }
      for (int d = 0; d < doors[room].length; d++) {
        byte[] door = doors[room][d];
        // Bytes 0 to 3 are a rectangle (x, y, width, height) and byte 4 the target room; longer
        // doors also carry the arrival point in bytes 5 and 6.
        assertTrue(door.length == 5 || door.length >= 8);
        int target = door[4];
        assertTrue("room " + room + " door to " + target, rows[target][2] > 0);
        for (int e = 0; e < doors[target].length; e++) {
          byte[] back = doors[target][e];
          // Half-open test, so an arrival on the last column or row of a door counts as inside.
          boolean inside = door[5] >= back[0] && door[5] < back[0] + back[2] && door[6] >= back[1] && door[6] < back[1] + back[3];
          assertFalse("arrival in room " + target + " is not on a door", inside);
        }
      }
    }
    assertTrue(rooms >= 10);
    int[] placed = {0, 3, 9, 10, 11, 16, 17, 18, 19, 22, 23, 26, 27, 28, 29, 30, 33, 34, 35, 36, 38, 40, 41};
    for (int i = 0; i < placed.length; i++) {
      assertNotNull("type " + placed[i] + " is placed", types.get(new Integer(placed[i])));
    }
    // loadMap alone fills the templates; types 12, 13 and 21 are checked by their slot.
    stage.loadMap(1);
    int[] spawned = {12, 13, 21};
    for (int i = 0; i < spawned.length; i++) {
      assertEquals("template for type " + spawned[i], spawned[i], stage.sprites[spawned[i]].type);
    }
    // In room 42 the template at slot 18 holds type 14, not 18.
    stage.loadMap(42);
    assertEquals("the jumper's flyer", 14, stage.sprites[18].type);
  }
}
