import javax.microedition.lcdui.Image;

public final class EnemyAI implements Behavior {

    private static final int bodyFlagB = MathUtil.bodyFlag;
    private Image sprite;
    private short baseX;
    private byte cellX;
    private byte cellY;
    private short[] thresholds = {9, 9, 12, 12, 24, 30, 42, 50, 50, 55, 56, 60, 61, 62, 63, 64};
    private byte actionTick;
    private byte doorX = -1;
    private byte lastState = -1;
    private boolean active = false;
    private byte bonusLevel;
    private byte levelIndex = -1;
    private byte aimTick = 0;
    public byte mode2 = 0;
    public int score;
    private short ammo;
    private int backgroundColor = -1015809;
    private int itemMask;
    private byte[][] tileMap;
    public byte difficulty;
    public byte mode3;
    private byte boost;
    private byte bossSpeed;
    private byte direction;
    private byte actionPending;
    private byte jumpTimer;
    private byte damageTimer;
    private byte stepY;
    private Sprite2 player;
    private byte phase;
    private Stage world;

    /**
     * Thrown projectile: flies out, turns back toward its owner and is removed
     * when it returns or leaves the screen. Knocks the player back on contact.
     */
    private final void updateFlyer(Sprite2 actor) {
        if (actor.hitCooldown > 0) {
            actor.hitCooldown--;
            return;
        }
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
                if (actor.stateTimer < -40) {
                    actor.state = 2;
                    actor.stateTimer = actor.params[0];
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
                    if (!matchesState(6) && !matchesState(13)) {
                        launchSprite(actor);
                        actor.nextState = 3;
                        return;
                    }
                    world.removeSprite(8, actor);
                    return;
                case 1:
                    byte[] params = actor.params;
                    int low;
                    int high;
                    if (actor.params[0] > -6) {
                        low = 0;
                        high = 1;
                    } else {
                        low = 0;
                        high = 3;
                    }
                    params[1] = (byte) MathUtil.random(low, high);
                    actor.waypoints[0] = (short) ((actor.params[1] > 1 ? 12 : actor.params[1] == 0 ? 7 : 17) * world.tileWidth);
                    actor.setAnimation(3);
                    if (actor.facing == 2 ? actor.x > actor.waypoints[0] : actor.x < actor.waypoints[0]) {
                        actor.applyTransform(2);
                    }
                    setFacingSpeed(actor, 1536);
                    break;
                case 2:
                    setFacingSpeed(actor, -4096);
                    actor.velocityY = 0;
                    actor.setAnimation(4);
                    SoundPlayer.play(1);
                    spawnEffect(9, actor.fixedX, actor.fixedY - 6400, actor.transform);
                    break;
                case 3:
                    actor.setAnimation(0);
                    break;
                case 4:
                    actor.setAnimation(2);
                    world.sprites[0][0].nextState = 4;
                    world.sprites[0][1].nextState = 4;
                    break;
                case 5:
                    actor.velocityX = 0;
                    actor.velocityY = actor.params[1] > 1 ? -5632 : -4608;
                    if (actor.facing == 2) {
                        if (actor.params[1] == 0 || actor.params[1] == 2) {
                            actor.applyTransform(2);
                        }
                    } else if (actor.params[1] == 1 || actor.params[1] == 3) {
                        actor.applyTransform(2);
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
                actor.offset(0, 256);
                boolean callCollidesWithTiles = world.collidesWithTiles(actor, 1, 3, false);
                actor.offset(0, -256);
                if (!callCollidesWithTiles) {
                    actor.nextState = 6;
                    break;
                } else if (Math.abs(actor.x - actor.waypoints[0]) < 6) {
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
                if (MathUtil.hasFlag(world.moveSprite(actor, -1, true), 2)) {
                    actor.nextState = 7;
                }
                if (actor.params[1] < 2) {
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
                if (actor.stateTimer < 10) {
                    if (actor.facing == 2 ? actor.x > player.x : actor.x < player.x) {
                        actor.applyTransform(2);
                    }
                    break;
                }
                if (actor.stateTimer == 10) {
                    actor.nextFrame();
                    int dy = player.y - 20 - actor.y + 19 << 8;
                    int dx = player.x - (actor.x + (actor.facing == 2 ? 20 : -20)) << 8;
                    int atan2 = Fixed.atan2(dy, dx);
                    Sprite2 sprite2 = world.spritePool[18];
                    sprite2.owner = actor;
                    sprite2.state = 0;
                    sprite2.applyTransform(actor.transform);
                    sprite2.setPosition(actor.x + (actor.facing == 2 ? 20 : -20) << 8, actor.y - 19 << 8);
                    sprite2.velocityX = 10 * Fixed.cos(atan2);
                    sprite2.velocityY = 10 * Fixed.sin(atan2);
                    // flight time from the distance to the player
                    sprite2.params[0] = (byte) Fixed.toInt(Fixed.divFixed(Fixed.sqrt(Fixed.mulFixed(dy, dy) + Fixed.mulFixed(dx, dx)), 2560));
                    sprite2.stateTimer = sprite2.params[0];
                    world.addSprite(3, sprite2);
                }
                if (Stage.collidesWithSprite(actor, 0, player, 5, true)) {
                    spawnEffectTimed(5, actor.fixedX, actor.fixedY - 7424, Sprite2.combineTransform(actor.transform, 2), 3);
                    spawnEffect(6, (actor.x + MathUtil.random(-2, 2)) << 8, (actor.y - 20 + MathUtil.random(-2, 2)) << 8, actor.transform);
                    SoundPlayer.play(0);
                    if (--actor.params[0] < -11) {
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
                actor.applyTransform(2);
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
                    if (!matchesState(5) && !matchesState(12)) {
                        launchSprite(actor);
                        actor.nextState = 3;
                        return;
                    }
                    world.removeSprite(8, actor);
                    return;
                case 1:
                    actor.setAnimation(1);
                    if (actor.facing == 2 ? actor.x > player.x : actor.x < player.x) {
                        actor.applyTransform(2);
                    }
                    setFacingSpeed(actor, 1536);
                    break;
                case 2:
                    setFacingSpeed(actor, -4096);
                    actor.setAnimation(2);
                    SoundPlayer.play(1);
                    spawnEffect(9, actor.fixedX, actor.fixedY - 6400, actor.transform);
                    break;
                case 3:
                    actor.setAnimation(0);
                    break;
                case 4:
                    actor.setAnimation(4);
                    world.sprites[0][0].nextState = 4;
                    world.sprites[0][1].nextState = 4;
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
                if (actor.stateTimer > 25 && actor.frame == 0) {
                    actor.nextState = 5;
                }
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
                actor.velocityX = Fixed.divFixed(actor.velocityX, Fixed.fromMilli(1, 250));
                world.moveSprite(actor, -1, false);
                if (actor.stateTimer > 15) {
                    actor.setAnimation(0);
                }
                if (Stage.collidesWithSprite(actor, 0, player, 5, true)) {
                    spawnEffectTimed(5, actor.fixedX, actor.fixedY - 7424, Sprite2.combineTransform(actor.transform, 2), 3);
                    spawnEffect(6, (actor.x + MathUtil.random(-2, 2)) << 8, (actor.y - 20 + MathUtil.random(-2, 2)) << 8, actor.transform);
                    SoundPlayer.play(0);
                    if (--actor.params[0] < -11) {
                        actor.nextState = 4;
                        return;
                    }
                    actor.hitCooldown = 2;
                    if (player.hitCooldown == 0) {
                        player.hitCooldown = 2;
                    }
                    actor.stateTimer++;
                    return;
                } else if (actor.stateTimer > 40 + actor.params[0]) {
                    actor.nextState = 1;
                    break;
                } else {
                    break;
                }
        }
        if (Stage.collidesWithSprite(actor, 0, player, 5, true)) {
            actor.nextState = 2;
            if (actor.facing == player.facing) {
                actor.applyTransform(2);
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
    private final void updateWaiter(Sprite2 actor) {
        int moveSprite;
        switch (actor.state) {
            case 0:
                if (Stage.collidesWithSprite(player, 5, actor, 0, false)) {
                    actor.state = 1;
                    actor.velocityX = (-actor.velocityX) << 1;
                    actor.velocityY = (-actor.velocityY) << 1;
                    actor.setAnimation(1);
                    return;
                }
                moveSprite = world.moveSprite(actor, MathUtil.hasFlag(player.flags[0], 131072) ? -1 : 2, true);
                if (MathUtil.hasFlag(moveSprite, 256)) {
                    player.nextState = 20;
                    player.velocityX = 0;
                    actor.state = 2;
                    return;
                }
                if (MathUtil.hasFlag(moveSprite, 142)) {
                    actor.state = 3;
                    return;
                }
                return;
            case 1:
                moveSprite = world.moveSprite(actor, 8, true);
                if (MathUtil.hasFlag(moveSprite, 256)) {
                    actor.owner.nextState = 7;
                    spawnEffect(6, (actor.owner.x + MathUtil.random(-2, 2)) << 8, (actor.owner.y - 20 + MathUtil.random(-2, 2)) << 8, actor.owner.transform);
                    actor.state = 2;
                    return;
                } else if (MathUtil.hasFlag(moveSprite, 142)) {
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
                    if (!matchesState(4) && !matchesState(11)) {
                        if (levelIndex == (thresholds[4] & 0x7fff)) {
                            actor.setPosition(actor.fixedX, -1);
                        }
                        return;
                    }
                    world.removeSprite(8, actor);
                    return;
                case 1:
                    actor.setAnimation(2);
                    if (MathUtil.random(0, 99) < 50) {
                        actor.applyTransform(2);
                    }
                    setFacingSpeed(actor, 1792);
                    break;
                case 2:
                    actor.setAnimation(1);
                    actor.velocityY = -5120;
                    break;
                case 3:
                    actor.applyTransform(2);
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
                    spawnEffect(9, actor.fixedX, actor.fixedY - 6400, actor.transform);
                    break;
                case 6:
                    actor.setAnimation(0);
                    break;
                case 7:
                    spawnEffectTimed(5, actor.fixedX, actor.fixedY - 7424, Sprite2.combineTransform(actor.transform, 2), 3);
                    SoundPlayer.play(0);
                    if (--actor.params[0] < -11) {
                        actor.nextState = 8;
                        return;
                    }
                    actor.nextState = 3;
                    break;
                case 8:
                    actor.setAnimation(5);
                    world.sprites[0][0].nextState = 4;
                    world.sprites[0][1].nextState = 4;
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
                if (actor.stateTimer == 10) {
                    actor.nextFrame();
                    int angle = Fixed.atan2(player.y - 10 - actor.y + 18 << 8, player.x - (actor.x + applyFacing(actor, -20)) << 8);
                    if (actor.facing == 2) {
                        if (angle < 30720) {
                            angle = 30720;
                        }
                    } else if (angle > 15360) {
                        angle = 15360;
                    }
                    // one extra shot for every three points of damage taken
                    int spread = -actor.params[0] / 3;
                    for (int shot = spread; shot >= 0; shot--) {
                        Sprite2 bullet = world.spritePool[15].spawnCopy();
                        bullet.owner = actor;
                        bullet.setPosition(actor.x + applyFacing(actor, -20) << 8, actor.y - 18 << 8);
                        if (actor.facing == 2) {
                            bullet.applyTransform(2);
                        }
                        bullet.velocityX = 10 * Fixed.cos(angle + ((((shot << 1) - spread) * 15) << 8 >> 1));
                        bullet.velocityY = 10 * Fixed.sin(angle + ((((shot << 1) - spread) * 15) << 8 >> 1));
                        world.addSprite(3, bullet);
                    }
                    break;
                }
                if (actor.stateTimer >= 30) {
                    actor.nextState = 4;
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
        if (Stage.collidesWithSprite(actor, 0, player, 5, true)) {
            actor.nextState = 5;
            if (actor.facing == player.facing) {
                actor.applyTransform(2);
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
    private final void updateRoller(Sprite2 actor) {
        int moveSprite;
        switch (actor.state) {
            case 0:
                actor.velocityY += 512;
                int abs = Math.abs((actor.velocityY * 10) / actor.velocityX);
                if (actor.velocityY > 0 && abs >= 4) {
                    actor.setAnimationFrame(0, 2);
                } else if (actor.velocityY < 0 && abs < 4) {
                    actor.setAnimationFrame(0, 1);
                }
                moveSprite = world.moveSprite(actor, MathUtil.hasFlag(player.flags[0], 131072) ? -1 : 2, true);
                if (MathUtil.hasFlag(moveSprite, 256)) {
                    player.nextState = 20;
                    player.velocityX = 0;
                    actor.state = 1;
                    return;
                }
                if (MathUtil.hasFlag(moveSprite, 142)) {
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
    private final void updateWalker(Sprite2 actor) {
        switch (actor.nextState) {
            case 0:
                if (!MathUtil.hasFlag(actor.kind, 1) || world.scripts == null) {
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
    private final void updateHopper(Sprite2 actor) {
        if (actor.kind > 7 && actor.kind < 13 && MathUtil.hasFlag(backgroundColor, 1 << actor.kind + 7) || actor.kind <= 7 && MathUtil.hasFlag(itemMask, 1 << actor.kind)) {
            world.removeSprite(5, actor);
            return;
        }
        actor.y = (short) (actor.fixedY + 2 * Fixed.sin(Input.getTicks() + (actor.frame << 3) << 8 << 4) >> 8);
        switch (actor.state) {
            default:
                return;
            case 0:
                if (actor.kind == 3) {
                    actor.setAnimationFrame(0, 1);
                }
                if (Stage.collidesWithSprite(player, 0, actor, 1, false)) {
                    world.loadScript(16);
                    world.setRegister(2, 0, actor.kind);
                    if (actor.kind > 7 && actor.kind < 13) {
                        world.setRegister(2, 1, ammo >= tileMap[(actor.kind - 8) + 3][0] ? 1 : 0);
                    }
                    world.runScript();
                    aimTick = 7;
                    actor.state = 1;
                    return;
                }
                return;
            case 1:
                if (Stage.collidesWithSprite(player, 0, actor, 1, false)) {
                    return;
                }
                actor.state = 0;
                return;
        }
    }

}
