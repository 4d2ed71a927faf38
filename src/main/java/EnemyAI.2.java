import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EnemyAI implements Behavior {
    // ── Display / layout constants ────────────────────────────────────────────
    private static final int SCREEN_W = MathUtil.originX;
    private static final int SCREEN_H = MathUtil.viewHeight;
    private static final int HEADER_H = MathUtil.originY;

    // ── State ─────────────────────────────────────────────────────────────────
    private byte phase = 0;
    private Image sprite;
    private short speed;
    // Level index of each script; bit 0x8000 marks a script that has finished
    private short[] thresholds = {9, 9, 12, 12, 24, 30, 42, 50, 50, 55, 56, 60, 61, 62, 63, 64};
    private byte mode3;             // index of the active script, -1 if none
    private byte lastState = -1;
    private boolean active = false;
    private byte mode;
    private byte levelIndex = -1;
    private byte moveDir;
    private byte aimTick = 0;
    public byte mode2 = 0;
    public int score;
    private short ammo;
    private byte ammo2;
    private byte colIndex;
    private int backgroundColor = -1015809;
    private int counter;
    public byte direction;
    public byte difficulty;
    private byte actionPending;
    private byte velocityY;
    private byte bossSpeed;
    private byte barLayout;         // 0 = bars at top and bottom, else at left and right
    private byte actionTick;
    private byte baseX;

    // ── Game objects ──────────────────────────────────────────────────────────
    private Sprite2 hero;
    private byte boost;
    private Sprite2 highlight;
    private Sprite2 portal;
    private Sprite2 boss;
    private byte extraCount;
    private Sprite2[] hazards;
    private byte selectedPieceIndex;
    private Stage world;
    private Hud hud;
    public Menu menu;

    public final void paint(Graphics g) {
        Input.fillScreen(g, 0xFF000000);

        switch (moveDir) {
            case 1: {
                Cell layer0 = world.layers[0];
                if (direction == 0) {
                    world.render(g);
                } else {
                    // Draw only sprite groups 1, 2 and 7, with the first layer hidden
                    Sprite2[][] save = world.spriteGroups;
                    world.spriteGroups = new Sprite2[10][0];
                    world.spriteGroups[1] = new Sprite2[]{highlight};
                    world.spriteGroups[2] = new Sprite2[save[2].length];
                    world.spriteGroups[7] = new Sprite2[save[7].length];
                    System.arraycopy(save[2], 0, world.spriteGroups[2], 0, save[2].length);
                    System.arraycopy(save[7], 0, world.spriteGroups[7], 0, save[7].length);

                    // Fill the first layer's area with black or white
                    MathUtil.fillRect(g, layer0.x, layer0.y, layer0.width, layer0.height,
                            (direction == 2 || (direction == 3 && difficulty == 2))
                                    || (direction == (byte) 4 && (difficulty & 1) == 0) ? 0xFFFFFFFF : 0xFF000000);
                    world.layers[0].visible = false;
                    world.render(g);
                    world.layers[0].visible = true;
                    world.spriteGroups = save;
                }
                break;
            }
            case 3:
                hud.draw(g, 10 + SCREEN_W, 5 + HEADER_H);
                break;
            case 8:
                MathUtil.drawImageBox(g, sprite, SCREEN_W, HEADER_H, 176, SCREEN_H, 0, 3);
                world.sprites[5].draw(g, 3 + SCREEN_W,
                        HEADER_H + (SCREEN_H - 0x99 >> 1));
                break;
            default:
                world.render(g);
                break;
        }

        // Draw a dotted line from the portal towards the hero
        if (world.sprites != null && portal != null && portal.visible) {
            final int LAYER_OX = world.layerPixelX(portal.posX, 0);
            final int LAYER_OY = world.layerPixelY(portal.posY, 0);
            final int TRAIL_FRAME = 1;
            int ly = hero.fixedY + (hero.box.size(0) - 2 << 8);
            int dist = Fixed.sqrt(Fixed.mul(hero.fixedX - portal.fixedX, hero.fixedX - portal.fixedX) + Fixed.mul(ly - portal.fixedY, ly - portal.fixedY));
            int angle = Fixed.atan2(hero.fixedX - portal.fixedX, hero.fixedY + (hero.box.size(0) - 2 << 8) - portal.fixedY);
            int sy = Fixed.sin(angle);
            int cy = Fixed.cos(angle);
            for (int step = 0; step < dist; step += 1 << 10) {
                MathUtil.drawImage(g, portal.sheet.frame(TRAIL_FRAME),
                        LAYER_OX + Fixed.toInt(Fixed.mul(step, sy)) - 1,
                        LAYER_OY + Fixed.toInt(Fixed.mul(step, cy)) - 1, 0);
            }
        }

        // Black bars at top and bottom, or at left and right
        if (barLayout == 0) {
            MathUtil.fillRect(g, SCREEN_W, HEADER_H, 176, bossSpeed, 0xFF000000);
            MathUtil.fillRect(g, SCREEN_W, HEADER_H + SCREEN_H - bossSpeed, 176, bossSpeed, 0xFF000000);
        } else {
            MathUtil.fillRect(g, SCREEN_W, HEADER_H, bossSpeed, SCREEN_H, 0xFF000000);
            MathUtil.fillRect(g, SCREEN_W + 176 - bossSpeed, HEADER_H, bossSpeed, SCREEN_H, 0xFF000000);
        }

        if ((moveDir == 2 || moveDir == 7) && actionPending == 1) {
            world.sprites[39].draw(g, SCREEN_W + 88, HEADER_H + SCREEN_H);
            hud.draw(g, 10 + SCREEN_W, HEADER_H + SCREEN_H -
                    (33 + hud.height >> 1));
            if (selectedPieceIndex >= 0) {
                hazards[selectedPieceIndex].draw(g,
                        hazards[selectedPieceIndex].facing == 0
                                ? SCREEN_W
                                : SCREEN_W + 176,
                        HEADER_H + SCREEN_H - 33);
            }
        }

        if (boss != null && moveDir != 8) {
            boss.setAnimation(0);
            boss.draw(g, 0, 0);

            boss.setAnimationFrame(1, mode2);
            boss.draw(g, 0, 0);

            MathUtil.drawNumber(g, world.sprites[3].sheet, '0', 1,
                    String.valueOf(ammo), boss.posX + 28, boss.posY - 12, 1, 1, 0x14);

            // Frame of animation 2, shown from the bottom up to boost twentieths of its height
            if (boost > 0) {
                boss.setAnimation(2);
                byte meterFrame = boss.frameTiles[boss.frames[boss.animations[2][0] & 0xFF][0]];
                int[] mbox = boss.bounds();
                int meterMax = mbox[3];
                int h = (boost * meterMax) / 20;
                MathUtil.drawRegion(g, boss.sheet.frame(meterFrame),
                        0, mbox[3] - h, mbox[2], h,
                        boss.posX + mbox[0], boss.posY + mbox[1] + mbox[3] - h);
            }

            if (extraCount > 0) {
                boss.setAnimationFrame(3, extraCount - 1);
                boss.draw(g, 0, 0);
            }

            if (colIndex > 1) {
                MathUtil.drawNumber(g, world.sprites[3].sheet, '0', 1,
                        String.valueOf(colIndex),
                        boss.posX - 23, boss.posY - 6, 1, 1, 0x28);
            }

            if (ammo2 > 1) {
                MathUtil.drawNumber(g, world.sprites[3].sheet, '0', 1,
                        String.valueOf(ammo2),
                        boss.posX + 5, boss.posY - 6, 1, 1, 0x28);
            }

            // Square around slot baseX, growing with actionTick
            if (actionTick >= 0) {
                MathUtil.drawRect(g,
                        boss.posX - 34 + baseX * 14 - actionTick,
                        boss.posY - 17 - actionTick,
                        12 + (actionTick << 1), 12 + (actionTick << 1),
                        1, -256);
            }
        }

        if (MathUtil.showOverlay) {
            world.sprites[4].sheet.drawBox(g, 3,
                    SCREEN_W + 1, HEADER_H,
                    174, SCREEN_H - 1,
                    0, 0x28);
            return;
        }
        if (phase > 0) {
            switch (phase) {
                case 1:
                    menu.draw(g);
                    return;
                case 2: {
                    if (actionPending == 1) {
                        world.sprites[4].sheet.drawBox(g, 7,
                                SCREEN_W + 1, HEADER_H,
                                174, SCREEN_H - 1,
                                0, 0x24);
                        world.sprites[4].sheet.drawBox(g, 5,
                                SCREEN_W + 1, HEADER_H,
                                174, SCREEN_H - 1,
                                0, 0x28);
                    }
                    break;
                }
            }
        }
    }

    // Loads the first script whose entry in thresholds equals levelIndex.
    private final void findTargetIndex() {
        for (int i = 0; i < thresholds.length; i++) {
            if (thresholds[i] == levelIndex) {
                mode3 = (byte) i;
                world.loadScript(i);
                return;
            }
        }
        mode3 = -1;
    }

    // Runs one step of the active script. Returns true when register (0, 2) holds 1 or 2.
    // Once the script has finished, its entry is flagged with 0x8000 and the next
    // matching script is loaded.
    private final boolean updateChoice() {
        if (world.scripts != null) {
            world.runScript();
            velocityY = world.getRegister(0, 2) == 0 ? (byte) 2 : (byte) 3;
            switch (world.getRegister(0, 2)) {
                case 1:
                    aimTick = 3;
                    return true;
                case 2:
                    aimTick = 2;
                    velocityY = 3;
                    return true;
            }
            if (world.scripts == null) {
                thresholds[mode3] = (short) (thresholds[mode3] | 32768);
                findTargetIndex();
            }
        }
        return false;
    }

}
