import javax.microedition.lcdui.Image;

/**
 * Controls enemy movement and enemy behavior.
 */
public final class EnemyAI implements Behavior {

    // Vertical distance within which a watcher notices the player.
    private static final int ACTIVATION_RANGE_Y = MathUtil.VIEW_HEIGHT;
    private byte mode = 0;
    private byte animFrames[][];
    private Image sprite;
    private short speed;
    private byte cellX;
    private byte cellY;
    private short thresholds[] = {9, 9, 12, 12, 24, 30, 42, 50, 50, 55, 56, 60, 61, 62, 63, 64};
    private byte moveDir;
    private byte doorX = -1;
    private byte lastState = -1;
    private boolean active = false;
    private byte boost;
    private byte aggression;
    private byte friction;
    private byte aimTick = 0;
    private byte mode3;
    public byte phase = 0;
    public int mode2;
    private short frameCount;
    private byte baseX;
    private byte baseY;
    private int backgroundColor = 0xfff07fff;
    private int itemMask;
    private byte tileMap[][];
    public byte difficulty;
    public byte direction;
    private byte bossAction;
    private byte jumpTimer;
    private byte damageTimer;
    private byte bossSpeed;
    private byte velocityY;
    private byte actionTick;
    private byte actionPending;
    private Sprite2 player;
    private byte level;
    private byte bossRow;
    private Sprite2 boss;
    private Stage world;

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
        return applyFacing(player, value);
    }

    private static int applyFacing(Sprite2 sprite, int value) {
        return sprite.facing == 2 ? value : -value;
    }

    private static void setFacingSpeed(Sprite2 sprite, int value) {
        sprite.vx = sprite.facing == 2 ? value : -value;
    }

    /**
     * Spawns effect.
     * @param kind the kind.
     * @param x2 the x position.
     * @param y the y position.
     * @param flags the flags.
     * @param lifetime the lifetime.
     */
    private final void spawnEffectTimed(int kind, int x2, int y, int flags, int lifetime) {
        Sprite2 effect;
        (effect = world.sprites[8].obtain()).setAnimation(kind);
        effect.setPosition(x2, y);
        effect.setTransform(flags);
        if (lifetime > 0) {
            effect.lifetime = (byte) lifetime;
        }
        world.addSprite(7, effect);
    }

    /**
     * Spawns effect.
     * @param kind the kind.
     * @param x2 the x position.
     * @param y the y position.
     * @param flags the flags.
     */
    private final void spawnEffect(int kind, int x2, int y, int flags) {
        spawnEffectTimed(kind, x2, y, flags, -1);
    }

    /**
     * Spawns burst.
     * @param kind the kind.
     * @param count the count.
     * @param x2 the x position.
     * @param y the y position.
     */
    private final void spawnBurst(int kind, int count, int x2, int y) {
        int step = 100 / count;

        for (int i = 0; i < count; i++) {
            Sprite2 pickup;
            (pickup = world.sprites[3].obtain()).setAnimation(kind);
            if (kind > 1) {
                pickup.lifetime = 10;

                int angle = MathUtil.random(0, step) + i * step + 40 << 8;
                int burstSpeed = MathUtil.random(10, 20);

                pickup.vx = burstSpeed * Fixed.cos(angle);
                pickup.vy = -burstSpeed * Fixed.sin(angle);
                pickup.setPosition(x2, y);
            } else {
                do {
                    pickup.setPosition(x2 + (MathUtil.random(-16, 16) << 8), y);
                } while (Stage.collidesWithSprite(player, 0, pickup, 0, false) || world.collidesWithTiles(pickup, 0, 1, false));
            }

            world.addSprite(5, pickup);
        }
    }

    /**
     * Drops pickups.
     * @param sprite the target sprite.
     */
    private final void dropPickups(Sprite2 sprite) {
        if (MathUtil.hasFlag(sprite.flags[0], 512)) {
            spawnBurst(2, tileMap[bossRow - 12][1], sprite.baseX, sprite.py - 10 << 8);
        }
        if (MathUtil.random(0, 100) < 2) {
            spawnBurst(0, 1, sprite.baseX, sprite.py - 10 << 8);
        }
        if (MathUtil.random(0, 100) < 5) {
            spawnBurst(1, 1, sprite.baseX, sprite.py - 10 << 8);
        }
    }

    /**
     * Sets next action.
     * @param value the value.
     */
    private final void setNextAction(int value) {
        actionPending = (byte) value;
        actionTick = 0;
    }

    /**
     * Handles update sprite states.
     */
    private void updateSpriteStates() {
        Sprite2[] layer;
        for (int i = (layer = world.getLayerSprites(0)).length - 1; i >= 0; i--) {
            switch (layer[i].type) {
                case 9:
                case 10:
                case 11:
                case 13:
                    if (!MathUtil.hasFlag(layer[i].flags[0], 256)) {
                        if (layer[i].state == 12 || layer[i].state == 1 || layer[i].state == 11 || layer[i].state == 13) {
                            layer[i].nextState = 3;
                            break;
                        }
                    }
                    break;
                case 21:
                    if (layer[i].state == 1) {
                        layer[i].nextState = 2;
                    }
                    break;
            }
        }
    }

    /**
     * Updates the boss action state.
     */
    private final void updateBossState() {
        if (jumpTimer != -1) {
            bossAction = jumpTimer;
            damageTimer = 0;
            jumpTimer = -1;
        }
        switch (bossAction) {
            case 2:
                if (bossSpeed > 0) {
                    bossSpeed -= 3;
                    if (boss != null) {
                        boss.addSpeed(0, -1024);
                    }
                }

                if (bossSpeed <= 0) {
                    jumpTimer = 0;
                    velocityY = 0;
                }
                break;
            case 3:
                if (bossSpeed < 33) {
                    bossSpeed += 3;
                    if (boss != null) {
                        boss.addSpeed(0, 1024);
                    }
                }

                if (bossSpeed >= 33) {
                    jumpTimer = 1;
                }
                break;
        }

        damageTimer++;
    }

    /**
     * Handles the launch behavior.
     * @param sprite the target sprite.
     */
    private final void launchSprite(Sprite2 sprite) {
        sprite.vy = 4096;
        world.moveSprite(sprite, -1, true);
    }

    /**
     * Handles update sprites.
     */
    private final void updateSprites() {
        Sprite2[] group = null;
        int i = 9;
        Sprite2 sprite;
        for (; i >= 0; i--) {
            int j;
            for (j = (group = world.spriteGroups[i]).length - 1; j >= 0; j--) {
                switch ((sprite = group[j]).type) {
                    default:
                        if (sprite.ticking) {
                            switch (sprite.type) {
                                case 35:
                                    updateHop(sprite);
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
                        handleInput(sprite);
                        break;
                    case 9:
                    case 10:
                        stepActor(sprite);
                        break;
                    case 23:
                        updateCharge(sprite);
                        break;
                    case 17:
                        updateBouncer(sprite);
                        break;
                    case 34:
                        updateStanding(sprite);
                        break;
                    case 27:
                        updateRunner(sprite);
                        break;
                    case -1:
                        break;
                    case 28:
                        startAnimation(sprite);
                        break;
                    case 8:
                        updateDeath(sprite);
                        break;
                    case 22:
                        updateWatcher(sprite);
                        break;
                    case 41:
                        updateBurst(sprite);
                        break;
                    case 21:
                        updateLauncher(sprite);
                        break;
                    case 40:
                        updateTrail(sprite);
                        break;
                    case 26:
                        updateShooter(sprite);
                        break;
                    case 18:
                        updateFloater(sprite);
                        break;
                    case 12:
                        updateRiser(sprite);
                        break;
                    case 15:
                        updateTurret(sprite);
                        break;
                    case 20:
                        updateSwooper(sprite);
                        break;
                    case 33:
                        updateCharger(sprite);
                        break;
                    case 36:
                        updateBob(sprite);
                        break;
                    case 30:
                        updateSpinner(sprite);
                        break;
                    case 11:
                        updateEnemyStateAlt(sprite);
                        break;
                    case 13:
                        updateEnemyState(sprite);
                        break;
                    case 29:
                        updateTimedSprite(sprite);
                        break;
                    case 3:
                        updateWalker(sprite);
                        break;
                    case 38:
                        updateDiver(sprite);
                        break;
                    case 1:
                        updateAim(sprite);
                        break;
                    case 19:
                        updateGuardian(sprite);
                        break;
                    case 14:
                        updateFlyer(sprite);
                        break;
                    case 16:
                        updateHopper(sprite);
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
            sprite.timer = 0;
            switch (sprite.state) {
                case 0:
                    if (matchesState(10)) {
                        world.removeSprite(9, sprite);
                        return;
                    }
                    launchSprite(sprite);
                    sprite.nextState = 1;
                    return;
                case 2:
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
                    spawnEffect(2, sprite.baseX, sprite.baseY - 20 * 256, 0);
                    spawnEffectTimed(5, sprite.baseX, sprite.baseY - 29 * 256, sprite.attr, 3);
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
                if (sprite.timer > 0) {
                    sprite.advance();
                }
                break;
        }
        sprite.timer++;
    }

    /**
     * Updates the diver behavior.
     * @param sprite the target sprite.
     */
    private final void updateDiver(Sprite2 sprite) {
        if (sprite.nextState != -1) {
            sprite.state = sprite.nextState;
            sprite.nextState = -1;
            sprite.timer = 0;
            switch (sprite.state) {
                case 0:
                    if (matchesState(8) || matchesState(9) || matchesState(10)) {
                        world.removeSprite(9, sprite);
                        return;
                    }
                    launchSprite(sprite);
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
                if (sprite.px < -50) {
                    sprite.alive = false;
                }
                break;
        }
        sprite.timer++;
    }

    /**
     * Updates the shooter behavior.
     * @param sprite the target sprite.
     */
    private final void updateShooter(Sprite2 sprite) {
        if (sprite.nextState != -1) {
            sprite.state = sprite.nextState;
            sprite.nextState = -1;
            sprite.timer = 0;
            switch (sprite.state) {
                case 0:
                    if (matchesState(0)) {
                        world.removeSprite(9, sprite);
                        return;
                    }
                    launchSprite(sprite);
                    sprite.nextState = 1;
                    return;

                case 2:
                    sprite.setAnimation(1);
                    spawnEffect(8, sprite.baseX, sprite.baseY, 0);
                    break;
                case 3:
                    spawnEffect(3, sprite.baseX, sprite.baseY - 20 * 256, 0);
                    spawnEffectTimed(5, sprite.baseX, sprite.baseY - 29 * 256, sprite.attr, 3);
                    SoundPlayer.play(0);
                    break;
                case 4:
                    spawnEffectTimed(5, sprite.baseX + applyFacing(sprite, -22 * 256), sprite.baseY - 6 * 256, sprite.attr, 3);
                    break;
            }
        }

        switch (sprite.state) {
            case 2:
                if (sprite.timer % 15 == 0) {
                    spawnEffect(12, sprite.baseX + 15 * 256, sprite.baseY + 30 * 256, 0);
                }
                break;
            case 3:
                if (sprite.timer == 5) {
                    sprite.setAnimation(1);
                    spawnEffect(8, sprite.baseX, sprite.baseY, 0);
                }
                break;
        }
        sprite.timer++;
    }

    /**
     * Updates the timed sprite behavior.
     * @param sprite the target sprite.
     */
    private final void updateTimedSprite(Sprite2 sprite) {
        if (sprite.state == 0) {
            if (thresholds[3] < 0) {
                world.removeSprite(9, sprite);
            } else {
                launchSprite(sprite);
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
            sprite.timer = 0;
            switch (sprite.state) {
                case 0:
                    if (thresholds[4] < 0) {
                        world.removeSprite(9, sprite);
                        return;
                    }

                    launchSprite(sprite);
                    sprite.nextState = 1;
                    return;

                case 2:
                    setFacingSpeed(sprite, 768);
                    sprite.setAnimation(2);
                    break;
                case 3:
                    spawnEffect(3, sprite.baseX, sprite.baseY - 20 * 256, 0);
                    spawnEffectTimed(5, sprite.baseX, sprite.baseY - 29 * 256, sprite.attr, 3);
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
                if (sprite.timer > 6) {
                    if (sprite.timer == 14) {
                        spawnEffect(8, sprite.baseX, sprite.baseY, 0);
                    }
                    if (sprite.advance()) {
                        return;
                    }
                }
                break;
        }
        sprite.timer++;
    }

    /**
     * Updates the runner behavior.
     * @param sprite the target sprite.
     */
    private final void updateRunner(Sprite2 sprite) {
        if (sprite.nextState != -1) {
            sprite.state = sprite.nextState;
            sprite.nextState = -1;
            sprite.timer = 0;
            switch (sprite.state) {
                case 0:
                    if (thresholds[2] < 0) {
                        world.removeSprite(9, sprite);
                        return;
                    }

                    launchSprite(sprite);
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
                    spawnEffectTimed(5, sprite.baseX, sprite.baseY - 29 * 256, sprite.attr, 3);
                    SoundPlayer.play(0);
                    sprite.vx = sprite.facing == 2 ? -Fixed.fromMilli(2, 500) : Fixed.fromMilli(2, 500);
                    sprite.setAnimation(3);
                    world.moveSprite(sprite, -1, false);
                    player.hitDelay = 2;
                    break;

                case 5:
                    sprite.setAnimation(2);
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
                if (sprite.timer == 3) {
                    sprite.advance();
                }
                break;
            case 5:
                if (sprite.timer > 0) {
                    if (sprite.timer == 8) {
                        spawnEffect(8, sprite.baseX, sprite.baseY, 0);
                    }
                    if (sprite.advance()) {
                        return;
                    }
                }
                break;
        }
        sprite.timer++;
    }

    /**
     * Updates the watcher behavior.
     * @param sprite the target sprite.
     */
    private final void updateWatcher(Sprite2 sprite) {
        switch (sprite.state) {
            case 0:
                if (phase == 2) {
                    if (MathUtil.hasFlag(sprite.threshold, 32) && Math.abs(sprite.px - player.px) < 44 * 4 && Math.abs(sprite.py - player.py) < ACTIVATION_RANGE_Y) {
                        sprite.state = 1;
                    }
                } else if (MathUtil.hasFlag(sprite.threshold, 16)) {
                    sprite.timer++;
                    if (sprite.timer >= (sprite.threshold & 15) * 15) {
                        Sprite2 pickup;
                        (pickup = world.sprites[21].obtain()).setPosition(sprite.baseX, sprite.baseY);
                        pickup.setTransform(sprite.attr);
                        pickup.target = sprite;
                        world.addSprite(5, pickup);
                        sprite.threshold &= ~16;
                        sprite.timer = 0;
                    }
                }
                break;
            case 1:
                if (phase < 2) {
                    sprite.timer = 0;
                    sprite.state = 0;
                    return;
                }
                if (sprite.timer < 601) {
                    if (sprite.timer % 200 == 0) {
                        Sprite2 pellet;
                        (pellet = world.sprites[13].obtain()).setPosition(sprite.baseX, sprite.baseY);
                        pellet.setTransform(sprite.attr);
                        world.addSprite(1, pellet);
                    }
                }
                sprite.timer++;
                break;
        }
    }

    /**
     * Updates the launcher behavior.
     * @param sprite the target sprite.
     */
    private final void updateLauncher(Sprite2 sprite) {
        if (sprite.nextState != -1) {
            sprite.state = sprite.nextState;
            sprite.nextState = -1;
            sprite.timer = 0;
            switch (sprite.state) {
                case 0:
                    launchSprite(sprite);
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
                    setState(2);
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
                if (sprite.state == 2 || sprite.timer % 3 == 0) {
                    sprite.animate();
                }
                world.moveSprite(sprite, -1, true);

                int i;
                if ((i = world.findCollidingIndex(sprite, 0, world.spriteGroups[5], 0, true)) >= 0 && sprite.target != world.spriteGroups[5][i] && world.spriteGroups[5][i].type == 22) {
                    sprite.nextState = 5;
                }
                break;
            case 3:
                if (sprite.advance()) {
                    sprite.nextState = 1;
                }
                break;
            case 4:
                sprite.advance();
                if (sprite.timer > 10) {
                    sprite.nextState = 2;
                }
                break;
            case 5:
                if (sprite.timer > 0) {
                    sprite.target.threshold |= 16;
                    world.removeSprite(5, sprite);
                }
                break;
        }

        sprite.timer++;
    }

    /**
     * Updates the swooper behavior.
     * @param sprite the target sprite.
     */
    private final void updateSwooper(Sprite2 sprite) {
        switch (sprite.state) {
            case 0:
                int hit;
                if (MathUtil.hasFlag(hit = world.moveSprite(sprite, MathUtil.hasFlag(player.flags[0], 131072) ? -1 : 2, true), 256)) {
                    player.nextState = 20;
                    player.vx = 0;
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
        if (sprite.hitDelay > 0) {
            sprite.hitDelay--;
            return;
        }

        if (sprite.nextState != -1) {
            sprite.state = sprite.nextState;
            sprite.nextState = -1;
            sprite.timer = 0;
            switch (sprite.state) {
                case 0:
                    if (!matchesState(7) && !matchesState(14)) {
                        launchSprite(sprite);
                        sprite.nextState = 3;
                        return;
                    }
                    world.removeSprite(8, sprite);
                    world.spriteGroups[0][0].threshold = 0;
                    world.spriteGroups[0][1].threshold = 0;
                    return;
                case 1:
                    sprite.setAnimation(3);
                    if (sprite.facing == 2 ? sprite.px > player.px : sprite.px < player.px) {
                        sprite.setTransform(2);
                    }
                    setFacingSpeed(sprite, 1536);
                    break;
                case 2:
                    setFacingSpeed(sprite, -4096);
                    sprite.vy = 0;
                    sprite.setAnimation(4);
                    SoundPlayer.play(1);
                    spawnEffect(9, sprite.baseX, sprite.baseY - 25 * 256, sprite.attr);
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
                sprite.vx = Math.abs(sprite.vx) > 1024 ? sprite.vx >> 1 : 0;
                world.moveSprite(sprite, -1, false);
                if (sprite.timer > 3) {
                    sprite.nextState = 8;
                }
                break;
            case 4:
                if (sprite.hits < 8) {
                    sprite.advance();
                    if (sprite.hits == 8) {
                        spawnEffect(8, sprite.baseX, sprite.baseY, 0);
                    }
                    sprite.timer++;
                }
                return;
            case 8:
                if (sprite.timer > 0 && sprite.timer < 40) {
                    if (sprite.advance()) {
                        sprite.hits = 8;
                    }
                } else if (sprite.timer >= 40) {
                    if (sprite.timer == 40) {
                        sprite.hits = 0;
                        if (sprite.facing == 2 ? sprite.px > player.px : sprite.px < player.px) {
                            sprite.setTransform(2);
                        }
                    } else if (sprite.timer == 50) {
                        sprite.hits = 8;
                        Sprite2 pellet;
                        (pellet = world.sprites[20].obtain()).setTransform(sprite.attr);
                        pellet.setPosition(sprite.px + applyFacing(sprite, 69) << 8, sprite.py - 22 << 8);
                        setFacingSpeed(pellet, 2560);
                        world.addSprite(3, pellet);
                    } else if (sprite.timer > 90 + sprite.params[0]) {
                        sprite.nextState = 1;
                    }
                }
                if ((sprite.timer > 7 && sprite.timer < 40) || sprite.timer == 50) {
                    if (!MathUtil.hasFlag(player.flags[0], 131072)) {
                        if (Stage.collidesWithSprite(sprite, 2, player, 0, false)) {
                            sprite.hitDelay = 2;
                            player.vx = applyFacing(sprite, 1024);
                            player.vy = -1664;
                            player.nextState = 20;
                        }
                    }
                } else if (sprite.timer > 50) {
                    if (Stage.collidesWithSprite(sprite, 0, player, 5, true)) {
                        spawnEffectTimed(5, sprite.baseX, sprite.baseY - 29 * 256, Sprite2.combineAttr(player.attr, 2), 3);
                        spawnEffect(6, sprite.px + MathUtil.random(-2, 2) << 8, sprite.py - 20 + MathUtil.random(-2, 2) << 8, sprite.attr);
                        SoundPlayer.play(0);
                        if (--sprite.params[0] < -11) {
                            sprite.nextState = 4;
                            return;
                        } else {
                            sprite.hitDelay = 2;
                            if (player.hitDelay == 0) {
                                player.hitDelay = 2;
                            }
                            sprite.timer++;
                            return;
                        }
                    }
                }
                break;
        }

        if (Stage.collidesWithSprite(sprite, 0, player, 5, true)) {
            sprite.nextState = 2;
            if (sprite.facing == player.facing) {
                sprite.setTransform(2);
            }
            sprite.setAnimation(4);
            sprite.hitDelay = 2;
            if (player.hitDelay == 0) {
                player.hitDelay = 2;
            }
        }

        sprite.timer++;
    }

}
