/*
 * Loads map 2 once into a Stage shared by every test, and layer() clears the layers and rebuilds a
 * single 176x199 view at the top left, so tests do not see each other's scroll. The tests check
 * that the scroll stays within the map's edges and that follow eases partway. They render to an
 * image to compare tile and sprite pixels and onScreen flags. They also check that markDirty
 * followed by flush redraws queued cells into the layer's own image even while the layer is
 * hidden.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

// The map layer as Stage builds and renders it: the view, its edges, tiles, objects, sprites.
public class CellTest {
  private static Stage stage;

  @BeforeClass
  public static void loadGym() {
    Device.init();
    stage = new Stage();
    // The player is read later as spriteGroups[2][0].
    stage.spawnSprites(stage.loadMap(2));        // 36 x 13 tiles: 576 x 208 px
  }

  // A view of the gym at its top left.
  private static Cell layer() {
    stage.clearLayers();
    Cell layer = stage.addLayer();
    layer.setSize(176, 199);
    layer.centerOn(0, 0);
    return layer;
  }

  private static int pixel(Image image, int x, int y) {
    int[] px = new int[1];
    image.getRGB(px, 0, 1, x, y, 1, 1);
    // Drops the alpha byte so results compare as plain RGB.
    return px[0] & 0xffffff;
  }

  @Test
  public void viewFollowsAndStopsAtTheMapEdges() {
    Cell layer = layer();
    layer.centerOn(20, 100);
    assertEquals("left edge", 0, layer.scrollX);
    layer.centerOn(560, 300);
    // The view is 176 px wide and the map 576 px, so scrolling stops at -400.
    assertEquals("right edge", 176 - 576, layer.scrollX);
    // 199 - 208 = -9, so a low centre shows the bottom 199 rows.
    assertEquals("map just taller than the view", 199 - 208, layer.scrollY);
    layer.centerOn(300, 100);
    // Centring puts x 300 at half the width: 88 - 300 = -212.
    assertEquals(88 - 300, layer.scrollX);
    layer.follow(100, 100);
    int moved = layer.scrollX - (88 - 300);
    assertTrue("eases part of the way: " + moved, moved > 1 && moved < 200);
    // layerPixelX offsets a map x by the current scroll.
    assertEquals(layer.scrollX + 50, stage.layerPixelX(50, 0));
  }

  @Test
  public void drawsTilesAndSpritesInTheView() {
    Cell layer = layer();
    Image screen = Image.createImage(176, 220);
    Graphics g = screen.getGraphics();
    stage.render(g);
    // The middle of tile row 10 (y 168), moved by the scroll.
    int floor = pixel(screen, 40, 10 * 16 + 8 + layer.scrollY);
    int sky = pixel(screen, 40, 4 * 16 + 8 + layer.scrollY);
    assertTrue("floor and sky differ", floor != sky);
    Sprite2 player = stage.spriteGroups[2][0];
    assertTrue(player.onScreen);
    assertEquals(0x3868d8, pixel(screen, player.x + layer.scrollX, player.y - 10 + layer.scrollY));
    boolean listed = false;
    for (int i = 0; i < layer.sprites.length; i++) {
      listed |= layer.sprites[i] == player;
    }
    assertTrue("gathered for the frame", listed);
    layer.centerOn(560, 0);
    stage.render(g);
    // Centring at the right edge leaves x beyond the view, so rendering clears onScreen.
    assertFalse("off the view", player.onScreen);
  }

  @Test
  public void hiddenTilesLeaveOnlySpritesAndQueuedCellsAreRedrawn() {
    Cell layer = layer();
    Image screen = Image.createImage(176, 220);
    Graphics g = screen.getGraphics();
    g.setColor(0x123456);
    g.fillRect(0, 0, 176, 220);
    layer.visible = false;
    stage.render(g);
    assertEquals(0x123456, pixel(screen, 40, 10 * 16 + 8 + layer.scrollY));
    short floor = stage.cells[2][10];
    stage.cells[2][10] = stage.cells[2][4];      // sky where the floor was
    layer.markDirty(2, 10, 2, 10);
    layer.flush();
    // Restores the shared map after the flush so other tests see the real floor.
    stage.cells[2][10] = floor;
    assertEquals("the cell redrawn as sky", pixel(layer.image, 40, 4 * 16 + 8), pixel(layer.image, 40, 10 * 16 + 8));
  }
}
