import javax.microedition.lcdui.Image;

public final class EnemyAI implements Behavior {

    private static final int BASE_VALUE;
    private Image sprite;
    private short speed;
    private byte cellX;
    private byte cellY;
    private short[] thresholds = {9, 9, 12, 12, 24, 30, 42, 50, 50, 55, 56, 60, 61, 62, 63, 64};
    private byte mode3;
    private byte doorX = -1;
    private boolean active = false;
    private byte aggression;
    public byte alertLevel = 0;
    public byte nextAlertLevel = 0;
    public int alertTimer;
    private byte primaryCount;
    private byte secondaryCount;
    private int unlockedMoves = -1015809;
    private int itemFlags;
    public byte hint;
    public byte hintTimer;
    private byte counter;
    private byte subCounter;
    private byte cursor;
    private byte selection;
    private byte phase;
    private byte subPhase;
    private byte variant;
    private Sprite2 player;
    private Sprite2 target;
    private Sprite2 hudSprite;
    private byte hudIcons;
    private Sprite2 probe;
    private Stage stage;

    static {
        BASE_VALUE = MathUtil.BASE_VALUE;
    }

    private final void updateEnemy(Sprite2 enemy) {
        if (enemy.delay > 0) {
            enemy.delay--;
            return;
        }
        if (enemy.nextState != -1) {
            enemy.state = enemy.nextState;
            enemy.nextState = -1;
            enemy.stateTimer = 0;
            switch (enemy.state) {
                case 0:
                    enemy.routeFlags &= 0x3f;
                    enemy.anchors[0] = enemy.x;
                    launchSprite(enemy);
                    if (MathUtil.hasFlag(enemy.routeFlags, 32)) {
                        enemy.nextState = 12;
                    } else if (MathUtil.hasFlag(enemy.routeFlags, 4)) {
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
                    enemy.counters[1] = 0;
                    if (enemy.heading == 2 ? enemy.x > this.player.x : enemy.x < this.player.x) {
                        enemy.turn(2);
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
                    enemy.velocityX = enemy.heading == 2 ? -4096 : 4096;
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
                    setState(1);
                    spawnEffect(10, enemy.fixedX, enemy.fixedY, 0);
                    break;
                case 7:
                    if (enemy.heading == this.player.heading) {
                        enemy.turn(2);
                    }
                    spawnEffectTimed(5, enemy.fixedX, enemy.fixedY - 7424, enemy.facing, 3);
                    SoundPlayer.play(0);
                    if (--enemy.counters[0] < -9) {
                        enemy.nextState = 5;
                        return;
                    }
                    enemy.velocityX = enemy.heading == 2 ? -Fixed.fromMilli(2, 500) : Fixed.fromMilli(2, 500);
                    setFlags(enemy, 160);
                    enemy.setAnimation(3);
                    this.stage.applyMovement(enemy, -1, false);
                    break;
                case 8:
                    enemy.velocityX = enemy.heading == 2 ? -4096 : 4096;
                    setFlags(enemy, 224);
                    enemy.setAnimation(7);
                    SoundPlayer.play(1);
                    spawnEffect(9, enemy.fixedX, enemy.fixedY - 6400, enemy.facing);
                    break;
                case 11:
                    setFlags(enemy, 80);
                    enemy.velocityX = 0;
                    if (enemy.routeFlags == 0) {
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
                        if (MathUtil.hasFlag(enemy.routeFlags, 16)) {
                            enemy.anchors[0] = (short) (enemy.x + 64);
                        } else if (MathUtil.hasFlag(enemy.routeFlags, 8)) {
                            enemy.anchors[0] = (short) (enemy.x + 32);
                        } else {
                            enemy.anchors[0] = enemy.x;
                        }
                    } else if (MathUtil.hasFlag(enemy.routeFlags, 1)) {
                        enemy.anchors[0] = (short) (enemy.x - 64);
                    } else if (MathUtil.hasFlag(enemy.routeFlags, 2)) {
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
                if (!this.stage.collidesWithTiles(enemy, 3, 7, true)) {
                    enemy.velocityX = 0;
                    enemy.nextState = 11;
                    break;
                }
                this.stage.applyMovement(enemy, -1, false);
                if (enemy.velocityX == 0) {
                    enemy.nextState = 11;
                } else {
                    int i = (enemy.x - enemy.anchors[0] + 96) / 32 - 3;
                    if (enemy.heading == 2 ? i >= -4 && !MathUtil.hasFlag(enemy.routeFlags, 63 >> (6 - (2 - i)))
                            : i <= 2 && !MathUtil.hasFlag(enemy.routeFlags, 63 << (2 - i))) {
                        enemy.nextState = 11;
                        enemy.velocityX = 0;
                        enemy.counters[2] = (byte) (enemy.heading == 2 ? i - 1 : i + 1);
                    } else if (i != enemy.counters[2] && (enemy.heading == 2 ? i >= -1 && MathUtil.hasFlag(enemy.routeFlags, 1 << (2 - i))
                            : i <= 0 && MathUtil.hasFlag(enemy.routeFlags, 1 << (2 - i - 1)))) {
                        enemy.nextState = 13;
                        enemy.counters[2] = (byte) i;
                    }
                }
                if (enemy.onScreen && enemy.stateTimer % 3 == 0) {
                    enemy.onStep();
                }
                break;
            case 2:
                if (canSeePlayer(enemy, false)) {
                    setState(2);
                }
                if (enemy.heading == 2 ? enemy.x > this.player.x : enemy.x < this.player.x) {
                    enemy.turn(2);
                }
                if (this.alertLevel == 1) {
                    enemy.nextState = 1;
                    break;
                }
                if (Stage.collidesWithSprite(enemy, 4, this.player, 0, false)) {
                    enemy.nextState = 3;
                    break;
                }
                if (this.player.y <= enemy.y && !this.stage.collidesWithTiles(enemy, 3, 7, true) || Math.abs(enemy.x - this.player.x) <= 2) {
                    enemy.nextState = 14;
                    break;
                }
                // probe one pixel below to check for ground ahead
                enemy.offset(0, 256);
                boolean groundAhead = this.stage.collidesWithTiles(enemy, 1, 7, false);
                enemy.offset(0, -256);
                if (!groundAhead) {
                    enemy.nextState = 15;
                    break;
                }
                setFacingSpeed(enemy, 768);
                if (enemy.onScreen && enemy.stateTimer % 2 == 0) {
                    enemy.onStep();
                }
                this.stage.applyMovement(enemy, -1, false);
                if (enemy.velocityX == 0) {
                    enemy.nextState = 14;
                }
                break;
            case 3:
                setState(2);
                if (enemy.stateTimer == 10) {
                    clearFlags(enemy, 64);
                } else if (enemy.stateTimer >= 14 && !MathUtil.hasFlag(this.player.statusFlags[0], 131072)) {
                    if (enemy.stateTimer == 14 && Stage.collidesWithSprite(enemy, 4, this.player, 5, true)) {
                        enemy.nextState = 4;
                        this.player.stop();
                        this.player.nextState = 15;
                        return;
                    }
                    if (Stage.collidesWithSprite(enemy, 4, this.player, 0, true)) {
                        if (this.player.heading != enemy.heading && MathUtil.hasFlag(this.player.statusFlags[0], 65536)) {
                            this.player.nextState = 23;
                            this.player.setAnimation(24);
                        } else {
                            this.player.velocityX = 0;
                            this.player.nextState = 20;
                        }
                    }
                }
                if (enemy.stateTimer == 10 || enemy.stateTimer == 13 || enemy.stateTimer == 14) {
                    enemy.updateAnimation();
                } else if (enemy.stateTimer >= 16) {
                    enemy.nextState = 3;
                }
                break;
            case 4:
                if (Math.abs(enemy.velocityX) > 4096) {
                    enemy.velocityX = enemy.velocityX >> 1;
                } else {
                    enemy.velocityX = 0;
                }
                this.stage.applyMovement(enemy, -1, true);
                if (enemy.stateTimer > 3) {
                    enemy.nextState = 3;
                }
                break;
            case 5:
                if (enemy.stateTimer > 0 && enemy.updateAnimation()) {
                    enemy.nextState = 10;
                    killSprite(enemy);
                }
                if (enemy.stateTimer == 8) {
                    spawnEffect(8, enemy.fixedX, enemy.fixedY, 0);
                }
                enemy.stateTimer++;
                return;
            case 6:
                if (this.alertLevel == 0) {
                    enemy.nextState = 1;
                    break;
                }
                if (this.alertLevel == 2) {
                    enemy.nextState = 2;
                    break;
                }
                if (canSeePlayer(enemy, true)) {
                    setState(1);
                } else if (enemy.stateTimer > 0) {
                    enemy.stateTimer -= 2;
                }
                if (enemy.stateTimer > 6) {
                    enemy.nextState = 2;
                    spawnEffect(11, enemy.fixedX, enemy.fixedY, 0);
                }
                break;
            case 7:
                setState(2);
                if (enemy.stateTimer == 1) {
                    enemy.velocityX = 0;
                }
                if (enemy.stateTimer > 6) {
                    enemy.offset(0, 256);
                    enemy.nextState = (byte) (this.stage.collidesWithTiles(enemy, 1, 7, false) ? 3 : 15);
                    enemy.offset(0, -256);
                }
                break;
            case 8:
                if (Math.abs(enemy.velocityX) > 1024) {
                    enemy.velocityX = enemy.velocityX >> 1;
                } else {
                    enemy.velocityX = 0;
                }
                this.stage.applyMovement(enemy, -1, true);
                if (enemy.stateTimer > 3) {
                    enemy.nextState = 3;
                }
                break;
            case 10:
                return;
            case 11:
                if (enemy.stateTimer >= 20) {
                    enemy.turn(2);
                    enemy.nextState = 1;
                }
                break;
            case 12:
                if (enemy.stateTimer % 15 == 0) {
                    spawnEffect(enemy.facing == 0 ? 12 : 13, enemy.fixedX, enemy.fixedY, 0);
                }
                break;
            case 13:
                if (enemy.stateTimer == 5) {
                    enemy.turn(2);
                    break;
                }
                if (enemy.stateTimer == 30) {
                    enemy.turn(2);
                    enemy.nextState = 1;
                }
                break;
            case 14:
                if (enemy.heading == 2 ? enemy.x > this.player.x : enemy.x < this.player.x) {
                    enemy.turn(2);
                }
                if (canSeePlayer(enemy, false)) {
                    setState(2);
                    if (Stage.collidesWithSprite(enemy, 4, this.player, 0, false)) {
                        enemy.nextState = 3;
                        break;
                    }
                    if (Math.abs(enemy.x - this.player.x) > 2 && (this.player.y > enemy.y || this.stage.collidesWithTiles(enemy, 3, 7, true))) {
                        enemy.offset(enemy.heading == 2 ? 256 : -256, 0);
                        boolean blocked = this.stage.collidesWithTiles(enemy, 0, 7, true);
                        enemy.offset(enemy.heading == 2 ? -256 : 256, 0);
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
                this.stage.applyMovement(enemy, -1, true);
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
                if (MathUtil.hasFlag(enemy.statusFlags[0], 64) && enemy.heading != this.player.heading && MathUtil.random(0, 100) <= this.aggression) {
                    enemy.nextState = 8;
                    enemy.setAnimation(7);
                    enemy.delay = 2;
                    if (this.player.delay == 0) {
                        this.player.delay = 2;
                    }
                } else {
                    enemy.nextState = 7;
                    enemy.delay = 2;
                    if (this.player.delay == 0) {
                        this.player.delay = 2;
                    }
                    spawnEffect(6, (enemy.x + MathUtil.random(-2, 2)) << 8, (enemy.y - 20 + MathUtil.random(-2, 2)) << 8, enemy.facing);
                }
            }
            if (MathUtil.hasFlag(enemy.statusFlags[0], 16) && canSeePlayer(enemy, true)) {
                enemy.nextState = (byte) (this.alertLevel == 2 ? 2 : 6);
            }
        }
        // fell below the bottom of the level
        if (enemy.y + enemy.height > this.stage.heightPx) {
            setFlags(enemy, 256);
            enemy.nextState = 10;
        }
        enemy.stateTimer++;
    }

    private final boolean canSeePlayer(Sprite2 enemy, boolean checkCover) {
        if (checkCover && MathUtil.hasFlag(this.player.statusFlags[0], 262144) || MathUtil.hasFlag(this.player.statusFlags[0], 2097152)) {
            return false;
        }
        if (enemy.heading == 2 ? enemy.x <= this.player.x : enemy.x >= this.player.x) {
            int dx = this.player.x - enemy.x;
            int dy = this.player.y + this.player.hitbox.top(0) + (this.player.hitbox.height(0) >> 1) - (enemy.y - 35);
            if (dx * dx + dy * dy <= 10000) {
                int angle = dx == 0 && dy == 0 ? 0 : (Fixed.atan2(-dy << 8, dx << 8) >> 8) + 360;
                if (Stage.collidesWithSprite(enemy, 2, this.player, 0, false)
                        || (enemy.heading == 2 ? angle >= 330 && angle <= 390 : angle >= 510 && angle <= 570)) {
                    return !isBlocked(enemy.x, enemy.y - 35, this.player.x,
                            this.player.y + this.player.hitbox.top(0) + (this.player.hitbox.height(0) >> 1));
                }
            }
        }
        return false;
    }

    private final void setState(int level) {
        if (!MathUtil.hasFlag(this.player.statusFlags[0], 2097152) && level >= this.alertLevel) {
            if (level == 2) {
                alert();
            }
            this.alertLevel = (byte) level;
            this.alertTimer = 0;
            this.nextAlertLevel = -1;
        }
    }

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

    private final void updateStatusBits() {
        if (this.hudSprite != null) {
            this.hudIcons = (byte) (this.secondaryCount > 0 ? 4 : 0);
            if (this.primaryCount > 0) {
                this.hudIcons |= 1;
            }
            if (MathUtil.hasFlag(this.itemFlags, 8)) {
                this.hudIcons |= 2;
            }
        }
    }

    private final int handleWalkInput(int walkSpeed) {
        if (MathUtil.hasFlag(this.player.counters[0], 1) && this.player.velocityX != 0) {
            if (Input.isDown(this.player.velocityX > 0 ? 16402 : 32840)) {
                this.player.counters[0] &= ~1;
                this.player.velocityX = -this.player.velocityX;
            }
        } else if (Input.isDown(16402)) {
            this.player.velocityX = -walkSpeed;
        } else if (Input.isDown(32840)) {
            this.player.velocityX = walkSpeed;
        } else {
            this.player.velocityX = 0;
        }
        if (Input.isPressed(16402) ? this.player.facing == 0 : Input.isPressed(32840) && this.player.facing == 2) {
            this.player.turn(2);
        }
        return this.player.velocityX;
    }

    private final void updateHint() {
        if (this.hintTimer > 0) {
            this.hintTimer--;
            return;
        }
        this.hint = 0;
    }

    private final void showHint(int hintId, int duration) {
        this.hint = (byte) hintId;
        this.hintTimer = (byte) duration;
    }

    private final byte detectAction() {
        Sprite2[] sprites = this.stage.getSprites(0);
        for (int i = 0; i < sprites.length; i++) {
            if ((sprites[i].type == 9 || sprites[i].type == 10 || sprites[i].type == 11 || sprites[i].type == 13) && !MathUtil.hasFlag(sprites[i].statusFlags[0], 256)) {
                int abs = Math.abs(sprites[i].x - this.player.x);
                int dy = sprites[i].y - this.player.y;
                if (sprites[i].heading == this.player.heading && this.player.y == sprites[i].y && abs < 20 && (this.player.heading == 2 ? this.player.x <= sprites[i].x : this.player.x >= sprites[i].x)) {
                    this.target = sprites[i];
                    if (abs < 10 && MathUtil.hasFlag(this.unlockedMoves, 65536)) {
                        return 16;
                    }
                    if (abs < 15 && MathUtil.hasFlag(this.unlockedMoves, 524288)) {
                        return 19;
                    }
                    return 12;
                }
                if (sprites[i].heading != this.player.heading && this.player.y == sprites[i].y && abs < 20 && (this.player.heading == 2 ? this.player.x <= sprites[i].x : this.player.x >= sprites[i].x)) {
                    this.target = sprites[i];
                    if (abs < 10 && MathUtil.hasFlag(this.unlockedMoves, 131072)
                            && !canSweepProbe(this.player, -30, this.player.hitbox.top(0), 61, this.player.hitbox.height(0))
                            && canSweepProbe(this.player, -30, this.player.hitbox.top(0) + this.player.hitbox.height(0), 1, 1)
                            && canSweepProbe(this.player, -30, this.player.hitbox.top(0) + this.player.hitbox.height(0), 1, 1)) {
                        return 17;
                    }
                    return 13;
                }
                if (abs < 15 && dy >= 26 && dy < 66) {
                    this.target = sprites[i];
                    if (abs >= 5 || !MathUtil.hasFlag(this.unlockedMoves, 294912)) {
                        return 14;
                    }
                    if (dy < 46 && MathUtil.hasFlag(this.unlockedMoves, 262144)
                            && !canSweepProbe(this.target, this.player.heading == 2 ? -61 : 0, this.target.hitbox.top(0), 62, this.target.hitbox.height(0))
                            && canSweepProbe(this.target, mirrorOffset(-61), this.target.hitbox.top(0) + this.target.hitbox.height(0), 1, 1)
                            && canSweepProbe(this.target, mirrorOffset(15), this.target.hitbox.top(0) + this.target.hitbox.height(0), 1, 1)) {
                        return 18;
                    }
                    if (MathUtil.hasFlag(this.unlockedMoves, 32768)) {
                        return 15;
                    }
                }
            }
        }
        this.target = null;
        return -1;
    }

    private final boolean canSweepProbe(Sprite2 origin, int left, int top, int width, int height) {
        this.probe.hitbox.flags[0] = 3;
        this.probe.hitbox.rects[0][0] = (byte) left;
        this.probe.hitbox.rects[0][1] = (byte) top;
        this.probe.hitbox.rects[0][2] = (byte) width;
        this.probe.hitbox.rects[0][3] = (byte) height;
        this.probe.setPosition(origin.fixedX, origin.fixedY);
        return this.stage.collidesWithTiles(this.probe, 0, 3, true);
    }

    private final boolean isBlocked(int x1, int y1, int x2, int y2) {
        for (int j = this.stage.spriteGroups[0].length - 1; j >= 0; j--) {
            Sprite2 sprite2 = this.stage.spriteGroups[0][j];
            if (Sprite.rectIntersects(sprite2.hitbox.left(0) + sprite2.x, sprite2.hitbox.top(0) + sprite2.y, sprite2.hitbox.width(0), sprite2.hitbox.height(0), x1, y1, x2, y2)) {
                return true;
            }
            if (sprite2.hitbox.count > 1 && Sprite.rectIntersects(sprite2.hitbox.left(1) + sprite2.x, sprite2.hitbox.top(1) + sprite2.y, sprite2.hitbox.width(1), sprite2.hitbox.height(1), x1, y1, x2, y2) && y1 < y2) {
                return true;
            }
        }
        int minCol;
        int maxX;
        if (x1 < x2) {
            minCol = x1 / this.stage.tileWidth;
            maxX = x2;
        } else {
            minCol = x2 / this.stage.tileWidth;
            maxX = x1;
        }
        int maxCol = maxX / this.stage.tileWidth;
        int minRow;
        int maxY;
        if (y1 < y2) {
            minRow = y1 / this.stage.tileHeight;
            maxY = y2;
        } else {
            minRow = y2 / this.stage.tileHeight;
            maxY = y1;
        }
        int maxRow = maxY / this.stage.tileHeight;
        if (minCol < 0) {
            minCol = 0;
        }
        if (maxCol >= this.stage.columns) {
            maxCol = this.stage.columns - 1;
        }
        if (minRow < 0) {
            minRow = 0;
        }
        if (maxRow >= this.stage.rows) {
            maxRow = this.stage.rows - 1;
        }
        int startX = minCol * this.stage.tileWidth;
        int tileY = minRow * this.stage.tileHeight;
        for (int row = minRow; row <= maxRow; row++) {
            int tileX = startX;
            for (int col = minCol; col <= maxCol; col++) {
                int cell = this.stage.getCellValue(col, row);
                // bit 1: solid, bit 2: solid only when the line goes downward
                if ((this.stage.tileSets[0].flags[cell] & 3) != 0) {
                    int cellKind;
                    if ((cellKind = this.stage.getCellKind(col, row)) == 0 && !this.stage.isOccupied(col, row)) {
                        cellKind = this.stage.getCellAttr(col, row);
                    }
                    if (Sprite.rectIntersects(this.stage.tileSets[cellKind].left(cell) + tileX, this.stage.tileSets[cellKind].top(cell) + tileY, this.stage.tileSets[cellKind].width(cell), this.stage.tileSets[cellKind].height(cell), x1, y1,
                            x2, y2) && ((this.stage.tileSets[0].flags[cell] & 1) != 0 || (this.stage.tileSets[0].flags[cell] & 2) != 0 && y1 < y2)) {
                        return true;
                    }
                }
                tileX += this.stage.tileWidth;
            }
            tileY += this.stage.tileHeight;
        }
        return false;
    }
}
