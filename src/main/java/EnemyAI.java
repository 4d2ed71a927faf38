/*
 * Runs one gameplay screen of a side-scrolling stage. It loads a room from /mmap.pak into a Stage,
 * moves the player and every enemy, projectile and effect through per-type state machines each
 * frame, and paints the stage, letterbox bars, text box, HUD and overlays. update() first lets
 * handleMenuInput() consume the frame, applies a mode queued in nextMode one frame after it was
 * requested, runs that mode's logic and then calls updateSprites(), which dispatches each sprite
 * by its type. Most sprite updaters share one shape: a pending nextState is copied into state with
 * stateTimer reset to 0, an entry switch sets flags, speed and animation once, and a per-frame
 * switch runs the state. Progress is copied into Input.saveData by saveSettings() and read back by
 * loadSettings(): money, items, bought moves, finished scripts, explored map cells and the
 * checkpoint room.
 */
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Its public methods (setFrame, loadFrame, update, paint, hideNotify, showNotify) are the entry
 * points, and every other method is private and reached from update() or paint().
 */
public final class EnemyAI implements Behavior {
	/**
	 * Screen geometry copied from MathUtil. Every draw in paint() and the layer origin in
	 * placeCamera() are offset by originX/originY, and layer 0 is made screenHeight - 21 pixels
	 * tall.
	 */
	private static final int originX = MathUtil.originX;
	private static final int originY = MathUtil.originY;
	private static final int screenHeight = MathUtil.screenHeight;
	/**
	 * Overlay phase read by handleMenuInput and paint: 1 while the pause menu is open, 2 after the
	 * player dies or falls out of the stage, 3 while the map view is up. Leaving the map writes
	 * -1, and 0 and -1 both count as plain play.
	 */
	private byte phase;
	/**
	 * Door rectangles of the current room, in tiles: x, y, width, height, target room, and
	 * optionally entry column, entry row and a turn value where -1 flips the player on arrival.
	 */
	private byte[][] doors;
	/**
	 * Off-screen 169x153 image of the explored map. It is built when mode 8 starts and dropped
	 * when the map is closed.
	 */
	private Image mapImage;
	/**
	 * This room's row of the room table: map column, map row, width and height in map cells, and
	 * an optional fifth byte that picks the room's fill colour on the map.
	 */
	private byte[] mapEntry;
	/**
	 * Explored-cell bit set: bit i lives in byte i >> 3 under mask 128 >> (i & 7), so 31 bytes
	 * hold 248 cells. Cells are numbered room after room in row-major order.
	 */
	private byte[] visited = new byte[31];
	/**
	 * Bit index of this room's first cell in visited, found by summing width * height of all rooms
	 * with a lower index.
	 */
	private short visitedOffset;
	/**
	 * Player's map cell inside the room, clamped to the room's cell size each player step; the map
	 * view places its marker from it.
	 */
	private byte cellX;
	private byte cellY;
	/**
	 * Room index of each of the 16 scripts. Bit 15 (0x8000) marks a finished script: that makes
	 * the short negative, so "< 0" tests for it and "& 0x7fff" gives back the room. A finished
	 * entry no longer equals any room index, so loadRoomScript moves on to the next entry for the
	 * same room (rooms 9, 12 and 50 have two).
	 */
	private short[] scriptRooms = {9, 9, 12, 12, 24, 30, 42, 50, 50, 55, 56, 60, 61, 62, 63, 64};
	/**
	 * Index of the loaded script in scriptRooms, or -1 when the room has none left.
	 */
	private byte scriptIndex;
	/**
	 * Entry tile given by the last door used; -1 leaves the player where the map spawns it.
	 * entryTurned flips the player after placement.
	 */
	private byte entryX = -1;
	private byte entryY = -1;
	private boolean entryTurned = false;
	/**
	 * Room requested for loading. update() loads when it is -2 or higher, and loadLevel sets it to
	 * -10 so each request loads once.
	 */
	private byte nextLevel;
	/**
	 * Room now loaded, -1 before the first load. It keys the snapshots in roomStates and is saved
	 * as the restart room.
	 */
	private byte levelIndex = -1;
	/**
	 * Chance out of 100, from 40 to 80, that an enemy with flag 64 facing the player answers a hit
	 * with state 8 instead of taking it in state 7. loadLevel raises it with the share of the map
	 * explored.
	 */
	private byte aggression;
	/**
	 * Screen mode: 0 play, 1 finishing move, 2 and 7 text box over the bars, 3 text only, 8 map
	 * view. nextMode is a request applied at the top of the next update (-1 none), and modeTimer
	 * counts frames since the last change.
	 */
	private byte mode;
	private byte nextMode = 0;
	private byte modeTimer;
	/**
	 * Alert level 0..2, drawn as a HUD frame. raiseAlert only keeps or raises it, and
	 * updateAlertLevel lowers it one step after 50 quiet frames. nextAlertLevel is a queued value
	 * applied on the next updateAlertLevel, -1 when none.
	 */
	public byte alertLevel = 0;
	public byte nextAlertLevel = 0;
	/**
	 * Currency drawn on the HUD; orbs add 1 up to 999 and buying a move subtracts its moveTable
	 * price.
	 */
	private short money;
	/**
	 * Item counts; pickups raise them up to 9, and updatePlayer spends one per use.
	 */
	private byte specialItems;
	private byte healItems;
	/**
	 * Bit set of bought finishing moves. Buying shop item n (8..12) sets bit n + 7, which
	 * findFinishingMove tests. saveSettings stores the value shifted right by 12, and loadSettings
	 * shifts it back left.
	 */
	private int unlockedMoves = -1015809;
	/**
	 * Filter for every flag set written to the player by setFlags and addFlags. Bits 0..7 pass
	 * only once the matching item bit has been collected, and loadSettings forces bits 8..31 on.
	 */
	private int itemMask;
	/**
	 * Per finishing move 12..19, indexed by move - 12: price and number of orbs dropped. Shop
	 * items 8..12 read their price from rows 3..7.
	 */
	private byte[][] moveTable;
	/**
	 * Screen flash kind and frames left. paint() only shows it in mode 1, and updateFlash resets
	 * the kind to 0 once the timer has reached 0.
	 */
	public byte flashKind;
	public byte flashTimer;
	/**
	 * Letterbox bars. barRequest queues a state for updateBars (-1 none): state 3 grows barSize by
	 * 3 up to 33 and then requests 1 (fully in), and state 2 shrinks it to 0 and requests 0.
	 * barLayout 1 draws the bars at the sides instead of top and bottom.
	 */
	private byte barState;
	private byte barRequest;
	private byte barTimer;
	private byte barSize;
	private byte barLayout;
	/**
	 * Frames of the growing square paint() draws around HUD slot highlightSlot after an item use;
	 * -1 means no square.
	 */
	private byte highlightTimer;
	private byte highlightSlot;
	private Sprite2 player;
	/**
	 * Player health out of 20, drawn as a meter. Death sets it to -1 so the meter is skipped.
	 */
	private byte health;
	/**
	 * Move id 12..19 from findFinishingMove. It is the player's animation in mode 1 and selects
	 * the frame script in updateFinishingMove.
	 */
	private byte finishingMove;
	/**
	 * When true, update() adds a copy of the player to sprite group 6 each frame.
	 */
	private boolean showTrail;
	/**
	 * Result bits of the player's last world.moveSprite call; the player and hook logic test them
	 * on the following frames.
	 */
	private int moveFlags;
	/**
	 * Double-tap detector: 0 idle, otherwise its sign is the first direction and it doubles each
	 * frame until its size passes 16.
	 */
	private int doubleTap;
	/**
	 * Enemy picked by findFinishingMove for the running finishing move. Mode 0 clears it every
	 * frame.
	 */
	private Sprite2 target;
	/**
	 * Hook sprite taken from world.sprites[1] and kept hidden in group 4 until the player fires
	 * it.
	 */
	private Sprite2 hook;
	private Sprite2 hudPanel;
	/**
	 * HUD icon bits: 4 heal items held, 1 special items held, 2 item bit 3 collected. A nonzero
	 * value selects frame hudIcons - 1 of panel animation 3.
	 */
	private byte hudIcons;
	/**
	 * Five portrait sprites copied from world.sprites[44..48] for the text box.
	 */
	private Sprite2[] portraits;
	private byte portraitIndex;
	/**
	 * Reusable sprite whose first hitbox entry canSweepProbe rewrites, so any rectangle can be
	 * tested against the tiles.
	 */
	private Sprite2 probe;
	private Stage world;
	/**
	 * Layer 0 scroll kept while the layer is torn down for a reload or the map view, so the view
	 * comes back where it was.
	 */
	private short cameraPosX;
	private short cameraPosY;
	/**
	 * Up to four room snapshots of sprite group 1. Each is a long[] with the room index in element
	 * 0 and sprite i - 1 packed into element i.
	 */
	private Vector roomStates;
	/**
	 * True during a restart from the checkpoint: loadLevel then reloads saved progress instead of
	 * the room snapshot, and faces the player the other way outside room 0.
	 */
	private boolean restarting;
	private Hud hud;
	public Menu menu;
    private static final int clipHeight = MathUtil.clipHeight;
    /**
     * Frames since the alert level last changed or was refreshed.
     */
    public int alertTimer;

	/**
	 * Builds the stage and gives it scriptRooms, takes the first room from saved setting 2, and
	 * reads saved progress.
	 */
	public EnemyAI() {
		this.phase = 0;
		this.moveTable = new byte[][]{{0, 1}, {0, 1}, {0, 1}, {30, 2}, {35, 3}, {40, 4}, {44, 4}, {20, 2}};
		this.flashKind = 0;
		this.barRequest = 0;
		this.barLayout = 0;
		this.highlightTimer = -1;
		this.doubleTap = 0;
		this.portraits = new Sprite2[5];
		this.roomStates = new Vector();
		this.restarting = false;
		// The shared pause flag is static, so a new screen starts with it cleared.
		MathUtil.paused = false;
		this.world = new Stage();
		this.world.initScriptState(this.scriptRooms, null);
		this.nextLevel = Input.getSetting(2);
		this.probe = new Sprite2();
		this.probe.hitbox = new Sprite();
		// Both probe hitbox entries start as 1x1 boxes; canSweepProbe rewrites entry 0 before each
		// test.
		this.probe.hitbox.append(0, 1, new byte[]{0, 0, 1, 1});
		this.probe.hitbox.append(0, 2, new byte[]{0, 0, 1, 1});
		// Runs after the stage exists. Besides progress it refills health to 20 and drops any room
		// snapshots.
		this.loadSettings();

	}

	@Override
	public final void setFrame(int frame) {
		// Only the pause menu receives frame calls; with no menu open this does nothing.
		if (this.menu != null) {
			this.menu.setFrame(frame);
		}
	}

	/**
	 * Saves the state of every sprite in group 1 under levelIndex. tryEnterDoor calls it before
	 * leaving, so coming back later restores the enemies' health, flags, facing and positions.
	 */
	private final void saveRoomState() {
		// A room keeps one snapshot: an older one for the same room is dropped first, searching
		// from the newest.
		for (int i = this.roomStates.size() - 1; i >= 0; --i) {
			if (((long[]) this.roomStates.elementAt(i))[0] == this.levelIndex) {
				this.roomStates.removeElementAt(i);
				break;
			}
		}
		// With four snapshots kept the oldest, at index 0, is evicted, so after visiting rooms
		// 1..5 in turn room 1 has lost its snapshot.
		if (this.roomStates.size() >= 4) {
			this.roomStates.removeElementAt(0);
		}
		final Sprite2[] sprites;
		final long[] saved;
		(saved = new long[(sprites = this.world.spriteGroups[1]).length + 1])[0] = this.levelIndex;
		for (int i = sprites.length; i >= 1; --i) {
			final Sprite2 sprite;
			// Type-13 sprites are skipped and their slot stays 0; restoreRoomState skips them the
			// same way. Worked packing: status[0] -3, param 5, x 100, y 50 gives 0xFD | 5 << 16 |
			// 50 << 24 | 100 << 40.
			if ((sprite = sprites[i - 1]).type != 13) {
				// status byte, tile flag, two flags and the position packed into one long
				saved[i] = (sprite.status[0] & 0xFF | (long) ((sprite.param & 0x3F) << 16) | (MathUtil.hasFlag(sprite.flags[0], 256) ? 4194304 : 0)
						| ((sprite.facing == 2) ? 8388608 : 0) | sprite.y * 16777216L | sprite.x * 1099511627776L);
			}
		}
		// Appended last, so roomStates stays ordered oldest first for the eviction above.
		this.roomStates.addElement(saved);
	}

	/**
	 * Writes the snapshot of levelIndex back onto group 1 after the room's sprites have been
	 * spawned. Slots are matched by index, so the room must spawn group 1 in the same order as
	 * when it was saved.
	 */
	private final void restoreRoomState() {
		for (int n = this.roomStates.size() - 1; n >= 0; --n) {
			final long[] saved;
			// Searched newest first; saveRoomState keeps at most one snapshot per room.
			if ((saved = (long[]) this.roomStates.elementAt(n))[0] == this.levelIndex) {
				final Sprite2[] sprites;
				for (int i = (sprites = this.world.spriteGroups[1]).length; i >= 1; --i) {
					final Sprite2 sprite = sprites[i - 1];
					if (sprite.type == 13) {
						continue;
					}
					final long packed = saved[i];
					// The low byte goes back to status[0] and bits 16..21 to param.
					sprite.status[0] = (byte) (packed & 0xFFL);
					sprite.param = (byte) (packed >> 16 & 0x3FL);
					// A sprite saved with flag 256 is put straight into state 10 with flag 256 and
					// frame 8 of animation 2. Casting to int keeps bits 0..31, which holds bits 22
					// and 23.
					if (MathUtil.hasFlag((int) packed, 4194304)) {
						sprite.nextState = 10;
						this.setFlags(sprite, 256);
						sprite.setAnimationFrame(2, 8);
						// The saved facing bit is 1 when the sprite faced 2. The sprite is flipped
						// when it disagrees with its spawn facing: saved 2 but now 6, or saved
						// otherwise but now 2.
						if (MathUtil.hasFlag((int) packed, 8388608) ? (sprite.facing == 6) : (sprite.facing == 2)) {
							sprite.setFlip(2);
						}
					}
					// Dividing by 2^40 and by 2^24 shifts x and y down, and the short casts keep
					// their 16 bits. For the packing example, packed / 2^24 is 100 * 65536 + 50,
					// whose low 16 bits are 50. Both are then turned back into << 8 position
					// units.
					sprite.setPosition((short) (packed / 1099511627776L) << 8, (short) (packed / 16777216L) << 8);
				}
				// The first match is applied and the search stops; a room without a snapshot keeps
				// its spawn values.
				return;
			}
		}
	}

	/**
	 * Checkpoint save called by save points. Money, item counts, current room, item bits, bought
	 * moves, finished scripts and explored cells are written into Input state, then persisted with
	 * Input.saveSettings().
	 */
	private void saveSettings() {
		MathUtil.writeShort(Input.saveData, 39, this.money);
		Input.setSetting(41, this.healItems);
		Input.setSetting(1, this.specialItems);
		// The current room becomes the restart room that the constructor and both restart paths
		// read back.
		Input.setSetting(2, this.levelIndex);
		Input.setSetting(34, this.itemMask);
		Input.setSetting(0, this.unlockedMoves >>> 12);
		int doneBits = 0;
		// Script i maps to bit 31 - i. For example, a finished scriptRooms[3] sets bit 28
		// (0x10000000).
		for (int i = 0; i < this.scriptRooms.length; ++i) {
			doneBits |= ((this.scriptRooms[i] < 0) ? (1 << 31 - i) : 0);
		}
		MathUtil.writeInt(Input.saveData, 35, doneBits);
		// visited fills saveData bytes 3..33; finished scripts sit at 35 and money at 39 in the
		// same array.
		System.arraycopy(this.visited, 0, Input.saveData, 3, 31);
		Input.saveSettings();
	}

	/**
	 * Reverse of saveSettings, plus a reset of per-life state. loadLevel calls it during a
	 * checkpoint restart so the player comes back with the saved items, money and moves.
	 */
	private void loadSettings() {
		// Snapshots taken since the save are discarded, so rooms visited after the restart spawn
		// fresh.
		this.roomStates.removeAllElements();
		this.money = MathUtil.readShort(Input.saveData, 39);
		this.healItems = Input.getSetting(41);
		this.specialItems = Input.getSetting(1);
		// Bought moves come back at the bit positions they were saved from.
		this.unlockedMoves = Input.getSetting(0) << 12;
		// Bits 8..31 are forced on so only flag bits 0..7 depend on collected items.
		this.itemMask = (0xFFFFFF00 | (Input.getSetting(34) & 0xFF));
		this.nextAlertLevel = 0;
		this.health = 20;
		// Each script entry gets bit 15 applied by MathUtil.setFlag according to its saved bit,
		// with script i read from bit 31 - i.
		final int doneBits = MathUtil.readInt(Input.saveData, 35);
		for (int i = 0; i < this.scriptRooms.length; ++i) {
			this.scriptRooms[i] = (short) MathUtil.setFlag(this.scriptRooms[i], MathUtil.hasFlag(doneBits, 1 << 31 - i), 32768);
		}
		System.arraycopy(Input.saveData, 3, this.visited, 0, 31);
		// Ends the restart that handleMenuInput started by setting restarting.
		this.restarting = false;
	}

	/**
	 * Forwards to the pause menu when it is open.
	 */
	public final void loadFrame() {
		if (this.menu != null) {
			this.menu.loadFrame();
		}

	}

	/**
	 * Tears down the old room before a load: the camera is saved and the layer cleared, the script
	 * unloaded, and references into the old room's sprites dropped.
	 */
	private final void resetLevel() {
		this.saveCameraPosition();
		// The portrait references point into the old room's sprites, so all five slots are
		// emptied.
		for (int i = this.portraits.length - 1; i >= 0; --i) {
			this.portraits[i] = null;
		}

		this.world.unloadScript();
		// -1 until loadRoomScript finds a script for the new room.
		this.scriptIndex = -1;
		this.hudPanel = null;
		this.player = null;
		this.hook = null;
		this.showTrail = false;

	}

	/**
	 * Returns true and starts a room change when the player's box 0 overlaps a door rectangle;
	 * doors are checked from the last one down. Nothing is checked while player flag 2097152 is
	 * set.
	 */
	private final boolean tryEnterDoor() {
		if (MathUtil.hasFlag(this.player.flags[0], 2097152)) {
			return false;
		}
		for (int i = this.doors.length - 1; i >= 0; --i) {
			// Door values are in tiles. If tiles are 12 pixels, door {10, 4, 1, 2, 5} covers x
			// 120..131 and y 48..71 and leads to room 5.
			if (Sprite2.overlapsArea(this.player, 0, this.doors[i][0] * this.world.tileWidth, this.doors[i][1] * this.world.tileHeight,
					this.doors[i][2] * this.world.tileWidth, this.doors[i][3] * this.world.tileHeight)) {
				// nextLevel now holds a room index, 0 or more, so update() calls loadLevel on a
				// later frame.
				this.nextLevel = this.doors[i][4];
				// Snapshot the room before leaving so a later return restores its enemies.
				this.saveRoomState();
				// Doors with more than five values also give the arrival tile and the turn value.
				if (this.doors[i].length > 5) {
					this.entryX = this.doors[i][5];
					this.entryY = this.doors[i][6];
					this.entryTurned = (this.doors[i][7] == -1);
				} else {
					// A door without an arrival tile leaves the player at the new map's spawn
					// position.
					this.entryY = (this.entryX = (byte) -1);
				}
				Input.setTransition(-1);
				Input.queueScreen(0);
				return true;
			}
		}
		return false;
	}

	/**
	 * Recreates layer 0 as a view 176 pixels wide and screenHeight - 21 tall at the screen origin,
	 * scrolled to the saved camera position. It must follow saveCameraPosition and the map load so
	 * the layer exists and the saved scroll is current.
	 */
	private final void placeCamera() {
		this.world.addLayer();
		this.world.layers[0].setSize(176, EnemyAI.screenHeight - 21);
		this.world.layers[0].setOrigin(EnemyAI.originX, EnemyAI.originY);
		this.world.layers[0].scrollTo(this.cameraPosX, this.cameraPosY);

	}

	/**
	 * Saves the scroll only while a layer exists, then calls clearLayers; update() relies on this
	 * before building the map image.
	 */
	private final void saveCameraPosition() {
		if (this.world.layers.length > 0) {
			this.cameraPosX = this.world.layers[0].scrollX;
			this.cameraPosY = this.world.layers[0].scrollY;

			this.world.clearLayers();
		}
	}

	/**
	 * Loads room nextLevel. It reads the door and room tables, finds where the room's cells start
	 * in visited and how much of the map is explored, spawns the map's sprites and places the
	 * player. It then restores either saved progress or the room snapshot, binds the HUD, hook and
	 * portrait sprites, loads the room script and centres the camera.
	 */
	private final void loadLevel() {
		resetLevel();
		levelIndex = this.nextLevel;
		// Both chunks are parsed while the pack is open, and the pack is released once they are
		// read.
		MathUtil.loadPak("/mmap.pak");
		final byte[][][] tiles = MathUtil.parseTiles(MathUtil.readChunk(0));
		doors = tiles[levelIndex];
		final byte[][] rows = MathUtil.parseRows(MathUtil.readChunk(1));
		MathUtil.releasePak();
		mapEntry = rows[levelIndex];
		this.visitedOffset = 0;
		// Example: if rooms 0 and 1 are 3x2 and 2x2 cells, room 2 starts at bit 6 + 4 = 10 of
		// visited.
		for (int i = 0; i < levelIndex; i++) {
			visitedOffset = (short) (visitedOffset + (rows[i][2] * rows[i][3]));
		}
		int totalCells = visitedOffset;
		// Continuing the sum over this and the later rooms gives the number of cells in the whole
		// map.
		for (int i = levelIndex; i < rows.length; i++) {
			totalCells += (rows[i][2] * rows[i][3]);
		}
		// explored share of the whole map, mapped to 40..80
		int explored = 0;
		for (int i = 0; i < totalCells; i++) {
			if (MathUtil.hasFlag(this.visited[i >>> 3], 128 >> (i & 7))) {
				explored++;
			}
		}
		// Example: 62 of 124 cells explored gives 40 + 62 * 40 / 124 = 60, so enemies answer a hit
		// with state 8 in about 60 of 100 tries.
		aggression = (byte) (40 + (explored * 40 / totalCells));
		// -10 is below the -2 threshold update() checks, so no reload happens until a door or a
		// restart writes nextLevel.
		nextLevel = -10;
		// The map is loaded and its sprites spawned into world.spriteGroups before any of them are
		// read below.
		world.spawnSprites(world.loadMap(levelIndex));
		
		// The first sprite of group 2 is used as the player; the code below and the camera need
		// it.
		player = world.spriteGroups[2][0];
		if (player != null) {
			// The player's state-0 entry, which drops it to the ground, runs on its next update.
			player.nextState = 0;
			if (entryX >= 0) {
				// x is the centre of the entry column and y puts the hitbox bottom on the bottom
				// edge of the entry row. With 16-pixel tiles, entry (3, 5) and a hitbox bottom
				// offset of 0, the player lands at x 56, y 96.
				player.setPosition(entryX * world.tileWidth + (world.tileWidth >> 1) << 8,
						(entryY + 1) * world.tileHeight - (player.hitbox.getY(0) + player.hitbox.getHeight(0)) << 8);
				if (entryTurned) {
					player.setFlip(2);
				}
			}
			if (this.restarting && levelIndex != 0) {
				this.player.setFlip(2);
			}
		}

		// A restart reloads saved progress, which also clears the snapshots; a normal entry
		// restores this room's snapshot instead.
		if (this.restarting) {
			this.loadSettings();
		} else {
			this.restoreRoomState();
		}
		
		// Portraits are expected at sprite slots 44..48 of every room.
		System.arraycopy(this.world.sprites, 44, this.portraits, 0, this.portraits.length);
		this.hudPanel = this.world.sprites[6];
		if (this.hudPanel != null) {
			// The HUD panel is centred (88 is half of 176) on the bottom edge of the screen;
			// updateBars moves it up and down with the bars.
			this.hudPanel.setPosition(EnemyAI.originX + 88 << 8, EnemyAI.originY + EnemyAI.screenHeight << 8);
		}
		this.hook = this.world.sprites[1];
		if (this.hook != null) {
			// The hook starts hidden in state 0, where updateHook waits for the fire key, and
			// joins group 4 so updateSprites runs it.
			this.hook.hidden = true;
			this.hook.state = 0;
			this.world.addSprite(4, this.hook);
		}
		// Bars start fully open in state 0.
		this.barSize = 0;
		this.barState = 0;
		this.loadRoomScript();
		this.placeCamera();
		// Same framing update() follows in normal play: 44 pixels ahead in the facing direction
		// and one tile above the player.
		this.world.layers[0].centerOn(this.player.x + ((this.player.facing == 2) ? 44 : -44), this.player.y - this.world.tileHeight);
		// One sprite step right away, so the player's state-0 entry set above runs before the
		// first paint.
		this.updateSprites();
	}

	/**
	 * Returns true when pause, menu or game-over input consumes the frame, so update() skips play.
	 * In phase 0 key mask 131072 toggles pause and 65536 opens the menu. Phase 1 hands keys to the
	 * Menu and acts on its options. Phase 2 accepts restart or leave only once the bars are fully
	 * in.
	 */
	private final boolean handleMenuInput() {
		if (this.phase > 0) {
			// Any overlay phase clears pause.
			MathUtil.paused = false;
			switch (this.phase) {
			case 1: {
				int option = -1;
				// Key 131072 with menu row 1 selected and the menu in state 0 closes the menu
				// without passing the key to processInput.
				if (Input.isPressed(131072) && this.menu.selRow == 1 && this.menu.state == 0) {
					this.phase = 0;
					this.menu = null;
				} else {
					option = this.menu.processInput();
				}
				// Option 14 closes the menu and play continues.
				if (option == 14) {
					this.phase = 0;
					this.menu = null;
				} else if (option == 15) {
					this.phase = 0;
					Input.changeScreen(2);
				} else if (option == 16) {
					Input.queueScreen(0);
					this.phase = 0;
					this.menu = null;
					this.nextLevel = Input.getSetting(2);
					this.nextMode = 0;
					this.restarting = true;
					this.entryX = -1;
				}
				// While the menu is open every frame is consumed, whatever the input.
				return true;
			}
			case 2: {
				// The prompt waits for barState 1, which updateBars reaches after death requested
				// bars with barRequest 3.
				if (this.barState == 1) {
					// Key 65536 restarts from the checkpoint the same way as menu option 16.
					if (Input.isPressed(65536)) {
						this.phase = 0;
						this.nextLevel = Input.getSetting(2);
						Input.queueScreen(0);
						this.restarting = true;
						this.entryX = -1;
						return true;
					}
					// Key 131072 switches to screen 0.
					if (Input.isPressed(131072)) {
						Input.changeScreen(0);
						return true;
					}
				}
				// Until a choice is made the frame is not consumed, so the death animation and
				// bars keep running.
				break;
			}
			}
		} else {
			// While paused every frame is consumed; only key 131072 unpauses.
			if (MathUtil.paused) {
				if (Input.isPressed(131072)) {
					MathUtil.paused = false;
				}
				return true;
			}
			if (Input.isPressed(131072)) {
				MathUtil.paused = true;
				return true;
			}
			// Key 65536 opens a new Menu in phase 1.
			if (Input.isPressed(65536)) {
				this.phase = 1;
				this.menu = new Menu(false);
				Input.setTransition(-2);
				return true;
			}
		}
		return false;
	}

	/**
	 * One frame of play in fixed order: menu input, afterimage trail, flash and highlight timers,
	 * a queued mode with its one-time setup, the mode's logic, then sprites, alert level, HUD
	 * icons, bars and camera. Several branches return early and skip the sprite step for that
	 * frame: a room load, a door, a script opening a text box, the start of a finishing move, and
	 * the map view.
	 */
	public final void update() {
		if (this.handleMenuInput()) {
			return;
		}
		// While showTrail is on, a copy of the player joins group 6 each frame, one priority below
		// the player. The copy has type -1, which updateSprites skips, and only the four newest
		// are kept. Once the trail is off one copy is removed per frame, so up to four copies fade
		// out.
		if (this.showTrail) {
			final Sprite2 ghost;
			(ghost = this.player.obtain()).type = -1;
			ghost.priority = (byte) (this.player.priority - 1);
			if (this.world.spriteGroups[6].length >= 4) {
				this.world.removeSpriteAt(6, 0);
			}
			this.world.addSprite(6, ghost);
		} else if (this.world.spriteGroups[6].length > 0) {
			this.world.removeSpriteAt(6, 0);
		}
		// trail copies blink: every other one is shown while firing
		for (int i = this.world.spriteGroups[6].length - 1; i >= 0; --i) {
			// Copy 0, the oldest, is always hidden. For the rest, visibility follows whether
			// length - i is odd, inverted when showTrail is off. With four copies and the trail
			// on, copies 1 and 3 show; with it off, only copy 2 shows.
			this.world.spriteGroups[6][i].hidden = !(i != 0 && (MathUtil.hasFlag(this.world.spriteGroups[6].length - i, 1) ? this.showTrail : !this.showTrail));
		}
		this.updateFlash();
		// highlightTimer counts 0..5 and then goes back to -1, so the HUD square grows for six
		// frames.
		if (this.highlightTimer >= 0) {
			++this.highlightTimer;
			if (this.highlightTimer > 5) {
				this.highlightTimer = -1;
			}
		}
		// A mode requested on an earlier frame takes effect here, before its logic runs, so each
		// setup happens once per change.
		if (this.nextMode != -1) {
			this.mode = this.nextMode;
			this.nextMode = -1;
			this.modeTimer = 0;
			switch (this.mode) {
			case 0: {
				// Play has no text box, so the Hud is dropped.
				this.hud = null;
				break;
			}
			// Finishing-move setup. The player snaps to the target's x with the two hitbox bottoms
			// level, plays finishingMove as its animation, and state -1 matches no case in
			// updatePlayer. Both sprites stop moving.
			case 1: {
				this.showTrail = false;
				this.player.priority = 4;
				this.player.velocityX = 0;
				this.player.velocityY = 0;
				this.player.setPosition(this.target.fixedX,
						this.target.y + this.target.hitbox.getHeight(0) + this.target.hitbox.getY(0) - this.player.hitbox.getHeight(0)
								- this.player.hitbox.getY(0)
								<< 8);
				this.player.setAnimation(this.finishingMove);
				this.player.state = -1;
				this.target.velocityX = 0;
				this.target.velocityY = 0;
				// clearFlags with -513 keeps bit 512 alone, so the target keeps its reward mark
				// and then gains 256. findFinishingMove and alertEnemies skip sprites with 256
				// set.
				clearFlags(this.target, -513);
				this.addFlags(this.target, 256);
				break;
			}
			case 2: {
				// Register (0, 13) picks a portrait, with -1 or below meaning none. Values past
				// the last slot use the last portrait and store the overflow in its extra field:
				// with five portraits, 6 becomes slot 4 with extra 2.
				this.portraitIndex = (byte) this.world.getRegister(0, 13);
				if (this.portraitIndex >= 0) {
					if (this.portraitIndex >= this.portraits.length) {
						this.portraits[this.portraits.length - 1].extra = (byte) (this.portraitIndex - this.portraits.length + 1);
						this.portraitIndex = (byte) (this.portraits.length - 1);
					}
					// Register (0, 14) sets the portrait's facing, which paint() uses to choose
					// the left or right edge.
					this.portraits[this.portraitIndex].facing = (byte) this.world.getRegister(0, 14);
				}
				(this.hud = new Hud(1, 156, MathUtil.HUD_Y, -1, 0, 0, 2))
						.keyMasks[3] = 262176;
				// The text is string (0, 1) of the script that asked for this mode.
				this.hud.setText(this.world.getString(0, 1));
				break;
			}
			case 3: {
				(this.hud = new Hud(2, 156, EnemyAI.screenHeight - 10, -1, 0, 0, 0)).setText(this.world.getString(0, 2));
				break;
			}
			case 7: {
				// Shop text box: the bars close in and string (2, 13) is shown without a portrait.
				this.barRequest = 3;
				(this.hud = new Hud(1, 156, MathUtil.HUD_Y, -1, 0, 0, 2)).keyMasks[3] = -1;
				this.hud.setText(this.world.getString(2, 13));
				// -1 makes paint() skip the portrait.
				this.portraitIndex = -1;
				break;
			}
			case 8: {
				// Phase 3 matches no case in handleMenuInput, so pause and the menu cannot be
				// opened while the map is up; the mode-8 branch below reads the keys.
				this.phase = 3;
				// The stage layer is removed while the map is shown and its scroll saved for the
				// return.
				this.saveCameraPosition();
				int cell = 0;
				MathUtil.loadPak("/mmap.pak");
				final byte[][][] roomDoors = MathUtil.parseTiles(MathUtil.readChunk(0));
				final byte[][] roomRects = MathUtil.parseRows(MathUtil.readChunk(1));
				MathUtil.releasePak();
				// Each map cell is drawn 8 pixels apart; 169 by 153 fits 21 columns and 19 rows,
				// plus the closing edge line.
				this.mapImage = Image.createImage(169, 153);
				final Graphics graphics;
				MathUtil.fillRect(graphics = this.mapImage.getGraphics(), 0, 0, 169, 153, -16777216);
				// Rooms are walked in index order, the same order loadLevel sums for
				// visitedOffset, so the running cell counter matches the bit numbering in visited.
				for (int room = 0; room < roomRects.length; room++) {
					// door marks of this room: cell x, cell y, then the rectangle inside the cell
					byte[] doorMarks = new byte[0];
					// Door tile coordinates are divided by 12 to get a map cell, so one map cell
					// spans 12 tiles. A door outside the room's left, right, top or bottom edge
					// becomes a 6-byte mark with cell x, cell y and a small rectangle on that
					// cell's edge. Doors inside the room produce no mark.
					for (int d = roomDoors[room].length - 1; d >= 0; d--) {
						final byte[] door = roomDoors[room][d];
						final int length = doorMarks.length;
						final byte[] mark;
						if (door[0] < 0) {
							doorMarks = MathUtil.grow(doorMarks, length, 6);
							// Example: a room at map cell (2, 1) with a door at tile x -1, y 14
							// marks cell (2, 2) with a 1x3 rectangle at offset (0, 3) on its left
							// edge.
							mark = new byte[]{roomRects[room][0], (byte) (roomRects[room][1] + door[1] / 12), 0, 3, 1, 3};
						} else if (door[0] / 12 >= roomRects[room][2]) {
							doorMarks = MathUtil.grow(doorMarks, length, 6);
							mark = new byte[]{(byte) (roomRects[room][0] + roomRects[room][2] - 1),
									(byte) (roomRects[room][1] + door[1] / 12), 8, 3, 1, 3};
						} else if (door[1] < 0) {
							doorMarks = MathUtil.grow(doorMarks, length, 6);
							mark = new byte[]{(byte) (roomRects[room][0] + door[0] / 12), roomRects[room][1], 3, 0, 3, 1};
						} else if (door[1] / 12 >= roomRects[room][3]) {
							doorMarks = MathUtil.grow(doorMarks, length, 6);
							mark = new byte[]{(byte) (roomRects[room][0] + door[0] / 12),
									(byte) (roomRects[room][1] + roomRects[room][3] - 1), 3, 8, 3, 1};
						} else {
							continue;
						}
						System.arraycopy(mark, 0, doorMarks, length, 6);
					}
					// Cells are counted whether explored or not, so unexplored cells still advance
					// the counter.
					for (int row = roomRects[room][1]; row < roomRects[room][1] + roomRects[room][3]; row++) {
						for (int col = roomRects[room][0]; col < roomRects[room][0] + roomRects[room][2]; col++) {
							if (MathUtil.hasFlag(this.visited[cell >> 3], 128 >> (cell & 7))) {
								// Explored cells are drawn as 9-pixel squares, one pixel larger
								// than the 8-pixel spacing so neighbours overlap. The colour comes
								// from the optional fifth room byte: a default when it is missing,
								// and separate colours for 0, 1 and any other value.
								MathUtil.fillRect(graphics, col * 8, row * 8, 9, 9,
										roomRects[room].length <= 4 ? -16776961
										: roomRects[room][4] == 0 ? -65536 : roomRects[room][4] == 1 ? -16711936 : -33024);
								// Outer room edges get one-pixel lines in the edge colour. The
								// right and bottom lines are drawn at the next cell's origin, so
								// rooms next to each other share them.
								if (col == roomRects[room][0]) {
									MathUtil.fillRect(graphics, col * 8, row * 8, 1, 9, -256);
								}
								if (col == roomRects[room][0] + roomRects[room][2] - 1) {
									MathUtil.fillRect(graphics, (col + 1) * 8, row * 8, 1, 9, -256);
								}
								if (row == roomRects[room][1]) {
									MathUtil.fillRect(graphics, col * 8, row * 8, 9, 1, -256);
								}
								if (row == roomRects[room][1] + roomRects[room][3] - 1) {
									MathUtil.fillRect(graphics, col * 8, (row + 1) * 8, 9, 1, -256);
								}
								// Door marks on this cell are drawn over the edge, in the same
								// colour as rooms without a fifth byte.
								for (int k = 0; k < doorMarks.length; k += 6) {
									if (col == doorMarks[k] && row == doorMarks[k + 1]) {
										MathUtil.fillRect(graphics, col * 8 + doorMarks[k + 2], row * 8 + doorMarks[k + 3], doorMarks[k + 4],
												doorMarks[k + 5], -16776961);
									}
								}
							}
							cell++;
						}
					}
				}
				// The marker is placed at the centre of the player's cell: (cellX + room column) *
				// 8 + 4, converted to << 8 units.
				this.world.sprites[5].setPosition((this.cellX + roomRects[this.levelIndex][0]) * 8 + 4 << 8,
						(this.cellY + roomRects[this.levelIndex][1]) * 8 + 4 << 8);
				break;
			}
			}
		}
		switch (this.mode) {
		case 0: {
			this.target = null;
			// Key mask 128 opens the map; the request applies on the next frame.
			if (Input.isPressed(128)) {
				this.nextMode = 8;
				return;
			}
			// Pending room loads come first: -10 means none, while door and restart values are -2
			// or more.
			if (this.nextLevel >= -2) {
				this.loadLevel();
				return;
			}
			if (this.tryEnterDoor()) {
				return;
			}
			// A script step that opens a text box ends the frame.
			if (this.runRoomScript()) {
				return;
			}
			// A finishing move needs an alert level below 2, key mask 262176 and a target from
			// findFinishingMove. The bars close in and move to the sides when the player is within
			// 80 pixels of the stage top. Flag 512 marks the target so its death pays the move's
			// orb reward in dropPickups.
			if (this.alertLevel != 2 && Input.isPressed(262176) && (finishingMove = this.findFinishingMove()) != -1) {
				this.nextMode = 1;
				this.barRequest = 3;
				if (this.player.y <= 80) {
					this.barLayout = 1;
				}
				this.addFlags(this.target, 512);
				return;
			}
			break;
		}
		case 1: {
			// Effects in group 7 keep animating while the rest of the stage is frozen.
			for (int i = this.world.spriteGroups[7].length - 1; i >= 0; --i) {
				this.updateEffect(this.world.spriteGroups[7][i]);
			}
			// The move ends after the first mode frame, once the player's cooldown has run out and
			// its animation reports done. The player then drops through state 27, the bars open
			// and the target enters state 5.
			if (--this.player.cooldown <= 0 && this.modeTimer > 0 && this.player.animate()) {
				this.player.nextState = 27;
				this.nextMode = 0;
				this.barRequest = 2;
				this.target.nextState = 5;
			}
			// updateFinishingMove runs after the end check, so the final frame of the move still
			// plays. The hook also keeps running so it can release.
			this.updateFinishingMove();
			this.updateHook(this.hook);
			break;
		}
		case 2: {
			// Once the bars are in and the text has finished scrolling, the script runs one more
			// step. If register (0, 2) is above 0 the text box is rebuilt with the next string. At
			// 0 the box closes and the bars open; below 0 the box closes and the bars stay.
			if (this.barState == 1 && this.hud.advanceScroll()) {
				this.world.runScript();
				if (this.world.getRegister(0, 2) > 0) {
					this.nextMode = 2;
				} else {
					this.nextMode = 0;
					if (this.world.getRegister(0, 2) == 0) {
						this.barRequest = 2;
					}
				}
			}
			// Keys are cleared each frame so presses used for the text box do not reach play
			// afterwards.
			Input.clearKeys();
			break;
		}
		case 3: {
			// The text ends when it has scrolled through or key 1 is pressed. If register (0, 1)
			// has 0x9 in bits 12..15, the screen changes to 2 instead of returning to play.
			if (this.hud.advanceScroll() || Input.isPressed(1)) {
				if ((this.world.getRegister(0, 1) & 0xF000) == 0x9000) {
					Input.screenUpdating = false;
					Input.changeScreen(2);
					break;
				}
				this.nextMode = 0;
				break;
			} else {
				break;
			}
		}
		case 7: {
			// Waits for the bars and the scrolling text; until then keys are cleared each frame.
			if (this.barState != 1 || !this.hud.advanceScroll()) {
				Input.clearKeys();
				break;
			}
			int item;
			// Register (2, 0) holds the shop item. Below 8 it is free and sets that item bit.
			// Items 8..12 are bought with key mask 262176 when money covers the price: item 9
			// costs moveTable[4][0] = 35 and sets bit 16, which enables move 16.
			if ((item = this.world.getRegister(2, 0)) < 8) {
				this.itemMask |= 1 << this.world.getRegister(2, 0);
			} else if (item < 13 && this.money >= this.moveTable[item - 8 + 3][0]) {
				if (Input.isPressed(262176)) {
					this.money -= this.moveTable[item - 8 + 3][0];
					this.unlockedMoves |= 1 << item - 8 + 15;
				}
			}
			this.barRequest = 2;
			this.nextMode = 0;
			// The shop script is unloaded and the room's own script, if any, is loaded again from
			// the start.
			this.world.unloadScript();
			if (this.scriptIndex >= 0) {
				this.world.loadScript((this.scriptIndex));
			}
			Input.clearKeys();
			break;
		}
		case 8: {
			// The map marker keeps animating; any key in mask 458912 closes the map, recreating
			// layer 0 at the saved scroll.
			this.world.sprites[5].animate();
			if (Input.isPressed(458912)) {
				this.mapImage = null;
				this.placeCamera();
				this.world.layers[0].scrollTo(this.cameraPosX, this.cameraPosY);
				this.mode = 0;
				this.phase = -1;
			}
			// Nothing else runs while the map is up: no sprites, no camera, no mode timer.
			return;
		}
		}
		
		// In mode 1 the sprites are frozen and updateFinishingMove moves the player and the target
		// by hand.
		if (this.mode != 1) {
			this.updateSprites();
			this.updateAlertLevel();
			this.updateHudIcons();
		}
		this.updateBars();
		++this.modeTimer;
		if (this.player != null) {
			// While layer 0 has pending entries it is flushed and the camera stays still this
			// frame.
			if (this.world.layers[0].pending.length > 0) {
				this.world.layers[0].flush();
				return;
			}
			// Camera: three tiles above the player during a finishing move; one tile above and
			// without look-ahead in state 8; centred on the look cursor in state 26; otherwise 44
			// pixels ahead in the facing direction.
			if (this.mode == 1) {
				this.world.layers[0].follow(this.player.x, this.player.y - this.world.tileHeight * 3);
			} else if (this.player.state == 8) {
				this.world.layers[0].follow(this.player.x, this.player.y - this.world.tileHeight);
			} else if (this.player.state == 26) {
				this.world.layers[0].centerOn(this.world.sprites[2].x, this.world.sprites[2].y);
				return;
			} else {
				this.world.layers[0].follow(this.player.x + ((this.player.facing == 2) ? 44 : -44), this.player.y - this.world.tileHeight);
			}
		}
	}

    /**
     * Draws one frame in layers: the stage (or, during a mode-1 flash, only the target, player
     * group and effects over a flat fill), the hook line, the letterbox bars, the text box with
     * portrait, the HUD panel, and last the pause or menu overlay.
     */
    public final void paint(Graphics g) {
        Input.fillBackground(g, 0xFF000000);

        switch (mode) {
            case 1: {
                Cell layer0 = world.layers[0];
                // A flash kind other than 0 swaps in a temporary group array holding only the
                // target in group 1 and copies of groups 2 and 7. The real array is put back after
                // rendering, so the other sprites vanish for that frame only.
                if (flashKind == 0) {
                    world.render(g);
                } else {
                    // Draw only sprite groups 1, 2 and 7, with the first layer hidden
                    Sprite2[][] save = world.spriteGroups;
                    world.spriteGroups = new Sprite2[10][0];
                    world.spriteGroups[1] = new Sprite2[]{target};
                    world.spriteGroups[2] = new Sprite2[save[2].length];
                    world.spriteGroups[7] = new Sprite2[save[7].length];
                    System.arraycopy(save[2], 0, world.spriteGroups[2], 0, save[2].length);
                    System.arraycopy(save[7], 0, world.spriteGroups[7], 0, save[7].length);

                    // Fill the first layer's area with black or white
                    MathUtil.fillRect(g, layer0.x, layer0.y, layer0.width, layer0.height,
                            (flashKind == 2 || (flashKind == 3 && flashTimer == 2))
                                    || (flashKind == 4 && (flashTimer & 1) == 0) ? 0xFFFFFFFF : 0xFF000000);
                    // Layer 0 is hidden for this render so the fill stays visible behind the
                    // sprites.
                    world.layers[0].visible = false;
                    world.render(g);
                    world.layers[0].visible = true;
                    world.spriteGroups = save;
                }
                break;
            }
            // Mode 3 shows only the text on black.
            case 3:
                hud.paint(g, 10 + originX, 5 + originY);
                break;
            case 8:
                // The map image is drawn at the screen origin, with the marker offset by 3 pixels
                // horizontally and centred vertically: (clipHeight - 153) >> 1, where 153 is the
                // image height.
                MathUtil.drawImage(g, mapImage, originX, originY, 176, clipHeight, 0, 3);
                world.sprites[5].draw(g, 3 + originX,
                        originY + (clipHeight - 0x99 >> 1));
                break;
            default:
                world.render(g);
                break;
        }

        // Draw a dotted line from the hook towards the hero
        if (world.sprites != null && hook != null && !hook.hidden) {
            // The rope is drawn as dots from the hook to a point 2 pixels above the top of the
            // player's hitbox. The angle is taken so that sin gives the x step and cos the y step,
            // and dots are 1 << 10 apart, four pixels in the << 8 position units.
            final int hookX = world.layerPixelX(hook.x, 0);
            final int hookY = world.layerPixelY(hook.y, 0);
            final int ropeFrame = 1;
            int handY = player.fixedY + (player.hitbox.getY(0) - 2 << 8);
            int dist = Fixed.sqrt(Fixed.mulFixed(player.fixedX - hook.fixedX, player.fixedX - hook.fixedX) + Fixed.mulFixed(handY - hook.fixedY, handY - hook.fixedY));
            int angle = Fixed.atan2(player.fixedX - hook.fixedX, player.fixedY + (player.hitbox.getY(0) - 2 << 8) - hook.fixedY);
            int sin = Fixed.sin(angle);
            int cos = Fixed.cos(angle);
            for (int step = 0; step < dist; step += 1 << 10) {
                MathUtil.drawImage(g, hook.sheet.frame(ropeFrame),
                        hookX + Fixed.toInt(Fixed.mulFixed(step, sin)) - 1,
                        hookY + Fixed.toInt(Fixed.mulFixed(step, cos)) - 1, 0);
            }
        }

        // Black bars at top and bottom, or at left and right
        if (barLayout == 0) {
            // Layout 0 puts barSize-tall strips at the top and bottom; layout 1 puts barSize-wide
            // strips at the left and right.
            MathUtil.fillRect(g, originX, originY, 176, barSize, 0xFF000000);
            MathUtil.fillRect(g, originX, originY + clipHeight - barSize, 176, barSize, 0xFF000000);
        } else {
            MathUtil.fillRect(g, originX, originY, barSize, clipHeight, 0xFF000000);
            MathUtil.fillRect(g, originX + 176 - barSize, originY, barSize, clipHeight, 0xFF000000);
        }

        // Modes 2 and 7 draw the text box once the bars are fully in. The frame sprite 39 sits at
        // the bottom centre and the text is placed (33 + viewHeight) / 2 pixels above the bottom,
        // inside the 33-pixel bar.
        if ((mode == 2 || mode == 7) && barState == 1) {
            world.sprites[39].draw(g, originX + 88, originY + clipHeight);
            hud.paint(g, 10 + originX, originY + clipHeight -
                    (33 + hud.viewHeight >> 1));
            // A portrait is drawn on the left edge for facing 0 and on the right edge otherwise,
            // resting 33 pixels above the bottom.
            if (portraitIndex >= 0) {
                portraits[portraitIndex].draw(g,
                        portraits[portraitIndex].facing == 0
                                ? originX
                                : originX + 176,
                        originY + clipHeight - 33);
            }
        }

        // The HUD is hidden in the map view. The panel is animation 0, with the alert level as a
        // frame of animation 1 over it.
        if (hudPanel != null && mode != 8) {
            hudPanel.setAnimation(0);
            hudPanel.draw(g, 0, 0);

            hudPanel.setAnimationFrame(1, alertLevel);
            hudPanel.draw(g, 0, 0);

            // Money is printed 28 pixels right of and 12 above the panel position using the digit
            // sheet of world.sprites[3].
            MathUtil.drawNumber(g, world.sprites[3].sheet, '0', 1,
                    String.valueOf(money), hudPanel.x + 28, hudPanel.y - 12, 1, 1, 0x14);

            // Frame of animation 2, shown from the bottom up to health twentieths of its height
            if (health > 0) {
                hudPanel.setAnimation(2);
                // The meter uses the tile of the first frame of animation 2, drawn as a clipped
                // region rather than with draw() so only the lower part appears.
                byte meterFrame = hudPanel.frameTiles[hudPanel.frames[hudPanel.animations[2][0] & 0xFF][0]];
                int[] mbox = hudPanel.bounds();
                int meterMax = mbox[3];
                // Example: a 40-pixel meter at health 15 shows 15 * 40 / 20 = 30 rows, taken from
                // the bottom of the tile and drawn at the bottom of the meter box.
                int h = (health * meterMax) / 20;
                MathUtil.drawImageRegion(g, hudPanel.sheet.frame(meterFrame),
                        0, mbox[3] - h, mbox[2], h,
                        hudPanel.x + mbox[0], hudPanel.y + mbox[1] + mbox[3] - h);
            }

            // Icon frame hudIcons - 1 from animation 3 shows which items are held.
            if (hudIcons > 0) {
                hudPanel.setAnimationFrame(3, hudIcons - 1);
                hudPanel.draw(g, 0, 0);
            }

            // Counts are printed only above 1; a single item shows by its icon alone.
            if (healItems > 1) {
                MathUtil.drawNumber(g, world.sprites[3].sheet, '0', 1,
                        String.valueOf(healItems),
                        hudPanel.x - 23, hudPanel.y - 6, 1, 1, 0x28);
            }

            if (specialItems > 1) {
                MathUtil.drawNumber(g, world.sprites[3].sheet, '0', 1,
                        String.valueOf(specialItems),
                        hudPanel.x + 5, hudPanel.y - 6, 1, 1, 0x28);
            }

            // Square around slot highlightSlot, growing with highlightTimer
            if (highlightTimer >= 0) {
                // Example: slot 2 at highlightTimer 3 draws an 18-pixel square whose left edge is
                // 9 pixels left of the panel x; each frame it grows by 2 and moves out by 1.
                MathUtil.drawRect(g,
                        hudPanel.x - 34 + highlightSlot * 14 - highlightTimer,
                        hudPanel.y - 17 - highlightTimer,
                        12 + (highlightTimer << 1), 12 + (highlightTimer << 1),
                        1, -256);
            }
        }

        // The pause overlay covers everything and ends the frame, so the menu and death overlays
        // are not drawn under it.
        if (MathUtil.paused) {
            world.sprites[4].sheet.draw(g, 3,
                    originX + 1, originY,
                    174, clipHeight - 1,
                    0, 0x28);
            return;
        }
        if (phase > 0) {
            switch (phase) {
                case 1:
                    menu.drawState(g);
                    return;
                case 2: {
                    // The death overlay appears once the bars are fully in, the same moment
                    // handleMenuInput starts accepting the restart or leave keys.
                    if (barState == 1) {
                        world.sprites[4].sheet.draw(g, 7,
                                originX + 1, originY,
                                174, clipHeight - 1,
                                0, 0x24);
                        world.sprites[4].sheet.draw(g, 5,
                                originX + 1, originY,
                                174, clipHeight - 1,
                                0, 0x28);
                    }
                    break;
                }
            }
        }
    }

    // Loads the first script whose entry in scriptRooms equals levelIndex.
    private final void loadRoomScript() {
        // Finished entries carry bit 15 and are negative, so they never equal levelIndex. The
        // first unfinished script for this room is the one loaded.
        for (int i = 0; i < scriptRooms.length; i++) {
            if (scriptRooms[i] == levelIndex) {
                scriptIndex = (byte) i;
                world.loadScript(i);
                return;
            }
        }
        scriptIndex = -1;
    }

    // Runs one step of the active script. Returns true when register (0, 2) holds 1 or 2.
    // Once the script has finished, its entry is flagged with 0x8000 and the next
    // matching script is loaded.
    private final boolean runRoomScript() {
        if (world.scripts != null) {
            world.runScript();
            // While a script runs the bars are opened when register (0, 2) is 0 and closed
            // otherwise, every frame.
            barRequest = world.getRegister(0, 2) == 0 ? (byte) 2 : (byte) 3;
            // Register (0, 2) value 1 asks for the mode-3 text screen and 2 for the mode-2 text
            // box; either one ends the frame for update().
            switch (world.getRegister(0, 2)) {
                case 1:
                    nextMode = 3;
                    return true;
                case 2:
                    nextMode = 2;
                    barRequest = 3;
                    return true;
            }
            // A null world.scripts after the step means the script finished. Its entry is marked
            // with 0x8000, which saveSettings persists, and the room's next script, if any, is
            // loaded.
            if (world.scripts == null) {
                scriptRooms[scriptIndex] = (short) (scriptRooms[scriptIndex] | 32768);
                loadRoomScript();
            }
        }
        return false;
    }

   /**
    * Player state machine, called from updateSprites for the type-0 sprite. A hit cooldown skips
    * whole frames. A pending nextState is entered with one-time setup, where setFlags filters
    * item-gated bits through itemMask, and then the state's own logic runs. After that come the
    * flag-gated actions that can override the state (jump, attack, special item, look, heal),
    * gravity, the move, map-cell tracking, hazard tiles, edge clamping, falling out of the stage,
    * landing and ledge detection. The flags each state sets decide which of those actions are
    * allowed in it.
    */
   private final void updatePlayer() {
      // Each frame of hitCooldown skips the whole update, including the move, so the player
      // freezes for that many frames after a hit exchange.
      if (player.hitCooldown > 0) {
         player.hitCooldown--;
         return;
      }

      // a pending state is entered here
      if (player.nextState != -1) {
         player.state = player.nextState;
         player.nextState = -1;
         player.stateTimer = 0;
         switch (player.state) {
            case 0:
               player.velocityX = 0;
               // State 0 drops the player onto the ground with one large downward move and then
               // enters the falling state 27.
               player.velocityY = 25600;
               world.moveSprite(player, -1, true);
               player.nextState = 27;
               break;

            case 1:
               // State 1 stands still. Status bit 0 is the kept-momentum bit read by
               // handleWalkInput, so it is cleared here.
               player.status[0] &= ~1;
               player.velocityX = 0;
               player.setAnimation(0);
               setFlags(player, 4822796);
               break;

            case 2:
               player.setAnimation(1);
               // Jump: upward speed 3328, 13 pixels per frame in << 8 units. Gravity in this
               // method adds 512 per frame.
               player.velocityY = -3328;
               setFlags(player, 20751);
               break;

            case 3:
               setFlags(player, 0);
               player.velocityX = 0;
               player.velocityY = 0;
               // State 3 freezes and falls under its own gravity until moveSprite zeroes the
               // vertical speed on landing.
               player.setAnimationFrame(2, 1);
               break;

            case 4:
               player.setAnimation(3);
               player.velocityX = 0;
               setFlags(player, 529424);
               break;

            case 5:
               // Status bit 1 limits jumps allowed through flag 2 to one; states 5, 7, 8, 11 and
               // 20 clear it along with landing.
               player.status[0] &= ~2;
               player.setAnimationFrame(5, 0);
               player.velocityX = 0;
               player.velocityY = 0;
               setFlags(player, 4352);
               break;

            case 6:
               setFlags(player, 5376);
               player.setAnimationFrame(5, 0);
               break;

            case 7:
               player.status[0] &= ~2;
               player.setAnimation(6);
               setFlags(player, 5376);
               break;

            case 8:
               player.status[0] &= ~2;
               setFlags(player, 4096);
               player.setAnimation(10);
               break;

            case 11:
               player.status[0] &= ~2;
               player.setAnimationFrame(9, 0);
               player.velocityY = 0;
               setFlags(player, 18432);
               break;

            // Dash: 4096 per frame in the facing direction for three frames, then falling state
            // 27.
            case 12:
               player.priority = 4;
               player.setAnimation(23);
               setFlags(player, 8192);
               player.status[0] &= ~1;
               player.velocityX = facingOffset(4096);
               player.velocityY = 0;
               break;

            case 14:
               player.setAnimation(20);
               setFlags(player, 0);
               break;

            case 15:
               setFlags(player, 4195584);
               player.velocityX = facingOffset(-4096);
               break;

            case 16:
               setFlags(player, 0);
               player.velocityX = 0;
               player.setAnimationFrame(29, 0);
               break;

            // Death: thrown back and up with the bars closing; the per-frame branch ends it in
            // phase 2.
            case 17:
               setFlags(player, 2228480);
               player.setAnimation(11);
               player.velocityX = facingOffset(-Fixed.toFixed(4));
               player.velocityY = -Fixed.toFixed(8);
               barRequest = 3;
               if (Input.getSetting(43) == 1) {
               }
               break;

            case 18:
               setFlags(player, 64);
               player.velocityX = 0;
               player.setAnimationFrame(30, 0);
               break;

            // Hurt: health drops by 1, and the hit spark is placed lower and flipped when tiles
            // touch the player. Reaching 0 sets health to -1 and queues death state 17, returning
            // at once so nothing else runs this frame.
            case 20: {
               player.status[0] &= ~2;
               setFlags(player, 4325632);
               player.priority = 4;
               player.setAnimation(11);
               if (world.collidesWithTiles(player, 0, 1, true)) {
                  player.setAnimation(3);
                  spawnEffect(5, player.fixedX, player.fixedY - 5120,
                              Sprite2.combineTransform(player.facing, 2));
               }
               else {
                  spawnEffect(5, player.fixedX, player.fixedY - 7168, player.facing);
               }
               SoundPlayer.play(0);
               health--;
               if (health <= 0) {
                  health = -1;
                  player.nextState = 17;
                  return;
               }
               break;
            }

            case 21:
               player.priority = 4;
               player.setAnimation(21);
               setFlags(player, 4757260);
               break;

            case 22:
               player.setAnimation(22);
               setFlags(player, 0);
               break;

            case 23:
               setFlags(player, 4326656);
               player.velocityX = facingOffset(-4096);
               player.setAnimation(24);
               SoundPlayer.play(1);
               spawnEffect(9, player.fixedX + facingOffset(1280), player.fixedY - 7680, player.facing);
               break;

            case 24:
               setFlags(player, 266240);
               player.setAnimation(25);
               player.velocityX = 0;
               break;

            case 25:
               setFlags(player, 2304);
               if (MathUtil.hasFlag(moveFlags, 114)) {
                  player.velocityX = 0;
                  player.setAnimation(26);
                  break;
               }
               player.setAnimation(10);
               break;

            // Look mode: the cursor sprite world.sprites[2] is placed at the centre of the visible
            // part of the stage and added to group 4, where updateLookCursor moves it. The player
            // keeps its animation 3 or 4 pose, otherwise it goes to animation 0.
            case 26: {
               setFlags(player, 0);
               player.velocityX = 0;
               world.sprites[2].setPosition(
                     -world.layers[0].scrollX + (Math.min(world.widthPx, world.layers[0].width) >> 1) << 8,
                     -world.layers[0].scrollY + (Math.min(world.heightPx, world.layers[0].height) >> 1) << 8);
               world.addSprite(4, world.sprites[2]);
               if (player.anim != 3 && player.anim != 4) {
                  player.setAnimation(0);
                  break;
               }
               player.setAnimation(3);
               break;
            }

            // Falling state entered from many places; its flags allow the air actions checked
            // below.
            case 27:
               player.setAnimation(2);
               setFlags(player, 22799);
               break;

            case 28:
               setFlags(player, 0);
               player.velocityX = 0;
               player.velocityY = 0;
               break;

            case 29:
               setFlags(player, 132352);
               player.setAnimation(28);
               player.velocityX = facingOffset(1280);
               break;

            case 30:
               // clearFlags with -131073 keeps flag 131072 alone, so a special-item use survives
               // into state 30. Flags 1408 are then added through itemMask.
               clearFlags(player, -131073);
               addFlags(player, 1408);
               player.velocityX = 0;
               player.setAnimationFrame(31, 0);
               break;

            case 31:
               // State 31 turns the trail on. Its flags include 8192, which the showTrail line
               // below reads each frame to keep the trail on.
               showTrail = true;
               setFlags(player, 9472);
               player.velocityX = 0;
               player.setAnimationFrame(30, 0);
               break;

            default:
               break;
         }
      }

      switch (player.state) {
         case 1: {
            // Standing: keys held in 49232 start running (21), and a press in 8448 enters state 4.
            player.nextFrame();
            if (Input.isHeld(49232)) {
               player.nextState = 21;
            }
            else if (Input.isPressed(8448)) {
               player.nextState = 4;
            }
            handleWalkInput(0);
            break;
         }

         case 2:
            // Jump ends when its animation finishes and the player has started to fall.
            if (player.animate() && player.velocityY >= 0) {
               player.nextState = 27;
            }
            // Key 262176 next to a tile on side 4, with flag 1 set, starts state 11 and turns
            // gravity off for its first frame.
            if (Input.isPressed(262176) && MathUtil.hasFlag(player.flags[0], 1)
                  && world.collidesWithTiles(player, 4, 1, false)) {
               player.nextState = 11;
               clearFlags(player, 256);
            }
            else {
               handleWalkInput(1024);
            }
            // With kept momentum the player moves forward at 1024 whatever the keys, and switches
            // to animation 27 near the top of the jump.
            if (MathUtil.hasFlag(player.status[0], 1)) {
               if (player.velocityY >= -2048) {
                  player.setAnimation(27);
               }
               player.velocityX = facingOffset(1024);
            }
            break;

         case 3: {
            // Own gravity; moveSprite zeroes velocityY when the player lands, which ends the
            // state.
            player.velocityY += 512;
            world.moveSprite(player, -1, false);
            if (player.velocityY == 0) {
               player.setAnimationFrame(12, 9);
               player.nextState = 28;
            }
            break;
         }

         case 4: {
            // The key toward the facing direction with flag 16 starts state 29.
            if (Input.isHeld(player.facing == 2 ? 32832 : 16400)
                  && MathUtil.hasFlag(player.flags[0], 16)) {
               player.nextState = 29;
            }
            else if (Input.isPressed(4100)) {
               player.setAnimation(0);
               if (!world.collidesWithTiles(player, 0, 3, true)) {
                  player.nextState = 1;
               }
               player.setAnimation(3);
            }
            else if (Input.isPressed(8448)) {
               // One-pixel probe below: y and fixedY are separate fields, so the probe moves y
               // alone and fixedY is advanced only when no tile is found and the player drops
               // through.
               player.y++;
               if (world.collidesWithTiles(player, 1, 1, false)) {
                  player.y--;
               }
               else {
                  player.fixedY += 256;
                  player.nextState = 27;
               }
            }
            handleWalkInput(0);
            break;
         }

         case 5: {
            handleWalkInput(0);
            // Keys held in 49232 switch state 5 into its moving variant 6; a press in 8448 drops
            // one pixel and falls; keys 4110 start state 22.
            if (Input.isHeld(49232)) {
               player.nextState = 6;
            }
            if (Input.isPressed(8448)) {
               player.moveBy(0, 256);
               player.nextState = 27;
               break;
            }
            if (Input.isPressed(4110)) {
               player.nextState = 22;
            }
            break;
         }

         case 6:
            // State 6 runs a 12-frame cycle: frames 0 and 9 move at 512, frame 6 at 1280, frame 3
            // only advances the animation, and the other frames stand still.
            if (player.stateTimer % 12 == 0) {
               handleWalkInput(512);
               player.nextFrame();
            }
            else if (player.stateTimer % 12 == 3) {
               player.nextFrame();
            }
            else if (player.stateTimer % 12 == 6) {
               handleWalkInput(1280);
               player.nextFrame();
            }
            else if (player.stateTimer % 12 == 9) {
               handleWalkInput(512);
               player.nextFrame();
            }
            else {
               handleWalkInput(0);
            }
            if (!Input.isHeld(49232)) {
               player.nextState = 5;
            }
            break;

         case 7: {
            // Down, or the key away from the facing direction, lets go and falls one pixel lower.
            if (Input.isPressed(0x2100 | (player.facing == 2 ? 16402 : 32840))) {
               player.moveBy(0, 256);
               player.nextState = 27;
            }
            else if (Input.isPressed(4110)) {
               // try the spot above the ledge
               player.moveBy(facingOffset(player.hitbox.getWidth(0) << 8),
                             -player.hitbox.getHeight(0) << 8);
               if (!world.collidesWithTiles(player, 0, 1, true)
                     && !world.collidesWithAny(player, 0, world.spriteGroups[0], 0, true)) {
                  player.nextState = 14;
               }
               player.moveBy(-facingOffset(player.hitbox.getWidth(0) << 8),
                             player.hitbox.getHeight(0) << 8);
            }
            handleWalkInput(0);
            break;
         }

         case 11:
            // Frame 1 pushes off backward at 8960 and up at 3072, re-enables gravity and turns
            // around; frame 2 adds a forward speed of 1536 and flag 8.
            if (player.stateTimer == 1) {
               player.velocityX = facingOffset(-8960);
               player.velocityY = -3072;
               addFlags(player, 256);
               player.setFlip(2);
               player.animate();
            }
            else if (player.stateTimer == 2) {
               player.velocityX = facingOffset(1536);
               addFlags(player, 8);
            }
            if (player.stateTimer > 2) {
               // Once falling, the player leaves with kept momentum at 1024; touching a wall on
               // side 4 again stops the vertical speed, and key 262176 can repeat the move.
               if (player.velocityY > 0) {
                  player.nextState = 27;
                  player.status[0] |= 1;
                  setFacingSpeed(player, 1024);
                  break;
               }
               if (world.collidesWithTiles(player, 4, 1, false)) {
                  clearFlags(player, 256);
                  player.velocityY = 0;
                  if (player.animate()) {
                     if (Input.isActive(262176)) {
                        player.nextState = 11;
                        break;
                     }
                     player.nextState = 27;
                  }
               }
            }
            break;

         case 12:
            if (player.stateTimer >= 3) {
               player.nextState = 27;
            }
            break;

         case 14:
            if (player.animate()) {
               player.setAnimation(2);
               player.nextState = 27;
            }
            if (player.stateTimer == 2) {
               player.moveBy(facingOffset(player.hitbox.getWidth(0) << 8),
                             -player.hitbox.getHeight(0) << 8);
            }
            break;

         case 15:
            // Speed halves each frame while above 1024, then stops: 4096, 2048, 1024, then 0 and
            // back to standing.
            if (Math.abs(player.velocityX) > 1024) {
               player.velocityX >>= 1;
               break;
            }
            player.velocityX = 0;
            player.nextState = 1;
            break;

         case 16:
            // Attack animation 16 returns to standing when done; after 3 frames, keys in 8448
            // chain into state 18.
            if (player.stateTimer > 0 && player.animate()) {
               player.nextState = 1;
               break;
            }
            if (player.stateTimer > 3 && Input.isActive(8448)) {
               player.nextState = 18;
            }
            break;

         case 17:
            // Death sequence: the animation advances at frame 3, frame 11 of animation 11 is held
            // while falling, and once moveSprite reports bits 0x42 the player stops. From frame
            // 12, with the animation done, phase 2 starts and state -1 ends the machine.
            if (player.stateTimer > 0) {
               if (player.stateTimer == 3) {
                  player.animate();
                  break;
               }
               if (player.stateTimer > 1) {
                  if (player.velocityY > 0) {
                     player.setAnimationFrame(11, 2);
                     break;
                  }
                  if ((moveFlags & 0x42) != 0) {
                     player.velocityX = 0;
                     if (player.animate() && player.stateTimer >= 12) {
                        phase = 2;
                        player.state = -1;
                     }
                  }
               }
            }
            break;

         case 18:
            // State 18 chains into 30 (keys 4100) or 31 (keys toward the facing) when flag 64 is
            // set, or back into 16 with key 262176.
            if (player.stateTimer > 0 && player.animate()) {
               player.nextState = 1;
               break;
            }
            if (player.stateTimer > 3) {
               if (Input.isActive(4100) && MathUtil.hasFlag(player.flags[0], 64)) {
                  player.nextState = 30;
                  break;
               }
               if (Input.isActive(player.facing == 2 ? 32832 : 16400)
                     && MathUtil.hasFlag(player.flags[0], 64)) {
                  player.nextState = 31;
                  break;
               }
               if (Input.isActive(262176)) {
                  player.nextState = 16;
               }
            }
            break;

         case 20:
            if (player.stateTimer > 4) {
               if (player.anim == 3) {
                  player.nextState = 4;
                  break;
               }
               player.nextState = 27;
            }
            break;

         case 21:
            // Running keeps the animation going and returns to standing once handleWalkInput
            // reports no horizontal speed.
            player.nextFrame();
            if (handleWalkInput(1024) == 0) {
               player.nextState = 1;
            }
            break;

         case 22:
            // After the climb animation the player is moved up one hitbox height and falls into
            // place.
            if (player.animate()) {
               player.moveBy(0, -player.hitbox.getHeight(0) << 8);
               player.setAnimation(2);
               player.nextState = 27;
            }
            break;

         case 23: {
            // Same slowdown as state 15, but the state lasts four frames regardless of speed.
            if (Math.abs(player.velocityX) > 1024) {
               player.velocityX = player.velocityX >> 1;
            }
            else {
               player.velocityX = 0;
            }
            if (player.stateTimer > 3) {
               player.nextState = 1;
            }
            break;
         }

         case 24: {
            // Priority 0 is set from the second frame; keys in 8448 restore priority 4 and
            // standing.
            if (player.stateTimer == 1) {
               player.priority = 0;
            }
            if (Input.isPressed(8448)) {
               player.priority = 4;
               player.nextState = 1;
            }
            handleWalkInput(0);
            break;
         }

         case 27: {
            // Falling animates from the second frame on, and the wall move is checked before
            // walking input.
            if (player.stateTimer > 0) {
               player.animate();
            }
            if (Input.isPressed(262176) && MathUtil.hasFlag(player.flags[0], 1)
                  && world.collidesWithTiles(player, 4, 1, false)) {
               player.nextState = 11;
               clearFlags(player, 256);
               break;
            }
            handleWalkInput(1024);
            break;
         }

         case 29:
            // When the animation finishes the player stops and enters state 4.
            if (player.animate()) {
               player.velocityX = 0;
               player.setAnimation(3);
               player.nextState = 4;
            }
            break;

         case 30: {
            // State 30 returns to standing when its animation ends. From frame 7, keys toward the
            // facing with flag 128 chain into 31, or key 262176 into 16. Frames 3..5 slide forward
            // at 1024.
            if (player.stateTimer > 0 && player.animate()) {
               player.nextState = 1;
            }
            else if (player.stateTimer > 6) {
               if (Input.isActive(player.facing == 2 ? 32832 : 16400)
                     && MathUtil.hasFlag(player.flags[0], 128)) {
                  player.nextState = 31;
               }
               else if (Input.isActive(262176)) {
                  player.nextState = 16;
               }
            }
            if (player.stateTimer > 2 && player.stateTimer < 6) {
               player.velocityX = facingOffset(1024);
               break;
            }
            player.velocityX = 0;
            break;
         }

         case 31:
            // Frame 2 dashes forward at 4096 and later frames halve it; flag 8192, and with it the
            // trail, is dropped at frame 5.
            if (player.stateTimer > 0 && player.animate()) {
               player.nextState = 1;
            }
            if (player.stateTimer == 5) {
               clearFlags(player, 8192);
            }
            if (player.stateTimer == 2) {
               player.velocityX = facingOffset(4096);
               break;
            }
            if (player.stateTimer > 2) {
               player.velocityX = player.velocityX >> 1;
            }
            break;

         default:
            break;
      }

      // two presses of the same direction in a short time start state 12
      if (MathUtil.hasFlag(player.flags[0], 4)) {
         // Example: first press in 16400 sets -1, and the value then grows -2, -4, -8, -16. A
         // second press in 16400 on any of those frames starts the dash. At -32 the window has
         // closed.
         if (doubleTap == 0) {
            if (Input.isPressed(16400)) {
               doubleTap = -1;
            }
            else if (Input.isPressed(32832)) {
               doubleTap = 1;
            }
         }
         else {
            doubleTap += doubleTap;
            // -16401 and -32833 are ~16400 and ~32832, so pressing any key outside the first
            // direction's mask cancels the double tap.
            if (Math.abs(doubleTap) > 16 || Input.isPressed(doubleTap < 0 ? -16401 : -32833)) {
               doubleTap = 0;
            }
            else if (Input.isPressed(doubleTap < 0 ? 16400 : 32832)) {
               player.nextState = 12;
               doubleTap = 0;
            }
         }
      }
      else {
         doubleTap = 0;
      }

      // Jumps are allowed by flag 512, or by flag 2 while status bit 1 is clear. A press in mask
      // 10 or keys held in 49232 set the kept-momentum bit; otherwise it is cleared.
      // handleWalkInput then carries the current horizontal speed into the jump.
      if ((MathUtil.hasFlag(player.flags[0], 512)
            || MathUtil.hasFlag(player.flags[0], 2) && !MathUtil.hasFlag(player.status[0], 2))
            && Input.isPressed(4110)) {
         if (!Input.isPressed(10) && !Input.isHeld(49232)) {
            player.status[0] &= ~1;
         }
         else {
            player.status[0] |= 1;
         }
         // A jump allowed only by flag 2 sets status bit 1, so another such jump waits until
         // landing or a state entry clears it.
         if (!MathUtil.hasFlag(player.flags[0], 512) && !MathUtil.hasFlag(player.status[0], 2)) {
            player.status[0] |= 2;
            player.setAnimationFrame(2, 0);
         }
         handleWalkInput(Math.abs(player.velocityX));
         player.nextState = 2;
      }

      if (MathUtil.hasFlag(player.flags[0], 32768) && Input.isPressed(262176)) {
         player.nextState = 16;
      }

      // Special item: needs flag 4194304, a count above 0 and key 1024. One is used, HUD slot 2
      // flashes, flag 131072 is added and the player enters state 30. While flag 131072 is set,
      // the enemy and projectile hit checks in this class leave the player alone.
      if (MathUtil.hasFlag(player.flags[0], 4194304) && specialItems > 0 && Input.isPressed(1024)) {
         specialItems--;
         highlightHudSlot(2);
         player.nextState = 30;
         addFlags(player, 131072);
         spawnEffect(0, player.fixedX, player.fixedY - 5120, 0);
         spawnEffect(0, player.fixedX, player.fixedY - 5120, 2);
         player.hitCooldown = 4;
      }

      // Look mode needs flag 524288 and key 512, and is refused at alert level 2.
      if (MathUtil.hasFlag(player.flags[0], 524288) && Input.isPressed(512) && this.alertLevel != 2) {
         player.nextState = 26;
      }

      // Heal: only while standing below 20 health. One item releases five kind-3 orbs from the
      // middle of the player, each worth 2 health when collected, so up to 10 back, capped at 20.
      if (player.state == 1 && health < 20 && healItems > 0 && Input.isPressed(2048)) {
         healItems--;
         highlightHudSlot(0);
         spawnBurst(3, 5, player.fixedX, player.y - (player.hitbox.getHeight(0) >> 1) << 8);
      }

      // Gravity adds 512 per frame up to one tile per frame; with 16-pixel tiles the cap is 4096.
      if (MathUtil.hasFlag(player.flags[0], 256)) {
         player.velocityY += 512;
         if (player.velocityY > world.tileHeight << 8) {
            player.velocityY = world.tileHeight << 8;
         }
      }

      // Trail visibility follows flag 8192 every frame, whatever set it.
      showTrail = MathUtil.hasFlag(player.flags[0], 8192);

      // The result is kept in moveFlags for the checks below and for the hook on the next frame.
      moveFlags = world.moveSprite(player, -1, false);

      // One map cell spans 12 tiles. The cell is clamped to the room size so a position at the far
      // edge stays inside the room's bits.
      cellX = (byte) (player.x / world.tileHeight / 12);
      cellY = (byte) (player.y / world.tileWidth / 12);

      if (cellX >= mapEntry[2]) {
         cellX = (byte) (mapEntry[2] - 1);
      }
      if (cellY >= mapEntry[3]) {
         cellY = (byte) (mapEntry[3] - 1);
      }

      // mark the current map cell as visited
      int location = visitedOffset + cellY * mapEntry[2] + cellX;
      // Example: visitedOffset 10 in a room 3 cells wide, cell (1, 1) gives bit 14, which is byte
      // 1 under mask 128 >> 6 = 2.
      visited[location >> 3] |= 128 >> (location & 7);

      // Hazard tiles (test 8) knock the player back and up into hurt state 20 unless flag 131072
      // is set. Returning here skips the clamping and landing checks for this frame.
      if (!MathUtil.hasFlag(player.flags[0], 131072) && world.collidesWithTiles(player, 0, 8, true)) {
         player.velocityX = facingOffset(-1024);
         player.velocityY = -3328;
         player.nextState = 20;
         player.status[0] |= 1;
         clearFlags(player, 8);
         return;
      }

      // x is clamped to the stage width so the player cannot walk out of the sides.
      if (player.x < 0) {
         player.setPosition(0, player.fixedY);
      }
      else if (player.x >= world.widthPx) {
         player.setPosition(world.widthPx - 1 << 8, player.fixedY);
      }

      // Falling 100 pixels below the stage kills at once: death phase 2, health -1, bars in, and
      // the player pinned at that depth.
      if (player.y > world.heightPx + 100) {
         phase = 2;
         player.velocityX = 0;
         player.velocityY = 0;
         clearFlags(player, 256);
         player.state = -1;
         player.setPosition(player.fixedX, world.heightPx + 100 << 8);
         health = -1;
         barRequest = 3;
      }

      // With flag 1024 and no landing bits while moving down, the player is tested 13 pixels
      // lower; if no tile is there it starts falling. y is restored either way.
      if (MathUtil.hasFlag(player.flags[0], 1024) && player.velocityY > 0
            && !MathUtil.hasFlag(moveFlags, 114)) {
         player.y += 13;
         if (!world.collidesWithTiles(player, 0, 7, false)) {
            player.nextState = 27;
         }
         player.y -= 13;
      }

      // Landing with flag 2048 clears momentum and status bit 1 and picks state 21 if keys 49232
      // are held, else 1. State 25 stays and only stops its horizontal speed.
      if (MathUtil.hasFlag(player.flags[0], 2048) && MathUtil.hasFlag(moveFlags, 66)) {
         player.status[0] &= ~1;
         if (player.state == 25) {
            player.velocityX = 0;
            player.setAnimation(26);
         }
         else if (Input.isHeld(49232)) {
            player.nextState = 21;
            player.setAnimation(21);
         }
         else {
            player.nextState = 1;
            player.setAnimation(0);
         }
         player.status[0] &= ~2;
      }

      // With flag 16384, moveFlags bit 16 enters state 7 and bit 32 enters state 5.
      if (MathUtil.hasFlag(player.flags[0], 16384)) {
         if (MathUtil.hasFlag(moveFlags, 16)) {
            player.nextState = 7;
            player.status[0] &= ~1;
         }
         else if (MathUtil.hasFlag(moveFlags, 32)) {
            player.nextState = 5;
            player.status[0] &= ~1;
         }
      }

      // The timer counts frames in the current state; entry resets it to 0, so the first per-frame
      // pass sees 0.
      player.stateTimer++;
   }

        
        // Melee enemy state machine: walks toward the player, attacks or grabs
        // when in reach, and reacts to being hit.
        private final void updateMeleeEnemy(final Sprite2 enemy) {

            // Two frames of hitCooldown are set on both sides when a hit lands, so enemy and
            // player pause together; the player's is only set if it is 0, so an ongoing pause is
            // not lengthened.
            if (enemy.hitCooldown > 0) {
                --enemy.hitCooldown;
                return;
            }

            if (enemy.nextState != -1) {
                enemy.state = enemy.nextState;
                enemy.nextState = -1;
                enemy.stateTimer = 0;
                switch (enemy.state) {
                    case 0: {
                        // The entry drops the enemy to the ground and then waits in chase state 2.
                        this.dropToGround(enemy);
                        enemy.nextState = 2;
                        return;
                    }
                    case 2: {
                        this.setFlags(enemy, 100);
                        enemy.setAnimation(6);
                        break;
                    }
                    case 3: {
                        // Turn to face the player before attacking.
                        if (enemy.facing == 2) {
                            if (enemy.x > this.player.x) {
                                enemy.setFlip(2);
                            }
                        }
                        else if (enemy.x < this.player.x) {
                            enemy.setFlip(2);
                        }
                        // The attack only starts if the player is inside box 4; otherwise the
                        // enemy goes back to chasing.
                        if (!(Stage.collidesWithSprite(enemy, 4, this.player, 0, false))) {
                            enemy.nextState = 2;
                            return;
                        }
                        this.setFlags(enemy, 228);
                        enemy.setAnimationFrame(1, 0);
                        enemy.velocityX = 0;
                        break;
                    }
                    case 5: {
                        this.clearFlags(enemy, -513);
                        this.addFlags(enemy, 256);
                        enemy.setAnimation(2);
                        break;
                    }
                    case 7: {
                        if (enemy.facing == this.player.facing) {
                            enemy.setFlip(2);
                        }
                        this.spawnEffectTimed(5, enemy.fixedX, enemy.fixedY - 29 * 256, enemy.facing, 3);
                        SoundPlayer.play(0);
                        // status[0] counts damage downward from the spawn value. If it starts at
                        // 0, the tenth hit makes it -10 and the enemy dies in state 5.
                        if (--enemy.status[0] < -9) {
                            enemy.nextState = 5;
                            return;
                        }
                        // Knockback of Fixed.fromMilli(2, 500) against the facing. The enemy was
                        // just turned to face the player, so this pushes it away from the player.
                        enemy.velocityX = ((enemy.facing == 2) ? (-Fixed.fromMilli(2, 500)) : Fixed.fromMilli(2, 500));
                        this.setFlags(enemy, 160);
                        enemy.setAnimation(3);
                        this.world.moveSprite(enemy, -1, false);
                        break;
                    }
                    case 11: {
                        this.setFlags(enemy, 16);
                        enemy.setAnimation(0);
                        break;
                    }
                    case 4: {
                        this.setFlags(enemy, 164);
                        enemy.setAnimationFrame(1, 0);
                        enemy.velocityX = ((enemy.facing == 2) ? -4096 : 4096);
                        SoundPlayer.play(1);
                        enemy.setAnimation(7);
                        // Both sparks sit halfway between enemy and player, mirrored with
                        // transforms 0 and 2.
                        this.spawnEffect(9, enemy.fixedX + this.player.fixedX >> 1, enemy.fixedY - 25 * 256, 0);
                        this.spawnEffect(9, enemy.fixedX + this.player.fixedX >> 1, enemy.fixedY - 25 * 256, 2);
                        break;
                    }
                    case 8: {
                        this.setFacingSpeed(enemy, -4096);
                        this.setFlags(enemy, 224);
                        enemy.setAnimation(7);
                        SoundPlayer.play(1);
                        this.spawnEffect(9, enemy.fixedX, enemy.fixedY - 25 * 256, enemy.facing);
                        break;
                    }
                    case 14: {
                        this.setFlags(enemy, 228);
                        enemy.setAnimationFrame(1, 0);
                        break;
                    }
                    case 15: {
                        this.setFlags(enemy, 164);
                        enemy.setAnimation(8);
                        break;
                    }
                }
            }
            switch (enemy.state) {
                case 3: {
                    // Each attacking frame keeps the alert at level 2.
                    this.raiseAlert(2);
                    if (enemy.stateTimer > 0) {
                        enemy.nextFrame();
                    }
                    // Flag 64 is removed at frame 2, ending the window in which this enemy can
                    // answer a player hit with state 8.
                    if (enemy.stateTimer == 2) {
                        this.clearFlags(enemy, 64);
                    }
                    else if ((enemy.stateTimer == 4 || enemy.stateTimer == 11) && !(MathUtil.hasFlag(this.player.flags[0], 131072))) {
                        if (Stage.collidesWithSprite(enemy, 4, this.player, 5, false)) {
                            enemy.nextState = 4;
                            this.player.stop();
                            this.player.nextState = 15;
                            ++enemy.stateTimer;
                            return;
                        }
                        if (Stage.collidesWithSprite(enemy, 4, this.player, 0, false)) {
                            if (this.player.facing != enemy.facing && MathUtil.hasFlag(this.player.flags[0], 65536)) {
                                this.player.nextState = 23;
                                this.player.setAnimation(24);
                            }
                            else {
                                this.player.velocityX = 0;
                                this.player.nextState = 20;
                            }
                        }
                    }
                    // After 20 frames the attack restarts, re-checking reach on entry.
                    if (enemy.stateTimer >= 20) {
                        enemy.nextState = 3;
                        break;
                    }
                    break;
                }
                case 4:
                case 8: {
                    // Recoil speed halves each frame while above 1024, and after four frames the
                    // enemy attacks again.
                    enemy.velocityX = ((Math.abs(enemy.velocityX) > 1024) ? (enemy.velocityX >> 1) : 0);
                    this.world.moveSprite(enemy, -1, false);
                    if (enemy.stateTimer > 3) {
                        enemy.nextState = 3;
                        break;
                    }
                    break;
                }
                case 5: {
                    // When the death animation ends the enemy becomes a corpse (state 10) and
                    // drops pickups; frame 8 adds effect 8. The state increments its own timer and
                    // returns, skipping the hit checks.
                    if (enemy.stateTimer > 0 && enemy.nextFrame()) {
                        enemy.nextState = 10;
                        this.dropPickups(enemy);
                    }
                    if (enemy.stateTimer == 8) {
                        this.spawnEffect(8, enemy.fixedX, enemy.fixedY, 0);
                    }
                    ++enemy.stateTimer;
                    return;
                }
                case 7: {
                    this.raiseAlert(2);
                    if (enemy.stateTimer == 1) {
                        enemy.velocityX = 0;
                    }
                    // After six frames it probes one pixel below: ground means attack (3), no
                    // ground means fall (15).
                    if (enemy.stateTimer > 6) {
                        enemy.moveBy(0, 256);
                        enemy.nextState = (this.world.collidesWithTiles(enemy, 1, 7, false) ? 3 : 15);
                        enemy.moveBy(0, -256);
                        break;
                    }
                    break;
                }
                case 10: {
                    // Corpses are removed 200 frames after death.
                    if (++enemy.stateTimer > 200) {
                        this.world.removeSprite(1, enemy);
                    }
                    return;
                }
                case 2: {
                    if (this.canSeePlayer(enemy, false)) {
                        this.raiseAlert(2);
                    }
                    if (enemy.facing == 2) {
                        if (enemy.x > this.player.x) {
                            enemy.setFlip(2);
                        }
                    }
                    else if (enemy.x < this.player.x) {
                        enemy.setFlip(2);
                    }
                    // Alert level 1 sends the enemy to state 11. A player at the same height
                    // inside box 4 starts an attack. A player level or higher with no tile ahead,
                    // or within 3 pixels horizontally, makes it wait in state 14. Otherwise it
                    // walks toward the player at 1280 with gravity.
                    if (this.alertLevel == 1) {
                        enemy.nextState = 11;
                    }
                    else if (enemy.y == this.player.y && Stage.collidesWithSprite(enemy, 4, this.player, 0, false)) {
                        enemy.nextState = 3;
                    }
                    else if (this.player.y <= enemy.y && !this.world.collidesWithTiles(enemy, 3, 7, true) || Math.abs(enemy.x - this.player.x) <= 3) {
                        enemy.nextState = 14;
                    }
                    else {
                        enemy.velocityY += 512;
                        this.setFacingSpeed(enemy, 1280);
                        if (enemy.onScreen) {
                            enemy.nextFrame();
                        }
                    }
                    this.world.moveSprite(enemy, -1, false);
                    // Being stopped in both directions by moveSprite also ends the chase.
                    if (enemy.velocityX == 0 && enemy.velocityY == 0) {
                        enemy.nextState = 14;
                        break;
                    }
                    break;
                }
                case 14: {
                    if (enemy.facing == 2) {
                        if (enemy.x > this.player.x) {
                            enemy.setFlip(2);
                        }
                    }
                    else if (enemy.x < this.player.x) {
                        enemy.setFlip(2);
                    }
                    if (this.canSeePlayer(enemy, false)) {
                        this.raiseAlert(2);
                        if (Stage.collidesWithSprite(enemy, 4, this.player, 0, false)) {
                            enemy.nextState = 3;
                            break;
                        }
                        // Resumes chasing only if the player is more than 2 pixels away and below
                        // it or ground lies ahead, and a one-pixel step forward hits no wall.
                        if (Math.abs(enemy.x - this.player.x) > 2 && (this.player.y > enemy.y || this.world.collidesWithTiles(enemy, 3, 7, true))) {
                            enemy.moveBy((enemy.facing == 2) ? 256 : -256, 0);
                            final boolean blocked = this.world.collidesWithTiles(enemy, 0, 7, true);
                            enemy.moveBy((enemy.facing == 2) ? -256 : 256, 0);
                            if (!blocked) {
                                enemy.nextState = 2;
                            }
                            break;
                        }
                        break;
                    }
                    else {
                        if (this.alertLevel == 1) {
                            enemy.nextState = 11;
                            break;
                        }
                        break;
                    }
                }
                case 11: {
                    // In state 11, without flag 32, the enemy turns around every 20 frames.
                    if (!(MathUtil.hasFlag(enemy.flags[0], 32)) && enemy.stateTimer >= 20) {
                        enemy.setFlip(2);
                        enemy.nextState = 11;
                        break;
                    }
                    break;
                }
                case 15: {
                    enemy.velocityY += 512;
                    this.world.moveSprite(enemy, -1, true);
                    if (enemy.velocityY == 0) {
                        enemy.setAnimation(1);
                        enemy.nextState = 3;
                        break;
                    }
                    break;
                }
            }
            if (enemy.onScreen) {
                // Player hits, box 5 against this enemy's box 0, are checked only on screen. With
                // flag 64, facing the player and an aggression roll, the enemy answers in state 8
                // and takes no damage; otherwise it takes the hit in state 7 with a spark.
                if (Stage.collidesWithSprite(enemy, 0, this.player, 5, true)) {
                    if (MathUtil.hasFlag(enemy.flags[0], 64) && enemy.facing != this.player.facing && MathUtil.random(0, 100) <= this.aggression) {
                        enemy.nextState = 8;
                        enemy.setAnimation(7);
                        enemy.hitCooldown = 2;
                        if (this.player.hitCooldown == 0) {
                            this.player.hitCooldown = 2;
                        }
                    }
                    else {
                        enemy.nextState = 7;
                        enemy.hitCooldown = 2;
                        if (this.player.hitCooldown == 0) {
                            this.player.hitCooldown = 2;
                        }
                        this.spawnEffect(6, enemy.x + MathUtil.random(-2, 2) << 8, enemy.y - 20 + MathUtil.random(-2, 2) << 8, enemy.facing);
                    }
                }
                // Flag 16 with the player in sight restarts the chase.
                if (MathUtil.hasFlag(enemy.flags[0], 16) && this.canSeePlayer(enemy, true)) {
                    enemy.nextState = 2;
                }
            }
            // Falling out of the bottom of the stage turns the enemy into a corpse.
            if (enemy.y + enemy.height > this.world.heightPx) {
                this.setFlags(enemy, 256);
                enemy.nextState = 10;
            }
            ++enemy.stateTimer;
        }

        
        
        // Ranged enemy state machine: keeps its distance and lobs a projectile
        // at the player.
        private final void updateThrower(final Sprite2 enemy) {
            // Thrower using the same hit cooldown pattern as the melee enemy.
            if (enemy.hitCooldown > 0) {
                --enemy.hitCooldown;
                return;
            }
            if (enemy.nextState != -1) {
                enemy.state = enemy.nextState;
                enemy.nextState = -1;
                enemy.stateTimer = 0;
                switch (enemy.state) {
                    case 0: {
                        this.dropToGround(enemy);
                        enemy.nextState = 11;
                        return;
                    }
                    case 3: {
                        // A player more than 150 pixels away is ignored and the thrower idles.
                        if (Math.abs(enemy.x - this.player.x) > 150) {
                            enemy.nextState = 11;
                            return;
                        }
                        enemy.status[1] = 0;
                        if (enemy.facing == 2) {
                            if (enemy.x > this.player.x) {
                                enemy.setFlip(2);
                            }
                        }
                        else if (enemy.x < this.player.x) {
                            enemy.setFlip(2);
                        }
                        this.setFlags(enemy, 164);
                        enemy.setAnimationFrame(1, 0);
                        break;
                    }
                    case 7: {
                        if (enemy.facing == this.player.facing) {
                            enemy.setFlip(2);
                        }
                        this.spawnEffectTimed(5, enemy.fixedX, enemy.fixedY - 29 * 256, enemy.facing, 3);
                        SoundPlayer.play(0);
                        if (--enemy.status[0] < -9) {
                            enemy.nextState = 5;
                            return;
                        }
                        enemy.velocityX = ((enemy.facing == 2) ? (-Fixed.fromMilli(2, 500)) : Fixed.fromMilli(2, 500));
                        this.setFlags(enemy, 160);
                        enemy.setAnimation(3);
                        this.world.moveSprite(enemy, -1, false);
                        break;
                    }
                    case 5: {
                        this.clearFlags(enemy, -513);
                        this.addFlags(enemy, 256);
                        enemy.setAnimation(2);
                        break;
                    }
                    case 6: {
                        this.setFlags(enemy, 96);
                        enemy.setAnimationFrame(1, 0);
                        this.raiseAlert(1);
                        this.spawnEffect(10, enemy.fixedX, enemy.fixedY, 0);
                        break;
                    }
                    case 15: {
                        this.setFlags(enemy, 164);
                        enemy.setAnimation(8);
                        break;
                    }
                    case 11: {
                        this.setFlags(enemy, 16);
                        enemy.setAnimation(0);
                        break;
                    }
                }
            }
            switch (enemy.state) {
                case 3: {
                    this.raiseAlert(2);
                    if (enemy.stateTimer > 0) {
                        enemy.nextFrame();
                    }
                    if (enemy.stateTimer == 8) {
                        // The projectile is obtained from the template world.sprites[12], fired
                        // from 10 pixels ahead and 35 above the feet at 2560 horizontally.
                        final Sprite2 shot = this.world.sprites[12].obtain();
                        shot.setPosition(enemy.x + ((enemy.facing == 2) ? 10 : -10) << 8, enemy.y - 35 << 8);
                        shot.setFlip(enemy.facing);
                        shot.velocityX = ((shot.facing == 2) ? 2560 : -2560);
                        // Vertical launch speed so the projectile lands near the player.
                        int launchVelY = 0;
                        int flightTime;
                        // The flight time is the horizontal distance, minus 10 and capped at 150
                        // pixels, divided by the shot's speed. Example: a player 90 pixels ahead
                        // gives 80 pixels at 10 per frame, 8 frames. The vertical launch speed
                        // then solves dy = v * t + 512 * t * t / 2 for a point 20 pixels below the
                        // player's y, using Δy / t - 256 * t.
                        if (Math.abs(this.player.x - enemy.x) > 10 && (flightTime = (launchVelY = Fixed.divFixed(Math.min(Math.abs(this.player.x - enemy.x) - 10 << 8, 38400), 2560))) != 0) {
                            launchVelY = Fixed.divFixed((this.player.fixedY + 20 * 256 - enemy.fixedY << 1) - Fixed.mulFixed(Fixed.mulFixed(flightTime, flightTime), 512), flightTime) >> 1;
                            // The launch speed is kept at -1280 or faster upward, so every shot
                            // arcs; a very close player also gets -1280 (-20 * 64).
                            if (launchVelY > -1280) {
                                launchVelY = -1280;
                            }
                        }
                        else {
                            launchVelY = -20 * 64;
                        }
                        shot.velocityY = launchVelY;
                        this.world.addSprite(3, shot);
                    }
                    // A new throw starts every 33 frames while the player stays within range.
                    if (enemy.stateTimer > 32) {
                        enemy.nextState = 3;
                        break;
                    }
                    break;
                }
                case 5: {
                    if (enemy.stateTimer > 0 && enemy.nextFrame()) {
                        enemy.nextState = 10;
                        this.dropPickups(enemy);
                    }
                    if (enemy.stateTimer == 8) {
                        this.spawnEffect(8, enemy.fixedX, enemy.fixedY, 0);
                    }
                    ++enemy.stateTimer;
                    return;
                }
                case 6: {
                    // Searching: alert 0 sends it back to idling and alert 2 to attacking. Seeing
                    // the player refreshes alert 1 and lets the timer run. Not seeing it takes 2
                    // off the timer, and with the +1 at the end of the frame that is a net step
                    // back.
                    if (this.alertLevel == 0) {
                        enemy.nextState = 11;
                        break;
                    }
                    if (this.alertLevel == 2) {
                        enemy.nextState = 3;
                        break;
                    }
                    if (this.canSeePlayer(enemy, true)) {
                        this.raiseAlert(1);
                    }
                    else if (enemy.stateTimer > 0) {
                        enemy.stateTimer -= 2;
                    }
                    // More than six frames of sight, not necessarily in a row, start the attack
                    // with effect 11.
                    if (enemy.stateTimer > 6) {
                        enemy.nextState = 3;
                        this.spawnEffect(11, enemy.fixedX, enemy.fixedY, 0);
                        break;
                    }
                    break;
                }
                case 7: {
                    this.raiseAlert(2);
                    if (enemy.stateTimer == 1) {
                        enemy.velocityX = 0;
                    }
                    if (enemy.stateTimer > 6) {
                        enemy.moveBy(0, 256);
                        enemy.nextState = (this.world.collidesWithTiles(enemy, 1, 7, false) ? 3 : 15);
                        enemy.moveBy(0, -256);
                        break;
                    }
                    break;
                }
                case 10: {
                    // A dead thrower stays in place and skips the hit checks; it is not removed.
                    return;
                }
                case 11: {
                    if (!(MathUtil.hasFlag(enemy.flags[0], 32)) && enemy.stateTimer >= 30) {
                        enemy.setFlip(2);
                        enemy.nextState = 11;
                        break;
                    }
                    break;
                }
                case 15: {
                    enemy.velocityY += 512;
                    this.world.moveSprite(enemy, -1, true);
                    if (enemy.velocityY == 0) {
                        enemy.setAnimation(1);
                        enemy.nextState = 3;
                        break;
                    }
                    break;
                }
            }
            if (enemy.onScreen) {
                if (Stage.collidesWithSprite(enemy, 0, this.player, 5, true)) {
                    enemy.nextState = 7;
                    enemy.hitCooldown = 2;
                    if (this.player.hitCooldown == 0) {
                        this.player.hitCooldown = 2;
                    }
                    this.spawnEffect(6, enemy.x + MathUtil.random(-2, 2) << 8, enemy.y - 20 + MathUtil.random(-2, 2) << 8, enemy.facing);
                }
                if (MathUtil.hasFlag(enemy.flags[0], 16) && this.canSeePlayer(enemy, true)) {
                    enemy.nextState = 6;
                }
            }
            if (enemy.y + enemy.height > this.world.heightPx) {
                this.setFlags(enemy, 256);
                enemy.nextState = 10;
            }
            ++enemy.stateTimer;
        }

    /**
     * Patrolling guard (types 9 and 10) with a route in param. On entry it stores its spawn x in
     * anchors[0]; bit 32 makes it stand in state 12, bit 4 patrol in state 1, otherwise it idles
     * in 11. Sight sends it to suspicious state 6 or chase state 2, and it fights like the melee
     * enemy with its own timings.
     */
    private final void updateGuard(Sprite2 enemy) {
        if (enemy.hitCooldown > 0) {
            enemy.hitCooldown--;
            return;
        }
        if (enemy.nextState != -1) {
            enemy.state = enemy.nextState;
            enemy.nextState = -1;
            enemy.stateTimer = 0;
            switch (enemy.state) {
                case 0:
                    // Only the six route bits of param are kept; restoreRoomState also restores
                    // these six bits.
                    enemy.param &= 0x3f;
                    enemy.anchors[0] = enemy.x;
                    dropToGround(enemy);
                    if (MathUtil.hasFlag(enemy.param, 32)) {
                        enemy.nextState = 12;
                    } else if (MathUtil.hasFlag(enemy.param, 4)) {
                        enemy.nextState = 1;
                    } else {
                        enemy.nextState = 11;
                    }
                    return;
                case 1:
                    setFlags(enemy, 88);
                    setFacingSpeed(enemy, 256);
                    enemy.setAnimation(5);
                    break;
                case 2:
                    setFlags(enemy, 100);
                    enemy.setAnimation(6);
                    break;
                case 3:
                    enemy.status[1] = 0;
                    if (enemy.facing == 2 ? enemy.x > this.player.x : enemy.x < this.player.x) {
                        enemy.setFlip(2);
                    }
                    if (!Stage.collidesWithSprite(enemy, 4, this.player, 0, false)) {
                        enemy.nextState = 2;
                        return;
                    }
                    setFlags(enemy, 228);
                    enemy.setAnimationFrame(1, 0);
                    enemy.velocityX = 0;
                    break;
                case 4:
                    setFlags(enemy, 164);
                    enemy.setAnimationFrame(1, 0);
                    enemy.velocityX = enemy.facing == 2 ? -4096 : 4096;
                    SoundPlayer.play(1);
                    spawnEffect(9, (enemy.fixedX + this.player.fixedX) >> 1, enemy.fixedY - 6400, 0);
                    spawnEffect(9, (enemy.fixedX + this.player.fixedX) >> 1, enemy.fixedY - 6400, 2);
                    break;
                case 5:
                    clearFlags(enemy, -513);
                    addFlags(enemy, 256);
                    enemy.setAnimation(2);
                    break;
                case 6:
                    setFlags(enemy, 96);
                    enemy.setAnimationFrame(1, 0);
                    enemy.velocityX = 0;
                    raiseAlert(1);
                    spawnEffect(10, enemy.fixedX, enemy.fixedY, 0);
                    break;
                case 7:
                    if (enemy.facing == this.player.facing) {
                        enemy.setFlip(2);
                    }
                    spawnEffectTimed(5, enemy.fixedX, enemy.fixedY - 7424, enemy.facing, 3);
                    SoundPlayer.play(0);
                    if (--enemy.status[0] < -9) {
                        enemy.nextState = 5;
                        return;
                    }
                    enemy.velocityX = enemy.facing == 2 ? -Fixed.fromMilli(2, 500) : Fixed.fromMilli(2, 500);
                    setFlags(enemy, 160);
                    enemy.setAnimation(3);
                    this.world.moveSprite(enemy, -1, false);
                    break;
                case 8:
                    enemy.velocityX = enemy.facing == 2 ? -4096 : 4096;
                    setFlags(enemy, 224);
                    enemy.setAnimation(7);
                    SoundPlayer.play(1);
                    spawnEffect(9, enemy.fixedX, enemy.fixedY - 6400, enemy.facing);
                    break;
                case 11:
                    setFlags(enemy, 80);
                    enemy.velocityX = 0;
                    // A guard with no route bits stays idle, re-entering state 11 on the next
                    // frame.
                    if (enemy.param == 0) {
                        enemy.nextState = 11;
                    }
                    enemy.setAnimation(0);
                    break;
                case 12:
                    enemy.setAnimation(0);
                    break;
                case 13:
                    setFlags(enemy, 80);
                    enemy.velocityX = 0;
                    break;
                case 14:
                    setFlags(enemy, 228);
                    enemy.setAnimationFrame(1, 0);
                    break;
                case 15:
                    setFlags(enemy, 164);
                    enemy.setAnimation(8);
                    enemy.velocityX = 0;
                    enemy.velocityY = 0;
                    // pick the landing anchor from the route flags on the side being walked
                    if (enemy.x > enemy.anchors[0]) {
                        if (MathUtil.hasFlag(enemy.param, 16)) {
                            enemy.anchors[0] = (short) (enemy.x + 64);
                        } else if (MathUtil.hasFlag(enemy.param, 8)) {
                            enemy.anchors[0] = (short) (enemy.x + 32);
                        } else {
                            enemy.anchors[0] = enemy.x;
                        }
                    } else if (MathUtil.hasFlag(enemy.param, 1)) {
                        enemy.anchors[0] = (short) (enemy.x - 64);
                    } else if (MathUtil.hasFlag(enemy.param, 2)) {
                        enemy.anchors[0] = (short) (enemy.x - 32);
                    } else {
                        enemy.anchors[0] = enemy.x;
                    }
                    break;
                default:
                    break;
            }
        }
        switch (enemy.state) {
            case 1:
                // The patrol stops at an edge where tests 3 and 7 find no ground ahead.
                if (!this.world.collidesWithTiles(enemy, 3, 7, true)) {
                    enemy.velocityX = 0;
                    enemy.nextState = 11;
                    break;
                }
                this.world.moveSprite(enemy, -1, false);
                if (enemy.velocityX == 0) {
                    enemy.nextState = 11;
                } else {
                    // The patrol is measured in 32-pixel slots around anchors[0]: 0..31 pixels
                    // right is slot 0, 40 pixels right is slot 1, 10 pixels left is slot -1. Route
                    // bits shifted by the slot decide whether to stop and idle (11) or pause and
                    // look around (13). status[2] remembers the slot of the last stop so each slot
                    // triggers once per pass.
                    int slot = (enemy.x - enemy.anchors[0] + 96) / 32 - 3;
                    if (enemy.facing == 2 ? slot >= -4 && !MathUtil.hasFlag(enemy.param, 63 >> (6 - (2 - slot)))
                            : slot <= 2 && !MathUtil.hasFlag(enemy.param, 63 << (2 - slot))) {
                        enemy.nextState = 11;
                        enemy.velocityX = 0;
                        enemy.status[2] = (byte) (enemy.facing == 2 ? slot - 1 : slot + 1);
                    } else if (slot != enemy.status[2] && (enemy.facing == 2 ? slot >= -1 && MathUtil.hasFlag(enemy.param, 1 << (2 - slot))
                            : slot <= 0 && MathUtil.hasFlag(enemy.param, 1 << (2 - slot - 1)))) {
                        enemy.nextState = 13;
                        enemy.status[2] = (byte) slot;
                    }
                }
                // Walking animates every third frame, and only on screen.
                if (enemy.onScreen && enemy.stateTimer % 3 == 0) {
                    enemy.nextFrame();
                }
                break;
            case 2:
                if (canSeePlayer(enemy, false)) {
                    raiseAlert(2);
                }
                if (enemy.facing == 2 ? enemy.x > this.player.x : enemy.x < this.player.x) {
                    enemy.setFlip(2);
                }
                // Alert level 1 puts the guard back on its patrol.
                if (this.alertLevel == 1) {
                    enemy.nextState = 1;
                    break;
                }
                if (Stage.collidesWithSprite(enemy, 4, this.player, 0, false)) {
                    enemy.nextState = 3;
                    break;
                }
                if (this.player.y <= enemy.y && !this.world.collidesWithTiles(enemy, 3, 7, true) || Math.abs(enemy.x - this.player.x) <= 2) {
                    enemy.nextState = 14;
                    break;
                }
                // probe one pixel below to check for ground ahead
                enemy.moveBy(0, 256);
                boolean groundAhead = this.world.collidesWithTiles(enemy, 1, 7, false);
                enemy.moveBy(0, -256);
                if (!groundAhead) {
                    enemy.nextState = 15;
                    break;
                }
                setFacingSpeed(enemy, 768);
                if (enemy.onScreen && enemy.stateTimer % 2 == 0) {
                    enemy.nextFrame();
                }
                this.world.moveSprite(enemy, -1, false);
                if (enemy.velocityX == 0) {
                    enemy.nextState = 14;
                }
                break;
            case 3:
                raiseAlert(2);
                // Flag 64 is removed at frame 10; strikes are checked from frame 14 on, with the
                // grab (state 4) only tried on frame 14. The attack restarts after 16 frames.
                if (enemy.stateTimer == 10) {
                    clearFlags(enemy, 64);
                } else if (enemy.stateTimer >= 14 && !MathUtil.hasFlag(this.player.flags[0], 131072)) {
                    if (enemy.stateTimer == 14 && Stage.collidesWithSprite(enemy, 4, this.player, 5, true)) {
                        enemy.nextState = 4;
                        this.player.stop();
                        this.player.nextState = 15;
                        return;
                    }
                    if (Stage.collidesWithSprite(enemy, 4, this.player, 0, true)) {
                        if (this.player.facing != enemy.facing && MathUtil.hasFlag(this.player.flags[0], 65536)) {
                            this.player.nextState = 23;
                            this.player.setAnimation(24);
                        } else {
                            this.player.velocityX = 0;
                            this.player.nextState = 20;
                        }
                    }
                }
                if (enemy.stateTimer == 10 || enemy.stateTimer == 13 || enemy.stateTimer == 14) {
                    enemy.nextFrame();
                } else if (enemy.stateTimer >= 16) {
                    enemy.nextState = 3;
                }
                break;
            case 4:
                // Recoil speed halves while above 4096 and otherwise stops.
                if (Math.abs(enemy.velocityX) > 4096) {
                    enemy.velocityX = enemy.velocityX >> 1;
                } else {
                    enemy.velocityX = 0;
                }
                this.world.moveSprite(enemy, -1, true);
                if (enemy.stateTimer > 3) {
                    enemy.nextState = 3;
                }
                break;
            case 5:
                if (enemy.stateTimer > 0 && enemy.nextFrame()) {
                    enemy.nextState = 10;
                    dropPickups(enemy);
                }
                if (enemy.stateTimer == 8) {
                    spawnEffect(8, enemy.fixedX, enemy.fixedY, 0);
                }
                enemy.stateTimer++;
                return;
            case 6:
                // Same searching logic as the thrower, but alert 0 resumes the patrol and alert 2
                // starts a chase.
                if (this.alertLevel == 0) {
                    enemy.nextState = 1;
                    break;
                }
                if (this.alertLevel == 2) {
                    enemy.nextState = 2;
                    break;
                }
                if (canSeePlayer(enemy, true)) {
                    raiseAlert(1);
                } else if (enemy.stateTimer > 0) {
                    enemy.stateTimer -= 2;
                }
                if (enemy.stateTimer > 6) {
                    enemy.nextState = 2;
                    spawnEffect(11, enemy.fixedX, enemy.fixedY, 0);
                }
                break;
            case 7:
                raiseAlert(2);
                if (enemy.stateTimer == 1) {
                    enemy.velocityX = 0;
                }
                if (enemy.stateTimer > 6) {
                    enemy.moveBy(0, 256);
                    enemy.nextState = this.world.collidesWithTiles(enemy, 1, 7, false) ? 3 : 15;
                    enemy.moveBy(0, -256);
                }
                break;
            case 8:
                if (Math.abs(enemy.velocityX) > 1024) {
                    enemy.velocityX = enemy.velocityX >> 1;
                } else {
                    enemy.velocityX = 0;
                }
                this.world.moveSprite(enemy, -1, true);
                if (enemy.stateTimer > 3) {
                    enemy.nextState = 3;
                }
                break;
            case 10:
                return;
            case 11:
                if (enemy.stateTimer >= 20) {
                    enemy.setFlip(2);
                    enemy.nextState = 1;
                }
                break;
            case 12:
                // Standing guards release effect 12 or 13, depending on facing 0, every 15 frames.
                if (enemy.stateTimer % 15 == 0) {
                    spawnEffect(enemy.facing == 0 ? 12 : 13, enemy.fixedX, enemy.fixedY, 0);
                }
                break;
            case 13:
                // Looking around: turn at frame 5, turn back at frame 30, then resume the patrol.
                if (enemy.stateTimer == 5) {
                    enemy.setFlip(2);
                    break;
                }
                if (enemy.stateTimer == 30) {
                    enemy.setFlip(2);
                    enemy.nextState = 1;
                }
                break;
            case 14:
                if (enemy.facing == 2 ? enemy.x > this.player.x : enemy.x < this.player.x) {
                    enemy.setFlip(2);
                }
                if (canSeePlayer(enemy, false)) {
                    raiseAlert(2);
                    if (Stage.collidesWithSprite(enemy, 4, this.player, 0, false)) {
                        enemy.nextState = 3;
                        break;
                    }
                    if (Math.abs(enemy.x - this.player.x) > 2 && (this.player.y > enemy.y || this.world.collidesWithTiles(enemy, 3, 7, true))) {
                        enemy.moveBy(enemy.facing == 2 ? 256 : -256, 0);
                        boolean blocked = this.world.collidesWithTiles(enemy, 0, 7, true);
                        enemy.moveBy(enemy.facing == 2 ? -256 : 256, 0);
                        if (!blocked) {
                            enemy.nextState = 2;
                        }
                    }
                    break;
                }
                if (this.alertLevel == 1) {
                    enemy.nextState = 1;
                }
                break;
            case 15:
                enemy.velocityY += 512;
                this.world.moveSprite(enemy, -1, true);
                if (enemy.velocityY == 0) {
                    enemy.setAnimation(1);
                    enemy.nextState = 2;
                }
                break;
            default:
                break;
        }
        if (enemy.onScreen) {
            if (Stage.collidesWithSprite(enemy, 0, this.player, 5, true)) {
                if (MathUtil.hasFlag(enemy.flags[0], 64) && enemy.facing != this.player.facing && MathUtil.random(0, 100) <= this.aggression) {
                    enemy.nextState = 8;
                    enemy.setAnimation(7);
                    enemy.hitCooldown = 2;
                    if (this.player.hitCooldown == 0) {
                        this.player.hitCooldown = 2;
                    }
                } else {
                    enemy.nextState = 7;
                    enemy.hitCooldown = 2;
                    if (this.player.hitCooldown == 0) {
                        this.player.hitCooldown = 2;
                    }
                    spawnEffect(6, (enemy.x + MathUtil.random(-2, 2)) << 8, (enemy.y - 20 + MathUtil.random(-2, 2)) << 8, enemy.facing);
                }
            }
            if (MathUtil.hasFlag(enemy.flags[0], 16) && canSeePlayer(enemy, true)) {
                // Sight with flag 16 chases at alert 2 and otherwise only becomes suspicious.
                enemy.nextState = this.alertLevel == 2 ? 2 : 6;
            }
        }
        // fell below the bottom of the level
        if (enemy.y + enemy.height > this.world.heightPx) {
            setFlags(enemy, 256);
            enemy.nextState = 10;
        }
        enemy.stateTimer++;
    }

    /**
     * Sight test from the enemy's eye, 35 pixels above its feet, to the middle of the player's
     * hitbox. The player must be on the facing side and within 100 pixels (squared 10000). It must
     * also touch the enemy's box 2 or lie within ±30 degrees of straight ahead, with no blocking
     * sprite or tile on the line. Flag 2097152 hides the player always, and flag 262144 only when
     * checkCover is true.
     */
    private final boolean canSeePlayer(Sprite2 enemy, boolean checkCover) {
        if (checkCover && MathUtil.hasFlag(this.player.flags[0], 262144) || MathUtil.hasFlag(this.player.flags[0], 2097152)) {
            return false;
        }
        if (enemy.facing == 2 ? enemy.x <= this.player.x : enemy.x >= this.player.x) {
            int dx = this.player.x - enemy.x;
            int dy = this.player.y + this.player.hitbox.getY(0) + (this.player.hitbox.getHeight(0) >> 1) - (enemy.y - 35);
            if (dx * dx + dy * dy <= 10000) {
                // Angles are degrees scaled by 256. Shifting right by 8 and adding 360 puts
                // straight right at 360 and straight left at 540. Example: a player 60 pixels
                // ahead and 60 above is at 405, outside 330..390, so only box 2 contact would
                // count.
                int angle = dx == 0 && dy == 0 ? 0 : (Fixed.atan2(-dy << 8, dx << 8) >> 8) + 360;
                if (Stage.collidesWithSprite(enemy, 2, this.player, 0, false)
                        || (enemy.facing == 2 ? angle >= 330 && angle <= 390 : angle >= 510 && angle <= 570)) {
                    return !isBlocked(enemy.x, enemy.y - 35, this.player.x,
                            this.player.y + this.player.hitbox.getY(0) + (this.player.hitbox.getHeight(0) >> 1));
                }
            }
        }
        return false;
    }

    private final void raiseAlert(int level) {
        // A level below the current one is ignored, and flag 2097152 blocks alerts entirely.
        // Reaching 2 sends idle enemies to attack; the timer restarts and any pending step down is
        // cancelled.
        if (!MathUtil.hasFlag(this.player.flags[0], 2097152) && level >= this.alertLevel) {
            if (level == 2) {
                alertEnemies();
            }
            this.alertLevel = (byte) level;
            this.alertTimer = 0;
            this.nextAlertLevel = -1;
        }
    }

    /**
     * Steps the alert down one level after 50 frames without a refresh. The change is queued and
     * applied on the next call, which also restarts the timer, so level 2 untouched since frame 0
     * drops to 1 at frame 52.
     */
    private final void updateAlertLevel() {
        if (this.nextAlertLevel != -1) {
            this.alertLevel = this.nextAlertLevel;
            this.nextAlertLevel = -1;
            this.alertTimer = 0;
        }
        switch (this.alertLevel) {
            case 1:
                if (this.alertTimer > 50) {
                    this.nextAlertLevel = 0;
                }
                break;
            case 2:
                if (this.alertTimer > 50) {
                    this.nextAlertLevel = 1;
                }
                break;
            default:
                break;
        }
        this.alertTimer++;
    }

    private final void updateHudIcons() {
        if (this.hudPanel != null) {
            // Bit 4 for heal items, 1 for special items and 2 for item bit 3; paint shows frame
            // hudIcons - 1.
            this.hudIcons = (byte) (this.healItems > 0 ? 4 : 0);
            if (this.specialItems > 0) {
                this.hudIcons |= 1;
            }
            if (MathUtil.hasFlag(this.itemMask, 8)) {
                this.hudIcons |= 2;
            }
        }
    }

    /**
     * Sets the player's horizontal speed from the held direction keys and returns it. With kept
     * momentum (status bit 0) and nonzero speed, only the key against the motion acts: it reverses
     * the speed and drops the bit. Otherwise mask 16402 gives -walkSpeed, 32840 gives +walkSpeed
     * and no key gives 0.
     */
    private final int handleWalkInput(int walkSpeed) {
        if (MathUtil.hasFlag(this.player.status[0], 1) && this.player.velocityX != 0) {
            if (Input.isHeld(this.player.velocityX > 0 ? 16402 : 32840)) {
                this.player.status[0] &= ~1;
                this.player.velocityX = -this.player.velocityX;
            }
        } else if (Input.isHeld(16402)) {
            this.player.velocityX = -walkSpeed;
        } else if (Input.isHeld(32840)) {
            this.player.velocityX = walkSpeed;
        } else {
            this.player.velocityX = 0;
        }
        // A fresh press against the current facing turns the player; holding alone does not.
        if (Input.isPressed(16402) ? this.player.facing == 2 : Input.isPressed(32840) && this.player.facing == 0) {
            this.player.setFlip(2);
        }
        return this.player.velocityX;
    }

    private final void updateFlash() {
        // The kind is cleared on the call after the timer reaches 0, so startFlash(3, 2) stays
        // active for three frames.
        if (this.flashTimer > 0) {
            this.flashTimer--;
            return;
        }
        this.flashKind = 0;
    }

    private final void startFlash(int hintId, int duration) {
        this.flashKind = (byte) hintId;
        this.flashTimer = (byte) duration;
    }

    /**
     * Looks for a finishing-move target among layer-0 sprites of types 9, 10, 11 and 13 without
     * flag 256, and returns a move id 12..19 or -1. The first sprite passing a test wins, and
     * target is set to it.
     */
    private final byte findFinishingMove() {
        Sprite2[] sprites = this.world.getLayerSprites(0);
        for (int i = 0; i < sprites.length; i++) {
            if ((sprites[i].type == 9 || sprites[i].type == 10 || sprites[i].type == 11 || sprites[i].type == 13) && !MathUtil.hasFlag(sprites[i].flags[0], 256)) {
                int distance = Math.abs(sprites[i].x - this.player.x);
                int dy = sprites[i].y - this.player.y;
                // Same height, within 20 pixels in front, and the enemy facing away: 16 within 10
                // pixels if its bit is bought, 19 within 15 pixels if bought, else 12.
                if (sprites[i].facing == this.player.facing && this.player.y == sprites[i].y && distance < 20 && (this.player.facing == 2 ? this.player.x <= sprites[i].x : this.player.x >= sprites[i].x)) {
                    this.target = sprites[i];
                    if (distance < 10 && MathUtil.hasFlag(this.unlockedMoves, 65536)) {
                        return 16;
                    }
                    if (distance < 15 && MathUtil.hasFlag(this.unlockedMoves, 524288)) {
                        return 19;
                    }
                    return 12;
                }
                // Same height and in front but facing the player: 17 within 10 pixels when bought,
                // provided the 61-pixel band around the player is free of tiles and there is
                // ground 30 pixels to one side; else 13.
                if (sprites[i].facing != this.player.facing && this.player.y == sprites[i].y && distance < 20 && (this.player.facing == 2 ? this.player.x <= sprites[i].x : this.player.x >= sprites[i].x)) {
                    this.target = sprites[i];
                    if (distance < 10 && MathUtil.hasFlag(this.unlockedMoves, 131072)
                            && !canSweepProbe(this.player, -30, this.player.hitbox.getY(0), 61, this.player.hitbox.getHeight(0))
                            && canSweepProbe(this.player, -30, this.player.hitbox.getY(0) + this.player.hitbox.getHeight(0), 1, 1)
                            && canSweepProbe(this.player, -30, this.player.hitbox.getY(0) + this.player.hitbox.getHeight(0), 1, 1)) {
                        return 17;
                    }
                    return 13;
                }
                // An enemy 26..65 pixels below and within 15 pixels horizontally gives 14. Within
                // 5 pixels and with the moves of mask 294912 bought, it gives 18 (under 46 pixels
                // and with clear room) or 15.
                if (distance < 15 && dy >= 26 && dy < 66) {
                    this.target = sprites[i];
                    if (distance >= 5 || !MathUtil.hasFlag(this.unlockedMoves, 294912)) {
                        return 14;
                    }
                    if (dy < 46 && MathUtil.hasFlag(this.unlockedMoves, 262144)
                            && !canSweepProbe(this.target, this.player.facing == 2 ? -61 : 0, this.target.hitbox.getY(0), 62, this.target.hitbox.getHeight(0))
                            && canSweepProbe(this.target, facingOffset(-61), this.target.hitbox.getY(0) + this.target.hitbox.getHeight(0), 1, 1)
                            && canSweepProbe(this.target, facingOffset(15), this.target.hitbox.getY(0) + this.target.hitbox.getHeight(0), 1, 1)) {
                        return 18;
                    }
                    if (MathUtil.hasFlag(this.unlockedMoves, 32768)) {
                        return 15;
                    }
                }
            }
        }
        // No target found: target is cleared and -1 returned, which mode 0 treats as no move.
        this.target = null;
        return -1;
    }

    /**
     * Reshapes the probe's first hitbox entry to the rectangle (left, top, width, height) relative
     * to origin's position and tests it against tiles with test 3. The values are cast to byte.
     */
    private final boolean canSweepProbe(Sprite2 origin, int left, int top, int width, int height) {
        this.probe.hitbox.values[0] = 3;
        this.probe.hitbox.coords[0][0] = (byte) left;
        this.probe.hitbox.coords[0][1] = (byte) top;
        this.probe.hitbox.coords[0][2] = (byte) width;
        this.probe.hitbox.coords[0][3] = (byte) height;
        this.probe.setPosition(origin.fixedX, origin.fixedY);
        return this.world.collidesWithTiles(this.probe, 0, 3, true);
    }

    /**
     * Line-of-sight blocker between two pixel points. Group 0 sprites block with their first box,
     * and with their second box only when the line runs downward (y1 < y2). Then every tile in the
     * bounding box of the two points, clamped to the map, is tested.
     */
    private final boolean isBlocked(int x1, int y1, int x2, int y2) {
        for (int j = this.world.spriteGroups[0].length - 1; j >= 0; j--) {
            Sprite2 obstacle = this.world.spriteGroups[0][j];
            if (Sprite.rectIntersects(obstacle.hitbox.getX(0) + obstacle.x, obstacle.hitbox.getY(0) + obstacle.y, obstacle.hitbox.getWidth(0), obstacle.hitbox.getHeight(0), x1, y1, x2, y2)) {
                return true;
            }
            if (obstacle.hitbox.count > 1 && Sprite.rectIntersects(obstacle.hitbox.getX(1) + obstacle.x, obstacle.hitbox.getY(1) + obstacle.y, obstacle.hitbox.getWidth(1), obstacle.hitbox.getHeight(1), x1, y1, x2, y2) && y1 < y2) {
                return true;
            }
        }
        int minCol;
        int maxX;
        // Example: points (40, 100) and (100, 90) with 16-pixel tiles scan columns 2..6 and rows
        // 5..6.
        if (x1 < x2) {
            minCol = x1 / this.world.tileWidth;
            maxX = x2;
        } else {
            minCol = x2 / this.world.tileWidth;
            maxX = x1;
        }
        int maxCol = maxX / this.world.tileWidth;
        int minRow;
        int maxY;
        if (y1 < y2) {
            minRow = y1 / this.world.tileHeight;
            maxY = y2;
        } else {
            minRow = y2 / this.world.tileHeight;
            maxY = y1;
        }
        int maxRow = maxY / this.world.tileHeight;
        if (minCol < 0) {
            minCol = 0;
        }
        if (maxCol >= this.world.columns) {
            maxCol = this.world.columns - 1;
        }
        if (minRow < 0) {
            minRow = 0;
        }
        if (maxRow >= this.world.rows) {
            maxRow = this.world.rows - 1;
        }
        int startX = minCol * this.world.tileWidth;
        int tileY = minRow * this.world.tileHeight;
        for (int row = minRow; row <= maxRow; row++) {
            int tileX = startX;
            for (int col = minCol; col <= maxCol; col++) {
                int cell = this.world.getCellValue(col, row);
                // bit 1: solid, bit 2: solid only when the line goes downward
                if ((this.world.tileSets[0].values[cell] & 3) != 0) {
                    int cellKind;
                    // The shape comes from tile set 0 unless the cell names another set; an
                    // unoccupied cell of kind 0 takes its set from the cell attribute.
                    if ((cellKind = this.world.getCellKind(col, row)) == 0 && !this.world.isOccupied(col, row)) {
                        cellKind = this.world.getCellAttr(col, row);
                    }
                    if (Sprite.rectIntersects(this.world.tileSets[cellKind].getX(cell) + tileX, this.world.tileSets[cellKind].getY(cell) + tileY, this.world.tileSets[cellKind].getWidth(cell), this.world.tileSets[cellKind].getHeight(cell), x1, y1,
                            x2, y2) && ((this.world.tileSets[0].values[cell] & 1) != 0 || (this.world.tileSets[0].values[cell] & 2) != 0 && y1 < y2)) {
                        return true;
                    }
                }
                tileX += this.world.tileWidth;
            }
            tileY += this.world.tileHeight;
        }
        return false;
    }

    /**
     * Replaces the sprite's flags; the player's flags are masked first.
     * @param sprite the target sprite.
     * @param value the flags.
     */
    private final void setFlags(Sprite2 sprite, int value) {
        if (sprite == player) {
            value &= itemMask;
        }
        sprite.flags[0] = value;
    }

    /**
     * Adds flags to the sprite; the player's flags are masked first.
     * @param sprite the target sprite.
     * @param value the flags.
     */
    private final void addFlags(Sprite2 sprite, int value) {
        if (sprite == player) {
            value &= itemMask;
        }
        sprite.flags[0] |= value;
    }

    /**
     * Clears the given bits and, unlike setFlags and addFlags, ignores itemMask. Passing ~mask
     * keeps only mask: -513 keeps bit 512 alone.
     */
    private static void clearFlags(Sprite2 sprite, int value) {
        sprite.flags[0] &= ~value;
    }

    /**
     * Hides notify.
     */
    public final void hideNotify() {
    }

    /**
     * Called when the component is shown.
     */
    public final void showNotify() {
    }

    /**
     * Applies facing offset.
     * @param value the value.
     */
    private final int facingOffset(int value) {
        // The value as given when the player faces 2, negated otherwise, so facingOffset(-4096)
        // pushes the player backward whichever way it faces.
        return applyFacing(player, value);
    }

    private static int applyFacing(Sprite2 sprite, int value) {
        // Same rule for any sprite; facing 2 is the direction of positive x speed.
        return sprite.facing == 2 ? value : -value;
    }

    private static void setFacingSpeed(Sprite2 sprite, int value) {
        sprite.velocityX = sprite.facing == 2 ? value : -value;
    }

    /**
     * Spawns effect.
     * @param kind the kind.
     * @param x the x position.
     * @param y the y position.
     * @param transform the transform.
     * @param lifetime the lifetime.
     */
    private final void spawnEffectTimed(int kind, int x, int y, int transform, int lifetime) {
        Sprite2 effect;
        (effect = world.sprites[8].obtain()).setAnimation(kind);
        effect.setPosition(x, y);
        effect.setFlip(transform);
        // A lifetime of 0 or less keeps the template's value; spawnEffect passes -1 for that.
        if (lifetime > 0) {
            effect.lifetime = (byte) lifetime;
        }
        world.addSprite(7, effect);
    }

    /**
     * Spawns effect.
     * @param kind the kind.
     * @param x the x position.
     * @param y the y position.
     * @param transform the transform.
     */
    private final void spawnEffect(int kind, int x, int y, int transform) {
        spawnEffectTimed(kind, x, y, transform, -1);
    }

    /**
     * Spawns burst.
     * @param kind the kind.
     * @param count the count.
     * @param x the x position.
     * @param y the y position.
     */
    private final void spawnBurst(int kind, int count, int x, int y) {
        // Each of count pickups gets an equal share of 100 degrees starting at 40: with five orbs,
        // orb 2 leaves between 80 and 100 degrees. The speed is 10..20 times the unit vector, and
        // kinds above 1 get lifetime 10.
        int step = 100 / count;

        for (int i = 0; i < count; i++) {
            Sprite2 pickup;
            (pickup = world.sprites[3].obtain()).setAnimation(kind);
            if (kind > 1) {
                pickup.lifetime = 10;

                int angle = MathUtil.random(0, step) + i * step + 40 << 8;
                int burstSpeed = MathUtil.random(10, 20);

                pickup.velocityX = burstSpeed * Fixed.cos(angle);
                pickup.velocityY = -burstSpeed * Fixed.sin(angle);
                pickup.setPosition(x, y);
            } else {
                // Tries up to 16 spots for one clear of the player and the tiles; else the last one stays.
                int tries = 0;
                do {
                    // Items (kinds 0 and 1) get a random x within 16 pixels, retried until clear
                    // of the player and the tiles or 16 tries are used.
                    pickup.setPosition(x + (MathUtil.random(-16, 16) << 8), y);
                } while (++tries < 16 && (Stage.collidesWithSprite(player, 0, pickup, 0, false) || world.collidesWithTiles(pickup, 0, 1, false)));
            }

            // Group 5 holds pickups; updatePickup and updateOrb run them from there.
            world.addSprite(5, pickup);
        }
    }

    /**
     * Drops pickups.
     * @param sprite the target sprite.
     */
    private final void dropPickups(Sprite2 sprite) {
        // Flag 512 marks a finishing-move target, which pays that move's orb count from moveTable
        // column 1. Move 12, for example, pays 1 orb.
        if (MathUtil.hasFlag(sprite.flags[0], 512)) {
            spawnBurst(2, moveTable[finishingMove - 12][1], sprite.fixedX, sprite.y - 10 << 8);
        }
        // About 2 in 100 deaths also drop one kind-0 item (special) and about 5 in 100 one kind-1
        // item (heal).
        if (MathUtil.random(0, 100) < 2) {
            spawnBurst(0, 1, sprite.fixedX, sprite.y - 10 << 8);
        }
        if (MathUtil.random(0, 100) < 5) {
            spawnBurst(1, 1, sprite.fixedX, sprite.y - 10 << 8);
        }
    }

    /**
     * Highlights HUD slot value for a few frames.
     * @param value the slot.
     */
    private final void highlightHudSlot(int value) {
        highlightSlot = (byte) value;
        // paint draws the square while highlightTimer is 0..5; update advances it.
        highlightTimer = 0;
    }

    /**
     * Sends the patrolling enemies on screen to attack, and the watchers' runners to run.
     */
    private void alertEnemies() {
        Sprite2[] layer;
        for (int i = (layer = world.getLayerSprites(0)).length - 1; i >= 0; i--) {
            switch (layer[i].type) {
                case 9:
                case 10:
                case 11:
                case 13:
                    if (!MathUtil.hasFlag(layer[i].flags[0], 256)) {
                        // Only sprites in states 12, 1, 11 or 13 are switched to attack state 3;
                        // other states are left alone.
                        if (layer[i].state == 12 || layer[i].state == 1 || layer[i].state == 11 || layer[i].state == 13) {
                            layer[i].nextState = 3;
                            break;
                        }
                    }
                    break;
                case 21:
                    // Type-21 sprites walking in state 1 switch to running state 2.
                    if (layer[i].state == 1) {
                        layer[i].nextState = 2;
                    }
                    break;
            }
        }
    }

    /**
     * Moves the black bars towards the requested state.
     */
    private final void updateBars() {
        if (barRequest != -1) {
            // A request replaces the state at once and restarts the timer.
            barState = barRequest;
            barTimer = 0;
            barRequest = -1;
        }
        switch (barState) {
            case 2:
                // Bars close in and open by 3 pixels per frame, and the HUD panel moves 4 pixels
                // per frame with them (1024 in << 8 units). From 0 the bars reach 33 in 11 frames
                // while the panel moves 44 pixels down, and opening moves it back up by the same
                // amount.
                if (barSize > 0) {
                    barSize -= 3;
                    if (hudPanel != null) {
                        hudPanel.moveBy(0, -1024);
                    }
                }

                if (barSize <= 0) {
                    // Once open the layout goes back to top and bottom.
                    barRequest = 0;
                    barLayout = 0;
                }
                break;
            case 3:
                if (barSize < 33) {
                    barSize += 3;
                    if (hudPanel != null) {
                        hudPanel.moveBy(0, 1024);
                    }
                }

                if (barSize >= 33) {
                    // Fully closed in reports state 1, which the text box, shop and death prompt
                    // wait for.
                    barRequest = 1;
                }
                break;
        }

        barTimer++;
    }

    /**
     * Drops the sprite onto the ground.
     * @param sprite the target sprite.
     */
    private final void dropToGround(Sprite2 sprite) {
        // One move with downward speed 4096, 16 pixels in << 8 units; most spawned sprites call
        // this on entry to settle onto the floor below.
        sprite.velocityY = 4096;
        world.moveSprite(sprite, -1, true);
    }

    /**
     * Handles update sprites.
     */
    private final void updateSprites() {
        // Visits groups 9 down to 0, each from its last sprite, and dispatches by type. If
        // removing a sprite compacts its group, walking backwards leaves the unvisited sprites at
        // their places. Sprites of unlisted types only animate, and only on screen; type 35 runs
        // updateSwitch instead.
        Sprite2[] group = null;
        int i = 9;
        Sprite2 sprite;
        for (; i >= 0; i--) {
            int j;
            for (j = (group = world.spriteGroups[i]).length - 1; j >= 0; j--) {
                switch ((sprite = group[j]).type) {
                    default:
                        if (sprite.onScreen) {
                            switch (sprite.type) {
                                case 35:
                                    updateSwitch(sprite);
                                    break;
                                default:
                                    sprite.animate();
                                    break;
                            }
                        }
                        break;
                    case 0:
                        updatePlayer();
                        break;
                    case 2:
                        updateLookCursor(sprite);
                        break;
                    case 9:
                    case 10:
                        updateGuard(sprite);
                        break;
                    case 23:
                        updateSavePoint(sprite);
                        break;
                    case 17:
                        updateJumper(sprite);
                        break;
                    case 34:
                        updateHidingSpot(sprite);
                        break;
                    case 27:
                        updateRunner(sprite);
                        break;
                    // Type -1 marks the trail copies, which are not updated.
                    case -1:
                        break;
                    case 28:
                        updateHookPoint(sprite);
                        break;
                    case 8:
                        updateEffect(sprite);
                        break;
                    case 22:
                        updateWatcher(sprite);
                        break;
                    case 41:
                        updateSpitter(sprite);
                        break;
                    case 21:
                        updateWatcherRunner(sprite);
                        break;
                    case 40:
                        updateSeeker(sprite);
                        break;
                    case 26:
                        updateShooter(sprite);
                        break;
                    case 18:
                        updateGate(sprite);
                        break;
                    case 12:
                        updateLobbedShot(sprite);
                        break;
                    case 15:
                        updateBullet(sprite);
                        break;
                    case 20:
                        updatePellet(sprite);
                        break;
                    case 33:
                        updateCharger(sprite);
                        break;
                    case 36:
                        updateBlock(sprite);
                        break;
                    case 30:
                        updateSpinner(sprite);
                        break;
                    case 11:
                        updateThrower(sprite);
                        break;
                    case 13:
                        updateMeleeEnemy(sprite);
                        break;
                    case 29:
                        updateTimedSprite(sprite);
                        break;
                    case 3:
                        updatePickup(sprite);
                        break;
                    case 38:
                        updateDiver(sprite);
                        break;
                    case 1:
                        updateHook(sprite);
                        break;
                    case 19:
                        updateGuardian(sprite);
                        break;
                    case 14:
                        updateBoomerang(sprite);
                        break;
                    case 16:
                        updateShopItem(sprite);
                        break;
                }
            }
        }
    }

    /**
     * Updates the spinner behavior.
     * @param sprite the target sprite.
     */
    private final void updateSpinner(Sprite2 sprite) {
        if (sprite.nextState != -1) {
            sprite.state = sprite.nextState;
            sprite.nextState = -1;
            sprite.stateTimer = 0;
            switch (sprite.state) {
                case 0:
                    // Removed when script 10 has finished in this room; otherwise it drops to the
                    // ground and waits in state 1.
                    if (scriptDoneHere(10)) {
                        world.removeSprite(9, sprite);
                        return;
                    }
                    dropToGround(sprite);
                    sprite.nextState = 1;
                    return;
                case 2:
                    // States 2 and 5 walk at 2048 with different animations; state 6 shows a hit
                    // with a spark and sound.
                    setFacingSpeed(sprite, 2048);
                    sprite.setAnimation(1);
                    break;
                case 3:
                    sprite.setAnimation(2);
                    break;
                case 4:
                    sprite.setAnimation(3);
                    break;
                case 5:
                    setFacingSpeed(sprite, 2048);
                    sprite.setAnimation(4);
                    break;
                case 6:
                    spawnEffect(2, sprite.fixedX, sprite.fixedY - 20 * 256, 0);
                    spawnEffectTimed(5, sprite.fixedX, sprite.fixedY - 29 * 256, sprite.facing, 3);
                    SoundPlayer.play(0);
                    sprite.setAnimation(5);
                    break;
            }
        }

        switch (sprite.state) {
            case 2:
            case 5:
                sprite.animate();
                sprite.move();
                break;
            case 3:
            case 4:
            case 6:
                // States 3, 4 and 6 play their animation from the second frame.
                if (sprite.stateTimer > 0) {
                    sprite.nextFrame();
                }
                break;
        }
        sprite.stateTimer++;
    }

    /**
     * Updates the diver behavior.
     * @param sprite the target sprite.
     */
    private final void updateDiver(Sprite2 sprite) {
        if (sprite.nextState != -1) {
            sprite.state = sprite.nextState;
            sprite.nextState = -1;
            sprite.stateTimer = 0;
            switch (sprite.state) {
                case 0:
                    // Removed when script 8, 9 or 10 has finished in this room.
                    if (scriptDoneHere(8) || scriptDoneHere(9) || scriptDoneHere(10)) {
                        world.removeSprite(9, sprite);
                        return;
                    }
                    dropToGround(sprite);
                    sprite.nextState = 1;
                    return;

                case 1:
                    sprite.setAnimation(0);
                    break;
                case 2:
                    sprite.setAnimation(1);
                    setFacingSpeed(sprite, 1024);
                    break;
            }
        }

        switch (sprite.state) {
            case 2:
                sprite.animate();
                sprite.move();
                // Once it has walked more than 50 pixels past the left edge it is marked not
                // alive.
                if (sprite.x < -50) {
                    sprite.alive = false;
                }
                break;
        }
        sprite.stateTimer++;
    }

    /**
     * Updates the shooter behavior.
     * @param sprite the target sprite.
     */
    private final void updateShooter(Sprite2 sprite) {
        if (sprite.nextState != -1) {
            sprite.state = sprite.nextState;
            sprite.nextState = -1;
            sprite.stateTimer = 0;
            switch (sprite.state) {
                case 0:
                    // Removed when script 0 has finished in this room.
                    if (scriptDoneHere(0)) {
                        world.removeSprite(9, sprite);
                        return;
                    }
                    dropToGround(sprite);
                    sprite.nextState = 1;
                    return;

                case 2:
                    sprite.setAnimation(1);
                    spawnEffect(8, sprite.fixedX, sprite.fixedY, 0);
                    break;
                case 3:
                    spawnEffect(3, sprite.fixedX, sprite.fixedY - 20 * 256, 0);
                    spawnEffectTimed(5, sprite.fixedX, sprite.fixedY - 29 * 256, sprite.facing, 3);
                    SoundPlayer.play(0);
                    break;
                case 4:
                    spawnEffectTimed(5, sprite.fixedX + applyFacing(sprite, -22 * 256), sprite.fixedY - 6 * 256, sprite.facing, 3);
                    break;
            }
        }

        switch (sprite.state) {
            case 2:
                // State 2 releases effect 12 every 15 frames, 15 pixels right of and 30 below its
                // feet.
                if (sprite.stateTimer % 15 == 0) {
                    spawnEffect(12, sprite.fixedX + 15 * 256, sprite.fixedY + 30 * 256, 0);
                }
                break;
            case 3:
                // A hit returns to animation 1 after five frames with effect 8.
                if (sprite.stateTimer == 5) {
                    sprite.setAnimation(1);
                    spawnEffect(8, sprite.fixedX, sprite.fixedY, 0);
                }
                break;
        }
        sprite.stateTimer++;
    }

    /**
     * Updates the timed sprite behavior.
     * @param sprite the target sprite.
     */
    private final void updateTimedSprite(Sprite2 sprite) {
        if (sprite.state == 0) {
            // Removed in any room once script 3 has finished; otherwise it drops to the ground
            // once.
            if (scriptRooms[3] < 0) {
                world.removeSprite(9, sprite);
            } else {
                dropToGround(sprite);
            }
            sprite.state = 1;
        }
    }

    /**
     * Updates the charger behavior.
     * @param sprite the target sprite.
     */
    private final void updateCharger(Sprite2 sprite) {
        if (sprite.nextState != -1) {
            sprite.state = sprite.nextState;
            sprite.nextState = -1;
            sprite.stateTimer = 0;
            switch (sprite.state) {
                case 0:
                    // Removed in any room once script 4 has finished.
                    if (scriptRooms[4] < 0) {
                        world.removeSprite(9, sprite);
                        return;
                    }

                    dropToGround(sprite);
                    sprite.nextState = 1;
                    return;

                case 2:
                    setFacingSpeed(sprite, 768);
                    sprite.setAnimation(2);
                    break;
                case 3:
                    spawnEffect(3, sprite.fixedX, sprite.fixedY - 20 * 256, 0);
                    spawnEffectTimed(5, sprite.fixedX, sprite.fixedY - 29 * 256, sprite.facing, 3);
                    SoundPlayer.play(0);
                    sprite.setAnimation(1);
                    break;
            }

        }

        switch (sprite.state) {
            case 2:
                sprite.animate();
                sprite.move();
                break;
            case 3:
                // The hit animation starts after six frames, with effect 8 at frame 14; the frame
                // it ends returns without counting.
                if (sprite.stateTimer > 6) {
                    if (sprite.stateTimer == 14) {
                        spawnEffect(8, sprite.fixedX, sprite.fixedY, 0);
                    }
                    if (sprite.nextFrame()) {
                        return;
                    }
                }
                break;
        }
        sprite.stateTimer++;
    }

    /**
     * Updates the runner behavior.
     * @param sprite the target sprite.
     */
    private final void updateRunner(Sprite2 sprite) {
        if (sprite.nextState != -1) {
            sprite.state = sprite.nextState;
            sprite.nextState = -1;
            sprite.stateTimer = 0;
            switch (sprite.state) {
                case 0:
                    // Removed in any room once script 2 has finished.
                    if (scriptRooms[2] < 0) {
                        world.removeSprite(9, sprite);
                        return;
                    }

                    dropToGround(sprite);
                    sprite.nextState = 1;
                    return;
                case 2:
                    setFacingSpeed(sprite, 768);
                    sprite.setAnimation(4);
                    break;
                case 3:
                    sprite.setAnimationFrame(1, 0);
                    break;
                case 4:
                    spawnEffectTimed(5, sprite.fixedX, sprite.fixedY - 29 * 256, sprite.facing, 3);
                    SoundPlayer.play(0);
                    sprite.velocityX = sprite.facing == 2 ? -Fixed.fromMilli(2, 500) : Fixed.fromMilli(2, 500);
                    sprite.setAnimation(3);
                    world.moveSprite(sprite, -1, false);
                    // A hit on this sprite also pauses the player for two frames.
                    player.hitCooldown = 2;
                    break;

                case 5:
                    sprite.setAnimation(2);
                    // Removing and re-adding moves the sprite to the end of group 9.
                    world.removeSprite(9, sprite);
                    world.addSprite(9, sprite);
                    break;
            }

        }

        switch (sprite.state) {
            case 2:
                sprite.animate();
                sprite.move();
                break;
            case 3:
                if (sprite.stateTimer == 3) {
                    sprite.nextFrame();
                }
                break;
            case 5:
                if (sprite.stateTimer > 0) {
                    if (sprite.stateTimer == 8) {
                        spawnEffect(8, sprite.fixedX, sprite.fixedY, 0);
                    }
                    if (sprite.nextFrame()) {
                        return;
                    }
                }
                break;
        }
        sprite.stateTimer++;
    }

    /**
     * Updates the watcher behavior.
     * @param sprite the target sprite.
     */
    private final void updateWatcher(Sprite2 sprite) {
        switch (sprite.state) {
            case 0:
                if (alertLevel == 2) {
                    // At alert 2, a watcher with param bit 32 and the player within 176 pixels
                    // horizontally and a screen height vertically switches to spawning enemies.
                    if (MathUtil.hasFlag(sprite.param, 32) && Math.abs(sprite.x - player.x) < 44 * 4 && Math.abs(sprite.y - player.y) < clipHeight) {
                        sprite.state = 1;
                    }
                } else if (MathUtil.hasFlag(sprite.param, 16)) {
                    // With param bit 16 it waits (param & 15) * 15 frames, 60 for a low nibble of
                    // 4, and then releases one runner from world.sprites[21] owned by this
                    // watcher. Clearing bit 16 stops further runners until this one comes back.
                    sprite.stateTimer++;
                    if (sprite.stateTimer >= (sprite.param & 15) * 15) {
                        Sprite2 runner;
                        (runner = world.sprites[21].obtain()).setPosition(sprite.fixedX, sprite.fixedY);
                        runner.setFlip(sprite.facing);
                        runner.owner = sprite;
                        world.addSprite(5, runner);
                        sprite.param &= ~16;
                        sprite.stateTimer = 0;
                    }
                }
                break;
            case 1:
                // When the alert drops below 2 the watcher goes back to waiting.
                if (alertLevel < 2) {
                    sprite.stateTimer = 0;
                    sprite.state = 0;
                    return;
                }
                // Every 200 frames up to frame 600, at 0, 200, 400 and 600, one melee enemy from
                // world.sprites[13] joins group 1, so at most four per alarm.
                if (sprite.stateTimer < 601) {
                    if (sprite.stateTimer % 200 == 0) {
                        Sprite2 enemy;
                        (enemy = world.sprites[13].obtain()).setPosition(sprite.fixedX, sprite.fixedY);
                        enemy.setFlip(sprite.facing);
                        world.addSprite(1, enemy);
                    }
                }
                sprite.stateTimer++;
                break;
        }
    }

    /**
     * Updates a runner that a watcher sent.
     * @param sprite the target sprite.
     */
    private final void updateWatcherRunner(Sprite2 sprite) {
        // Runner sent by a watcher: it drops to the ground, walks slowly, raises the alarm and
        // speeds up on seeing the player, and hands back to its owner when it reaches another
        // watcher.
        if (sprite.nextState != -1) {
            sprite.state = sprite.nextState;
            sprite.nextState = -1;
            sprite.stateTimer = 0;
            switch (sprite.state) {
                case 0:
                    dropToGround(sprite);
                    sprite.nextState = 3;
                    break;
                case 1:
                    setFacingSpeed(sprite, 256);
                    sprite.setAnimation(1);
                    break;

                case 2:
                    setFacingSpeed(sprite, 768);
                    sprite.setAnimation(1);
                    break;
                case 3:
                    sprite.setAnimation(0);
                    break;
                case 4:
                    raiseAlert(2);
                    sprite.setAnimation(sprite.facing == 2 ? 2 : 3);
                    break;
                case 5:
                    sprite.setAnimation(0);
                    break;
            }
        }

        switch (sprite.state) {
            case 1:
                if (canSeePlayer(sprite, true)) {
                    sprite.nextState = 4;
                }
                // falls through to the moving state
            case 2:
                // The slow walk animates every third frame and the run every frame.
                if (sprite.state == 2 || sprite.stateTimer % 3 == 0) {
                    sprite.animate();
                }
                world.moveSprite(sprite, -1, true);

                int i;
                // Touching a type-22 sprite in group 5 other than its own watcher ends the run.
                if ((i = world.findCollidingIndex(sprite, 0, world.spriteGroups[5], 0, true)) >= 0 && sprite.owner != world.spriteGroups[5][i] && world.spriteGroups[5][i].type == 22) {
                    sprite.nextState = 5;
                }
                break;
            case 3:
                if (sprite.nextFrame()) {
                    sprite.nextState = 1;
                }
                break;
            case 4:
                sprite.nextFrame();
                // After 10 frames of raising the alarm it starts running.
                if (sprite.stateTimer > 10) {
                    sprite.nextState = 2;
                }
                break;
            case 5:
                // One frame later it sets bit 16 on its owner, so the owner sends a new runner
                // after its delay, and removes itself.
                if (sprite.stateTimer > 0) {
                    sprite.owner.param |= 16;
                    world.removeSprite(5, sprite);
                }
                break;
        }

        sprite.stateTimer++;
    }

    /**
     * Updates a pellet that the guardian fired.
     * @param sprite the target sprite.
     */
    private final void updatePellet(Sprite2 sprite) {
        switch (sprite.state) {
            case 0:
                int hit;
                // The pellet moves with sprite group 2 as its hit target, or none (-1) while
                // player flag 131072 is set. Result bit 256 hurts the player and bits 142 stop the
                // pellet; either way it is removed on the next frame.
                if (MathUtil.hasFlag(hit = world.moveSprite(sprite, MathUtil.hasFlag(player.flags[0], 131072) ? -1 : 2, true), 256)) {
                    player.nextState = 20;
                    player.velocityX = 0;
                    sprite.state = 2;
                } else if (MathUtil.hasFlag(hit, 142)) {
                    sprite.state = 2;
                }
                break;
            case 2:
                world.removeSprite(3, sprite);
                break;
        }
    }

    /**
     * Updates the guardian behavior.
     * @param sprite the target sprite.
     */
    private final void updateGuardian(Sprite2 sprite) {
        // Guardian with the shared hit cooldown pattern; its death, like the jumper's, seeker's
        // and spitter's, sets group-0 sprites 0 and 1 to state 4.
        if (sprite.hitCooldown > 0) {
            sprite.hitCooldown--;
            return;
        }

        if (sprite.nextState != -1) {
            sprite.state = sprite.nextState;
            sprite.nextState = -1;
            sprite.stateTimer = 0;
            switch (sprite.state) {
                case 0:
                    // Once script 7 or 14 has finished here the guardian is removed, and group-0
                    // sprites 0 and 1 get param 0.
                    if (!scriptDoneHere(7) && !scriptDoneHere(14)) {
                        dropToGround(sprite);
                        sprite.nextState = 3;
                        return;
                    }
                    world.removeSprite(8, sprite);
                    world.spriteGroups[0][0].param = 0;
                    world.spriteGroups[0][1].param = 0;
                    return;
                case 1:
                    sprite.setAnimation(3);
                    if (sprite.facing == 2 ? sprite.x > player.x : sprite.x < player.x) {
                        sprite.setFlip(2);
                    }
                    // State 1 walks toward the player at 1536 until box 2 touches it, then attacks
                    // in state 8.
                    setFacingSpeed(sprite, 1536);
                    break;
                case 2:
                    setFacingSpeed(sprite, -4096);
                    sprite.velocityY = 0;
                    sprite.setAnimation(4);
                    SoundPlayer.play(1);
                    spawnEffect(9, sprite.fixedX, sprite.fixedY - 25 * 256, sprite.facing);
                    break;
                case 3:
                    sprite.setAnimation(0);
                    break;
                case 4:
                    sprite.setAnimation(2);
                    world.spriteGroups[0][0].nextState = 4;
                    world.spriteGroups[0][1].nextState = 4;
                    break;
                case 8:
                    sprite.setAnimationFrame(1, 0);
                    break;
            }
        }

        switch (sprite.state) {
            case 1:
                sprite.animate();
                world.moveSprite(sprite, -1, false);
                if (Stage.collidesWithSprite(sprite, 2, player, 0, false)) {
                    sprite.nextState = 8;
                }
                break;
            case 2:
                // Recoil halves while above 1024 and returns to the attack after four frames.
                sprite.velocityX = Math.abs(sprite.velocityX) > 1024 ? sprite.velocityX >> 1 : 0;
                world.moveSprite(sprite, -1, false);
                if (sprite.stateTimer > 3) {
                    sprite.nextState = 8;
                }
                break;
            case 4:
                // Dying plays up to frame 8 with effect 8 there; after that the state does
                // nothing, and it returns early so the hit checks stop.
                if (sprite.frame < 8) {
                    sprite.nextFrame();
                    if (sprite.frame == 8) {
                        spawnEffect(8, sprite.fixedX, sprite.fixedY, 0);
                    }
                    sprite.stateTimer++;
                }
                return;
            case 8:
                // Attack cycle: frames 1..39 play the animation, holding frame 8 once it ends.
                // Frame 40 resets to frame 0 and turns to the player, and frame 50 fires a pellet
                // 69 pixels ahead. The guardian walks again after 90 + status[0] frames, sooner as
                // damage lowers status[0]: at -5 it leaves at frame 86.
                if (sprite.stateTimer > 0 && sprite.stateTimer < 40) {
                    if (sprite.nextFrame()) {
                        sprite.frame = 8;
                    }
                } else if (sprite.stateTimer >= 40) {
                    if (sprite.stateTimer == 40) {
                        sprite.frame = 0;
                        if (sprite.facing == 2 ? sprite.x > player.x : sprite.x < player.x) {
                            sprite.setFlip(2);
                        }
                    } else if (sprite.stateTimer == 50) {
                        sprite.frame = 8;
                        Sprite2 pellet;
                        (pellet = world.sprites[20].obtain()).setFlip(sprite.facing);
                        pellet.setPosition(sprite.x + applyFacing(sprite, 69) << 8, sprite.y - 22 << 8);
                        setFacingSpeed(pellet, 2560);
                        world.addSprite(3, pellet);
                    } else if (sprite.stateTimer > 90 + sprite.status[0]) {
                        sprite.nextState = 1;
                    }
                }
                // Frames 8..39 and frame 50 are dangerous: box 2 contact knocks the player back
                // and hurts it, unless flag 131072 is set.
                if ((sprite.stateTimer > 7 && sprite.stateTimer < 40) || sprite.stateTimer == 50) {
                    if (!MathUtil.hasFlag(player.flags[0], 131072)) {
                        if (Stage.collidesWithSprite(sprite, 2, player, 0, false)) {
                            sprite.hitCooldown = 2;
                            player.velocityX = applyFacing(sprite, 1024);
                            player.velocityY = -1664;
                            player.nextState = 20;
                        }
                    }
                } else if (sprite.stateTimer > 50) {
                    if (Stage.collidesWithSprite(sprite, 0, player, 5, true)) {
                        spawnEffectTimed(5, sprite.fixedX, sprite.fixedY - 29 * 256, Sprite2.combineTransform(player.facing, 2), 3);
                        spawnEffect(6, sprite.x + MathUtil.random(-2, 2) << 8, sprite.y - 20 + MathUtil.random(-2, 2) << 8, sprite.facing);
                        SoundPlayer.play(0);
                        if (--sprite.status[0] < -11) {
                            sprite.nextState = 4;
                            return;
                        } else {
                            sprite.hitCooldown = 2;
                            if (player.hitCooldown == 0) {
                                player.hitCooldown = 2;
                            }
                            sprite.stateTimer++;
                            return;
                        }
                    }
                }
                break;
        }

        // Outside that window a player hit only makes it recoil (state 2), which cuts short its
        // current state.
        if (Stage.collidesWithSprite(sprite, 0, player, 5, true)) {
            sprite.nextState = 2;
            if (sprite.facing == player.facing) {
                sprite.setFlip(2);
            }
            sprite.setAnimation(4);
            sprite.hitCooldown = 2;
            if (player.hitCooldown == 0) {
                player.hitCooldown = 2;
            }
        }

        sprite.stateTimer++;
    }

    /**
     * Thrown projectile: flies out, turns back toward its owner and is removed
     * when it returns or leaves the screen. Knocks the player back on contact.
     */
    private final void updateBoomerang(Sprite2 actor) {
        // Boomerang with its own hit cooldown pattern.
        if (actor.hitCooldown > 0) {
            actor.hitCooldown--;
            return;
        }
        // Contact knocks the player backward relative to its own facing and into hurt state 20,
        // unless flag 131072 is set.
        if (!MathUtil.hasFlag(player.flags[0], 131072) && Stage.collidesWithSprite(actor, 0, player, 0, false)) {
            actor.hitCooldown = 2;
            player.velocityX = -facingOffset(1024);
            player.velocityY = -1664;
            player.nextState = 20;
        }
        actor.animate();
        switch (actor.state) {
            default:
                break;
            case 1:
                // The timer counts down. State 0 flies for status[0] frames, state 1 hovers until
                // the timer passes -40, and state 2 flies back along the reversed velocity for
                // status[0] frames. With a flight of 12 frames that is 12 out, 40 waiting and 12
                // back.
                if (actor.stateTimer < -40) {
                    actor.state = 2;
                    actor.stateTimer = actor.status[0];
                    actor.velocityX = -actor.velocityX;
                    actor.velocityY = -actor.velocityY;
                    return;
                }
                break;
            case 0:
                actor.move();
                if (actor.stateTimer == 0) {
                    actor.state = 1;
                }
                break;
            case 2:
                actor.move();
                // On return it is removed and its thrower walks again, unless the thrower is in
                // state 4. Leaving the stage by more than 20 pixels also removes it.
                if (actor.stateTimer == 0 && actor.owner.state != 4) {
                    world.removeSprite(3, actor);
                    actor.owner.nextState = 1;
                }
                if (actor.x < -20 || actor.y < -20 || actor.x > world.widthPx + 20 || actor.y > world.heightPx + 20) {
                    world.removeSprite(3, actor);
                }
                break;
        }
        actor.stateTimer--;
    }

    /** Enemy that walks to a target column, jumps and fires a projectile at the player. */
    private final void updateJumper(Sprite2 actor) {
        if (actor.hitCooldown > 0) {
            actor.hitCooldown--;
            return;
        }
        if (actor.nextState != -1) {
            actor.state = actor.nextState;
            actor.nextState = -1;
            actor.stateTimer = 0;
            switch (actor.state) {
                default:
                    break;
                case 0:
                    if (!scriptDoneHere(6) && !scriptDoneHere(13)) {
                        dropToGround(actor);
                        actor.nextState = 3;
                        return;
                    }
                    world.removeSprite(8, actor);
                    return;
                case 1:
                    // status[1] is chosen with MathUtil.random over 0..1, widened to 0..3 once
                    // status[0] is -6 or lower. It picks the target column: 7 tiles for 0, 17 for
                    // 1, 12 for 2 and 3.
                    actor.status[1] = (byte) MathUtil.random(0, actor.status[0] > -6 ? 1 : 3);
                    actor.anchors[0] = (short) ((actor.status[1] > 1 ? 12 : actor.status[1] == 0 ? 7 : 17) * world.tileWidth);
                    actor.setAnimation(3);
                    if (actor.facing == 2 ? actor.x > actor.anchors[0] : actor.x < actor.anchors[0]) {
                        actor.setFlip(2);
                    }
                    setFacingSpeed(actor, 1536);
                    break;
                case 2:
                    setFacingSpeed(actor, -4096);
                    actor.velocityY = 0;
                    actor.setAnimation(4);
                    SoundPlayer.play(1);
                    spawnEffect(9, actor.fixedX, actor.fixedY - 6400, actor.facing);
                    break;
                case 3:
                    actor.setAnimation(0);
                    break;
                case 4:
                    actor.setAnimation(2);
                    world.spriteGroups[0][0].nextState = 4;
                    world.spriteGroups[0][1].nextState = 4;
                    break;
                case 5:
                    actor.velocityX = 0;
                    // Values 2 and 3 jump higher (5632 against 4608), and the flips choose which
                    // way the jumper faces in the air.
                    actor.velocityY = actor.status[1] > 1 ? -5632 : -4608;
                    if (actor.facing == 2) {
                        if (actor.status[1] == 0 || actor.status[1] == 2) {
                            actor.setFlip(2);
                        }
                    } else if (actor.status[1] == 1 || actor.status[1] == 3) {
                        actor.setFlip(2);
                    }
                    actor.setAnimation(5);
                    break;
                case 6:
                    actor.velocityX = 0;
                    actor.setAnimation(5);
                    break;
                case 7:
                    actor.setAnimationFrame(1, 0);
                    break;
            }
        }
        switch (actor.state) {
            default:
                break;
            case 1:
                actor.animate();
                actor.moveBy(0, 256);
                // Walking stops to fall when the ground ends and jumps once within 6 pixels of the
                // target column.
                boolean onGround = world.collidesWithTiles(actor, 1, 3, false);
                actor.moveBy(0, -256);
                if (!onGround) {
                    actor.nextState = 6;
                    break;
                } else if (Math.abs(actor.x - actor.anchors[0]) < 6) {
                    actor.nextState = 5;
                    break;
                } else {
                    world.moveSprite(actor, -1, false);
                    break;
                }
            case 2:
                actor.velocityX = Math.abs(actor.velocityX) > 1024 ? actor.velocityX >> 1 : 0;
                world.moveSprite(actor, -1, false);
                if (actor.stateTimer > 3) {
                    actor.nextState = 6;
                    break;
                }
                break;
            case 4:
                if (actor.frame < 8) {
                    actor.nextFrame();
                    if (actor.frame == 8) {
                        spawnEffect(8, actor.fixedX, actor.fixedY, 0);
                    }
                    actor.stateTimer++;
                }
                return;
            case 5:
                actor.velocityY += 512;
                // Landing (moveSprite bit 2) starts the throw state 7. While airborne it drifts
                // forward at 1536 once above row 7, or above row 5 for high jumps.
                if (MathUtil.hasFlag(world.moveSprite(actor, -1, true), 2)) {
                    actor.nextState = 7;
                }
                if (actor.status[1] < 2) {
                    if (actor.y <= 7 * world.tileHeight) {
                        actor.velocityX = actor.facing == 2 ? 1536 : -1536;
                        break;
                    }
                } else if (actor.y <= 5 * world.tileHeight) {
                    actor.velocityX = actor.facing == 2 ? 1536 : -1536;
                    break;
                }
                break;
            case 6:
                actor.velocityY += 512;
                world.moveSprite(actor, -1, true);
                if (actor.velocityY == 0) {
                    actor.nextState = 1;
                    break;
                }
                break;
            case 7:
                // For 10 frames it keeps turning toward the player, then throws the boomerang (the
                // single sprite world.sprites[18]) at a point 20 pixels above the player.
                if (actor.stateTimer < 10) {
                    if (actor.facing == 2 ? actor.x > player.x : actor.x < player.x) {
                        actor.setFlip(2);
                    }
                    break;
                }
                if (actor.stateTimer == 10) {
                    actor.nextFrame();
                    int dy = player.y - 20 - actor.y + 19 << 8;
                    int dx = player.x - (actor.x + (actor.facing == 2 ? 20 : -20)) << 8;
                    int angle = Fixed.atan2(dy, dx);
                    Sprite2 boomerang = world.sprites[18];
                    boomerang.owner = actor;
                    boomerang.state = 0;
                    boomerang.setFlip(actor.facing);
                    boomerang.setPosition(actor.x + (actor.facing == 2 ? 20 : -20) << 8, actor.y - 19 << 8);
                    boomerang.velocityX = 10 * Fixed.cos(angle);
                    boomerang.velocityY = 10 * Fixed.sin(angle);
                    // flight time from the distance to the player
                    boomerang.status[0] = (byte) Fixed.toInt(Fixed.divFixed(Fixed.sqrt(Fixed.mulFixed(dy, dy) + Fixed.mulFixed(dx, dx)), 2560));
                    boomerang.stateTimer = boomerang.status[0];
                    world.addSprite(3, boomerang);
                }
                // While throwing it can be hit; below -11, twelve hits from 0, it dies in state 4.
                if (Stage.collidesWithSprite(actor, 0, player, 5, true)) {
                    spawnEffectTimed(5, actor.fixedX, actor.fixedY - 7424, Sprite2.combineTransform(actor.facing, 2), 3);
                    spawnEffect(6, (actor.x + MathUtil.random(-2, 2)) << 8, (actor.y - 20 + MathUtil.random(-2, 2)) << 8, actor.facing);
                    SoundPlayer.play(0);
                    if (--actor.status[0] < -11) {
                        actor.nextState = 4;
                        return;
                    }
                    actor.hitCooldown = 2;
                    if (player.hitCooldown == 0) {
                        player.hitCooldown = 2;
                    }
                    actor.stateTimer++;
                    return;
                }
                break;
        }
        if (Stage.collidesWithSprite(actor, 0, player, 5, true)) {
            actor.nextState = 2;
            if (actor.facing == player.facing) {
                actor.setFlip(2);
            }
            actor.setAnimation(4);
            actor.hitCooldown = 2;
            if (player.hitCooldown == 0) {
                player.hitCooldown = 2;
            }
        }
        actor.stateTimer++;
    }

    /** Enemy that walks toward the player and dashes at it. */
    private final void updateSeeker(Sprite2 actor) {
        if (actor.hitCooldown > 0) {
            actor.hitCooldown--;
            return;
        }
        if (actor.nextState != -1) {
            actor.state = actor.nextState;
            actor.nextState = -1;
            actor.stateTimer = 0;
            switch (actor.state) {
                default:
                    break;
                case 0:
                    if (!scriptDoneHere(5) && !scriptDoneHere(12)) {
                        dropToGround(actor);
                        actor.nextState = 3;
                        return;
                    }
                    world.removeSprite(8, actor);
                    return;
                case 1:
                    actor.setAnimation(1);
                    if (actor.facing == 2 ? actor.x > player.x : actor.x < player.x) {
                        actor.setFlip(2);
                    }
                    setFacingSpeed(actor, 1536);
                    break;
                case 2:
                    setFacingSpeed(actor, -4096);
                    actor.setAnimation(2);
                    SoundPlayer.play(1);
                    spawnEffect(9, actor.fixedX, actor.fixedY - 6400, actor.facing);
                    break;
                case 3:
                    actor.setAnimation(0);
                    break;
                case 4:
                    actor.setAnimation(4);
                    world.spriteGroups[0][0].nextState = 4;
                    world.spriteGroups[0][1].nextState = 4;
                    break;
                case 5:
                    actor.setAnimation(3);
                    break;
            }
        }
        switch (actor.state) {
            default:
                break;
            case 1:
                actor.animate();
                world.moveSprite(actor, -1, false);
                // After 25 frames, on frame 0 of the walk, it starts state 5, slowing down.
                if (actor.stateTimer > 25 && actor.frame == 0) {
                    actor.nextState = 5;
                }
                // Contact during the walk knocks the player in the seeker's direction at the
                // seeker's speed and into hurt state 20.
                if (!MathUtil.hasFlag(player.flags[0], 131072) && Stage.collidesWithSprite(actor, 2, player, 0, false)) {
                    actor.hitCooldown = 1;
                    player.velocityX = actor.velocityX;
                    player.velocityY = -1664;
                    player.nextState = 20;
                    actor.nextState = 5;
                    break;
                }
                break;
            case 2:
                actor.velocityX = Math.abs(actor.velocityX) > 1024 ? actor.velocityX >> 1 : 0;
                world.moveSprite(actor, -1, false);
                if (actor.stateTimer > 3) {
                    actor.nextState = 1;
                    break;
                }
                break;
            case 4:
                if (actor.frame < 8) {
                    actor.nextFrame();
                    if (actor.frame == 8) {
                        spawnEffect(8, actor.fixedX, actor.fixedY, 0);
                    }
                    actor.stateTimer++;
                }
                return;
            case 5:
                // Each frame divides the speed by 1.25: 1536 falls to about 1228, then 983.
                actor.velocityX = Fixed.divFixed(actor.velocityX, Fixed.fromMilli(1, 250));
                world.moveSprite(actor, -1, false);
                if (actor.stateTimer > 15) {
                    actor.setAnimation(0);
                }
                // It can be hit while slowing down; below -11 it dies. Otherwise it walks again
                // after 40 + status[0] frames, sooner as it is damaged.
                if (Stage.collidesWithSprite(actor, 0, player, 5, true)) {
                    spawnEffectTimed(5, actor.fixedX, actor.fixedY - 7424, Sprite2.combineTransform(actor.facing, 2), 3);
                    spawnEffect(6, (actor.x + MathUtil.random(-2, 2)) << 8, (actor.y - 20 + MathUtil.random(-2, 2)) << 8, actor.facing);
                    SoundPlayer.play(0);
                    if (--actor.status[0] < -11) {
                        actor.nextState = 4;
                        return;
                    }
                    actor.hitCooldown = 2;
                    if (player.hitCooldown == 0) {
                        player.hitCooldown = 2;
                    }
                    actor.stateTimer++;
                    return;
                } else if (actor.stateTimer > 40 + actor.status[0]) {
                    actor.nextState = 1;
                    break;
                } else {
                    break;
                }
        }
        if (Stage.collidesWithSprite(actor, 0, player, 5, true)) {
            actor.nextState = 2;
            if (actor.facing == player.facing) {
                actor.setFlip(2);
            }
            actor.setAnimation(2);
            actor.hitCooldown = 2;
            if (player.hitCooldown == 0) {
                player.hitCooldown = 2;
            }
        }
        actor.stateTimer++;
    }

    /** Projectile that can be knocked back by the player; hits its owner when reflected. */
    private final void updateBullet(Sprite2 actor) {
        int hits;
        switch (actor.state) {
            case 0:
                // The player's box 5 touching the bullet turns it around at double speed (state
                // 1); after that it can hit group 8.
                if (Stage.collidesWithSprite(player, 5, actor, 0, false)) {
                    actor.state = 1;
                    actor.velocityX = (-actor.velocityX) << 1;
                    actor.velocityY = (-actor.velocityY) << 1;
                    actor.setAnimation(1);
                    return;
                }
                // While player flag 131072 is set the bullet has no hit target (-1). A hit on the
                // player removes it next frame, while a hit on bits 142 makes it linger 11 frames.
                hits = world.moveSprite(actor, MathUtil.hasFlag(player.flags[0], 131072) ? -1 : 2, true);
                if (MathUtil.hasFlag(hits, 256)) {
                    player.nextState = 20;
                    player.velocityX = 0;
                    actor.state = 2;
                    return;
                }
                if (MathUtil.hasFlag(hits, 142)) {
                    actor.state = 3;
                    return;
                }
                return;
            case 1:
                hits = world.moveSprite(actor, 8, true);
                if (MathUtil.hasFlag(hits, 256)) {
                    // A returned bullet that reaches its owner puts it into state 7, where the
                    // spitter takes damage.
                    actor.owner.nextState = 7;
                    spawnEffect(6, (actor.owner.x + MathUtil.random(-2, 2)) << 8, (actor.owner.y - 20 + MathUtil.random(-2, 2)) << 8, actor.owner.facing);
                    actor.state = 2;
                    return;
                } else if (MathUtil.hasFlag(hits, 142)) {
                    actor.state = 3;
                    return;
                } else {
                    return;
                }
            case 2:
                world.removeSprite(3, actor);
                return;
            case 3:
                if (actor.stateTimer++ > 10) {
                    world.removeSprite(3, actor);
                }
                return;
            default:
                return;
        }
    }

    /** Enemy that hops and fires a spread of shots at the player. */
    private final void updateSpitter(Sprite2 actor) {
        if (actor.hitCooldown > 0) {
            actor.hitCooldown--;
            return;
        }
        if (actor.nextState != -1) {
            actor.state = actor.nextState;
            actor.nextState = -1;
            actor.stateTimer = 0;
            switch (actor.state) {
                default:
                    break;
                case 0:
                    if (!scriptDoneHere(4) && !scriptDoneHere(11)) {
                        // Otherwise it waits in state 0 until another state is set; in the room of
                        // script 4 it is first moved to y position -1 in << 8 units.
                        if (levelIndex == (scriptRooms[4] & 0x7fff)) {
                            actor.setPosition(actor.fixedX, -1);
                        }
                        return;
                    }
                    world.removeSprite(8, actor);
                    return;
                case 1:
                    actor.setAnimation(2);
                    // Walking starts in a random direction at 1792, 50 in 100.
                    if (MathUtil.random(0, 99) < 50) {
                        actor.setFlip(2);
                    }
                    setFacingSpeed(actor, 1792);
                    break;
                case 2:
                    actor.setAnimation(1);
                    actor.velocityY = -5120;
                    break;
                case 3:
                    actor.setFlip(2);
                    actor.setAnimation(1);
                    break;
                case 4:
                    actor.velocityY = 0;
                    actor.setAnimationFrame(3, 0);
                    break;
                case 5:
                    setFacingSpeed(actor, -4096);
                    actor.setAnimation(4);
                    SoundPlayer.play(1);
                    spawnEffect(9, actor.fixedX, actor.fixedY - 6400, actor.facing);
                    break;
                case 6:
                    actor.setAnimation(0);
                    break;
                case 7:
                    spawnEffectTimed(5, actor.fixedX, actor.fixedY - 7424, Sprite2.combineTransform(actor.facing, 2), 3);
                    SoundPlayer.play(0);
                    if (--actor.status[0] < -11) {
                        actor.nextState = 8;
                        return;
                    }
                    actor.nextState = 3;
                    break;
                case 8:
                    actor.setAnimation(5);
                    world.spriteGroups[0][0].nextState = 4;
                    world.spriteGroups[0][1].nextState = 4;
                    break;
                case 9:
                    actor.setAnimation(1);
                    break;
            }
        }
        switch (actor.state) {
            default:
                break;
            case 1:
                actor.animate();
                world.moveSprite(actor, -1, false);
                // When a wall stops it, it jumps (-5120) and hovers at the top of the jump in
                // state 4.
                if (actor.velocityX == 0) {
                    actor.nextState = 2;
                    break;
                }
                break;
            case 2:
                actor.velocityY += 512;
                world.moveSprite(actor, -1, false);
                if (actor.velocityY >= 0) {
                    actor.nextState = 4;
                    break;
                }
                break;
            case 3:
                actor.velocityY += 512;
                world.moveSprite(actor, -1, true);
                if (actor.velocityY == 0) {
                    actor.setAnimation(2);
                    actor.nextState = 1;
                    break;
                }
                break;
            case 4:
                // At frame 10 of the hover it fires. After 30 frames it turns and falls back to
                // the ground.
                if (actor.stateTimer == 10) {
                    actor.nextFrame();
                    int angle = Fixed.atan2(player.y - 10 - actor.y + 18 << 8, player.x - (actor.x + applyFacing(actor, -20)) << 8);
                    // The aim is clamped in degrees scaled by 256: facing 2 it stays at 120
                    // degrees or more, otherwise at 60 or less.
                    if (actor.facing == 2) {
                        if (angle < 30720) {
                            angle = 30720;
                        }
                    } else if (angle > 15360) {
                        angle = 15360;
                    }
                    // one extra shot for every three points of damage taken
                    int spread = -actor.status[0] / 3;
                    for (int shot = spread; shot >= 0; shot--) {
                        Sprite2 bullet = world.sprites[15].obtain();
                        bullet.owner = actor;
                        bullet.setPosition(actor.x + applyFacing(actor, -20) << 8, actor.y - 18 << 8);
                        if (actor.facing == 2) {
                            bullet.setFlip(2);
                        }
                        bullet.velocityX = 10 * Fixed.cos(angle + ((((shot << 1) - spread) * 15) << 8 >> 1));
                        bullet.velocityY = 10 * Fixed.sin(angle + ((((shot << 1) - spread) * 15) << 8 >> 1));
                        world.addSprite(3, bullet);
                    }
                    break;
                }
                if (actor.stateTimer >= 30) {
                    actor.nextState = 3;
                }
                break;
            case 5:
                actor.velocityX = Math.abs(actor.velocityX) > 1024 ? actor.velocityX >> 1 : 0;
                world.moveSprite(actor, -1, false);
                if (actor.stateTimer > 3) {
                    actor.nextState = 1;
                    break;
                }
                break;
            case 8:
                // Dying falls to the ground, then shows frame 1 with effect 8 and stops; group-0
                // sprites 0 and 1 were set to state 4 on entry.
                if (actor.frame < 1) {
                    actor.velocityY += 512;
                    world.moveSprite(actor, -1, true);
                    if (actor.velocityY == 0) {
                        actor.nextFrame();
                        spawnEffect(8, actor.fixedX, actor.fixedY, 0);
                    }
                    actor.stateTimer++;
                }
                return;
            case 9:
                actor.velocityY += 512;
                world.moveSprite(actor, -1, true);
                if (actor.velocityY == 0) {
                    actor.setAnimation(0);
                    actor.nextState = 6;
                    break;
                }
                break;
        }
        // A direct player hit only makes it recoil; damage comes through reflected bullets and
        // state 7.
        if (Stage.collidesWithSprite(actor, 0, player, 5, true)) {
            actor.nextState = 5;
            if (actor.facing == player.facing) {
                actor.setFlip(2);
            }
            actor.setAnimation(4);
            actor.hitCooldown = 2;
            if (player.hitCooldown == 0) {
                player.hitCooldown = 2;
            }
        }
        actor.stateTimer++;
    }

    /** Falling projectile whose animation follows its vertical speed; removed after hitting something. */
    private final void updateLobbedShot(Sprite2 actor) {
        int hits;
        switch (actor.state) {
            case 0:
                actor.velocityY += 512;
                // The ratio of vertical to horizontal speed, times 10, picks the frame: falling at
                // 0.4 or steeper shows frame 2, rising flatter than 0.4 shows frame 1. Example:
                // speeds 2560 and 1280 give 5.
                int slope = Math.abs((actor.velocityY * 10) / actor.velocityX);
                if (actor.velocityY > 0 && slope >= 4) {
                    actor.setAnimationFrame(0, 2);
                } else if (actor.velocityY < 0 && slope < 4) {
                    actor.setAnimationFrame(0, 1);
                }
                // Gravity 512 per frame. The shot has no target while player flag 131072 is set; a
                // player hit removes it at once, other hits after 11 frames.
                hits = world.moveSprite(actor, MathUtil.hasFlag(player.flags[0], 131072) ? -1 : 2, true);
                if (MathUtil.hasFlag(hits, 256)) {
                    player.nextState = 20;
                    player.velocityX = 0;
                    actor.state = 1;
                    return;
                }
                if (MathUtil.hasFlag(hits, 142)) {
                    actor.state = 2;
                    return;
                }
                return;
            case 1:
                world.removeSprite(3, actor);
                return;
            case 2:
                if (actor.stateTimer++ > 10) {
                    world.removeSprite(3, actor);
                }
                return;
            default:
                return;
        }
    }

    /** Sprite that moves between two heights three tiles apart. */
    private final void updateGate(Sprite2 actor) {
        // The per-frame logic keys on nextState: y is the drawn position and fixedY the lowest
        // one. State 3 lowers it 4 pixels per frame down to fixedY, and state 4 raises it to three
        // tiles above, 48 pixels in 12 frames with 16-pixel tiles.
        switch (actor.nextState) {
            case 0:
                // On entry, without param bit 1 or with no script loaded, it starts raised.
                if (!MathUtil.hasFlag(actor.param, 1) || world.scripts == null) {
                    actor.y -= world.tileHeight * 3;
                    actor.nextState = 2;
                    return;
                } else {
                    actor.nextState = 1;
                    return;
                }
            default:
                return;
            case 3:
                if ((actor.y << 8) < actor.fixedY) {
                    actor.y += 4;
                    return;
                } else {
                    actor.nextState = 1;
                    return;
                }
            case 4:
                if (((actor.y + (world.tileHeight * 3)) << 8) > actor.fixedY) {
                    actor.y -= 4;
                    return;
                } else {
                    actor.nextState = 2;
                    return;
                }
        }
    }

    /**
     * Floating pickup that bobs up and down and runs a script when the player touches it.
     * It is removed once its item has already been collected.
     */
    private final void updateShopItem(Sprite2 actor) {
        // The item is removed if already owned: params 8..12 check bought move bit param + 7,
        // params 0..7 item bit param.
        if (actor.param > 7 && actor.param < 13 && MathUtil.hasFlag(unlockedMoves, 1 << actor.param + 7) || actor.param <= 7 && MathUtil.hasFlag(itemMask, 1 << actor.param)) {
            world.removeSprite(5, actor);
            return;
        }
        // Bobs around fixedY with a sine of the frame counter, offset by the sprite's frame.
        actor.y = (short) (actor.fixedY + 2 * Fixed.sin(Input.getFrameCount() + (actor.frame << 3) << 8 << 4) >> 8);
        switch (actor.state) {
            default:
                return;
            case 0:
                if (actor.param == 3) {
                    actor.setAnimationFrame(0, 1);
                }
                // Touching loads script 16 with the item in register (2, 0) and, for moves,
                // whether money covers the price in (2, 1). It then runs one step and opens the
                // shop text box in mode 7.
                if (Stage.collidesWithSprite(player, 0, actor, 1, false)) {
                    world.loadScript(16);
                    world.setRegister(2, 0, actor.param);
                    if (actor.param > 7 && actor.param < 13) {
                        world.setRegister(2, 1, money >= moveTable[(actor.param - 8) + 3][0] ? 1 : 0);
                    }
                    world.runScript();
                    nextMode = 7;
                    actor.state = 1;
                    return;
                }
                return;
            case 1:
                // State 1 waits for the player to step off, so each touch opens the shop once.
                if (Stage.collidesWithSprite(player, 0, actor, 1, false)) {
                    return;
                }
                actor.state = 0;
                return;
        }
    }

    /**
     * Orb that leaves a kind-4 trail pickup each frame, flies straight for two frames and then
     * homes in on a point 20 pixels above the player's feet.
     */
    private final void updateOrb(Sprite2 orb) {
        Sprite2 trail;
        (trail = world.sprites[3].obtain()).setPosition(orb.fixedX, orb.fixedY);
        trail.setAnimation(4);
        world.addSprite(5, trail);
        switch (orb.state) {
            case 0:
                orb.move();
                if (orb.stateTimer > 1) {
                    orb.state = 1;
                }
                break;
            case 1: {
                // Steer toward the player, turning by at most 7680 per frame
                int heading;
                // Both angles are brought into 0..360 degrees (×256) and their difference into
                // ±180, so the orb turns the short way.
                if ((heading = Fixed.atan2(orb.velocityY, orb.velocityX)) < 0) {
                    heading += 184320 / 2;
                }
                int bearing;
                if ((bearing = Fixed.atan2(player.y - 20 - orb.y << 8,
                        player.fixedX - orb.fixedX)) < 0) {
                    bearing += 184320 / 2;
                }
                int turn;
                if ((turn = bearing - heading) > 184320 / 4) {
                    turn -= 184320 / 2;
                } else if (turn < -(184320 / 4)) {
                    turn += 184320 / 2;
                }
                if (turn > 7680) {
                    bearing = heading + 7680;
                } else if (turn < -7680) {
                    bearing = heading - 7680;
                }
                // Speed 10 times the unit vector along the new heading.
                orb.velocityX = 10 * Fixed.cos(bearing);
                orb.velocityY = 10 * Fixed.sin(bearing);
                orb.move();
                // Within 10 pixels of the aim point the orb is collected next frame.
                if (Math.abs(orb.x - player.x) < 10 &&
                        Math.abs(orb.y - player.y + 20) < 10) {
                    orb.state = 2;
                }
            }
            break;
            case 2:
                // Animation 3 orbs give 2 health up to 20; other orbs give 1 money up to 999.
                if (orb.anim == 3) {
                    health += 2;
                    if (health > 20) {
                        health = 20;
                    }
                } else if (money < 999) {
                    money++;
                }
                world.removeSprite(5, orb);
                break;
            default:
                break;
        }
        orb.stateTimer++;
    }

    private final void updatePickup(Sprite2 sp) {
        // Animations 0 and 1 are items that bob and are collected on touch, up to 9 each; 2 and 3
        // are orbs; any other animation plays once and the pickup is removed.
        switch (sp.anim) {
            case 0:
            case 1:
                sp.y = (short) (sp.fixedY + 2 * Fixed.sin(
                        Input.getFrameCount() + (sp.frame << 3
                        ) << 8 << 4)
                        >> 8);
                if (Stage.collidesWithSprite(player, 0, sp, 0, false)) {
                    if (sp.anim == 0) {
                        if (specialItems < 9) {
                            specialItems++;
                        }
                    } else if (healItems < 9) {
                        healItems++;
                    }
                } else {
                    return;
                }
                break;
            case 2:
            case 3:
                updateOrb(sp);
                return;
            default:
                if (!sp.animate()) {
                    return;
                }
                break;
        }
        world.removeSprite(5, sp);
    }

    private static void updateHookPoint(Sprite2 sp) {
        if (sp.state == 0) {
            // The frame is chosen from param once, and state -1 stops further updates.
            sp.setAnimationFrame(0, sp.param);
            sp.state = -1;
        }
    }

    private final void updateLookCursor(Sprite2 sp) {
        // Keys in mask 61780 move the cursor 8 pixels per frame.
        if (Input.isActive(61780)) {
            if (Input.isActive(16400)) {
                sp.moveBy(-2048, 0);
            }
            if (Input.isActive(32832)) {
                sp.moveBy(2048, 0);
            }
            if (Input.isActive(4100)) {
                sp.moveBy(0, -2048);
            }
            if (Input.isActive(8448)) {
                sp.moveBy(0, 2048);
            }
            // Keep the sprite within the stage bounds
            if (world.widthPx <= world.layers[0].width) {
                sp.setPosition(world.widthPx >> 1 << 8, sp.fixedY);
            } else if (sp.x < (world.layers[0].width >> 1)) {
                sp.setPosition(world.layers[0].width >> 1 << 8, sp.fixedY);
            } else if (sp.x > world.widthPx -
                    (world.layers[0].width >> 1)) {
                sp.setPosition(world.widthPx - (
                                world.layers[0].width >> 1) << 8,
                        sp.fixedY);
            }
            if (world.heightPx <= world.layers[0].height) {
                sp.setPosition(sp.fixedX, world.heightPx >> 1 << 8);
            } else if (sp.y < (world.layers[0].height >> 1)) {
                sp.setPosition(sp.fixedX, world.layers[0].height >> 1 << 8);
            } else if (sp.y >= world.heightPx -
                    (world.layers[0].height >> 1)) {
                sp.setPosition(sp.fixedX, world.heightPx -
                        (world.layers[0].height >> 1) << 8);
            }
            // The player turns to face the cursor.
            if (player.facing == 2
                    ? sp.x < player.x
                    : sp.x > player.x) {
                player.setFlip(2);
            }
        }
        // Key 512 or alert level 2 leaves look mode: the cursor is removed and the player returns
        // to state 4 if it was in animation 3 or 4, else to standing.
        if (Input.isPressed(512) || alertLevel == 2) {
            world.removeSprite(4, sp);
            player.nextState = (player.anim == 3 || player.anim == 4) ? 4 : 1;
            Input.clearKeys();
        }
    }

    private final void updateSwitch(Sprite2 sp) {
        switch (sp.state) {
            case 0:
                // The start frame comes from param bit 5 (animation) and bit 4 (frame 0 or 3).
                sp.setAnimationFrame(sp.param >> 5 & 1, (sp.param >> 4 & 1) *
                        3);
                sp.state = -1;
                break;
            case 1:
                sp.animate();
                // After a touch the switch animates for three frames and then rests.
                if (++sp.stateTimer >= 3) {
                    sp.stateTimer = 0;
                    sp.state = -1;
                }
                break;
            default:
                break;
        }
        // The player's box 5 touching the switch toggles every type-36 block in group 0 with the
        // same param bit 32 that shares one of bits 0..3: blocks with bit 16 rise (state 4), the
        // others lower (state 3).
        if (Stage.collidesWithSprite(sp, 0, player, 5, false)) {
            sp.state = 1;
            for (int j = world.spriteGroups[0].length - 1;
                    j >= 0; j--) {
                Sprite2 block;
                if ((block = world.spriteGroups[0][j])
                        .type == 36
                        && (block.param & 32) == (sp.param & 32) &&
                        MathUtil.hasFlag(block.param & sp.param, 15)) {
                    if (MathUtil.hasFlag(block.param, 16)) {
                        block.state = 4;
                    } else {
                        block.state = 3;
                    }
                }
            }
        }
    }

    private final void updateBlock(Sprite2 sp) {
        switch (sp.state) {
            case 0:
                sp.setAnimationFrame(0, sp.param >> 5 & 1);
                // Blocks without bit 16 start raised three tiles above their resting fixedY.
                if (!MathUtil.hasFlag(sp.param, 16)) {
                    sp.y -= world.tileHeight * 3;
                }
                sp.state = -1;
                break;
            case 3:
                // Lowering moves a tile per frame, three frames for three tiles, and at rest sets
                // bit 16; raising climbs back and clears it (-17 is ~16).
                if (sp.y << 8 < sp.fixedY) {
                    sp.y += world.tileHeight;
                } else {
                    sp.state = 1;
                    sp.param = (byte) (sp.param | 16);
                }
                break;
            case 4:
                if (
                        sp.y + world.tileHeight * 3 << 8 > sp.fixedY) {
                    sp.y -= world.tileHeight;
                } else {
                    sp.state = 2;
                    sp.param = (byte) (sp.param & -17);
                }
                break;
            default:
                break;
        }
    }

    private final void updateHook(Sprite2 sp) {
        Sprite2 point = null;
        if (sp.nextState != -1) {
            sp.state = sp.nextState;
            sp.nextState = -1;
            sp.stateTimer = 0;
            switch (sp.state) {
                case 1: {
                    sp.hidden = false;
                    // The hook starts 2 pixels above the top of the player's hitbox.
                    sp.setPosition(player.fixedX, player.y +
                            player.hitbox.getY(0) - 2 << 8);
                    // Pick the nearest type-28 sprite in front of the player
                    int minDist = 0x1900;
                    for (int j = world.spriteGroups[4].length - 1; j >= 0;
                         j--) {
                        Sprite2 candidate;
                        int distance;
                        if ((candidate = world.spriteGroups[4][j]).type == 28
                                && Math.abs(sp.x - candidate.x) <= 80
                                && (player.facing == 2 ? sp.x <= candidate.x : sp.x >= candidate.x)
                                && sp.y + 16 > candidate.y && sp.y -
                                candidate.y <= 80
                                && (distance = (sp.x - candidate.x) * (sp.x - candidate.x) +
                                (sp.y - candidate.y) * (sp.y - candidate.y)) < minDist
                        ) {
                            minDist = distance;
                            point = candidate;
                        }
                    }
                    if (point != null) {
                        // Half the distance per frame, so the hook covers it in two moves;
                        // status[0] -1 marks a locked point.
                        sp.velocityX = point.fixedX - sp.fixedX >> 1;
                        sp.velocityY = point.fixedY - sp.fixedY + 512 >> 1;
                        sp.status[0] = -1;
                        break;
                    }
                    // Without a point the hook shoots straight up at 10240 and only retracts.
                    sp.velocityX = 0;
                    sp.velocityY = -10240;
                    sp.status[0] = 0;
                }
                break;
                case 2:
                    // Swing setup: flags[0] becomes the rope length, flags[1] the angle from
                    // straight down (negative with the player left of the hook) and flags[2] the
                    // angular speed.
                    sp.flags[0] = Fixed.sqrt(Fixed.mulFixed(player.fixedX -
                                    sp.fixedX, player.fixedX - sp.fixedX) +
                            Fixed.mulFixed(player.fixedY -
                                    sp.fixedY + (player.hitbox.getY(0) - 2 <<
                                    8), player.fixedY - sp.fixedY +
                                    (player.hitbox.getY(0) - 2
                                            << 8)));
                    sp.flags[1] = Fixed.atan2(Math.abs(sp.fixedX -
                            player.fixedX), player.fixedY -
                            sp.fixedY + (player.hitbox.getY(0) - 2
                            << 8));
                    if (player.fixedX < sp.fixedX) {
                        sp.flags[1] = -sp.flags[1];
                    }
                    sp.flags[2] = 0;
                    break;
                case 3:
                    // Retracting pulls the hook halfway toward the player's hand.
                    sp.setPosition(sp.fixedX + player.fixedX >> 1,
                            sp.y + player.y +
                                    player.hitbox.getY(0) - 2 << 8 >> 1);
                    break;
                case 4:
                    if (player.facing == 2
                            ? player.x > sp.x
                            : player.x < sp.x) {
                        player.setFlip(2);
                    }
                    break;
                default:
                    break;
            }
        }
        switch (sp.state) {
            case 0:
                // Key 1 with player flag 8 fires the hook and puts the player into state 25.
                if (Input.isPressed(1) &&
                        MathUtil.hasFlag(player.flags[0], 8)) {
                    sp.nextState = 1;
                    player.nextState = 25;
                }
                break;
            case 1:
                // Any collision result retracts the hook.
                if (world.moveSprite(sp, -1, true) !=
                        0) {
                    sp.status[0] = 0;
                    sp.nextState = 3;
                    break;
                }
                // On its second frame the hook catches only when it was aimed at a point and the
                // player is within the squared distance 0x190000; the player then swings in state
                // 8, otherwise the hook retracts.
                if (sp.stateTimer == 1) {
                    if (sp.status[0] == -1 &&
                            Fixed.mulFixed(player.fixedX -
                                            sp.fixedX, player.fixedX -
                                            sp.fixedX) +
                                    Fixed.mulFixed(player.fixedY -
                                                    sp.fixedY + (
                                                    player.hitbox.getY(0) -
                                                            2 << 8
                                            )
                                            , player.fixedY -
                                            sp.fixedY + (player.hitbox.getY(0)
                                    - 2 << 8)) <= 0x190000) {
                        sp.nextState = 2;
                        player.nextState = 8;
                        break;
                    }
                    sp.status[0] = 0;
                    sp.nextState = 3;
                }
                break;
            case 2: {
                // Key 262176 during the swing starts reeling in; if the player has left state 8
                // the hook retracts.
                if (Input.isPressed(
                        262176)) {
                    sp.nextState = 4;
                    break;
                }
                if (player.state !=
                        8) {
                    sp.nextState = 3;
                    break;
                }
                // Swing: angle in flags[1], angular speed in flags[2], length in flags[0]
                sp.flags[2] += -Fixed.mulFixed(32768, Fixed.sin(sp.flags[1]));
                if (Input.isHeld(16400)) {
                    if (player.facing == 2) {
                        player.setFlip(2);
                    }
                    sp.flags[2] -= 4096;
                } else if (Input.isHeld(32832)) {
                    if (player.facing == 6) {
                        player.setFlip(2);
                    }
                    sp.flags[2] += 4096;
                } else if (Input.isHeld(4100)) {
                    if (sp.flags[0] > 512) {
                        sp.flags[0] -= 512;
                    } else {
                        sp.flags[0] = 1;
                        sp.flags[2] = 0;
                        sp.flags[1] = 0;
                    }
                } else if (Input.isHeld(8448)) {
                    if (sp.flags[0] < 0x5000) {
                        sp.flags[0] += 512;
                    }
                }
                // Damping takes 1024 off the angular speed each frame; the angle then advances by
                // speed divided by length, so a shorter rope swings faster. Tiny motion snaps to
                // hanging straight down.
                if (sp.flags[2] > 0) {
                    sp.flags[2] -= 1024;
                } else if (
                        sp.flags[2] < 0) {
                    sp.flags[2] += 1024;
                }
                if (Math.abs(sp.flags[2]) > 1024 || Math.abs(sp.flags[1]) >= 512) {
                    sp.flags[1] += Fixed.divFixed(sp.flags[2], sp.flags[0]);
                } else {
                    sp.flags[1] = 0;
                }
                // If the player's last move hit something, bits 2 alone re-measure the rope; any
                // other bits restart the swing setup at the current position.
                if (moveFlags != 0) {
                    if (moveFlags == 2) {
                        sp.flags[0] = Fixed.sqrt(Fixed.mulFixed(player.fixedX -
                                        sp.fixedX, player.fixedX - sp.fixedX) +
                                Fixed.mulFixed(player.fixedY - sp.fixedY +
                                        (player.hitbox.getY(0) - 2 << 8), player.fixedY - sp.fixedY +
                                        (player.hitbox.getY(0) - 2 << 8)));
                    } else {
                        sp.nextState = 2;
                    }
                }
                // The angle is held within ±90 degrees (23040), with the speed stopped at the
                // limit.
                if (sp.flags[1] < -23040) {
                    sp.flags[1] = -23040;
                    sp.flags[2] = 0;
                } else if (sp.flags[1] > 23040) {
                    sp.flags[1] = 23040;
                    sp.flags[2] = 0;
                }
                // The player's velocity is set to exactly reach the rope end on its next move.
                player.velocityX = sp.fixedX + Fixed.mulFixed(sp.flags[0],
                        Fixed.sin(sp.flags[1])) - player.fixedX;
                player.velocityY = sp.fixedY + Fixed.mulFixed(sp.flags[0],
                        Fixed.cos(sp.flags[1])) - (player.fixedY + (
                        player.hitbox.getY(0) - 2 << 8));
                // Key 1 lets go; a swing faster than 256 keeps momentum.
                if (Input.isPressed(1)) {
                    sp.nextState = 3;
                    if (Math.abs(player.velocityX) >= 256) {
                        player.status[0] |= 1;
                    }
                }
            }
            break;
            case 3:
                // One frame after retracting starts, the hook hides and resets. A player not hurt,
                // dying or in state -1 falls (status 0) or jumps off (hook was attached), unless
                // flag 2097152 is set.
                if (sp.stateTimer == 1) {
                    sp.nextState = 0;
                    sp.hidden = true;
                    if (player.state != 20 &&
                            player.state != 17 && player.state != -1) {
                        player.setAnimation(2);
                        if (sp.status[0] == 0) {
                            player.nextState = 27;
                        } else if (!MathUtil.hasFlag(player.flags[0],
                                2097152)) {
                            player.nextState = 2;
                        }
                    }
                    sp.status[0] = 0;
                }
                break;
            case 4:
                // Reeling in shortens the rope by 7680 per frame; at zero the player is flung
                // forward at 1024 with momentum. A collision ends it early with an upward speed of
                // 2048.
                if (sp.flags[0] >= 7680) {
                    sp.flags[0] -= 7680;
                } else {
                    sp.flags[0] = 0;
                    sp.state = 3;
                    sp.stateTimer = 0;
                    sp.hidden = true;
                    setFacingSpeed(player, 1024);
                    player.status[0] |= 1;
                }
                if (moveFlags != 0) {
                    sp.nextState = 3;
                    sp.hidden = true;
                    if (Math.abs(player.velocityX) > 1024) {
                        setFacingSpeed(player, 1024);
                    }
                    player.velocityY = -2048;
                    break;
                }
                player.velocityX = sp.fixedX + Fixed.mulFixed(sp.flags[0],
                        Fixed.sin(sp.flags[1])) - player.fixedX;
                player.velocityY = sp.fixedY + Fixed.mulFixed(sp.flags[0],
                        Fixed.cos(sp.flags[1])) - (player.fixedY + (
                        player.hitbox.getY(0) - 2 << 8));
                break;
            default:
                break;
        }
        sp.stateTimer++;
    }

    private final void updateSavePoint(Sprite2 sp) {
        switch (sp.state) {
            case 0:
                dropToGround(sp);
                sp.state = 1;
                return;
            case 1:
                // Touching the save point saves once and switches its animation.
                if (Stage.collidesWithSprite(sp, 0, player, 0, false)) {
                    sp.setAnimation(1);
                    sp.state = 2;
                    saveSettings();
                    return;
                }
                sp.animate();
                return;
            case 2:
                // For five frames it then releases two heal orbs a frame, ten orbs worth 2 each,
                // enough to refill health.
                if (sp.stateTimer < 5) {
                    spawnBurst(3, 2, sp.fixedX, sp.y - 20 << 8);
                    sp.stateTimer++;
                    return;
                }
                return;
            default:
                return;
        }
    }

    private final void updateHidingSpot(Sprite2 sp) {
        if (sp.state == 0) {
            dropToGround(sp);
            sp.state = 1;
        }
        // Keys 4100 with player flag 512, touching this sprite's box 1 on screen, put the player
        // into state 24 and clear flag 512.
        if (sp.onScreen && Input.isActive(
                4100) &&
                MathUtil.hasFlag(player.flags[0], 512) &&
                Stage.collidesWithSprite(player, 0,
                        sp, 1, false)) {
            clearFlags(player, 512);
            player.nextState = 24;
        }
    }

    private final void updateEffect(Sprite2 sp) {
        // Effects are removed the frame their animation reports done.
        if (sp.animate()) {
            world.removeSprite(7, sp);
        }
    }

    // True when the entry is flagged negative and its low 15 bits equal levelIndex
    private final boolean scriptDoneHere(
            int id) {
        // Example: entry 0x8000 | 60 is stored as -32708; & 32767 gives 60, so the test is true in
        // room 60.
        if (scriptRooms[id] < 0 && levelIndex ==
                (scriptRooms[id] & 32767)) {
            return true;
        }
        return false;
    }

    // Plays one frame of the finishing move selected by finishingMove, driven by the frame counter.
    private final void updateFinishingMove() {
        // Each move is a frame script keyed by modeTimer. A case that breaks out of the outer
        // switch reaches the target hit spark at the end, and a return skips it. Move 12, for
        // example, breaks on frames 15, 18, ..., 36, eight sparks.
        switch (finishingMove) {
            case 12:
                {
                    // Move 12: step back, effects, sound and the target's hurt frame. The strike
                    // at frame 14 flashes white for one frame, and the closing pose comes from
                    // frame 26.
                    switch (modeTimer) {
                        case 0:
                            {
                                player.velocityX = facingOffset(-2048);
                                world.moveSprite(player, -1, false);
                                break;
                            }
                        case 1:
                            player.anim = 12;
                            spawnEffect(0, player.fixedX, player.fixedY - 5120, 0);
                            spawnEffect(0, player.fixedX, player.fixedY - 5120, 2);
                            target.setAnimationFrame(4, 0);
                            break;
                        case 3:
                            SoundPlayer.play(2);
                            break;
                        case 5:
                            spawnEffect(1, player.fixedX, player.fixedY - 5120, 0);
                            break;
                        case 14:
                            SoundPlayer.play(0);
                            startFlash(3, 2);
                            player.anim = 10;
                            spawnEffect(3, player.fixedX + facingOffset(1280), player.fixedY - 7168, player.facing);
                            break;
                        case 26:
                            SoundPlayer.play(3);
                            player.anim = 6;
                            spawnEffect(4, player.fixedX, player.fixedY - 8960, player.facing);
                            break;
                        case 34:
                            player.anim = 4;
                            break;
                        case 38:
                            player.anim = 4;
                            break;
                        default:
                            break;
                    }
                    if (modeTimer >= 14 && modeTimer < 38 && modeTimer % 3 == 0) {
                        break;
                    }
                    return;
                }
            case 13:
                {
                    switch (modeTimer) {
                        case 1:
                            player.anim = 12;
                            spawnEffect(0, player.fixedX, player.fixedY - 5120, 0);
                            spawnEffect(0, player.fixedX, player.fixedY - 5120, 2);
                            break;
                        case 3:
                            SoundPlayer.play(2);
                            break;
                        case 5:
                            spawnEffect(1, player.fixedX, player.fixedY - 5120, 0);
                            break;
                        case 13:
                            SoundPlayer.play(0);
                            startFlash(3, 2);
                            player.anim = 10;
                            spawnEffect(2, player.fixedX, player.fixedY - 5120, 0);
                            target.setAnimationFrame(4, 0);
                            break;
                        case 25:
                            SoundPlayer.play(3);
                            player.anim = 6;
                            spawnEffect(4, player.fixedX, player.fixedY - 8960, player.facing);
                            break;
                        case 33:
                            player.anim = 4;
                            break;
                        case 37:
                            player.anim = 4;
                            break;
                        default:
                            break;
                    }
                    // Move 13 spawns its own sparks every third frame from 15 to 36 and always
                    // returns.
                    if (modeTimer >= 13 && modeTimer < 37 && modeTimer % 3 == 0) {
                        spawnEffectTimed(5, target.fixedX, target.fixedY - 7424, player.facing, 3);
                        return;
                    }
                    return;
                }
            case 14:
                {
                    // Move 14 lifts the player 28 pixels onto the enemy below, drops it back in
                    // steps with gravity on frames 27..30, and sparks every third frame from 18 to
                    // 45.
                    switch (modeTimer) {
                        case 0:
                            player.anim = 4;
                            player.moveBy(0, -7168);
                            target.setAnimation(0);
                            break;
                        case 4:
                            player.moveBy(0, 1280);
                            break;
                        case 5:
                            player.anim = 12;
                            spawnEffect(0, player.fixedX, player.fixedY - 5120, 0);
                            spawnEffect(0, player.fixedX, player.fixedY - 5120, 2);
                            break;
                        case 7:
                            SoundPlayer.play(2);
                            break;
                        case 9:
                            spawnEffect(1, player.fixedX, player.fixedY - 5120, 0);
                            break;
                        case 17:
                            SoundPlayer.play(0);
                            startFlash(3, 2);
                            player.anim = 10;
                            spawnEffect(3, player.fixedX, player.fixedY - 2304, player.facing);
                            break;
                        case 27:
                            player.anim = 4;
                            break;
                        case 31:
                            player.moveBy(0, 768);
                            break;
                        case 34:
                            SoundPlayer.play(3);
                            player.anim = 6;
                            spawnEffect(4, player.fixedX, player.fixedY - 8960, player.facing);
                            break;
                        case 42:
                            player.anim = 4;
                            break;
                        case 46:
                            player.anim = 4;
                            break;
                        default:
                            break;
                    }
                    if (modeTimer >= 27 && modeTimer < 31) {
                        player.velocityY += 512;
                        player.move();
                    }
                    if (modeTimer >= 17 && modeTimer < 46 && modeTimer % 3 == 0) {
                        spawnEffectTimed(5, target.fixedX, target.fixedY - 7424, player.facing, 3);
                        return;
                    }
                    return;
                }
            case 15:
                {
                    // Move 15 is the same shape as 14 with two mirrored sparks per hit.
                    switch (modeTimer) {
                        case 0:
                            player.moveBy(0, -6400);
                            break;
                        case 1:
                            player.anim = 4;
                            break;
                        case 5:
                            player.anim = 12;
                            spawnEffect(0, player.fixedX, player.fixedY - 5120, 0);
                            spawnEffect(0, player.fixedX, player.fixedY - 5120, 2);
                            break;
                        case 7:
                            SoundPlayer.play(2);
                            break;
                        case 9:
                            spawnEffect(1, player.fixedX, player.fixedY - 5120, 0);
                            break;
                        case 17:
                            SoundPlayer.play(0);
                            startFlash(3, 2);
                            player.anim = 10;
                            spawnEffect(2, player.fixedX, player.fixedY - 2048, player.facing);
                            break;
                        case 27:
                            player.anim = 4;
                            break;
                        case 31:
                            player.moveBy(0, 1280);
                            break;
                        case 34:
                            SoundPlayer.play(3);
                            player.anim = 6;
                            spawnEffect(4, player.fixedX, player.fixedY - 8960, player.facing);
                            break;
                        case 42:
                            player.anim = 4;
                            break;
                        case 46:
                            player.anim = 4;
                            break;
                        default:
                            break;
                    }
                    if (modeTimer >= 27 && modeTimer < 31) {
                        player.velocityY += 512;
                        player.move();
                    }
                    if (modeTimer >= 17 && modeTimer < 46 && modeTimer % 3 == 0) {
                        spawnEffectTimed(5, target.fixedX, target.fixedY - 7424, 0, 3);
                        spawnEffectTimed(5, target.fixedX, target.fixedY - 7424, 2, 3);
                        return;
                    }
                    return;
                }
            case 16:
                {
                    // Move 16 drives the target in its first switch: frame 17 launches it up at
                    // 2048 and falls through into 18..20, which move it under gravity; frame 35
                    // sets a fall speed of 2048 and falls into 36's move.
                    switch (modeTimer) {
                        case 13:
                            target.setAnimation(4);
                            break;
                        case 17:
                            {
                                target.velocityX = 0;
                                target.velocityY = -2048;
                                target.setAnimation(target.anim);
                            }
                        case 18:
                        case 19:
                        case 20:
                            target.move();
                            target.velocityY += 512;
                            break;
                        case 35:
                            target.velocityY = 2048;
                        case 36:
                            target.move();
                            break;
                        case 44:
                            {
                                target.nextFrame();
                                break;
                            }
                        case 48:
                            player.anim = 10;
                            target.moveBy(0, 1024);
                            break;
                        default:
                            break;
                    }
                    // The second switch drives the player: it rises 16 pixels on frames 18 and 19
                    // and comes back down on 35 and 36. Frames 13, 31 and 44 flash and sound, and
                    // sparks come every third frame from 45 to 69.
                    switch (modeTimer) {
                        case 0:
                            {
                                player.velocityX = facingOffset(-2560);
                                world.moveSprite(player, -1, false);
                                break;
                            }
                        case 1:
                            player.anim = 12;
                            spawnEffect(0, player.fixedX, player.fixedY - 5120, 0);
                            spawnEffect(0, player.fixedX, player.fixedY - 5120, 2);
                            break;
                        case 3:
                            SoundPlayer.play(2);
                            break;
                        case 5:
                            spawnEffect(1, player.fixedX, player.fixedY - 5120, 0);
                            break;
                        case 13:
                            spawnEffect(3, target.fixedX, target.fixedY - 5120, target.facing);
                            break;
                        case 18:
                            player.anim = 2;
                            player.moveBy(0, -4096);
                            break;
                        case 19:
                            player.moveBy(0, -4096);
                            break;
                        case 24:
                        case 37:
                            player.anim = 7;
                            spawnEffect(0, player.fixedX, player.fixedY - 5120, 0);
                            spawnEffect(0, player.fixedX, player.fixedY - 5120, 2);
                            break;
                        case 31:
                            player.anim = 4;
                            spawnEffect(3, target.fixedX, target.fixedY - 5120, target.facing);
                            spawnEffectTimed(5, target.fixedX, target.fixedY - 6144, 0, 3);
                            break;
                        case 35:
                        case 36:
                            player.moveBy(0, 4096);
                            break;
                        case 44:
                            spawnEffect(3, target.fixedX, target.fixedY - 5120, target.facing);
                            break;
                        case 60:
                            SoundPlayer.play(3);
                            player.anim = 6;
                            spawnEffect(4, player.fixedX, player.fixedY - 8960, player.facing);
                            break;
                        case 68:
                            player.anim = 4;
                            break;
                        case 72:
                            player.anim = 4;
                            break;
                        default:
                            break;
                    }
                    if (modeTimer == 13 || modeTimer == 31 || modeTimer == 44) {
                        startFlash(3, 2);
                        SoundPlayer.play(0);
                    }
                    if (modeTimer >= 44 && modeTimer < 72 && modeTimer % 3 == 0) {
                        break;
                    }
                    return;
                }
            case 17:
                // Move 17: from frame 13 to 43 the player moves 15 pixels per frame along its
                // facing while a four-frame cycle spins the fight. Step 0 flips the target, step 1
                // adds sparks and a flash, step 3 flips the player, so the player moves back and
                // forth as facingOffset changes sign.
                switch (modeTimer) {
                    case 0:
                        player.moveBy(facingOffset(-3840), 0);
                        break;
                    case 1:
                        player.anim = 12;
                        spawnEffect(0, player.fixedX, player.fixedY - 5120, 0);
                        spawnEffect(0, player.fixedX, player.fixedY - 5120, 2);
                        break;
                    case 3:
                        SoundPlayer.play(2);
                        break;
                    case 5:
                        spawnEffect(1, player.fixedX, player.fixedY - 5120, 0);
                        break;
                    case 13:
                        showTrail = true;
                        player.anim = 31;
                        target.setAnimationFrame(4, 0);
                        break;
                    case 44:
                        showTrail = false;
                        player.anim = 7;
                        spawnEffect(0, player.fixedX, player.fixedY - 5120, 0);
                        spawnEffect(0, player.fixedX, player.fixedY - 5120, 2);
                        break;
                    case 51:
                        spawnEffect(2, target.fixedX, target.fixedY - 5120, 0);
                        startFlash(3, 2);
                        SoundPlayer.play(0);
                        break;
                    case 53:
                        // startFlash(1, 13) blacks out the layer for 14 frames.
                        startFlash(1, 13);
                        break;
                    case 54:
                        player.anim = 10;
                        break;
                    case 55:
                        setFacingSpeed(player, 768);
                        break;
                    case 66:
                        SoundPlayer.play(3);
                        player.anim = 6;
                        spawnEffect(4, player.fixedX, player.fixedY - 8960, player.facing);
                        break;
                    case 74:
                        player.anim = 4;
                        break;
                    case 78:
                        SoundPlayer.play(4);
                        player.anim = 12;
                        break;
                    case 88:
                        spawnEffectTimed(5, target.fixedX, target.fixedY - 6144, target.facing, 3);
                        break;
                    default:
                        break;
                }
                // Frames 51..54 push the player on, and 55..59 slide it at 768 through moveSprite
                // so walls still stop it.
                if (modeTimer >= 51 && modeTimer <= 52) {
                    player.moveBy(facingOffset(3072), 0);
                }
                if (modeTimer >= 53 && modeTimer <= 54) {
                    player.moveBy(facingOffset(768), 0);
                }
                if (modeTimer >= 13 && modeTimer < 44) {
                    player.moveBy(facingOffset(3840), 0);
                    int step = (modeTimer - 13 + 1) % 4;
                    SoundPlayer.play(0);
                    if (step == 0) {
                        target.setFlip(2);
                    } else if (step == 1) {
                        spawnEffect(MathUtil.random(0, 2) == 0 ? 2 : 3, target.fixedX, target.fixedY - 5120, MathUtil.random(0, 1) << 1);
                        spawnEffectTimed(7, target.x + MathUtil.random(-5, 5) << 8, target.y - 20 + MathUtil.random(-10, 10) << 8, 0, 3);
                        startFlash(3, 2);
                    } else if (step == 3) {
                        player.setFlip(2);
                    }
                }
                if (modeTimer >= 55 && modeTimer <= 59) {
                    world.moveSprite(player, -1, false);
                }
                if (modeTimer >= 78 && modeTimer < 82) {
                    spawnEffectTimed(6, target.x + MathUtil.random(-5, 5) << 8, target.y - 20 + MathUtil.random(-10, 10) << 8, 0, 3);
                    return;
                }
                return;
            case 18:
                // Move 18 steps the player down off the enemy below frame by frame, while the
                // target is thrown up at 2304 and falls under gravity on frames 8..13 and 23..26.
                switch (modeTimer) {
                    case 0:
                        player.anim = 2;
                        player.moveBy(0, -7168);
                        target.setAnimationFrame(4, 7);
                        break;
                    case 2:
                        player.anim = 4;
                        player.moveBy(0, 1280);
                        break;
                    case 6:
                        player.moveBy(0, -1280);
                        break;
                    case 7:
                        player.moveBy(facingOffset(-1792), -3328);
                        break;
                    case 8:
                        {
                            player.moveBy(facingOffset(-2560), 1024);
                            target.velocityY = -2304;
                            target.nextFrame();
                            break;
                        }
                    case 9:
                        player.moveBy(facingOffset(-4864), 1792);
                        break;
                    case 10:
                        player.moveBy(facingOffset(-768), 3584);
                        break;
                    case 11:
                        player.moveBy(facingOffset(-1024), 1536);
                        break;
                    case 12:
                        player.moveBy(facingOffset(-768), 2560);
                        break;
                    case 13:
                        player.anim = 12;
                        spawnEffect(0, player.fixedX, player.fixedY - 5120, 0);
                        spawnEffect(0, player.fixedX, player.fixedY - 5120, 2);
                        break;
                    case 15:
                        SoundPlayer.play(2);
                        break;
                    case 17:
                        spawnEffect(1, player.fixedX, player.fixedY - 5120, 0);
                        break;
                    case 25:
                        spawnEffect(2, target.fixedX, player.fixedY - 5120, 0);
                        startFlash(3, 2);
                        SoundPlayer.play(0);
                        break;
                    case 27:
                        // startFlash(1, 27) blacks out the layer for 28 frames.
                        startFlash(1, 27);
                        break;
                    case 28:
                        player.anim = 10;
                        break;
                    case 29:
                        setFacingSpeed(player, 768);
                        break;
                    case 40:
                        SoundPlayer.play(3);
                        player.anim = 6;
                        spawnEffect(4, player.fixedX, player.fixedY - 8960, player.facing);
                        break;
                    case 48:
                        player.anim = 4;
                        break;
                    case 52:
                        SoundPlayer.play(4);
                        player.anim = 12;
                        break;
                    case 62:
                        spawnEffectTimed(5, target.fixedX, target.fixedY - 7424, target.facing, 3);
                        break;
                    default:
                        break;
                }
                if (modeTimer >= 25 && modeTimer <= 26) {
                    player.moveBy(facingOffset(5120), 0);
                }
                if (modeTimer >= 27 && modeTimer <= 28) {
                    player.moveBy(facingOffset(768), 0);
                }
                if (modeTimer >= 52 && modeTimer < 56) {
                    spawnEffectTimed(6, target.x + MathUtil.random(-5, 5) << 8, target.y - 20 + MathUtil.random(-10, 10) << 8, 0, 3);
                }
                if (modeTimer >= 29 && modeTimer <= 33) {
                    world.moveSprite(player, -1, false);
                }
                if (modeTimer >= 8 && modeTimer <= 13 || modeTimer >= 23 && modeTimer <= 26) {
                    target.move();
                    target.animate();
                    target.velocityY += 512;
                    return;
                }
                return;
            case 19:
                {
                    // Move 19 uses world.sprites[7] as a prop: it is added to group 2 at frame 25,
                    // moved by hand and removed at 58. prop is fetched again each call, so setting
                    // it to null only skips prop.animate() on frame 58.
                    Sprite2 prop = world.sprites[7];
                    switch (modeTimer) {
                        case 0:
                            {
                                player.velocityX = facingOffset(-2048);
                                world.moveSprite(player, -1, false);
                                break;
                            }
                        case 1:
                            player.anim = 12;
                            spawnEffect(0, player.fixedX, player.fixedY - 5120, 0);
                            spawnEffect(0, player.fixedX, player.fixedY - 5120, 2);
                            break;
                        case 3:
                            SoundPlayer.play(2);
                            break;
                        case 5:
                            spawnEffect(1, player.fixedX, player.fixedY - 5120, 0);
                            break;
                        case 13:
                            SoundPlayer.play(0);
                            startFlash(3, 2);
                            target.setAnimationFrame(4, 0);
                            target.moveBy(0, -3072);
                            spawnEffect(3, target.fixedX, target.fixedY - 5120, target.facing);
                            break;
                        case 16:
                            player.anim = 8;
                            spawnEffect(0, player.fixedX, player.fixedY - 5120, 0);
                            spawnEffect(0, player.fixedX, player.fixedY - 5120, 2);
                            break;
                        case 25:
                            player.anim = 39;
                            target.velocityY = -2560;
                            prop.setPosition(player.fixedX + facingOffset(-3584), player.fixedY - 5376);
                            world.addSprite(2, prop);
                            break;
                        case 26:
                            prop.moveBy(0, -5376);
                            break;
                        case 27:
                            prop.moveBy(facingOffset(256), -1536);
                            break;
                        case 28:
                            prop.moveBy(facingOffset(1280), -1536);
                            break;
                        case 29:
                            // startFlash(4, 24) alternates white and black fills for 25 frames.
                            startFlash(4, 24);
                            prop.moveBy(facingOffset(3840), -1536);
                            break;
                        case 53:
                            target.setPosition(target.fixedX, target.fixedY);
                            prop.moveBy(facingOffset(768), 1280);
                            break;
                        case 54:
                            prop.moveBy(facingOffset(256), 1280);
                            break;
                        case 55:
                            prop.moveBy(0, 2048);
                            break;
                        case 56:
                            prop.moveBy(facingOffset(-768), 1280);
                            break;
                        case 57:
                            prop.moveBy(facingOffset(-1536), 1280);
                            break;
                        case 58:
                            SoundPlayer.play(3);
                            player.anim = 6;
                            spawnEffect(4, player.fixedX, player.fixedY - 8960, player.facing);
                            world.removeSprite(2, prop);
                            prop = null;
                            break;
                        case 66:
                            player.anim = 4;
                            break;
                        case 70:
                            player.anim = 14;
                            break;
                        default:
                            break;
                    }
                    if (prop != null) {
                        prop.animate();
                    }
                    if (modeTimer >= 25 && modeTimer <= 29 || modeTimer >= 53 && modeTimer <= 59) {
                        target.move();
                        target.animate();
                        target.animate();
                        target.velocityY += 512;
                    }
                    // From frame 29 to 52 the target shakes up to 2 pixels by writing x and y
                    // only; setPosition at frame 53 snaps it back to its << 8 position.
                    if (modeTimer >= 29 && modeTimer < 53) {
                        target.x = (short) (Fixed.toInt(target.fixedX) + MathUtil.random(-2, 2));
                        target.y = (short) (Fixed.toInt(target.fixedY) + MathUtil.random(-2, 2));
                        if (modeTimer % 2 == 0) {
                            spawnEffect(5, target.fixedX, target.fixedY - 6144, MathUtil.random(0, 1) << 1);
                        } else {
                            spawnEffectTimed(7, target.x + MathUtil.random(-10, 10) << 8, target.y - 20 + MathUtil.random(-10, 10) << 8, 0, 3);
                        }
                        SoundPlayer.play(0);
                    }
                    if (modeTimer > 70 && modeTimer < 80 && modeTimer % 3 == 0) {
                        break;
                    }
                    return;
                }
            default:
                return;
        }
        // Shared hit spark on the target for the moves that break out of the switch above.
        spawnEffectTimed(5, target.fixedX, target.fixedY - 7424, target.facing, 3);
    }

}
