import javax.microedition.lcdui.Image;

public final class EnemyAI implements Behavior {
   private byte phase = 0;
   private byte[][] animFrames;
   private Image sprite;
   private byte[] levelData;
   private byte[] visited = new byte[31];
   private short speed;
   private byte cellX;
   private byte cellY;
   private byte lastState = -1;
   private boolean paused = false;
   public byte mode = 0;
   public int score;
   private byte damageTimer;
   private byte colIndex;
   private int timer;
   public byte levelIndex;
   public byte areaIndex;
   private byte actionTick;
   private byte jumpTimer;
   private byte actionPending;
   private byte ammo;
   private byte direction;
   private byte baseX;
   private byte frameCount;
   private Sprite2 player;
   private byte boost;
   private boolean active;
   private int keysHeld;
   private int mapCounter;
   private Stage world;

   private final void updatePlayer() {
      if (player.delay > 0) {
         player.delay--;
         return;
      }

      // a pending state is entered here
      if (player.score != -1) {
         player.state = player.score;
         player.score = -1;
         player.tick = 0;
         switch (player.state) {
            case 0:
               player.bossSpeed = 0;
               player.velocityY = 25600;
               world.moveSprite(player, -1, true);
               player.score = 27;
               break;

            case 1:
               player.status[0] &= ~1;
               player.bossSpeed = 0;
               player.setAnimation(0);
               setFlags(player, 4822796);
               break;

            case 2:
               player.setAnimation(1);
               player.velocityY = -3328;
               setFlags(player, 20751);
               break;

            case 3:
               setFlags(player, 0);
               player.bossSpeed = 0;
               player.velocityY = 0;
               player.setAnimation(2, 1);
               break;

            case 4:
               player.setAnimation(3);
               player.bossSpeed = 0;
               setFlags(player, 529424);
               break;

            case 5:
               player.status[0] &= ~2;
               player.setAnimation(5, 0);
               player.bossSpeed = 0;
               player.velocityY = 0;
               setFlags(player, 4352);
               break;

            case 6:
               setFlags(player, 5376);
               player.setAnimation(5, 0);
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
               player.setAnimation(9, 0);
               player.velocityY = 0;
               setFlags(player, 18432);
               break;

            case 12:
               player.priority = 4;
               player.setAnimation(23);
               setFlags(player, 8192);
               player.status[0] &= ~1;
               player.bossSpeed = facingOffset(4096);
               player.velocityY = 0;
               break;

            case 14:
               player.setAnimation(20);
               setFlags(player, 0);
               break;

            case 15:
               setFlags(player, 4195584);
               player.bossSpeed = facingOffset(-4096);
               break;

            case 16:
               setFlags(player, 0);
               player.bossSpeed = 0;
               player.setAnimation(29, 0);
               break;

            case 17:
               setFlags(player, 2228480);
               player.setAnimation(11);
               player.bossSpeed = facingOffset(-FixedMath.scale(4));
               player.velocityY = -FixedMath.scale(8);
               jumpTimer = 3;
               if (Input.keyState(43) == 1) {
               }
               break;

            case 18:
               setFlags(player, 64);
               player.bossSpeed = 0;
               player.setAnimation(30, 0);
               break;

            case 20: {
               player.status[0] &= ~2;
               setFlags(player, 4325632);
               player.priority = 4;
               player.setAnimation(11);
               if (world.collidesWithTiles(player, 0, 1, true)) {
                  player.setAnimation(3);
                  spawnEffect(5, player.fixedX, player.fixedY - 5120,
                              Sprite2.flip(player.orientation, 2));
               }
               else {
                  spawnEffect(5, player.fixedX, player.fixedY - 7168, player.orientation);
               }
               SoundPlayer.play(0);
               boost--;
               if (boost <= 0) {
                  boost = -1;
                  player.score = 17;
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
               player.bossSpeed = facingOffset(-4096);
               player.setAnimation(24);
               SoundPlayer.play(1);
               spawnEffect(9, player.fixedX + facingOffset(1280), player.fixedY - 7680, player.orientation);
               break;

            case 24:
               setFlags(player, 266240);
               player.setAnimation(25);
               player.bossSpeed = 0;
               break;

            case 25:
               setFlags(player, 2304);
               if (MathUtil.hasFlag(keysHeld, 114)) {
                  player.bossSpeed = 0;
                  player.setAnimation(26);
                  break;
               }
               player.setAnimation(10);
               break;

            case 26: {
               setFlags(player, 0);
               player.bossSpeed = 0;
               world.sprites[2].setPosition(
                     world.views[0].left + (Math.min(world.widthPx, world.views[0].width) >> 1) << 8,
                     world.views[0].top + (Math.min(world.heightPx, world.views[0].height) >> 1) << 8);
               world.addSprite(4, world.sprites[2]);
               if (player.groundType != 3 && player.groundType != 4) {
                  player.setAnimation(0);
                  break;
               }
               player.setAnimation(3);
               break;
            }

            case 27:
               player.setAnimation(2);
               setFlags(player, 22799);
               break;

            case 28:
               setFlags(player, 0);
               player.bossSpeed = 0;
               player.velocityY = 0;
               break;

            case 29:
               setFlags(player, 132352);
               player.setAnimation(28);
               player.bossSpeed = facingOffset(1280);
               break;

            case 30:
               clearFlags(player, -131073);
               addFlags(player, 1408);
               player.bossSpeed = 0;
               player.setAnimation(31, 0);
               break;

            case 31:
               active = true;
               setFlags(player, 9472);
               player.bossSpeed = 0;
               player.setAnimation(30, 0);
               break;

            default:
               break;
         }
      }

      switch (player.state) {
         case 1: {
            player.nextFrame();
            if (Input.held(49232)) {
               player.score = 21;
            }
            else if (Input.pressed(8448)) {
               player.score = 4;
            }
            steerPlayer(0);
            break;
         }

         case 2:
            if (player.animate() && player.velocityY >= 0) {
               player.score = 27;
            }
            if (Input.pressed(262176) && MathUtil.hasFlag(player.abilities[0], 1)
                  && world.collidesWithTiles(player, 4, 1, false)) {
               player.score = 11;
               clearFlags(player, 256);
            }
            else {
               steerPlayer(1024);
            }
            if (MathUtil.hasFlag(player.status[0], 1)) {
               if (player.velocityY >= -2048) {
                  player.setAnimation(27);
               }
               player.bossSpeed = facingOffset(1024);
            }
            break;

         case 3: {
            player.velocityY += 512;
            world.moveSprite(player, -1, false);
            if (player.velocityY == 0) {
               player.setAnimation(12, 9);
               player.score = 28;
            }
            break;
         }

         case 4: {
            if (Input.held(player.controlMode == 2 ? 32832 : 16400)
                  && MathUtil.hasFlag(player.abilities[0], 16)) {
               player.score = 29;
            }
            else if (Input.pressed(4100)) {
               player.setAnimation(0);
               if (!world.collidesWithTiles(player, 0, 3, true)) {
                  player.score = 1;
               }
               player.setAnimation(3);
            }
            else if (Input.pressed(8448)) {
               player.y++;
               if (world.collidesWithTiles(player, 1, 1, false)) {
                  player.y--;
               }
               else {
                  player.fixedY += 256;
                  player.score = 27;
               }
            }
            steerPlayer(0);
            break;
         }

         case 5: {
            steerPlayer(0);
            if (Input.held(49232)) {
               player.score = 6;
            }
            if (Input.pressed(8448)) {
               player.moveBy(0, 256);
               player.score = 27;
               break;
            }
            if (Input.pressed(4110)) {
               player.score = 22;
            }
            break;
         }

         case 6:
            if (player.tick % 12 == 0) {
               steerPlayer(512);
               player.nextFrame();
            }
            else if (player.tick % 12 == 3) {
               player.nextFrame();
            }
            else if (player.tick % 12 == 6) {
               steerPlayer(1280);
               player.nextFrame();
            }
            else if (player.tick % 12 == 9) {
               steerPlayer(512);
               player.nextFrame();
            }
            else {
               steerPlayer(0);
            }
            if (!Input.held(49232)) {
               player.score = 5;
            }
            break;

         case 7: {
            if (Input.pressed(0x2100 | (player.controlMode == 2 ? 16402 : 32840))) {
               player.moveBy(0, 256);
               player.score = 27;
            }
            else if (Input.pressed(4110)) {
               // try the spot above the ledge
               player.moveBy(facingOffset(player.anim.getWidth(0) << 8),
                             -player.anim.getHeight(0) << 8);
               if (!world.collidesWithTiles(player, 0, 1, true)
                     && !world.collidesWithAny(player, 0, world.spriteGroups[0], 0, true)) {
                  player.score = 14;
               }
               player.moveBy(-facingOffset(player.anim.getWidth(0) << 8),
                             player.anim.getHeight(0) << 8);
            }
            steerPlayer(0);
            break;
         }

         case 11:
            if (player.tick == 1) {
               player.bossSpeed = facingOffset(-8960);
               player.velocityY = -3072;
               addFlags(player, 256);
               player.setPhase(2);
               player.animate();
            }
            else if (player.tick == 2) {
               player.bossSpeed = facingOffset(1536);
               addFlags(player, 8);
            }
            if (player.tick > 2) {
               if (player.velocityY > 0) {
                  player.score = 27;
                  player.status[0] |= 1;
                  setFacingSpeed(player, 1024);
                  break;
               }
               if (world.collidesWithTiles(player, 4, 1, false)) {
                  clearFlags(player, 256);
                  player.velocityY = 0;
                  if (player.animate()) {
                     if (Input.triggered(262176)) {
                        player.score = 11;
                        break;
                     }
                     player.score = 27;
                  }
               }
            }
            break;

         case 12:
            if (player.tick >= 3) {
               player.score = 27;
            }
            break;

         case 14:
            if (player.animate()) {
               player.setAnimation(2);
               player.score = 27;
            }
            if (player.tick == 2) {
               player.moveBy(facingOffset(player.anim.getWidth(0) << 8),
                             -player.anim.getHeight(0) << 8);
            }
            break;

         case 15:
            if (Math.abs(player.bossSpeed) > 1024) {
               player.bossSpeed >>= 1;
               break;
            }
            player.bossSpeed = 0;
            player.score = 1;
            break;

         case 16:
            if (player.tick > 0 && player.animate()) {
               player.score = 1;
               break;
            }
            if (player.tick > 3 && Input.triggered(8448)) {
               player.score = 18;
            }
            break;

         case 17:
            if (player.tick > 0) {
               if (player.tick == 3) {
                  player.animate();
                  break;
               }
               if (player.tick > 1) {
                  if (player.velocityY > 0) {
                     player.setAnimation(11, 2);
                     break;
                  }
                  if ((keysHeld & 0x42) != 0) {
                     player.bossSpeed = 0;
                     if (player.animate() && player.tick >= 12) {
                        phase = 2;
                        player.state = -1;
                     }
                  }
               }
            }
            break;

         case 18:
            if (player.tick > 0 && player.animate()) {
               player.score = 1;
               break;
            }
            if (player.tick > 3) {
               if (Input.triggered(4100) && MathUtil.hasFlag(player.abilities[0], 64)) {
                  player.score = 30;
                  break;
               }
               if (Input.triggered(player.controlMode == 2 ? 32832 : 16400)
                     && MathUtil.hasFlag(player.abilities[0], 64)) {
                  player.score = 31;
                  break;
               }
               if (Input.triggered(262176)) {
                  player.score = 16;
               }
            }
            break;

         case 20:
            if (player.tick > 4) {
               if (player.groundType == 3) {
                  player.score = 4;
                  break;
               }
               player.score = 27;
            }
            break;

         case 21:
            player.nextFrame();
            if (steerPlayer(1024) == 0) {
               player.score = 1;
            }
            break;

         case 22:
            if (player.animate()) {
               player.moveBy(0, -player.anim.getHeight(0) << 8);
               player.setAnimation(2);
               player.score = 27;
            }
            break;

         case 23: {
            if (Math.abs(player.bossSpeed) > 1024) {
               player.bossSpeed = player.bossSpeed >> 1;
            }
            else {
               player.bossSpeed = 0;
            }
            if (player.tick > 3) {
               player.score = 1;
            }
            break;
         }

         case 24: {
            if (player.tick == 1) {
               player.priority = 0;
            }
            if (Input.pressed(8448)) {
               player.priority = 4;
               player.score = 1;
            }
            steerPlayer(0);
            break;
         }

         case 27: {
            if (player.tick > 0) {
               player.animate();
            }
            if (Input.pressed(262176) && MathUtil.hasFlag(player.abilities[0], 1)
                  && world.collidesWithTiles(player, 4, 1, false)) {
               player.score = 11;
               clearFlags(player, 256);
               break;
            }
            steerPlayer(1024);
            break;
         }

         case 29:
            if (player.animate()) {
               player.bossSpeed = 0;
               player.setAnimation(3);
               player.score = 4;
            }
            break;

         case 30: {
            if (player.tick > 0 && player.animate()) {
               player.score = 1;
            }
            else if (player.tick > 6) {
               if (Input.triggered(player.controlMode == 2 ? 32832 : 16400)
                     && MathUtil.hasFlag(player.abilities[0], 128)) {
                  player.score = 31;
               }
               else if (Input.triggered(262176)) {
                  player.score = 16;
               }
            }
            if (player.tick > 2 && player.tick < 6) {
               player.bossSpeed = facingOffset(1024);
               break;
            }
            player.bossSpeed = 0;
            break;
         }

         case 31:
            if (player.tick > 0 && player.animate()) {
               player.score = 1;
            }
            if (player.tick == 5) {
               clearFlags(player, 8192);
            }
            if (player.tick == 2) {
               player.bossSpeed = facingOffset(4096);
               break;
            }
            if (player.tick > 2) {
               player.bossSpeed = player.bossSpeed >> 1;
            }
            break;

         default:
            break;
      }

      // two presses of the same direction in a short time start state 12
      if (MathUtil.hasFlag(player.abilities[0], 4)) {
         if (mapCounter == 0) {
            if (Input.pressed(16400)) {
               mapCounter = -1;
            }
            else if (Input.pressed(32832)) {
               mapCounter = 1;
            }
         }
         else {
            mapCounter += mapCounter;
            if (Math.abs(mapCounter) > 16 || Input.pressed(mapCounter < 0 ? -16401 : -32833)) {
               mapCounter = 0;
            }
            else if (Input.pressed(mapCounter < 0 ? 16400 : 32832)) {
               player.score = 12;
               mapCounter = 0;
            }
         }
      }
      else {
         mapCounter = 0;
      }

      if ((MathUtil.hasFlag(player.abilities[0], 512)
            || MathUtil.hasFlag(player.abilities[0], 2) && !MathUtil.hasFlag(player.status[0], 2))
            && Input.pressed(4110)) {
         if (!Input.pressed(10) && !Input.held(49232)) {
            player.status[0] &= ~1;
         }
         else {
            player.status[0] |= 1;
         }
         if (!MathUtil.hasFlag(player.abilities[0], 512) && !MathUtil.hasFlag(player.status[0], 2)) {
            player.status[0] |= 2;
            player.setAnimation(2, 0);
         }
         steerPlayer(Math.abs(player.bossSpeed));
         player.score = 2;
      }

      if (MathUtil.hasFlag(player.abilities[0], 32768) && Input.pressed(262176)) {
         player.score = 16;
      }

      if (MathUtil.hasFlag(player.abilities[0], 4194304) && damageTimer > 0 && Input.pressed(1024)) {
         damageTimer--;
         setNextAction(2);
         player.score = 30;
         addFlags(player, 131072);
         spawnEffect(0, player.fixedX, player.fixedY - 5120, 0);
         spawnEffect(0, player.fixedX, player.fixedY - 5120, 2);
         player.delay = 4;
      }

      if (MathUtil.hasFlag(player.abilities[0], 524288) && Input.pressed(512) && this.mode != 2) {
         player.score = 26;
      }

      if (player.state == 1 && boost < 20 && colIndex > 0 && Input.pressed(2048)) {
         colIndex--;
         setNextAction(0);
         spawnBurst(3, 5, player.fixedX, player.y - (player.anim.getHeight(0) >> 1) << 8);
      }

      if (MathUtil.hasFlag(player.abilities[0], 256)) {
         player.velocityY += 512;
         if (player.velocityY > world.tileHeight << 8) {
            player.velocityY = world.tileHeight << 8;
         }
      }

      active = MathUtil.hasFlag(player.abilities[0], 8192);

      keysHeld = world.moveSprite(player, -1, false);

      cellX = (byte) (player.x / world.tileHeight / 12);
      cellY = (byte) (player.y / world.tileWidth / 12);

      if (cellX >= levelData[2]) {
         cellX = (byte) (levelData[2] - 1);
      }
      if (cellY >= levelData[3]) {
         cellY = (byte) (levelData[3] - 1);
      }

      // mark the current map cell as visited
      int location = speed + cellY * levelData[2] + cellX;
      visited[location >> 3] |= 128 >> (location & 7);

      if (!MathUtil.hasFlag(player.abilities[0], 131072) && world.collidesWithTiles(player, 0, 8, true)) {
         player.bossSpeed = facingOffset(-1024);
         player.velocityY = -3328;
         player.score = 20;
         player.status[0] |= 1;
         clearFlags(player, 8);
         return;
      }

      if (player.x < 0) {
         player.setPosition(0, player.fixedY);
      }
      else if (player.x >= world.widthPx) {
         player.setPosition(world.widthPx - 1 << 8, player.fixedY);
      }

      if (player.y > world.heightPx + 100) {
         phase = 2;
         player.bossSpeed = 0;
         player.velocityY = 0;
         clearFlags(player, 256);
         player.state = -1;
         player.setPosition(player.fixedX, world.heightPx + 100 << 8);
         boost = -1;
         jumpTimer = 3;
      }

      if (MathUtil.hasFlag(player.abilities[0], 1024) && player.velocityY > 0
            && !MathUtil.hasFlag(keysHeld, 114)) {
         player.y += 13;
         if (!world.collidesWithTiles(player, 0, 7, false)) {
            player.score = 27;
         }
         player.y -= 13;
      }

      if (MathUtil.hasFlag(player.abilities[0], 2048) && MathUtil.hasFlag(keysHeld, 66)) {
         player.status[0] &= ~1;
         if (player.state == 25) {
            player.bossSpeed = 0;
            player.setAnimation(26);
         }
         else if (Input.held(49232)) {
            player.score = 21;
            player.setAnimation(21);
         }
         else {
            player.score = 1;
            player.setAnimation(0);
         }
         player.status[0] &= ~2;
      }

      if (MathUtil.hasFlag(player.abilities[0], 16384)) {
         if (MathUtil.hasFlag(keysHeld, 16)) {
            player.score = 7;
            player.status[0] &= ~1;
         }
         else if (MathUtil.hasFlag(keysHeld, 32)) {
            player.score = 5;
            player.status[0] &= ~1;
         }
      }

      player.tick++;
   }

}
