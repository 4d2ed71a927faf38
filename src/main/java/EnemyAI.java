import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EnemyAI implements Behavior {
	private static final int bodyFlagA = MathUtil.viewX;
	private static final int originY = MathUtil.viewY;
	private static final int screenHeight = MathUtil.screenHeight;
	private byte phase;
	private byte[][] animFrames;
	private Image sprite;
	private byte[] levelData;
	private byte[] visited = new byte[31];
	private short speed;
	private byte cellX;
	private byte cellY;
	private short[] thresholds = {9, 9, 12, 12, 24, 30, 42, 50, 50, 55, 56, 60, 61, 62, 63, 64};
	private byte mode3;
	private byte doorX = -1;
	private byte lastState = -1;
	private boolean active = false;
	private byte bonusLevel;
	private byte levelIndex = -1;
	private byte aggression;
	private byte moveDir;
	private byte aimTick = 0;
	private byte mode;
	public byte mode2 = 0;
	public byte hintState = 0;
	public int score;
	private short ammo;
	private byte ammo2;
	private byte colIndex;
	private int backgroundColor = -1015809;
	private int itemMask;
	private byte[][] tileMap;
	public byte direction;
	public byte difficulty;
	private byte actionPending;
	private byte jumpTimer;
	private byte damageTimer;
	private byte bossSpeed;
	private byte velocityY;
	private byte actionTick;
	private byte baseX;
	private Sprite2 player;
	private byte boost;
	private byte targetIndex;
	private boolean fireHeld;
	private int keysHeld;
	private int mapCounter;
	private Sprite2 target;
	private Sprite2 portal;
	private Sprite2 boss;
	private byte extraCount;
	private Sprite2[] hazards;
	private byte selectedPieceIndex;
	private Sprite2 cursor;
	private Stage world;
	private short cameraPosX;
	private short cameraPosY;
	private Vector stateHistory;
	private boolean restarting;
	private Hud hud;
	public Menu menu;

	public EnemyAI() {
		this.phase = (byte) 0;
		this.tileMap = new byte[][]{{0, 1}, {0, 1}, {0, 1}, {30, 2}, {35, 3}, {40, 4}, {44, 4}, {20, 2}};
		this.direction = (byte) 0;
		this.jumpTimer = (byte) 0;
		this.velocityY = (byte) 0;
		this.actionTick = (byte) -1;
		this.mapCounter = 0;
		this.hazards = new Sprite2[5];
		this.stateHistory = new Vector();
		this.restarting = false;
		MathUtil.paused = false;
		this.world = new Stage();
		this.world.initScriptState(this.thresholds, null);
		this.bonusLevel = Input.getByte(2);
		this.cursor = new Sprite2();
		this.cursor.graphic = new Sprite();
		this.cursor.graphic.append(0, 1, new byte[]{0, 0, 1, 1});
		this.cursor.graphic.append(0, 2, new byte[]{0, 0, 1, 1});
		this.loadSettings();

	}

	@Override
	public final void handleEvent(int event) {
		if (this.menu != null) {
			this.menu.handleEvent(event);
		}
	}

	private final void saveState() {
		for (int i = this.stateHistory.size() - 1; i >= 0; --i) {
			if (((long[]) this.stateHistory.elementAt(i))[0] == this.levelIndex) {
				this.stateHistory.removeElementAt(i);
				break;
			}
		}
		if (this.stateHistory.size() >= 4) {
			this.stateHistory.removeElementAt(0);
		}
		final Sprite2[] sprites;
		final long[] array;
		(array = new long[(sprites = this.world.spriteGroups[1]).length + 1])[0] = this.levelIndex;
		for (int i = sprites.length; i >= 1; --i) {
			final Sprite2 sprite;
			if ((sprite = sprites[i - 1]).kind != 13) {
				// state word, rank, two flags and the position packed into one long
				array[i] = (sprite.stateWords[0] | (long) ((sprite.rank & 0x3F) << 16) | (MathUtil.testBit(sprite.stateBits[0], 256) ? 4194304 : 0)
						| ((sprite.facing == 2) ? 8388608 : 0) | sprite.posY * 16777216L | sprite.posX * 1099511627776L);
			}
		}
		this.stateHistory.addElement(array);
	}

	private final void restoreState() {
		for (int n = this.stateHistory.size() - 1; n >= 0; --n) {
			final long[] array;
			if ((array = (long[]) this.stateHistory.elementAt(n))[0] == this.levelIndex) {
				final Sprite2[] sprites;
				for (int i = (sprites = this.world.spriteGroups[1]).length; i >= 1; --i) {
					final Sprite2 sprite = sprites[i - 1];
					final long n2 = array[i];
					sprite.stateWords[0] = (short) (n2 & 0xFFL);
					sprite.rank = (byte) (n2 >> 16 & 0x3FL);
					if (MathUtil.testBit((int) n2, 4194304)) {
						sprite.timer = 10;
						this.setFlags(sprite, 256);
						sprite.setBits(2, 8);
						if (MathUtil.testBit((int) n2, 8388608) ? (sprite.facing == 6) : (sprite.facing == 2)) {
							sprite.setAction(2);
						}
					}
					sprite.setPosition((short) (int) (n2 / 1099511627776L) << 8, (short) (int) (n2 / 16777216L) << 8);
				}
				return;
			}
		}
	}

	private void saveSettings() {
		MathUtil.writeShort(Input.saveData, 39, this.ammo);
		Input.setByte(41, this.colIndex);
		Input.setByte(1, this.ammo2);
		Input.setByte(2, this.levelIndex);
		Input.setByte(34, this.itemMask);
		Input.setByte(0, this.backgroundColor >>> 12);
		int n = 0;
		for (int i = 0; i < this.thresholds.length; ++i) {
			n |= ((this.thresholds[i] < 0) ? (1 << 31 - i) : 0);
		}
		MathUtil.writeInt(Input.saveData, 35, n);
		System.arraycopy(this.visited, 0, Input.saveData, 3, 31);
		Input.commit();
	}

	private void loadSettings() {
		this.stateHistory.removeAllElements();
		this.ammo = MathUtil.readShort(Input.saveData, 39);
		this.colIndex = Input.getByte(41);
		this.ammo2 = Input.getByte(1);
		this.backgroundColor = Input.getByte(0) << 12;
		this.itemMask = (0xFFFFFF00 | (Input.getByte(34) & 0xFF));
		this.hintState = 0;
		this.boost = (byte) 20;
		final int int1 = MathUtil.readInt(Input.saveData, 35);
		for (int i = 0; i < this.thresholds.length; ++i) {
			this.thresholds[i] = (short) MathUtil.copyBit(this.thresholds[i], MathUtil.testBit(int1, 1 << 31 - i), 32768);
		}
		System.arraycopy(Input.saveData, 3, this.visited, 0, 31);
		this.restarting = false;
	}

	public final void tick() {
		if (this.menu != null) {
			this.menu.tick();
		}

	}

	private final void resetLevel() {
		this.saveCameraPosition();
		for (int i = this.hazards.length - 1; i >= 0; --i) {
			this.hazards[i] = null;
		}

		this.world.unloadScript();
		this.mode3 = -1;
		this.boss = null;
		this.player = null;
		this.portal = null;
		this.fireHeld = false;

	}

	private final boolean tryEnterDoor() {
		if (MathUtil.testBit(this.player.stateBits[0], 2097152)) {
			return false;
		}
		for (int i = this.animFrames.length - 1; i >= 0; --i) {
			if (Sprite2.overlapsArea(this.player, 0, this.animFrames[i][0] * this.world.tileWidth, this.animFrames[i][1] * this.world.tileHeight,
					this.animFrames[i][2] * this.world.tileWidth, this.animFrames[i][3] * this.world.tileHeight)) {
				this.bonusLevel = this.animFrames[i][4];
				this.saveState();
				if (this.animFrames[i].length > 5) {
					this.doorX = this.animFrames[i][5];
					this.lastState = this.animFrames[i][6];
					this.active = (this.animFrames[i][7] == -1);
				} else {
					this.lastState = (this.doorX = (byte) -1);
				}
				Input.setEvent(-1);
				Input.clearEvent(0);
				return true;
			}
		}
		return false;
	}

	private final void placeCamera() {
		this.world.addLayer();
		this.world.layers[0].setSize(176, EnemyAI.screenHeight - 21);
		this.world.layers[0].setOrigin(EnemyAI.bodyFlagA, EnemyAI.originY);
		this.world.layers[0].scrollTo(this.cameraPosX, this.cameraPosY);

	}

	private final void saveCameraPosition() {
		if (this.world.layers.length > 0) {
			this.cameraPosX = this.world.layers[0].scrollX;
			this.cameraPosY = this.world.layers[0].scrollY;

			this.world.clearLayers();
		}
	}

	private final void loadLevel() {
		resetLevel();
		levelIndex = this.bonusLevel;
		MathUtil.loadPak("/mmap.pak");
		final byte[][][] tiles = MathUtil.parseTiles(MathUtil.readChunk(0));
		animFrames = tiles[levelIndex];
		final byte[][] rows = MathUtil.parseRows(MathUtil.readChunk(1));
		MathUtil.closePak();
		levelData = rows[levelIndex];
		this.speed = 0;
		for (int i = 0; i < levelIndex; i++) {
			speed = (short) (speed + (rows[i][2] * rows[i][3]));
		}
		int j = speed;
		for (int i = levelIndex; i < rows.length; i++) {
			j += (rows[i][2] * rows[i][3]);
		}
		// explored share of the whole map, mapped to 40..80
		int visited = 0;
		for (int i = 0; i < j; i++) {
			if (MathUtil.testBit(this.visited[i >>> 3], 128 >> (i & 7))) {
				visited++;
			}
		}
		aggression = (byte) (40 + (visited * 40 / j));
		bonusLevel = -10;
		world.spawnSprites(world.loadMap(levelIndex));
		
		player = world.spriteGroups[2][0];
		if (player != null) {
			player.timer = 0;
			if (doorX >= 0) {
				player.setPosition(doorX * world.tileWidth + (world.tileWidth >> 1) << 8,
						(lastState + 1) * world.tileHeight - (player.graphic.getY(0) + player.graphic.getHeight(0)) << 8);
				if (active) {
					player.setAction(2);
				}
			}
			if (this.restarting && levelIndex != 0) {
				this.player.setAction(2);
			}
		}

		if (this.restarting) {
			this.loadSettings();
		} else {
			this.restoreState();
		}
		
		System.arraycopy(this.world.sprites, 44, this.hazards, 0, this.hazards.length);
		this.boss = this.world.sprites[6];
		if (this.boss != null) {
			this.boss.setPosition(EnemyAI.bodyFlagA + 88 << 8, EnemyAI.originY + EnemyAI.screenHeight << 8);
		}
		this.portal = this.world.sprites[1];
		if (this.portal != null) {
			this.portal.hidden = false;
			this.portal.state = 0;
			this.world.addSprite(4, this.portal);
		}
		this.bossSpeed = 0;
		this.actionPending = 0;
		this.findTargetIndex();
		this.placeCamera();
		this.world.layers[0].centerOn(this.player.posX + ((this.player.facing == 2) ? 44 : -44), this.player.posY - this.world.tileHeight);
		this.updateSprites();
	}

	private final boolean handleMenuInput() {
		if (this.phase > 0) {
			MathUtil.paused = false;
			switch (this.phase) {
			case 1: {
				int update = -1;
				if (Input.isPressed(131072) && this.menu.mode == 1 && this.menu.index == 0) {
					this.phase = 0;
					this.menu = null;
				} else {
					update = this.menu.update();
				}
				if (update == 14) {
					this.phase = 0;
					this.menu = null;
				} else if (update == 15) {
					this.phase = 0;
					Input.setAction(2);
				} else if (update == 16) {
					Input.clearEvent(0);
					this.phase = 0;
					this.menu = null;
					this.bonusLevel = Input.getByte(2);
					this.aimTick = 0;
					this.restarting = true;
					this.doorX = -1;
				}
				return true;
			}
			case 2: {
				if (this.actionPending == 1) {
					if (Input.isPressed(65536)) {
						this.phase = 0;
						this.bonusLevel = Input.getByte(2);
						Input.clearEvent(0);
						this.restarting = true;
						this.doorX = -1;
						return true;
					}
					if (Input.isPressed(131072)) {
						Input.setAction(0);
						return true;
					}
				}
				break;
			}
			}
		} else {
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
			if (Input.isPressed(65536)) {
				this.phase = 1;
				this.menu = new Menu(false);
				Input.setEvent(-2);
				return true;
			}
		}
		return false;
	}

	public final void update() {
		if (this.handleMenuInput()) {
			return;
		}
		if (this.fireHeld) {
			final Sprite2 ghost;
			(ghost = this.player.spawnCopy()).kind = -1;
			ghost.substate = (byte) (this.player.substate - 1);
			if (this.world.spriteGroups[6].length >= 4) {
				this.world.removeSpriteAt(6, 0);
			}
			this.world.addSprite(6, ghost);
		} else if (this.world.spriteGroups[6].length > 0) {
			this.world.removeSpriteAt(6, 0);
		}
		// trail copies blink: every other one is shown while firing
		for (int i = this.world.spriteGroups[6].length - 1; i >= 0; --i) {
			final Sprite2 ghost;
			final boolean hidden;
			if (i != 0 && (MathUtil.testBit(this.world.spriteGroups[6].length - i, 1) ? this.fireHeld : !this.fireHeld)) {
				ghost = this.world.spriteGroups[6][i];
				hidden = false;
			} else {
				ghost = this.world.spriteGroups[6][i];
				hidden = true;
			}
			ghost.hidden = hidden;
		}
		this.decayJitter();
		if (this.actionTick >= 0) {
			++this.actionTick;
			if (this.actionTick > 5) {
				this.actionTick = -1;
			}
		}
		if (this.aimTick != -1) {
			this.moveDir = this.aimTick;
			this.aimTick = -1;
			this.mode = 0;
			switch (this.moveDir) {
			case 0: {
				this.hud = null;
				break;
			}
			case 1: {
				this.fireHeld = false;
				this.player.substate = 4;
				this.player.velocityX = 0;
				this.player.velocityY = 0;
				this.player.setPosition(this.target.baseX,
						this.target.posY + this.target.graphic.getHeight(0) + this.target.graphic.getY(0) - this.player.graphic.getHeight(0)
								- this.player.graphic.getY(0)
								<< 8);
				this.player.setDirection(this.targetIndex);
				this.player.state = -1;
				this.target.velocityX = 0;
				this.target.velocityY = 0;
				clearFlags(this.target, -513);
				this.addFlags(this.target, 256);
				break;
			}
			case 2: {
				this.selectedPieceIndex = (byte) this.world.getRegister(0, 13);
				if (this.selectedPieceIndex >= 0) {
					if (this.selectedPieceIndex >= this.hazards.length) {
						this.hazards[this.hazards.length - 1].extra = (byte) (this.selectedPieceIndex - this.hazards.length + 1);
						this.selectedPieceIndex = (byte) (this.hazards.length - 1);
					}
					this.hazards[this.selectedPieceIndex].slot = (byte) this.world.getRegister(0, 14);
				}
				(this.hud = new Hud(1, 156, MathUtil.HUD_Y, -1, 0, 0, 2))
						.params[3] = 262176;
				this.hud.setText(this.world.getString(0, 1));
				break;
			}
			case 3: {
				(this.hud = new Hud(2, 156, EnemyAI.screenHeight - 10, -1, 0, 0, 0)).setText(this.world.getString(0, 2));
				break;
			}
			case 7: {
				this.jumpTimer = (byte) 3;
				(this.hud = new Hud(1, 156, MathUtil.HUD_Y, -1, 0, 0, 2)).params[3] = -1;
				this.hud.setText(this.world.getString(2, 13));
				this.selectedPieceIndex = -1;
				break;
			}
			case 8: {
				this.phase = 3;
				this.saveCameraPosition();
				int cell = 0;
				MathUtil.loadPak("/mmap.pak");
				final byte[][][] parseTiles = MathUtil.parseTiles(MathUtil.readChunk(0));
				final byte[][] parseRows = MathUtil.parseRows(MathUtil.readChunk(1));
				int gridCount = 0;
				for (int room = 0; room < parseRows.length; room++) {
					gridCount += parseRows[room][2] * parseRows[room][3];
				}
				new StringBuffer("mini map grid count: ").append(gridCount).toString();
				MathUtil.closePak();
				this.sprite = Image.createImage(169, 153);
				final Graphics graphics;
				MathUtil.fillRect(graphics = this.sprite.getGraphics(), 0, 0, 169, 153, -16777216);
				for (int room = 0; room < parseRows.length; room++) {
					// door marks of this room: cell x, cell y, then the rectangle inside the cell
					byte[] doorMarks = new byte[0];
					for (int d = parseTiles[room].length - 1; d >= 0; d--) {
						final byte[] door = parseTiles[room][d];
						final int length = doorMarks.length;
						final byte[] mark;
						if (door[0] < 0) {
							doorMarks = MathUtil.growArray(doorMarks, length, 6);
							mark = new byte[]{parseRows[room][0], (byte) (parseRows[room][1] + door[1] / 12), 0, 3, 1, 3};
						} else if (door[0] / 12 >= parseRows[room][2]) {
							doorMarks = MathUtil.growArray(doorMarks, length, 6);
							mark = new byte[]{(byte) (parseRows[room][0] + parseRows[room][2] - 1),
									(byte) (parseRows[room][1] + door[1] / 12), 8, 3, 1, 3};
						} else if (door[1] < 0) {
							doorMarks = MathUtil.growArray(doorMarks, length, 6);
							mark = new byte[]{(byte) (parseRows[room][0] + door[0] / 12), parseRows[room][1], 3, 0, 3, 1};
						} else if (door[1] / 12 >= parseRows[room][3]) {
							doorMarks = MathUtil.growArray(doorMarks, length, 6);
							mark = new byte[]{(byte) (parseRows[room][0] + door[0] / 12),
									(byte) (parseRows[room][1] + parseRows[room][3] - 1), 3, 8, 3, 1};
						} else {
							continue;
						}
						System.arraycopy(mark, 0, doorMarks, length, 6);
					}
					for (int row = parseRows[room][1]; row < parseRows[room][1] + parseRows[room][3]; row++) {
						for (int col = parseRows[room][0]; col < parseRows[room][0] + parseRows[room][2]; col++) {
							if (MathUtil.testBit(this.visited[cell >> 3], 128 >> (cell & 7))) {
								MathUtil.fillRect(graphics, col * 8, row * 8, 9, 9,
										parseRows[room].length <= 4 ? -16776961
										: parseRows[room][4] == 0 ? -65536 : parseRows[room][4] == 1 ? -16711936 : -33024);
								if (col == parseRows[room][0]) {
									MathUtil.fillRect(graphics, col * 8, row * 8, 1, 9, -256);
								}
								if (col == parseRows[room][0] + parseRows[room][2] - 1) {
									MathUtil.fillRect(graphics, (col + 1) * 8, row * 8, 1, 9, -256);
								}
								if (row == parseRows[room][1]) {
									MathUtil.fillRect(graphics, col * 8, row * 8, 9, 1, -256);
								}
								if (row == parseRows[room][1] + parseRows[room][3] - 1) {
									MathUtil.fillRect(graphics, col * 8, (row + 1) * 8, 9, 1, -256);
								}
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
				this.world.sprites[5].setPosition((this.cellX + parseRows[this.levelIndex][0]) * 8 + 4 << 8,
						(this.cellY + parseRows[this.levelIndex][1]) * 8 + 4 << 8);
				break;
			}
			}
		}
		switch (this.moveDir) {
		case 0: {
			this.target = null;
			if (Input.isPressed(128)) {
				this.aimTick = 8;
				return;
			}
			if (this.bonusLevel >= -2) {
				this.loadLevel();
				return;
			}
			if (this.tryEnterDoor()) {
				return;
			}
			if (this.updateChoice()) {
				return;
			}
			if (this.mode2 != 2 && Input.isPressed(262176) && (targetIndex = this.findTarget()) != -1) {
				this.aimTick = 1;
				this.jumpTimer = (byte) 3;
				if (this.player.posY <= 80) {
					this.velocityY = (byte) 1;
				}
				this.addFlags(this.target, 512);
				return;
			}
			break;
		}
		case 1: {
			for (int n15 = this.world.spriteGroups[7].length - 1; n15 >= 0; --n15) {
				this.updateDeath(this.world.spriteGroups[7][n15]);
			}
			if (--this.player.cooldown <= 0 && this.mode > 0 && this.player.isReady()) {
				this.player.timer = 27;
				this.aimTick = 0;
				this.jumpTimer = (byte) 2;
				this.target.timer = 5;
			}
			this.updateState();
			this.updateAim(this.portal);
			break;
		}
		case 2: {
			if (this.actionPending == 1 && this.hud.isDone()) {
				this.world.consumeSprites();
				if (this.world.getRegister(0, 2) > 0) {
					this.aimTick = 2;
				} else {
					this.aimTick = 0;
					if (this.world.getRegister(0, 2) == 0) {
						this.jumpTimer = (byte) 2;
					}
				}
			}
			Input.consume();
			break;
		}
		case 3: {
			if (this.hud.isDone() || Input.isPressed(1)) {
				if ((this.world.getRegister(0, 1) & 0xF000) == 0x9000) {
					Input.waiting = false;
					Input.setAction(2);
					break;
				}
				this.aimTick = 0;
				break;
			} else {
				break;
			}
		}
		case 7: {
			if (this.actionPending != 1 || !this.hud.isDone()) {
				Input.consume();
				break;
			}
			int n16;
			if ((n16 = this.world.getRegister(2, 0)) < 8) {
				this.itemMask |= 1 << this.world.getRegister(2, 0);
			} else if (n16 < 13 && this.ammo >= this.tileMap[n16 - 8 + 3][0]) {
				if (Input.isPressed(262176)) {
					this.ammo -= this.tileMap[n16 - 8 + 3][0];
					this.backgroundColor |= 1 << n16 - 8 + 15;
				}
			}
			this.jumpTimer = (byte) 2;
			this.aimTick = 0;
			this.world.unloadScript();
			if (this.mode3 >= 0) {
				this.world.loadScript((this.mode3));
			}
			Input.consume();
			break;
		}
		case 8: {
			this.world.sprites[5].animate();
			if (Input.isPressed(458912)) {
				this.sprite = null;
				this.placeCamera();
				this.world.layers[0].scrollTo(this.cameraPosX, this.cameraPosY);
				this.moveDir = 0;
				this.phase = -1;
			}
			return;
		}
		}
		
		if (this.moveDir != 1) {
			this.updateSprites();
			this.advanceState();
			this.updateRenderFlags();
		}
		this.updateBossState();
		++this.mode;
		if (this.player != null) {
			if (this.world.layers[0].pending.length > 0) {
				this.world.layers[0].flush();
				return;
			}
			if (this.moveDir == 1) {
				this.world.layers[0].follow(this.player.posX, this.player.posY - this.world.tileHeight * 3);
			} else if (this.player.state == 8) {
				this.world.layers[0].follow(this.player.posX, this.player.posY - this.world.tileHeight);
			} else if (this.player.state == 26) {
				this.world.layers[0].centerOn(this.world.sprites[2].posX, this.world.sprites[2].posY);
				return;
			} else {
				this.world.layers[0].follow(this.player.posX + ((this.player.facing == 2) ? 44 : -44), this.player.posY - this.world.tileHeight);
			}
		}
	}
}
