import javax.microedition.lcdui.Image;

public final class EnemyAI implements Behavior {
    
    private static final int bodyFlagA = MathUtil.PRIMARY_FLAG;
    private static final int bodyFlagB = MathUtil.SECONDARY_FLAG;
    private Image sprite;
    private short speed;
    private byte cellY;
    private short[] thresholds = new short[] { 9, 9, 12, 12, 24, 30, 42, 50, 50, 55, 56, 60, 61, 62, 63, 64 };
    private byte selectedIndex = -1;
    private boolean active = false;
    private byte aggression;
    public byte mode2 = 0;
    public int score;
    public byte direction;
    public byte difficulty;
    private byte actionPending;
    private byte damageTimer;
    private byte bossSpeed;
    private byte velocityY;
    private byte actionTick;
    private Sprite player;
    private Stage world;
    private byte baseX;
        
        // Melee enemy state machine: walks toward the player, attacks or grabs
        // when in reach, and reacts to being hit.
        private final void updateEnemyState(final Sprite enemy) {

            if (enemy.hitPause > 0) {
                --enemy.hitPause;
                return;
            }

            if (enemy.nextState != -1) {
                enemy.state = enemy.nextState;
                enemy.nextState = -1;
                enemy.stateTimer = 0;
                switch (enemy.state) {
                    case 0: {
                        this.launchSprite(enemy);
                        enemy.nextState = 2;
                        return;
                    }
                    case 2: {
                        this.setFlags(enemy, 100);
                        enemy.setAnimation(6);
                        break;
                    }
                    case 3: {
                        if (enemy.facing == 2) {
                            if (enemy.x > this.player.x) {
                                enemy.setFlip(2);
                            }
                        }
                        else if (enemy.x < this.player.x) {
                            enemy.setFlip(2);
                        }
                        if (!(Stage.collidesWithSprite(enemy, 4, this.player, 0, false))) {
                            enemy.nextState = 2;
                            return;
                        }
                        this.setFlags(enemy, 228);
                        enemy.setAnimationFrame(1, 0);
                        enemy.velX = 0;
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
                        this.spawnEffectTimed(5, enemy.fixedX, enemy.fixedY - 29 * 256, enemy.flipMode, 3);
                        SoundPlayer.play(0);
                        if (--enemy.counters[0] < -9) {
                            enemy.nextState = 5;
                            return;
                        }
                        enemy.velX = ((enemy.facing == 2) ? (-Fixed.fromMilli(2, 500)) : Fixed.fromMilli(2, 500));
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
                        enemy.velX = ((enemy.facing == 2) ? -4096 : 4096);
                        SoundPlayer.play(1);
                        enemy.setAnimation(7);
                        this.spawnEffect(9, enemy.fixedX + this.player.fixedX >> 1, enemy.fixedY - 25 * 256, 0);
                        this.spawnEffect(9, enemy.fixedX + this.player.fixedX >> 1, enemy.fixedY - 25 * 256, 2);
                        break;
                    }
                    case 8: {
                        this.setFacingSpeed(enemy, -4096);
                        this.setFlags(enemy, 224);
                        enemy.setAnimation(7);
                        SoundPlayer.play(1);
                        this.spawnEffect(9, enemy.fixedX, enemy.fixedY - 25 * 256, enemy.flipMode);
                        break;
                    }
                    case 14: {
                        this.setFlags(enemy, 228);
                        enemy.setAnimationFrame(1, 0);
                        break;
                    }
                }
            }
            switch (enemy.state) {
                case 3: {
                    this.setState(2);
                    if (enemy.stateTimer > 0) {
                        enemy.nextFrame();
                    }
                    if (enemy.stateTimer == 2) {
                        this.clearFlags(enemy, 64);
                    }
                    else if ((enemy.stateTimer == 4 || enemy.stateTimer == 11) && !(MathUtil.hasFlag(this.player.contactFlags[0], 131072))) {
                        if (Stage.collidesWithSprite(enemy, 4, this.player, 5, false)) {
                            enemy.nextState = 4;
                            this.player.stop();
                            this.player.nextState = 15;
                            ++enemy.stateTimer;
                            return;
                        }
                        if (Stage.collidesWithSprite(enemy, 4, this.player, 0, false)) {
                            if (this.player.facing != enemy.facing && MathUtil.hasFlag(this.player.contactFlags[0], 65536)) {
                                this.player.nextState = 23;
                                this.player.setAnimation(24);
                            }
                            else {
                                this.player.velX = 0;
                                this.player.nextState = 20;
                            }
                        }
                    }
                    if (enemy.stateTimer >= 20) {
                        enemy.nextState = 3;
                        break;
                    }
                    break;
                }
                case 4:
                case 8: {
                    enemy.velX = ((Math.abs(enemy.velX) > 1024) ? (enemy.velX >> 1) : 0);
                    this.world.moveSprite(enemy, -1, false);
                    if (enemy.stateTimer > 3) {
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
                case 7: {
                    this.setState(2);
                    if (enemy.stateTimer == 1) {
                        enemy.velX = 0;
                    }
                    if (enemy.stateTimer > 6) {
                        enemy.offset(0, 256);
                        enemy.nextState = (this.world.collidesWithTiles(enemy, 1, 7, false) ? 3 : 15);
                        enemy.offset(0, -256);
                        break;
                    }
                    break;
                }
                case 10: {
                    if (++enemy.stateTimer > 200) {
                        this.world.removeSprite(1, enemy);
                    }
                    return;
                }
                case 2: {
                    if (this.canSeePlayer(enemy, false)) {
                        this.setState(2);
                    }
                    if (enemy.facing == 2) {
                        if (enemy.x > this.player.x) {
                            enemy.setFlip(2);
                        }
                    }
                    else if (enemy.x < this.player.x) {
                        enemy.setFlip(2);
                    }
                    if (this.mode2 == 1) {
                        enemy.nextState = 11;
                    }
                    else if (enemy.y == this.player.y && Stage.collidesWithSprite(enemy, 4, this.player, 0, false)) {
                        enemy.nextState = 3;
                    }
                    else if (this.player.y <= enemy.y && !this.world.collidesWithTiles(enemy, 3, 7, true) || Math.abs(enemy.x - this.player.x) <= 3) {
                        enemy.nextState = 14;
                    }
                    else {
                        enemy.velY += 512;
                        this.setFacingSpeed(enemy, 1280);
                        if (enemy.enabled) {
                            enemy.settle();
                        }
                    }
                    this.world.moveSprite(enemy, -1, false);
                    if (enemy.velX == 0 && enemy.velY == 0) {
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
                        this.setState(2);
                        if (Stage.collidesWithSprite(enemy, 4, this.player, 0, false)) {
                            enemy.nextState = 3;
                            break;
                        }
                        if (Math.abs(enemy.x - this.player.x) > 2 && (this.player.y > enemy.y || this.world.collidesWithTiles(enemy, 3, 7, true))) {
                            enemy.offset((enemy.facing == 2) ? 256 : -256, 0);
                            final boolean collidesWithTiles = this.world.collidesWithTiles(enemy, 0, 7, true);
                            enemy.offset((enemy.facing == 2) ? -256 : 256, 0);
                            if (!collidesWithTiles) {
                                enemy.nextState = 2;
                            }
                            break;
                        }
                        break;
                    }
                    else {
                        if (this.mode2 == 1) {
                            enemy.nextState = 11;
                            break;
                        }
                        break;
                    }
                }
                case 11: {
                    if (!(MathUtil.hasFlag(enemy.contactFlags[0], 32)) && enemy.stateTimer >= 20) {
                        enemy.setFlip(2);
                        enemy.nextState = 11;
                        break;
                    }
                    break;
                }
            }
            if (enemy.enabled) {
                if (Stage.collidesWithSprite(enemy, 0, this.player, 5, true)) {
                    if (MathUtil.hasFlag(enemy.contactFlags[0], 64) && enemy.facing != this.player.facing && MathUtil.randomInt(0, 100) <= this.aggression) {
                        enemy.nextState = 8;
                        enemy.setAnimation(7);
                        enemy.hitPause = 2;
                        if (this.player.hitPause == 0) {
                            this.player.hitPause = 2;
                        }
                    }
                    else {
                        enemy.nextState = 7;
                        enemy.hitPause = 2;
                        if (this.player.hitPause == 0) {
                            this.player.hitPause = 2;
                        }
                        this.spawnEffect(6, enemy.x + MathUtil.randomInt(-2, 2) << 8, enemy.y - 20 + MathUtil.randomInt(-2, 2) << 8, enemy.flipMode);
                    }
                }
                if (MathUtil.hasFlag(enemy.contactFlags[0], 16) && this.canSeePlayer(enemy, true)) {
                    enemy.nextState = 2;
                }
            }
            if (enemy.y + enemy.height > this.world.heightPx) {
                this.setFlags(enemy, 256);
                enemy.nextState = 10;
            }
            ++enemy.stateTimer;
        }
        
        
        // Ranged enemy state machine: keeps its distance and lobs a projectile
        // at the player.
        private final void updateEnemyStateAlt(final Sprite enemy) {
            if (enemy.hitPause > 0) {
                --enemy.hitPause;
                return;
            }
            if (enemy.nextState != -1) {
                enemy.state = enemy.nextState;
                enemy.nextState = -1;
                enemy.stateTimer = 0;
                switch (enemy.state) {
                    case 0: {
                        this.launchSprite(enemy);
                        enemy.nextState = 11;
                        return;
                    }
                    case 3: {
                        if (Math.abs(enemy.x - this.player.x) > 150) {
                            enemy.nextState = 11;
                            return;
                        }
                        enemy.counters[1] = 0;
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
                        this.spawnEffectTimed(5, enemy.fixedX, enemy.fixedY - 29 * 256, enemy.flipMode, 3);
                        SoundPlayer.play(0);
                        if (--enemy.counters[0] < -9) {
                            enemy.nextState = 5;
                            return;
                        }
                        enemy.velX = ((enemy.facing == 2) ? (-Fixed.fromMilli(2, 500)) : Fixed.fromMilli(2, 500));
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
                        this.setState(1);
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
                    this.setState(2);
                    if (enemy.stateTimer > 0) {
                        enemy.nextFrame();
                    }
                    if (enemy.stateTimer == 8) {
                        final Sprite fromPool = this.world.sprites[12].spawn();
                        fromPool.setPosition(enemy.x + ((enemy.facing == 2) ? 10 : -10) << 8, enemy.y - 35 << 8);
                        fromPool.setFlip(enemy.flipMode);
                        fromPool.velX = ((fromPool.facing == 2) ? 2560 : -2560);
                        // Vertical launch speed so the projectile lands near the player.
                        int launchVelY = 0;
                        int flightTime;
                        if (Math.abs(this.player.x - enemy.x) > 10 && (flightTime = (launchVelY = Fixed.divFixed(Math.min(Math.abs(this.player.x - enemy.x) - 10 << 8, 38400), 2560))) != 0) {
                            launchVelY = Fixed.divFixed((this.player.fixedY + 20 * 256 - enemy.fixedY << 1) - Fixed.mulFixed(Fixed.mulFixed(flightTime, flightTime), 512), flightTime) >> 1;
                            if (launchVelY > -1280) {
                                launchVelY = -1280;
                            }
                        }
                        else {
                            launchVelY = -20 * 64;
                        }
                        fromPool.velY = launchVelY;
                        this.world.addSprite(3, fromPool);
                    }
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
                    if (this.mode2 == 0) {
                        enemy.nextState = 11;
                        break;
                    }
                    if (this.mode2 == 2) {
                        enemy.nextState = 3;
                        break;
                    }
                    if (this.canSeePlayer(enemy, true)) {
                        this.setState(1);
                    }
                    else if (enemy.stateTimer > 0) {
                        enemy.stateTimer -= 2;
                    }
                    if (enemy.stateTimer > 6) {
                        enemy.nextState = 3;
                        this.spawnEffect(11, enemy.fixedX, enemy.fixedY, 0);
                        break;
                    }
                    break;
                }
                case 7: {
                    this.setState(2);
                    if (enemy.stateTimer == 1) {
                        enemy.velX = 0;
                    }
                    if (enemy.stateTimer > 6) {
                        enemy.offset(0, 256);
                        enemy.nextState = (this.world.collidesWithTiles(enemy, 1, 7, false) ? 3 : 15);
                        enemy.offset(0, -256);
                        break;
                    }
                    break;
                }
                case 10: {
                    return;
                }
                case 11: {
                    if (!(MathUtil.hasFlag(enemy.contactFlags[0], 32)) && enemy.stateTimer >= 30) {
                        enemy.setFlip(2);
                        enemy.nextState = 11;
                        break;
                    }
                    break;
                }
                case 15: {
                    enemy.velY += 512;
                    this.world.moveSprite(enemy, -1, true);
                    if (enemy.velY == 0) {
                        enemy.setAnimation(1);
                        enemy.nextState = 3;
                        break;
                    }
                    break;
                }
            }
            if (enemy.enabled) {
                if (Stage.collidesWithSprite(enemy, 0, this.player, 5, true)) {
                    enemy.nextState = 7;
                    enemy.hitPause = 2;
                    if (this.player.hitPause == 0) {
                        this.player.hitPause = 2;
                    }
                    this.spawnEffect(6, enemy.x + MathUtil.randomInt(-2, 2) << 8, enemy.y - 20 + MathUtil.randomInt(-2, 2) << 8, enemy.flipMode);
                }
                if (MathUtil.hasFlag(enemy.contactFlags[0], 16) && this.canSeePlayer(enemy, true)) {
                    enemy.nextState = 6;
                }
            }
            if (enemy.y + enemy.height > this.world.heightPx) {
                this.setFlags(enemy, 256);
                enemy.nextState = 10;
            }
            ++enemy.stateTimer;
        }

}
