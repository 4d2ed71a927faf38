import javax.microedition.lcdui.Image;

public final class EnemyAI implements Behavior {

    private Image sprite;
    private short targetValue;
    private short[] thresholds = {9, 9, 12, 12, 24, 30, 42, 50, 50, 55, 56, 60, 61, 62, 63, 64};
    private boolean enabled = false;
    private byte levelIndex = -1;
    private byte patrolIndex;
    private byte currentState;
    private byte aiTimer = 0;
    private byte facingFlag;
    public byte mode2 = 0;
    public int hudTimer;
    private short ammo;
    private byte ammo2;
    private byte colIndex;
    private int fillColor = -1015809;
    private int moveSpeed;
    private byte[][] grid;
    public byte playerState;
    public byte playerPhase;
    private byte hitTimer;
    private byte direction;
    private byte navState;
    private byte swimTimer;
    private byte chargeTimer;
    private byte hyperTimer;
    private Sprite2 player;
    private byte boost;
    private int keysHeld;
    private Stage world;

    private final void handleProjectileSpawn(Sprite2 proj) {
        Sprite2 fx;
        (fx = world.sprites[3].obtain()).setPosition(proj.posX, proj.posY);
        fx.setAction(4);
        world.addSprite(5, fx);
        switch (proj.state) {
            case 0:
                proj.move();
                if (proj.timer > 1) {
                    proj.state = 1;
                }
                break;
            case 1: {
                // Steer toward the player, turning by at most 7680 per frame
                int target5;
                if ((target5 = Fixed.atan2(proj.vy, proj.vx)) < 0) {
                    target5 += 184320 / 2;
                }
                int hypot5;
                if ((hypot5 = Fixed.atan2(player.y - 20 - proj.y << 8,
                        player.posX - proj.posX)) < 0) {
                    hypot5 += 184320 / 2;
                }
                int hypot1;
                int v;
                if ((hypot1 = hypot5 - target5) > 184320 / 4) {
                    v = hypot1 - (184320 / 2);
                    hypot1 = v;
                } else if (hypot1 < -(184320 / 4)) {
                    v = hypot1 + (184320 / 2);
                    hypot1 = v;
                }
                if (hypot1 > 7680) {
                    v = target5 + 7680;
                    hypot5 = v;
                } else if (hypot1 < -7680) {
                    v = target5 - 7680;
                    hypot5 = v;
                }
                proj.vx = 10 * Fixed.cos(hypot5);
                proj.vy = 10 * Fixed.sin(hypot5);
                proj.move();
                if (Math.abs(proj.x - player.x) < 10 &&
                        Math.abs(proj.y - player.y + 20) < 10) {
                    proj.state = 2;
                }
            }
            break;
            case 2:
                if (proj.subType == 3) {
                    boost += 2;
                    if (boost > 20) {
                        boost = 20;
                    }
                } else if (ammo < 999) {
                    ammo++;
                }
                world.removeSprite(5, proj);
                break;
            default:
                break;
        }
        proj.timer++;
    }

    private final void updateWalker(Sprite2 sp) {
        EnemyAI self;
        switch (sp.subType) {
            case 0:
            case 1:
                sp.y = (short) (sp.posY + 2 * Fixed.sin(
                        Input.frameCount() + (sp.phase << 3
                        ) << 8 << 4)
                        >> 8);
                if (Stage.collidesWithSprite(player, 0, sp, 0, false)) {
                    if (sp.subType == 0) {
                        if (ammo2 < 9) {
                            ammo2++;
                        }
                    } else if (colIndex < 9) {
                        colIndex++;
                    }
                    self = this;
                } else {
                    return;
                }
                break;
            case 2:
            case 3:
                handleProjectileSpawn(sp);
                return;
            default:
                if (sp.isFinished()) {
                    self = this;
                } else {
                    return;
                }
                break;
        }
        self.world.removeSprite(5, sp);
    }

    private static void startAnimation(Sprite2 sp) {
        if (sp.state == 0) {
            sp.setFrame(0, sp.flags);
            sp.state = -1;
        }
    }

    private final void handleInput(Sprite2 sp) {
        if (Input.isKeyDown(61780)) {
            if (Input.isKeyDown(16400)) {
                sp.moveBy(-2048, 0);
            }
            if (Input.isKeyDown(32832)) {
                sp.moveBy(2048, 0);
            }
            if (Input.isKeyDown(4100)) {
                sp.moveBy(0, -2048);
            }
            if (Input.isKeyDown(8448)) {
                sp.moveBy(0, 2048);
            }
            // Keep the sprite within the stage bounds
            if (world.widthPx <= world.layers[0].width) {
                sp.setPosition(world.widthPx >> 1 << 8, sp.posY);
            } else if (sp.x < (world.layers[0].width >> 1)) {
                sp.setPosition(world.layers[0].width >> 1 << 8, sp.posY);
            } else if (sp.x > world.widthPx -
                    (world.layers[0].width >> 1)) {
                sp.setPosition(world.widthPx - (
                                world.layers[0].width >> 1) << 8,
                        sp.posY);
            }
            if (world.heightPx <= world.layers[0].height) {
                sp.setPosition(sp.posX, world.heightPx >> 1 << 8);
            } else if (sp.y < (world.layers[0].height >> 1)) {
                sp.setPosition(sp.posX, world.layers[0].height >> 1 << 8);
            } else if (sp.y >= world.heightPx -
                    (world.layers[0].height >> 1)) {
                sp.setPosition(sp.posX, world.heightPx -
                        (world.layers[0].height >> 1) << 8);
            }
            if (player.facing == 2
                    ? sp.x < player.x
                    : sp.x > player.x) {
                player.turn(2);
            }
        }
        if (Input.isKeyPressed(512) || mode2 == 2) {
            world.removeSprite(4, sp);
            player.nextState = (byte) ((player.subType == 3 || player.subType == 4) ? 4 : 1);
            Input.clear();
        }
    }

    private final void updateHop(Sprite2 sp) {
        switch (sp.state) {
            case 0:
                sp.setFrame(sp.flags >> 5 & 1, (sp.flags >> 4 & 1) *
                        3);
                sp.state = -1;
                break;
            case 1:
                sp.animate();
                if (++sp.timer >= 3) {
                    sp.timer = 0;
                    sp.state = -1;
                }
                break;
            default:
                break;
        }
        if (Stage.collidesWithSprite(sp, 0, player, 5, false)) {
            sp.state = 1;
            for (int j = world.spriteGroups[0].length - 1;
                    j >= 0; j--) {
                Sprite2 arm;
                if ((arm = world.spriteGroups[0][j])
                        .typeId == 36
                        && (arm.flags & 32) == (sp.flags & 32) &&
                        MathUtil.hasBits(arm.flags & sp.flags, 15)) {
                    if (MathUtil.hasBits(arm.flags, 16)) {
                        arm.state = 4;
                    } else {
                        arm.state = 3;
                    }
                }
            }
        }
    }

    private final void updateBob(Sprite2 sp) {
        switch (sp.state) {
            case 0:
                sp.setFrame(0, sp.flags >> 5 & 1);
                if (!MathUtil.hasBits(sp.flags, 16)) {
                    sp.y -= world.tileHeight * 3;
                }
                sp.state = -1;
                break;
            case 3:
                if (sp.y << 8 < sp.posY) {
                    sp.y += world.tileHeight;
                } else {
                    sp.state = 1;
                    sp.flags = (byte) (sp.flags | 16);
                }
                break;
            case 4:
                if (
                        sp.y + world.tileHeight * 3 << 8 > sp.posY) {
                    sp.y -= world.tileHeight;
                } else {
                    sp.state = 2;
                    sp.flags = (byte) (sp.flags & -17);
                }
                break;
            default:
                break;
        }
    }

    private final void updateAim(Sprite2 sp) {
        Sprite2 cat = null;
        if (sp.nextState != -1) {
            sp.state = sp.nextState;
            sp.nextState = -1;
            sp.timer = 0;
            switch (sp.state) {
                case 1: {
                    sp.active = true;
                    sp.setPosition(player.posX, player.y +
                            player.hitbox.get(0) - 2 << 8);
                    // Pick the nearest type-28 sprite in front of the player
                    int minDist = 0x1900;
                    for (int j = world.spriteGroups[4].length - 1; j >= 0;
                         j--) {
                        Sprite2 ss;
                        int d;
                        if ((ss = world.spriteGroups[4][j]).typeId == 28
                                && Math.abs(sp.x - ss.x) <= 80
                                && (player.facing == 2 ? sp.x <= ss.x : sp.x >= ss.x)
                                && sp.y + 16 > ss.y && sp.y -
                                ss.y <= 80
                                && (d = (sp.x - ss.x) * (sp.x - ss.x) +
                                (sp.y - ss.y) * (sp.y - ss.y)) < minDist
                        ) {
                            minDist = d;
                            cat = ss;
                        }
                    }
                    if (cat != null) {
                        sp.vx = cat.posX - sp.posX >> 1;
                        sp.vy = cat.posY - sp.posY + 512 >> 1;
                        sp.status[0] = -1;
                        break;
                    }
                    sp.vx = 0;
                    sp.vy = -10240;
                    sp.status[0] = 0;
                }
                break;
                case 2:
                    sp.params[0] = Fixed.sqrt(Fixed.mulFixed(player.posX -
                                    sp.posX, player.posX - sp.posX) +
                            Fixed.mulFixed(player.posY -
                                    sp.posY + (player.hitbox.get(0) - 2 <<
                                    8), player.posY - sp.posY +
                                    (player.hitbox.get(0) - 2
                                            << 8)));
                    sp.params[1] = Fixed.atan2(Math.abs(sp.posX -
                            player.posX), player.posY -
                            sp.posY + (player.hitbox.get(0) - 2
                            << 8));
                    if (player.posX < sp.posX) {
                        sp.params[1] = -sp.params[1];
                    }
                    sp.params[2] = 0;
                    break;
                case 3:
                    sp.setPosition(sp.posX + player.posX >> 1,
                            sp.y + player.y +
                                    player.hitbox.get(0) - 2 << 8 >> 1);
                    break;
                case 4:
                    if (player.facing == 2
                            ? player.x > sp.x
                            : player.x < sp.x) {
                        player.turn(2);
                    }
                    break;
                default:
                    break;
            }
        }
        switch (sp.state) {
            case 0:
                if (Input.isKeyPressed(1) &&
                        MathUtil.hasBits(player.params[0], 8)) {
                    sp.nextState = 1;
                    player.nextState = 25;
                }
                break;
            case 1:
                if (world.moveSprite(sp, -1, true) !=
                        0) {
                    sp.status[0] = 0;
                    sp.nextState = 3;
                    break;
                }
                if (sp.timer == 1) {
                    if (sp.status[0] == -1 &&
                            Fixed.mulFixed(player.posX -
                                            sp.posX, player.posX -
                                            sp.posX) +
                                    Fixed.mulFixed(player.posY -
                                                    sp.posY + (
                                                    player.hitbox.get(0) -
                                                            2 << 8
                                            )
                                            , player.posY -
                                            sp.posY + (player.hitbox.get(0)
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
                if (Input.isKeyPressed(
                        262176)) {
                    sp.nextState = 4;
                    break;
                }
                if (player.state !=
                        8) {
                    sp.nextState = 3;
                    break;
                }
                // Swing: angle in params[1], angular speed in params[2], length in params[0]
                sp.params[2] += -Fixed.mulFixed(32768, Fixed.sin(sp.params[1]));
                if (Input.isKeyHeld(16400)) {
                    if (player.facing == 2) {
                        player.turn(2);
                    }
                    sp.params[2] -= 4096;
                } else if (Input.isKeyHeld(32832)) {
                    if (player.facing == 6) {
                        player.turn(2);
                    }
                    sp.params[2] += 4096;
                } else if (Input.isKeyHeld(4100)) {
                    if (sp.params[0] > 512) {
                        sp.params[0] -= 512;
                    } else {
                        sp.params[0] = 1;
                        sp.params[2] = 0;
                        sp.params[1] = 0;
                    }
                } else if (Input.isKeyHeld(8448)) {
                    if (sp.params[0] < 0x5000) {
                        sp.params[0] += 512;
                    }
                }
                if (sp.params[2] > 0) {
                    sp.params[2] -= 1024;
                } else if (
                        sp.params[2] < 0) {
                    sp.params[2] += 1024;
                }
                if (Math.abs(sp.params[2]) > 1024 || Math.abs(sp.params[1]) >= 512) {
                    sp.params[1] += Fixed.divFixed(sp.params[2], sp.params[0]);
                } else {
                    sp.params[1] = 0;
                }
                if (keysHeld != 0) {
                    if (keysHeld == 2) {
                        sp.params[0] = Fixed.sqrt(Fixed.mulFixed(player.posX -
                                        sp.posX, player.posX - sp.posX) +
                                Fixed.mulFixed(player.posY - sp.posY +
                                        (player.hitbox.get(0) - 2 << 8), player.posY - sp.posY +
                                        (player.hitbox.get(0) - 2 << 8)));
                    } else {
                        sp.nextState = 2;
                    }
                }
                if (sp.params[1] < -23040) {
                    sp.params[1] = -23040;
                    sp.params[2] = 0;
                } else if (sp.params[1] > 23040) {
                    sp.params[1] = 23040;
                    sp.params[2] = 0;
                }
                player.vx = sp.posX + Fixed.mulFixed(sp.params[0],
                        Fixed.sin(sp.params[1])) - player.posX;
                player.vy = sp.posY + Fixed.mulFixed(sp.params[0],
                        Fixed.cos(sp.params[1])) - (player.posY + (
                        player.hitbox.get(0) - 2 << 8));
                if (Input.isKeyPressed(1)) {
                    sp.nextState = 3;
                    if (Math.abs(player.vx) >= 256) {
                        player.status[0] |= 1;
                    }
                }
            }
            break;
            case 3:
                if (sp.timer == 1) {
                    sp.nextState = 0;
                    sp.active = false;
                    if (player.state != 20 &&
                            player.state != 17 && player.state != -1) {
                        player.setAction(2);
                        if (sp.status[0] == 0) {
                            player.nextState = 27;
                        } else if (!MathUtil.hasBits(player.params[0],
                                2097152)) {
                            player.nextState = 2;
                        }
                    }
                    sp.status[0] = 0;
                }
                break;
            case 4:
                if (sp.params[0] >= 7680) {
                    sp.params[0] -= 7680;
                } else {
                    sp.params[0] = 0;
                    sp.state = 3;
                    sp.timer = 0;
                    sp.active = false;
                    setFacingSpeed(player, 1024);
                    player.status[0] |= 1;
                }
                if (keysHeld != 0) {
                    sp.nextState = 3;
                    sp.active = false;
                    if (Math.abs(player.vx) > 1024) {
                        setFacingSpeed(player, 1024);
                    }
                    player.vy = -2048;
                    break;
                }
                player.vx = sp.posX + Fixed.mulFixed(sp.params[0],
                        Fixed.sin(sp.params[1])) - player.posX;
                player.vy = sp.posY + Fixed.mulFixed(sp.params[0],
                        Fixed.cos(sp.params[1])) - (player.posY + (
                        player.hitbox.get(0) - 2 << 8));
                break;
            default:
                break;
        }
        sp.timer++;
    }

    private final void updateCharge(Sprite2 sp) {
        switch (sp.state) {
            case 0:
                launchSprite(sp);
                sp.state = 1;
                return;
            case 1:
                if (Stage.collidesWithSprite(sp, 0, player, 0, false)) {
                    sp.setAction(1);
                    sp.state = 2;
                    saveSettings();
                    return;
                }
                sp.animate();
                return;
            case 2:
                if (sp.timer < 5) {
                    spawnBurst(3, 2, sp.posX, sp.y - 20 << 8);
                    sp.timer++;
                    return;
                }
                return;
            default:
                return;
        }
    }

    private final void updateStanding(Sprite2 sp) {
        if (sp.state == 0) {
            launchSprite(sp);
            sp.state = 1;
        }
        if (sp.ready && Input.isKeyDown(
                4100) &&
                MathUtil.hasBits(player.params[0], 512) &&
                Stage.collidesWithSprite(player, 0,
                        sp, 1, false)) {
            clearFlags(player, 512);
            player.nextState = 24;
        }
    }

    private final void updateDeath(Sprite2 sp) {
        if (sp.isFinished()) {
            world.removeSprite(7, sp);
        }
    }

    // True when the entry is flagged negative and its low 15 bits equal levelIndex
    private final boolean matchesState(
            int id) {
        if (thresholds[id] < 0 && levelIndex ==
                (thresholds[id] & 32767)) {
            return true;
        }
        return false;
    }
}
