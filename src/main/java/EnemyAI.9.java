import javax.microedition.lcdui.Image;

public final class EnemyAI implements Behavior {
    private Image image;
    private short timer;
    private byte selection = -1;
    private boolean paused = false;
    private byte stage;
    private byte frame;
    public byte state = 0;
    public byte mode;
    public byte subMode;
    private byte hitCount;
    private byte comboCount;
    private byte phase;
    private Sprite2 attacker;
    private byte moveType;
    private boolean grappling;
    private Sprite2 target;
    private World world;

    // Plays one frame of the special move selected by moveType, driven by the frame counter.
    private final void updateSpecialMove() {
        EnemyAI self;
        int effect;
        int effectX;
        int effectY;
        Sprite2 source;
        byte dir;
        switch (moveType) {
            case 12:
                {
                    EnemyAI owner;
                    switch (frame) {
                        case 0:
                            {
                                attacker.vx = facingOffset(-2048);
                                world.moveSprite(attacker, -1, false);
                                break;
                            }
                        case 1:
                            attacker.anim = 12;
                            spawnEffect(0, attacker.x, attacker.y - 5120, 0);
                            spawnEffect(0, attacker.x, attacker.y - 5120, 2);
                            target.hurt(4, 0);
                            break;
                        case 3:
                            SoundPlayer.play(2);
                            break;
                        case 5:
                            spawnEffect(1, attacker.x, attacker.y - 5120, 0);
                            break;
                        case 14:
                            SoundPlayer.play(0);
                            setJitter(3, 2);
                            attacker.anim = 10;
                            spawnEffect(3, attacker.x + facingOffset(1280), attacker.y - 7168, attacker.facing);
                            break;
                        case 26:
                            SoundPlayer.play(3);
                            attacker.anim = 6;
                            spawnEffect(4, attacker.x, attacker.y - 8960, attacker.facing);
                            break;
                        case 34:
                            owner = this;
                            owner.attacker.anim = 4;
                            break;
                        case 38:
                            owner = this;
                            owner.attacker.anim = 4;
                            break;
                        default:
                            break;
                    }
                    if (frame >= 14 && frame < 38 && frame % 3 == 0) {
                        break;
                    }
                    return;
                }
            case 13:
                {
                    EnemyAI owner;
                    switch (frame) {
                        case 1:
                            attacker.anim = 12;
                            spawnEffect(0, attacker.x, attacker.y - 5120, 0);
                            spawnEffect(0, attacker.x, attacker.y - 5120, 2);
                            break;
                        case 3:
                            SoundPlayer.play(2);
                            break;
                        case 5:
                            spawnEffect(1, attacker.x, attacker.y - 5120, 0);
                            break;
                        case 13:
                            SoundPlayer.play(0);
                            setJitter(3, 2);
                            attacker.anim = 10;
                            spawnEffect(2, attacker.x, attacker.y - 5120, 0);
                            target.hurt(4, 0);
                            break;
                        case 25:
                            SoundPlayer.play(3);
                            attacker.anim = 6;
                            spawnEffect(4, attacker.x, attacker.y - 8960, attacker.facing);
                            break;
                        case 33:
                            owner = this;
                            owner.attacker.anim = 4;
                            break;
                        case 37:
                            owner = this;
                            owner.attacker.anim = 4;
                            break;
                        default:
                            break;
                    }
                    if (frame >= 13 && frame < 37 && frame % 3 == 0) {
                        self = this;
                        effect = 5;
                        effectX = target.x;
                        effectY = target.y - 7424;
                        source = attacker;
                        byte facing = source.facing;
                        self.spawnTimedEffect(effect, effectX, effectY, facing, 3);
                        return;
                    }
                    return;
                }
            case 14:
                {
                    EnemyAI owner;
                    switch (frame) {
                        case 0:
                            attacker.anim = 4;
                            attacker.moveBy(0, -7168);
                            target.setPose(0);
                            break;
                        case 4:
                            attacker.moveBy(0, 1280);
                            break;
                        case 5:
                            attacker.anim = 12;
                            spawnEffect(0, attacker.x, attacker.y - 5120, 0);
                            spawnEffect(0, attacker.x, attacker.y - 5120, 2);
                            break;
                        case 7:
                            SoundPlayer.play(2);
                            break;
                        case 9:
                            spawnEffect(1, attacker.x, attacker.y - 5120, 0);
                            break;
                        case 17:
                            SoundPlayer.play(0);
                            setJitter(3, 2);
                            attacker.anim = 10;
                            spawnEffect(3, attacker.x, attacker.y - 2304, attacker.facing);
                            break;
                        case 27:
                            owner = this;
                            owner.attacker.anim = 4;
                            break;
                        case 31:
                            attacker.moveBy(0, 768);
                            break;
                        case 34:
                            SoundPlayer.play(3);
                            attacker.anim = 6;
                            spawnEffect(4, attacker.x, attacker.y - 8960, attacker.facing);
                            break;
                        case 42:
                            owner = this;
                            owner.attacker.anim = 4;
                            break;
                        case 46:
                            owner = this;
                            owner.attacker.anim = 4;
                            break;
                        default:
                            break;
                    }
                    if (frame >= 27 && frame < 31) {
                        attacker.vy += 512;
                        attacker.step();
                    }
                    if (frame >= 17 && frame < 46 && frame % 3 == 0) {
                        self = this;
                        effect = 5;
                        effectX = target.x;
                        effectY = target.y - 7424;
                        source = attacker;
                        byte facing = source.facing;
                        self.spawnTimedEffect(effect, effectX, effectY, facing, 3);
                        return;
                    }
                    return;
                }
            case 15:
                {
                    EnemyAI owner;
                    switch (frame) {
                        case 0:
                            attacker.moveBy(0, -6400);
                            break;
                        case 1:
                            owner = this;
                            owner.attacker.anim = 4;
                            break;
                        case 5:
                            attacker.anim = 12;
                            spawnEffect(0, attacker.x, attacker.y - 5120, 0);
                            spawnEffect(0, attacker.x, attacker.y - 5120, 2);
                            break;
                        case 7:
                            SoundPlayer.play(2);
                            break;
                        case 9:
                            spawnEffect(1, attacker.x, attacker.y - 5120, 0);
                            break;
                        case 17:
                            SoundPlayer.play(0);
                            setJitter(3, 2);
                            attacker.anim = 10;
                            spawnEffect(2, attacker.x, attacker.y - 2048, attacker.facing);
                            break;
                        case 27:
                            owner = this;
                            owner.attacker.anim = 4;
                            break;
                        case 31:
                            attacker.moveBy(0, 1280);
                            break;
                        case 34:
                            SoundPlayer.play(3);
                            attacker.anim = 6;
                            spawnEffect(4, attacker.x, attacker.y - 8960, attacker.facing);
                            break;
                        case 42:
                            owner = this;
                            owner.attacker.anim = 4;
                            break;
                        case 46:
                            owner = this;
                            owner.attacker.anim = 4;
                            break;
                        default:
                            break;
                    }
                    if (frame >= 27 && frame < 31) {
                        attacker.vy += 512;
                        attacker.step();
                    }
                    if (frame >= 17 && frame < 46 && frame % 3 == 0) {
                        spawnTimedEffect(5, target.x, target.y - 7424, 0, 3);
                        self = this;
                        effect = 5;
                        effectX = target.x;
                        effectY = target.y - 7424;
                        dir = 2;
                        self.spawnTimedEffect(effect, effectX, effectY, dir, 3);
                        return;
                    }
                    return;
                }
            case 16:
                {
                    switch (frame) {
                        case 13:
                            target.setPose(4);
                            break;
                        case 17:
                            {
                                target.vx = 0;
                                target.vy = -2048;
                                target.startJump();
                            }
                        case 18:
                        case 19:
                        case 20:
                            target.step();
                            target.vy += 512;
                            break;
                        case 35:
                            target.vy = 2048;
                        case 36:
                            target.step();
                            break;
                        case 44:
                            {
                                target.tumble();
                                break;
                            }
                        case 48:
                            attacker.anim = 10;
                            target.moveBy(0, 1024);
                            break;
                        default:
                            break;
                    }
                    EnemyAI owner;
                    switch (frame) {
                        case 0:
                            {
                                attacker.vx = facingOffset(-2560);
                                world.moveSprite(attacker, -1, false);
                                break;
                            }
                        case 1:
                            attacker.anim = 12;
                            spawnEffect(0, attacker.x, attacker.y - 5120, 0);
                            spawnEffect(0, attacker.x, attacker.y - 5120, 2);
                            break;
                        case 3:
                            SoundPlayer.play(2);
                            break;
                        case 5:
                            spawnEffect(1, attacker.x, attacker.y - 5120, 0);
                            break;
                        case 13:
                            spawnEffect(3, target.x, target.y - 5120, target.facing);
                            break;
                        case 18:
                            attacker.anim = 2;
                            attacker.moveBy(0, -4096);
                            break;
                        case 19:
                            attacker.moveBy(0, -4096);
                            break;
                        case 24:
                        case 37:
                            attacker.anim = 7;
                            spawnEffect(0, attacker.x, attacker.y - 5120, 0);
                            spawnEffect(0, attacker.x, attacker.y - 5120, 2);
                            break;
                        case 31:
                            attacker.anim = 4;
                            spawnEffect(3, target.x, target.y - 5120, target.facing);
                            spawnTimedEffect(5, target.x, target.y - 6144, 0, 3);
                            break;
                        case 35:
                        case 36:
                            attacker.moveBy(0, 4096);
                            break;
                        case 44:
                            spawnEffect(3, target.x, target.y - 5120, target.facing);
                            break;
                        case 60:
                            SoundPlayer.play(3);
                            attacker.anim = 6;
                            spawnEffect(4, attacker.x, attacker.y - 8960, attacker.facing);
                            break;
                        case 68:
                            owner = this;
                            owner.attacker.anim = 4;
                            break;
                        case 72:
                            owner = this;
                            owner.attacker.anim = 4;
                            break;
                        default:
                            break;
                    }
                    if (frame == 13 || frame == 31 || frame == 44) {
                        setJitter(3, 2);
                        SoundPlayer.play(0);
                    }
                    if (frame >= 44 && frame < 72 && frame % 3 == 0) {
                        break;
                    }
                    return;
                }
            case 17:
                switch (frame) {
                    case 0:
                        attacker.moveBy(facingOffset(-3840), 0);
                        break;
                    case 1:
                        attacker.anim = 12;
                        spawnEffect(0, attacker.x, attacker.y - 5120, 0);
                        spawnEffect(0, attacker.x, attacker.y - 5120, 2);
                        break;
                    case 3:
                        SoundPlayer.play(2);
                        break;
                    case 5:
                        spawnEffect(1, attacker.x, attacker.y - 5120, 0);
                        break;
                    case 13:
                        grappling = true;
                        attacker.anim = 31;
                        target.hurt(4, 0);
                        break;
                    case 44:
                        grappling = false;
                        attacker.anim = 7;
                        spawnEffect(0, attacker.x, attacker.y - 5120, 0);
                        spawnEffect(0, attacker.x, attacker.y - 5120, 2);
                        break;
                    case 51:
                        spawnEffect(2, target.x, target.y - 5120, 0);
                        setJitter(3, 2);
                        SoundPlayer.play(0);
                        break;
                    case 53:
                        setJitter(1, 13);
                        break;
                    case 54:
                        attacker.anim = 10;
                        break;
                    case 55:
                        setFacingSpeed(attacker, 768);
                        break;
                    case 66:
                        SoundPlayer.play(3);
                        attacker.anim = 6;
                        spawnEffect(4, attacker.x, attacker.y - 8960, attacker.facing);
                        break;
                    case 74:
                        attacker.anim = 4;
                        break;
                    case 78:
                        SoundPlayer.play(4);
                        attacker.anim = 12;
                        break;
                    case 88:
                        spawnTimedEffect(5, target.x, target.y - 6144, target.facing, 3);
                        break;
                    default:
                        break;
                }
                if (frame >= 51 && frame <= 52) {
                    attacker.moveBy(facingOffset(3072), 0);
                }
                if (frame >= 53 && frame <= 54) {
                    attacker.moveBy(facingOffset(768), 0);
                }
                if (frame >= 13 && frame < 44) {
                    attacker.moveBy(facingOffset(3840), 0);
                    int step = (frame - 13 + 1) % 4;
                    SoundPlayer.play(0);
                    Sprite2 shaken;
                    if (step == 0) {
                        shaken = target;
                        shaken.shake(2);
                    } else if (step == 1) {
                        spawnEffect(MathUtil.random(0, 2) == 0 ? 2 : 3, target.x, target.y - 5120, MathUtil.random(0, 1) << 1);
                        spawnTimedEffect(7, target.px + MathUtil.random(-5, 5) << 8, target.py - 20 + MathUtil.random(-10, 10) << 8, 0, 3);
                        setJitter(3, 2);
                    } else if (step == 3) {
                        shaken = attacker;
                        shaken.shake(2);
                    }
                }
                if (frame >= 55 && frame <= 59) {
                    world.moveSprite(attacker, -1, false);
                }
                if (frame >= 78 && frame < 82) {
                    self = this;
                    effect = 6;
                    effectX = target.px + MathUtil.random(-5, 5) << 8;
                    effectY = target.py - 20 + MathUtil.random(-10, 10) << 8;
                    dir = 0;
                    self.spawnTimedEffect(effect, effectX, effectY, dir, 3);
                    return;
                }
                return;
            case 18:
                switch (frame) {
                    case 0:
                        attacker.anim = 2;
                        attacker.moveBy(0, -7168);
                        target.hurt(4, 7);
                        break;
                    case 2:
                        attacker.anim = 4;
                        attacker.moveBy(0, 1280);
                        break;
                    case 6:
                        attacker.moveBy(0, -1280);
                        break;
                    case 7:
                        attacker.moveBy(facingOffset(-1792), -3328);
                        break;
                    case 8:
                        {
                            attacker.moveBy(facingOffset(-2560), 1024);
                            target.vy = -2304;
                            target.tumble();
                            break;
                        }
                    case 9:
                        attacker.moveBy(facingOffset(-4864), 1792);
                        break;
                    case 10:
                        attacker.moveBy(facingOffset(-768), 3584);
                        break;
                    case 11:
                        attacker.moveBy(facingOffset(-1024), 1536);
                        break;
                    case 12:
                        attacker.moveBy(facingOffset(-768), 2560);
                        break;
                    case 13:
                        attacker.anim = 12;
                        spawnEffect(0, attacker.x, attacker.y - 5120, 0);
                        spawnEffect(0, attacker.x, attacker.y - 5120, 2);
                        break;
                    case 15:
                        SoundPlayer.play(2);
                        break;
                    case 17:
                        spawnEffect(1, attacker.x, attacker.y - 5120, 0);
                        break;
                    case 25:
                        spawnEffect(2, target.x, attacker.y - 5120, 0);
                        setJitter(3, 2);
                        SoundPlayer.play(0);
                        break;
                    case 27:
                        setJitter(1, 27);
                        break;
                    case 28:
                        attacker.anim = 10;
                        break;
                    case 29:
                        setFacingSpeed(attacker, 768);
                        break;
                    case 40:
                        SoundPlayer.play(3);
                        attacker.anim = 6;
                        spawnEffect(4, attacker.x, attacker.y - 8960, attacker.facing);
                        break;
                    case 48:
                        attacker.anim = 4;
                        break;
                    case 52:
                        SoundPlayer.play(4);
                        attacker.anim = 12;
                        break;
                    case 62:
                        spawnTimedEffect(5, target.x, target.y - 7424, target.facing, 3);
                        break;
                    default:
                        break;
                }
                if (frame >= 25 && frame <= 26) {
                    attacker.moveBy(facingOffset(5120), 0);
                }
                if (frame >= 27 && frame <= 28) {
                    attacker.moveBy(facingOffset(768), 0);
                }
                if (frame >= 52 && frame < 56) {
                    spawnTimedEffect(6, target.px + MathUtil.random(-5, 5) << 8, target.py - 20 + MathUtil.random(-10, 10) << 8, 0, 3);
                }
                if (frame >= 29 && frame <= 33) {
                    world.moveSprite(attacker, -1, false);
                }
                if (frame >= 8 && frame <= 13 || frame >= 23 && frame <= 26) {
                    target.step();
                    target.animate();
                    target.vy += 512;
                    return;
                }
                return;
            case 19:
                {
                    Sprite2 prop = world.sprites[7];
                    Sprite2 sprite;
                    byte pose;
                    switch (frame) {
                        case 0:
                            {
                                attacker.vx = facingOffset(-2048);
                                world.moveSprite(attacker, -1, false);
                                break;
                            }
                        case 1:
                            attacker.anim = 12;
                            spawnEffect(0, attacker.x, attacker.y - 5120, 0);
                            spawnEffect(0, attacker.x, attacker.y - 5120, 2);
                            break;
                        case 3:
                            SoundPlayer.play(2);
                            break;
                        case 5:
                            spawnEffect(1, attacker.x, attacker.y - 5120, 0);
                            break;
                        case 13:
                            SoundPlayer.play(0);
                            setJitter(3, 2);
                            target.hurt(4, 0);
                            target.moveBy(0, -3072);
                            spawnEffect(3, target.x, target.y - 5120, target.facing);
                            break;
                        case 16:
                            attacker.anim = 8;
                            spawnEffect(0, attacker.x, attacker.y - 5120, 0);
                            spawnEffect(0, attacker.x, attacker.y - 5120, 2);
                            break;
                        case 25:
                            attacker.anim = 39;
                            target.vy = -2560;
                            prop.setPosition(attacker.x + facingOffset(-3584), attacker.y - 5376);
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
                            setJitter(4, 24);
                            prop.moveBy(facingOffset(3840), -1536);
                            break;
                        case 53:
                            target.setPosition(target.x, target.y);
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
                            attacker.anim = 6;
                            spawnEffect(4, attacker.x, attacker.y - 8960, attacker.facing);
                            world.removeSprite(2, prop);
                            prop = null;
                            break;
                        case 66:
                            sprite = attacker;
                            pose = 4;
                            sprite.anim = pose;
                            break;
                        case 70:
                            sprite = attacker;
                            pose = 14;
                            sprite.anim = pose;
                            break;
                        default:
                            break;
                    }
                    if (prop != null) {
                        prop.animate();
                    }
                    if (frame >= 25 && frame <= 29 || frame >= 53 && frame <= 59) {
                        target.step();
                        target.animate();
                        target.animate();
                        target.vy += 512;
                    }
                    if (frame >= 29 && frame < 53) {
                        target.px = (short) (Fixed.toInt(target.x) + MathUtil.random(-2, 2));
                        target.py = (short) (Fixed.toInt(target.y) + MathUtil.random(-2, 2));
                        if (frame % 2 == 0) {
                            spawnEffect(5, target.x, target.y - 6144, MathUtil.random(0, 1) << 1);
                        } else {
                            spawnTimedEffect(7, target.px + MathUtil.random(-10, 10) << 8, target.py - 20 + MathUtil.random(-10, 10) << 8, 0, 3);
                        }
                        SoundPlayer.play(0);
                    }
                    if (frame > 70 && frame < 80 && frame % 3 == 0) {
                        break;
                    }
                    return;
                }
            default:
                return;
        }
        self = this;
        effect = 5;
        effectX = target.x;
        effectY = target.y - 7424;
        source = target;
        dir = source.facing;
        self.spawnTimedEffect(effect, effectX, effectY, dir, 3);
    }
}
