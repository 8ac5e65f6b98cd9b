import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Screens 8 and 9: the difficulty choice, the missions themselves and what comes after them. The
 * game lives in static fields, so a scene rebuilt by showScreen starts a new game while phase 2
 * keeps the old scene and its game.
 */
public final class GameScreen implements Scene, CommandListener {
   private GameController game;
   /**
    * 0 choosing the difficulty, 4 playing, 5 paused, 6 mission complete, 7 game over.
    */
   public static byte state;
   public static short frame;
   public static int selectedIndex;
   public static short grenadeTicks;
   /**
    * The value grenadeTicks started from, so the grenade bar can show how far it has filled.
    */
   public static short grenadeTicksStart;
   public static byte firepowerLevel;
   public static short bonusCount0;
   public static short bonusCount1;
   public static short bonusCount2;
   public static short bonusCount3;
   public static short bonusCount4;
   public static short bonusCount5;
   public static short moveStartX;
   public static short moveStartY;
   public static byte missionIndex;
   public static int mapPixelWidth;
   public static int mapPixelHeight;
   public static byte[] collisionMap;
   public static Actor[] actors = new Actor[0];
   public static Actor player;
   public static int cameraX;
   public static int cameraY;
   public static short score;
   public static int heldKey = -9999;
   public static TextBox nameBox;
   /**
    * Enemy shots hurt more on a harder difficulty: times 2, 3 or 4.
    */
   public static byte damageFactor = 3;
   /**
    * Points per kill for bonusCount0..5, the kills of kinds 20, 11, 30, 12, 13 and 14.
    */
   public static final short[] points = new short[]{10, 20, 40, 30, 50, 80};
   /**
    * Damage by shot type: 0 bullet, 1 grenade, 2 side bullet or light tank shell, 3 turret shell,
    * 4 and 5 heavier shells.
    */
   public static final byte[] shotDamage = new byte[]{5, 25, 5, 8, 10, 10};
   public static final int[] shotX = new int[32];
   public static final int[] shotY = new int[32];
   public static final short[] shotAngle = new short[32];
   public static final byte[] shotType = new byte[32];
   public static final boolean[] shotEnemy = new boolean[32];
   /**
    * -1 marks a free shot slot.
    */
   public static final byte[] shotActive = new byte[32];
   public static final short[] pickupX = new short[8];
   public static final short[] pickupY = new short[8];
   /**
    * The bonus of each pickup, -1 for a free slot.
    */
   public static final byte[] pickupType = new byte[]{-1, -1, -1, -1, -1, -1, -1, -1};
   /**
    * Sine of 0 to 90 degrees times 1024.
    */
   private static final short[] sines = new short[91];
   private static final String[] difficulties = new String[]{"Easy", "Normal", "Hard"};
   private static final String[] leftLabels = new String[]{null, "Back", "Select"};
   private static final String[] rightLabels = new String[]{null, "Back", "Exit"};

   static {
      for(int degree = 0; degree <= 90; ++degree) {
         sines[degree] = (short)((int)(Math.sin(Math.toRadians(degree)) * 1024.0D + 0.5D));
      }

   }

   public GameScreen(GameController game) {
      this.game = game;
   }

   public final void enter() {
      frame = 0;
      heldKey = -9999;
      Sound.stop();
      switch(this.game.getPhase()) {
      case 0:
         selectedIndex = this.game.getDifficulty();
         state = 0;
         break;
      case 1:
         this.startMission(this.game.getMission());
         break;
      case 2:
         // The same game goes on; phase 0 again lets the menu build new scenes.
         this.game.setPhase((byte)0);
         state = 4;
      }

   }

   public final void exit() {
      if (state == 4) {
         state = 5;
      }

      Sound.stop();
   }

   public final void back() {
   }

   private void startMission(byte mission) {
      damageFactor = (byte)(this.game.getDifficulty() + 2);
      loadMission(mission);
   }

   /**
    * Loads the mission's map slot and builds its actors from the object layer, in row order, so
    * the array starts sorted by posY with each index equal to its slot.
    */
   public static void loadMission(byte mission) {
      missionIndex = mission;
      byte slot = LevelData.missionSlot[mission];
      LevelData.clearCaches();
      LevelData.loadMap(slot, false, false);
      collisionMap = LevelData.bitmaps[slot];
      short columns = LevelData.slotWidths[slot];
      mapPixelWidth = columns * 16;
      mapPixelHeight = LevelData.slotHeights[slot] * 16;
      byte layer = LevelData.missionObjectLayer[mission];
      byte[] cells = LevelData.runBytes[layer];
      int count = 0;

      for(int cell = 0; cell < cells.length; ++cell) {
         if (cells[cell] >= 0) {
            ++count;
         }
      }

      actors = new Actor[count];
      count = 0;

      for(int cell = 0; cell < cells.length; ++cell) {
         if (cells[cell] >= 0) {
            byte kind = LevelData.primaryBytes[layer][cells[cell]];
            byte bonus = LevelData.secondaryBytes[layer][cells[cell]];
            short x = (short)(cell % columns * 16 + 8);
            short y = (short)(cell / columns * 16 + 8);
            switch(kind) {
            case 0:
               actors[count] = player = new Actor((short)count, kind, x, y, (short)0);
               break;
            case 50:
            case 52:
               actors[count] = new Actor((short)count, kind, x, y, bonus);
               break;
            default:
               actors[count] = new Actor((short)count, kind, x, y, (short)6, bonus);
            }

            ++count;
         }
      }

      // The player takes commands from the first tick on.
      player.setState((byte)1);
      bonusCount0 = bonusCount1 = bonusCount2 = bonusCount3 = bonusCount4 = bonusCount5 = 0;
      grenadeTicksStart = 0;

      for(int i = 0; i < shotActive.length; ++i) {
         shotActive[i] = -1;
      }

      for(int i = 0; i < pickupType.length; ++i) {
         pickupType[i] = -1;
      }

      state = 4;
      followPlayer();
   }

   public final void tick() {
      ++frame;
      switch(state) {
      case 4:
         this.play();
         break;
      case 7:
         // Game over goes back to the menu by itself after 40 ticks, or on a key after 10.
         if (frame > 40) {
            this.game.showScreen((byte)3);
         }
      }

   }

   private void play() {
      LevelData.tickCountdown();
      if (heldKey != -9999 && player.idle && player.state == 1) {
         this.applyKey(heldKey);
      } else if (heldKey == -9999 && player.state == 4) {
         // a key let go while paused or in the menu stops the tank too
         player.setCommand((short)-1, player.direction);
      }

      for(int i = 0; i < actors.length; ++i) {
         Actor actor = actors[i];
         int distance = Math.abs(actor.posX - player.posX) + Math.abs(actor.posY - player.posY);
         if (actor.state == -1 && actor.posX > cameraX - 16 && actor.posX < cameraX + 144 && actor.posY > cameraY - 16 && actor.posY < cameraY + 144) {
            actor.setState((byte)0);
         }

         if (actor.state == 0 && distance < 80) {
            actor.setState((byte)1);
         }

         if (actor.idle && actor != player && Util.random(10) == 0) {
            think(actor, distance);
         }
      }

      for(int i = 0; i < actors.length; ++i) {
         actors[i].update();
      }

      sortActors();
      moveShots();

      for(int i = 0; i < pickupType.length; ++i) {
         if (pickupType[i] >= 0 && player.state < 7 && rectsOverlap(player.left, player.top, player.right, player.bottom, pickupX[i] - 6, pickupY[i] - 6, pickupX[i] + 6, pickupY[i] + 6)) {
            if (pickupType[i] == 0) {
               player.changeHealth((short)(Actor.maxHealth / 4));
            } else if (firepowerLevel < 2) {
               ++firepowerLevel;
            }

            pickupType[i] = -1;
         }
      }

      for(int i = 0; i < LevelData.frameSeqL.length; ++i) {
         LevelData.advanceAnim(LevelData.frameSeqL[i], false);
      }

      if (grenadeTicks > 0) {
         --grenadeTicks;
      }

      followPlayer();
      this.checkEnd();
   }

   /**
    * Ends the mission when every target is destroyed, or the game when the player's tank is a
    * wreck or an allied tank is destroyed.
    */
   private void checkEnd() {
      boolean targetsLeft = false;
      boolean lost = player.state == 9;

      for(int i = 0; i < actors.length; ++i) {
         switch(actors[i].kind) {
         case 10:
            lost |= actors[i].state >= 7;
            break;
         case 11:
         case 12:
         case 13:
         case 14:
         case 30:
         case 52:
            targetsLeft |= actors[i].state < 7;
         }
      }

      if (lost) {
         state = 7;
         frame = 0;
      } else if (!targetsLeft) {
         score = (short)(bonusCount0 * points[0] + bonusCount1 * points[1] + bonusCount2 * points[2] + bonusCount3 * points[3] + bonusCount4 * points[4] + bonusCount5 * points[5]);
         state = 6;
         frame = 0;
      }

   }

   /**
    * What an awake actor other than the player does next.
    */
   private static void think(Actor actor, int distance) {
      int dx = player.posX - actor.posX;
      int dy = player.posY - actor.posY;
      short axis = (short)(Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? 3 : 9) : (dy > 0 ? 6 : 0));
      switch(actor.kind) {
      case 10:
         // The allied tank follows the player and stops close by; it never fires.
         if (distance > 48) {
            actor.setCommand((short)1, axis);
         } else if (actor.state == 4) {
            actor.setCommand((short)-1, actor.direction);
         }
         break;
      case 11:
      case 12:
      case 13:
      case 14:
      case 30:
         short aim = angleTo(dx, dy);
         if (aim != actor.angle) {
            // turn the shorter way round
            actor.setCommand((short)((aim - actor.angle + 12) % 12 <= 6 ? 3 : 4), aim);
         } else if (distance < 110) {
            actor.setCommand((short)2, aim);
         } else if (actor.kind != 30) {
            actor.setCommand((short)1, axis);
         }
         break;
      case 20:
         if (distance < 28) {
            actor.setCommand((short)2, axis);
         } else {
            actor.setCommand((short)1, axis);
         }
      }

   }

   /**
    * The direction 0 to 11, clockwise from up, that points closest to dx, dy.
    */
   public static short angleTo(int dx, int dy) {
      short best = 0;
      int bestDot = Integer.MIN_VALUE;

      for(short angle = 0; angle < 12; ++angle) {
         int dot = dx * lookupSine(angle * 30) - dy * lookupSine(angle * 30 + 90);
         if (dot > bestDot) {
            bestDot = dot;
            best = angle;
         }
      }

      return best;
   }

   /**
    * Insertion sort by posY, then each index set to its slot, as Actor.collides requires.
    */
   public static void sortActors() {
      for(int i = 1; i < actors.length; ++i) {
         Actor actor = actors[i];

         int j;
         for(j = i - 1; j >= 0 && actors[j].posY > actor.posY; --j) {
            actors[j + 1] = actors[j];
         }

         actors[j + 1] = actor;
      }

      for(int i = 0; i < actors.length; ++i) {
         actors[i].index = (short)i;
      }

   }

   private static void followPlayer() {
      cameraX = Math.max(0, Math.min(player.posX - 64, mapPixelWidth - 128));
      cameraY = Math.max(0, Math.min(player.posY - 64, mapPixelHeight - 128));
   }

   public static void spawnProjectile(byte type, int x, int y, short angle, boolean enemy) {
      for(int i = 0; i < shotActive.length; ++i) {
         if (shotActive[i] < 0) {
            shotActive[i] = 1;
            // positions are kept in 1/1024 pixels, the scale of lookupSine
            shotX[i] = x << 10;
            shotY[i] = y << 10;
            shotAngle[i] = angle;
            shotType[i] = type;
            shotEnemy[i] = enemy;
            return;
         }
      }

   }

   /**
    * Shots fly 6 pixels a tick and stop on solid tiles, the map edge or the first box of the other
    * side. Enemy shots hit kinds 0 and 10, the player's shots every other kind.
    */
   public static void moveShots() {
      for(int i = 0; i < shotActive.length; ++i) {
         if (shotActive[i] >= 0) {
            shotX[i] += 6 * lookupSine(shotAngle[i] * 30);
            shotY[i] -= 6 * lookupSine(shotAngle[i] * 30 + 90);
            int x = shotX[i] >> 10;
            int y = shotY[i] >> 10;
            if (x < 0 || y < 0 || x >= mapPixelWidth || y >= mapPixelHeight || collisionMap[y / 16 * (mapPixelWidth / 16) + x / 16] != 0) {
               shotActive[i] = -1;
            } else {
               for(int a = 0; a < actors.length; ++a) {
                  Actor target = actors[a];
                  boolean friend = target.kind == 0 || target.kind == 10;
                  if (target.collidable && friend == shotEnemy[i] && rectsOverlap(x, y, x + 1, y + 1, target.left, target.top, target.right, target.bottom)) {
                     if (target.state == -1) {
                        target.setState((byte)0);
                     }

                     target.changeHealth((short)(shotEnemy[i] ? -shotDamage[shotType[i]] * damageFactor : -shotDamage[shotType[i]]));
                     shotActive[i] = -1;
                     break;
                  }
               }
            }
         }
      }

   }

   /**
    * The grenade bar starts filling again from the current grenadeTicks.
    */
   public static void restartGrenadeBar() {
      grenadeTicksStart = grenadeTicks;
   }

   /**
    * Drops pickup bonus at x, y: 0 repairs the player's tank, 1 raises its firepower.
    */
   public static void spawnPickup(byte bonus, short x, short y) {
      for(int i = 0; i < pickupType.length; ++i) {
         if (pickupType[i] < 0) {
            pickupType[i] = bonus;
            pickupX[i] = x;
            pickupY[i] = y;
            return;
         }
      }

   }

   public static boolean rectsOverlap(int left1, int top1, int right1, int bottom1, int left2, int top2, int right2, int bottom2) {
      return left1 < right2 && left2 < right1 && top1 < bottom2 && top2 < bottom1;
   }

   /**
    * Sine of any angle from 0 up, in degrees, times 1024.
    */
   public static int lookupSine(int degrees) {
      degrees %= 360;
      if (degrees <= 90) {
         return sines[degrees];
      } else if (degrees <= 180) {
         return sines[180 - degrees];
      } else {
         return degrees <= 270 ? -sines[degrees - 180] : -sines[360 - degrees];
      }
   }

   public final void keyReleased(int keyCode) {
      if (keyCode == heldKey) {
         heldKey = -9999;
         if (state == 4 && player.state == 4) {
            player.setCommand((short)-1, player.direction);
         }
      }

   }

   public final void keyPressed(int keyCode) {
      switch(state) {
      case 0:
         this.handleDifficultyKey(keyCode);
         break;
      case 4:
         heldKey = keyCode;
         if (keyCode == -6) {
            // back to the title, which now offers Resume Game
            heldKey = -9999;
            this.game.setPhase((byte)3);
            this.game.showScreen((byte)3);
         } else if (keyCode == -7) {
            heldKey = -9999;
            state = 5;
         } else if (player.idle) {
            this.applyKey(keyCode);
         }
         break;
      case 5:
         if (keyCode == -7) {
            state = 4;
         } else if (keyCode == -6) {
            this.game.setPhase((byte)3);
            this.game.showScreen((byte)3);
         }
         break;
      case 6:
         if (frame > 10) {
            this.finishMission();
         }
         break;
      case 7:
         if (frame > 10) {
            this.game.showScreen((byte)3);
         }
      }

   }

   /**
    * The keys of the Instructions text, for a player that takes commands.
    */
   private void applyKey(int keyCode) {
      short angle = player.angle;
      switch(keyCode) {
      case -5:
      case 53:
         player.setCommand((short)2, angle);
         break;
      case -4:
      case 54:
         player.setCommand((short)1, (short)3);
         break;
      case -3:
      case 52:
         player.setCommand((short)1, (short)9);
         break;
      case -2:
      case 56:
         player.setCommand((short)1, (short)6);
         break;
      case -1:
      case 50:
         player.setCommand((short)1, (short)0);
         break;
      case 48:
         if (grenadeTicks == 0) {
            player.setCommand((short)5, angle);
         }
         break;
      case 49:
      case 55:
         player.setCommand((short)4, (short)((angle + 11) % 12));
         break;
      case 51:
      case 57:
         player.setCommand((short)3, (short)((angle + 1) % 12));
      }

   }

   private void handleDifficultyKey(int keyCode) {
      switch(keyCode) {
      case -7:
         this.game.showScreen((byte)3);
         break;
      case -6:
      case -5:
      case 53:
         this.game.setDifficulty((byte)selectedIndex);
         this.startMission((byte)0);
         break;
      case -2:
      case 56:
         if (selectedIndex < difficulties.length - 1) {
            ++selectedIndex;
         }
         break;
      case -1:
      case 50:
         if (selectedIndex > 0) {
            --selectedIndex;
         }
      }

   }

   /**
    * A score that beats the mission's entry asks for a name first; the empty name keeps
    * "Anonymous".
    */
   private void finishMission() {
      if (this.game.isHighScore(missionIndex, score)) {
         nameBox = new TextBox("Name", "", 12, TextField.ANY);
         nameBox.addCommand(new Command("OK", Command.OK, 1));
         nameBox.setCommandListener(this);
         this.game.getDisplay().setCurrent(nameBox);
      } else {
         this.nextMission();
      }

   }

   public final void commandAction(Command command, Displayable displayable) {
      String name = nameBox.getString().trim();
      this.game.saveHighScore(missionIndex, name.length() == 0 ? "Anonymous" : name, score);
      this.game.getDisplay().setCurrent(this.game);
      this.nextMission();
   }

   /**
    * Saves the next mission when it is beyond the saved one and starts it; after the seventh the
    * game goes back to the menu.
    */
   private void nextMission() {
      byte next = (byte)(missionIndex + 1);
      if (next >= 7) {
         this.game.showScreen((byte)3);
      } else {
         if (next > this.game.getMission()) {
            this.game.saveMission(next);
            this.game.setMission(next);
         }

         loadMission(next);
      }

   }

   public final void paint(GameGraphics graphics) {
      graphics.resetClip();
      if (state == 0) {
         this.paintDifficulty(graphics);
         return;
      }

      paintWorld(graphics);
      switch(state) {
      case 5:
         LevelData.largeFont.drawTextAligned(graphics, 64, 56, "Paused", (byte)1);
         break;
      case 6:
         LevelData.largeFont.drawTextAligned(graphics, 64, 48, "Mission Complete", (byte)1);
         LevelData.smallFont.drawTextAligned(graphics, 64, 64, "Score: " + score, (byte)1);
         break;
      case 7:
         LevelData.largeFont.drawTextAligned(graphics, 64, 56, "Game Over", (byte)1);
      }

   }

   private void paintDifficulty(GameGraphics graphics) {
      graphics.setColor(2896396);
      graphics.fillRect(0, 0, 128, 128);
      drawTitleBar(graphics, LevelData.largeFont, "Difficulty", (byte)2, (byte)1, frame);
      int drawY = 61 - LevelData.tileHeights[2] - 8;

      // laid out like the Settings rows
      for(int item = 0; item < difficulties.length; ++item) {
         graphics.resetClip();
         if (item == selectedIndex) {
            graphics.drawImage(260, LevelData.lowerX, drawY + 2);
            LevelData.yellowFont.drawText(graphics, LevelData.upperX, drawY, difficulties[item]);
         } else {
            graphics.drawImage(259, LevelData.lowerX, drawY + 2);
            LevelData.largeFont.drawText(graphics, LevelData.upperX, drawY, difficulties[item]);
         }

         drawY += LevelData.tileHeights[2] + 6;
      }

   }

   /**
    * Terrain, pickups, actors in posY order, shots, then the health and grenade bars.
    */
   private static void paintWorld(GameGraphics graphics) {
      byte slot = LevelData.missionSlot[missionIndex];
      byte layer = LevelData.missionTerrainLayer[missionIndex];
      int columns = LevelData.slotWidths[slot];
      byte[] cells = LevelData.runBytes[layer];
      graphics.setColor(0);
      graphics.fillRect(0, 0, 128, 128);

      for(int row = cameraY / 16; row <= (cameraY + 127) / 16 && row < LevelData.slotHeights[slot]; ++row) {
         for(int column = cameraX / 16; column <= (cameraX + 127) / 16 && column < columns; ++column) {
            byte cell = cells[row * columns + column];
            if (cell >= 0) {
               graphics.drawImageTransformed(LevelData.primaryBytes[layer][cell], column * 16 - cameraX, row * 16 - cameraY, LevelData.secondaryBytes[layer][cell]);
            }
         }
      }

      for(int i = 0; i < pickupType.length; ++i) {
         if (pickupType[i] >= 0) {
            LevelData.drawFrame(graphics, LevelData.frameSeqL[pickupType[i]], pickupX[i] - cameraX, pickupY[i] - cameraY, 0);
         }
      }

      for(int i = 0; i < actors.length; ++i) {
         actors[i].draw(graphics, cameraX, cameraY);
      }

      for(int i = 0; i < shotActive.length; ++i) {
         if (shotActive[i] >= 0) {
            short[] sequence = shotType[i] == 1 ? LevelData.frameSeqJ : LevelData.frameSeqI;
            LevelData.drawFrameFlipped(graphics, sequence[shotAngle[i]], 0, (shotX[i] >> 10) - cameraX, (shotY[i] >> 10) - cameraY, shotAngle[i] > 6 ? 1 : 0);
         }
      }

      graphics.setColor(0);
      graphics.fillRect(1, 1, 42, 8);
      graphics.setColor(13382451);
      graphics.fillRect(2, 2, Math.max(0, player.health) * 40 / Actor.maxHealth, 2);
      graphics.setColor(16763904);
      graphics.fillRect(2, 6, grenadeTicksStart == 0 ? 40 : (grenadeTicksStart - grenadeTicks) * 40 / grenadeTicksStart, 2);
   }

   /**
    * Top bar 280 with the title, bottom bar 272 with the soft-key labels: left 0 none, 1 "Back", 2
    * "Select"; right 0 none, 1 "Back", 2 "Exit". The labels slide in from the edges by frame.
    */
   public static void drawTitleBar(GameGraphics graphics, BitmapFont font, String title, byte left, byte right, short frame) {
      graphics.resetClip();
      graphics.drawImage(280, 0, 0);
      font.drawTextAligned(graphics, 64, LevelData.tileHeights[280] - font.getHeight() >> 1, title, (byte)1);
      graphics.drawImage(272, 0, 128 - LevelData.tileHeights[272]);
      int x = Math.min(2, frame - 15);
      int y = 128 - LevelData.tileHeights[1] - 1;
      if (leftLabels[left] != null) {
         LevelData.smallFont.drawText(graphics, x, y, leftLabels[left]);
      }

      if (rightLabels[right] != null) {
         LevelData.smallFont.drawTextAligned(graphics, 128 - x, y, rightLabels[right], (byte)2);
      }

   }

   /**
    * A scroll bar at the right edge between the bars, its thumb showing rows first to first + rows
    * of total. Nothing is drawn when everything fits.
    */
   public static void drawPager(GameGraphics graphics, int first, byte rows, int total) {
      if (total <= rows) {
         return;
      }

      int width = LevelData.tileWidths[258];
      int top = LevelData.tileHeights[280];
      int height = 128 - top - LevelData.tileHeights[272];
      graphics.resetClip();
      graphics.setColor(2107402);
      graphics.fillRect(128 - width, top, width, height);
      graphics.setColor(11184810);
      graphics.fillRect(128 - width, top + first * height / total, width, Math.max(2, rows * height / total));
   }
}
