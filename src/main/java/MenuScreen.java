/**
 * Runs every screen outside the game: the sound prompt (0), splash (1), press-any-key (2), main
 * menu (3), settings (4), high scores (5), instructions (6) and about (7), and picks its behaviour
 * from the controller's current screen id. The controller builds a new instance on each switch, so
 * the list, selection, scroll and timing state live in static fields that enter resets. tick
 * advances the frame count, timers and scrolling, keyPressed changes the selection or switches
 * screens through the controller, and paint only draws from that state. The settings screen edits
 * its labels only and applies them to Sound when the screen is left.
 */
public final class MenuScreen implements Scene {
   private GameController game;
   /**
    * Counts ticks since enter; it drives the splash timing, the blinking prompt, the arrow bounce
    * and the soft-key slide-in.
    */
   public static short frame = 0;
   public static String[] menuItems;
   public static String title;
   public static int selectedIndex;
   /**
    * The key held for auto-repeat, or -9999 when no key is held.
    */
   public static int pendingKey;
   public static int keyTimer;
   /**
    * Y of the first main-menu entry; each later entry sits 11 pixels lower.
    */
   public static int scrollY;
   public static int scrollTarget;
   /**
    * Cleared by each up or down move in the main menu, and set again by tick once the list
    * overshoots or lands within 3 pixels.
    */
   public static boolean scrollSettled;
   public static int drawY = 0;
   public static int drawX = 0;

   public MenuScreen(GameController game) {
      this.game = game;
   }

   public final void enter() {
      this.game.getImageCache().clear();
      this.game.getImageCache().createTinted(2, 281, 100, 255, 255, 0);
      this.game.getImageCache().createTinted(2, 282, 100, 100, 100, 100);
      scrollSettled = true;
      frame = 0;
      selectedIndex = 0;
      // 96 lies inside the band from 86 to 108 that paintMainMenu draws, and it equals
      // scrollTarget for index 0.
      scrollY = 96;
      scrollTarget = scrollY;
      scrollSettled = true;
      switch(this.game.getScreenId()) {
      case 2:
         LevelData.playSound((byte)0, false, LevelData.musicPriority);
         return;
      case 3:
         // Phase 3 puts Resume Game first; handleMenuKey matches entries by their text, so the
         // shifted positions don't matter.
         if (this.game.getPhase() == 3) {
            menuItems = new String[]{"Resume Game", "New Game", "Load Game", "High Score", "Settings", "Instructions", "About"};
         } else {
            menuItems = new String[]{"New Game", "Load Game", "High Score", "Settings", "Instructions", "About"};
         }

         return;
      case 4:
         // The labels carry the current Sound state as a trailing On or Off; handleSettingsKey
         // toggles only these labels and compares them with Sound when the screen is left.
         menuItems = new String[2];
         menuItems[0] = "Sound";
         if (Sound.isSoundEnabled()) {
            menuItems[0] = new StringBuffer().append(menuItems[0]).append(" On").toString();
         } else {
            menuItems[0] = new StringBuffer().append(menuItems[0]).append(" Off").toString();
         }

         menuItems[1] = "Vibration";
         if (Sound.isVibrationEnabled()) {
            menuItems[1] = new StringBuffer().append(menuItems[1]).append(" On").toString();
         } else {
            menuItems[1] = new StringBuffer().append(menuItems[1]).append(" Off").toString();
         }

         title = "Settings";
         return;
      case 5:
         // Shares the controller's name array, which has one name per mission slot.
         menuItems = this.game.getPlayerNames();
         title = "High Score";
         return;
      case 6:
         // Wrapped into lines so that paintText and the pager can scroll the text one line at a
         // time.
         menuItems = LevelData.smallFont.wrap("Complete the seven missions including the rescue of The Allied Force and the destruction on opponent camp, etc.\n\nThe intelligencer, Nik will provide warfare information.\n\nThere are two firepower systems: unlimited bullets and the limited powerful grenades. When the bar reaches its full level, you can apply the grenades.\n\n1/7: Turn the turret in anti-clockwise manner\n\n3/9: Turn the turret in clockwise manner\n\n2/Up: Move Up\n\n4/Left: Move Left\n\n6/Right: Move Right\n\n8/Down: Move Down\n\n5/Fire: Bullet Firepower\n\n0: Grenades Firepower\n\nLeft Soft Key: Back to Title\n\nRight Soft Key: Paused".toCharArray(), LevelData.innerMarginW);
         title = "Instructions";
         return;
      case 7:
         StringBuffer aboutText = new StringBuffer();
         aboutText.append("Pixelworks\n").append("Battlefields of Tanks\n");
         aboutText.append(this.getVersionText()).append("\n");
         aboutText.append("\nProgram by Pixelworks.\n").append("(c) Pixelworks 2006.\n").append("All Rights Reserved.\n").append("http://corp.pixelworks.example");
         menuItems = LevelData.smallFont.wrap(aboutText.toString().toCharArray(), LevelData.innerMarginW);
         title = "About";
      default:
      }
   }

   public final void exit() {
      Sound.stop();
   }

   /**
    * Restarts the title music on every screen except the sound prompt and the splash.
    */
   public final void back() {
      switch(this.game.getScreenId()) {
      case 0:
      case 1:
         return;
      default:
         LevelData.playSound((byte)0, false, LevelData.musicPriority);
      }
   }

   public final void tick() {
      ++frame;
      switch(this.game.getScreenId()) {
      case 1:
         // The splash stays for 40 ticks and is then followed by the press-any-key screen.
         if (frame > 40) {
            this.game.showScreen((byte)2);
         }
         break;
      case 2:
         // Here frame cycles from 0 to 9, and paintPressAny shows its text only up to 6, so the
         // prompt is visible for 7 ticks and hidden for 3.
         frame = (short)(frame % 10);
         break;
      case 3:
         // Restarts the title music whenever Sound.getState() reports anything other than 0.
         if (Sound.getState() != 0) {
            LevelData.playSound((byte)0, false, LevelData.musicPriority);
         }

         // ease the menu list towards the selected entry, 3 pixels per tick
         // Snapping is allowed only once scrollSettled is true. A one-entry move from 96 to 85
         // steps 93, 90, 87, 84, then snaps to 85.
         int delta = scrollTarget - scrollY;
         if (Math.abs(delta) <= 2 && scrollSettled) {
            scrollY = scrollTarget;
            break;
         }

         if (delta > 0) {
            scrollY = scrollY + 3;
         } else if (delta < 0) {
            scrollY = scrollY - 3;
         }

         // Settling is flagged only after a step that began less than 3 pixels away, so the next
         // tick snaps onto the target.
         if (Math.abs(delta) < 3) {
            scrollSettled = true;
            break;
         }
      default:
         break;
      case 5:
      case 6:
      case 7:
         // auto-repeat of a held key
         if (pendingKey != -9999 && keyTimer > 0) {
            --keyTimer;
            if (keyTimer == 0) {
               // Calling keyPressed again re-arms keyTimer at 5, so a held key repeats every 5
               // ticks until keyReleased clears pendingKey.
               this.keyPressed(pendingKey);
            }
         }
      }

   }

   public final void paint(GameGraphics graphics) {
      switch (this.game.getScreenId()) {
      case 0:
         this.paintSound(graphics);
         break;
      case 1:
         this.paintSplash(graphics);
         break;
      case 2:
         this.paintPressAny(graphics);
         break;
      case 3:
         this.paintMainMenu(graphics);
         break;
      case 4:
         this.paintSettings(graphics);
         break;
      case 5:
         this.paintHighScores(graphics);
         break;
      case 6:
      case 7:
         this.paintText(graphics);
      default:
      }
   }

   private void paintSound(GameGraphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, 128, 128);
      // Centred vertically as (128 - line height) >> 1, because + and - bind tighter than >>.
      LevelData.smallFont.drawTextAligned(graphics, 64, 128 - LevelData.smallFont.getLineHeight() >> 1, "Enable Sound?", (byte)1);
      this.paintSoftKeys(graphics, "Yes", "No");
   }

   private void paintSplash(GameGraphics graphics) {
      graphics.setColorRGB(255, 255, 255);
      graphics.fillRect(0, 0, 128, 128);
      drawX = 128 - graphics.getImageWidth(0) >> 1;
      drawY = 128 - graphics.getImageHeight(0) >> 1;
      // For frames 0 to 9, angle grows by 36 degrees per frame, and the amplitude follows the sine
      // of half that angle, so it rises and falls again over the ten frames.
      if (frame < 10) {
         // the logo wobbles sideways line by line during the first frames
         int angle = frame * 360 / 10;
         int amplitude = 5 * GameScreen.lookupSine(angle >> 1) >> 10;

         for(int row = 0; row < LevelData.tileHeights[0]; ++row) {
            // Each row is drawn as a strip one pixel high, shifted sideways by a sine wave that
            // spans one full period over the image height and moves along with angle.
            graphics.drawRegion(0, drawX + (amplitude * GameScreen.lookupSine(row * 360 / LevelData.tileHeights[0] + angle) >> 10), drawY + row, LevelData.tileWidths[0], 1, 0, -row);
         }
      } else {
         graphics.drawImage(0, drawX, drawY);
      }

   }

   private void paintPressAny(GameGraphics graphics) {
      graphics.drawImage(4, 0, 0);
      if (frame <= 6) {
         LevelData.smallFont.drawTextAligned(graphics, 64, 96, "Press Any Key", (byte)1);
      }

   }

   private void paintMainMenu(GameGraphics graphics) {
      graphics.drawImage(4, 0, 0);
      drawY = scrollY;

      for(int item = 0; item < menuItems.length; ++item) {
         // Only entries whose y lies from 86 to 108 are drawn; with scrollY at 96 these are the
         // selected entry and the one below it at 107.
         if (drawY >= 86 && drawY <= 108) {
            LevelData.largeFont.drawTextAligned(graphics, 64, drawY, menuItems[item], (byte)1);
         }

         drawY += 11;
      }

      // Repaints background image 4 outside the menu band, over any entry text that strays past
      // it.
      graphics.drawRegion(4, 0, 0, 128, 96, 0, 0);
      graphics.drawRegion(4, 0, 107, 128, 128, 0, -107);
      // (frame & 6) >> 1 gives 0, 0, 1, 1, 2, 2, 3, 3 over frames 0 to 7, so the arrows bob by up
      // to 3 pixels.
      int bounce = (frame & 6) >> 1;
      graphics.resetClip();
      // The up arrow appears only when an entry exists above, and the down arrow only when one
      // exists below.
      if (selectedIndex != 0) {
         graphics.drawImage(5, 60, 96 - LevelData.tileHeights[5] - 2 - bounce);
      }

      if (selectedIndex != menuItems.length - 1) {
         graphics.drawImageTransformed(5, 60, bounce + 107, 2);
      }

      this.paintSoftKeys(graphics, "Select", "Exit");
   }

   private void paintSettings(GameGraphics graphics) {
      graphics.resetClip();
      graphics.setColor(2896396);
      graphics.fillRect(0, 0, 128, 128);
      GameScreen.drawTitleBar(graphics, LevelData.largeFont, title, (byte)2, (byte)2, frame);
      // Rows start at 61 minus one tile height and step down by that height plus 6.
      drawY = 61 - LevelData.tileHeights[2];

      for(int item = 0; item < 2; ++item) {
         graphics.resetClip();
         // The selected row uses image 260 and the yellow font, the others image 259 and the large
         // font.
         if (item == selectedIndex) {
            graphics.drawImage(260, LevelData.lowerX, drawY + 2);
            LevelData.yellowFont.drawText(graphics, LevelData.upperX, drawY, menuItems[item]);
         } else {
            graphics.drawImage(259, LevelData.lowerX, drawY + 2);
            LevelData.largeFont.drawText(graphics, LevelData.upperX, drawY, menuItems[item]);
         }

         drawY += LevelData.tileHeights[2] + 6;
      }

   }

   private void paintHighScores(GameGraphics graphics) {
      graphics.setColor(2896396);
      graphics.fillRect(0, 0, 128, 128);
      short[] scores = this.game.getHighScores();
      // The starting shade follows the parity of selectedIndex, so each stripe stays with the same
      // mission as the list scrolls one mission at a time.
      boolean shaded = (selectedIndex & 1) != 0;
      graphics.resetClip();
      graphics.setColor(2107402);

      // A stripe's height, tileHeights[1] * 2 + 10, equals one mission's two lines, each of which
      // advances by 5 + tileHeights[1].
      for(int rowY = LevelData.baseY - 3; rowY < 128 - LevelData.tileHeights[272]; rowY += LevelData.tileHeights[1] * 2 + 10) {
         if (shaded) {
            graphics.fillRect(0, rowY, 128, LevelData.tileHeights[1] * 2 + 10);
         }

         shaded = !shaded;
      }

      GameScreen.drawTitleBar(graphics, LevelData.largeFont, "High Score", (byte)0, (byte)1, frame);
      drawY = LevelData.baseY;

      // Shows cellRows / 2 missions from selectedIndex, each as a MISSION n. line followed by a
      // line with the name and the score right-aligned at x 113; selectedIndex 2, for example,
      // starts at MISSION 3.
      for(int mission = selectedIndex; mission < Math.min(selectedIndex + (LevelData.cellRows >> 1), menuItems.length); ++mission) {
         LevelData.smallFont.drawText(graphics, LevelData.marginX, drawY, new StringBuffer().append("MISSION ").append(mission + 1).append(".").toString());
         drawY += 5 + LevelData.tileHeights[1];
         LevelData.smallFont.drawText(graphics, LevelData.marginX + 15, drawY, menuItems[mission]);
         LevelData.smallFont.drawTextAligned(graphics, 113, drawY, new StringBuffer().append(scores[mission]).toString(), (byte)2);
         drawY += 5 + LevelData.tileHeights[1];
      }

      // The pager counts lines, so the top index and the total are doubled to match two lines per
      // mission.
      GameScreen.drawPager(graphics, selectedIndex << 1, (byte)LevelData.cellRows, menuItems.length << 1);
   }

   private void paintText(GameGraphics graphics) {
      graphics.setColor(2896396);
      // The background and text are redrawn only on frame 1 and on multiples of 4 (0, 4, 8 and so
      // on), while the title bar and pager are drawn on every call.
      if ((frame & 3) == 0 || frame == 1) {
         graphics.fillRect(0, 0, 128, 128);
         this.paintItems(graphics, LevelData.marginX, LevelData.baseY, LevelData.innerMarginW, LevelData.cellRows);
      }

      GameScreen.drawTitleBar(graphics, LevelData.largeFont, this.game.getScreenId() == 6 ? "Instructions" : "About", (byte)0, (byte)1, frame);
      GameScreen.drawPager(graphics, selectedIndex, (byte)LevelData.cellRows, menuItems.length);
   }

   private void paintItems(GameGraphics graphics, int x, int y, int width, int rows) {
      int lineY = y;

      for(int line = selectedIndex; line < selectedIndex + rows && line < menuItems.length; ++line) {
         LevelData.smallFont.drawText(graphics, x, lineY, menuItems[line]);
         lineY += LevelData.tileHeights[1] + 5;
      }

   }

   private void paintSoftKeys(GameGraphics graphics, String leftLabel, String rightLabel) {
      // The labels slide in: x starts at frame - 15, so at frame 0 the left label sits at -15 and
      // reaches its resting x of 2 at frame 17; the right label mirrors this from x 128.
      drawX = frame - 15;
      drawY = 128 - LevelData.tileHeights[1] - 1;
      if (leftLabel != null) {
         LevelData.smallFont.drawText(graphics, Math.min(2, drawX), drawY, leftLabel);
      }

      if (rightLabel != null) {
         LevelData.smallFont.drawTextAligned(graphics, 128 - Math.min(2, drawX), drawY, rightLabel, (byte)2);
      }

   }

   public final void keyReleased(int keyCode) {
      pendingKey = -9999;
   }

   /**
    * Every press arms auto-repeat, though tick repeats keys only on screens 5 to 7.
    */
   public final void keyPressed(int keyCode) {
      pendingKey = keyCode;
      keyTimer = 5;
      switch(this.game.getScreenId()) {
      case 0:
         this.handleIntroKey(keyCode);
         break;
      case 1:
         return;
      case 2:
         this.game.showScreen((byte)3);
         break;
      case 3:
         this.handleMenuKey(keyCode);
         break;
      case 4:
         this.handleSettingsKey(keyCode);
         return;
      case 5:
      case 6:
      case 7:
         this.handleSubKey(keyCode);
      }

   }

   private void handleIntroKey(int keyCode) {
      switch(keyCode) {
      // -7 turns sound off and -6 turns it on; both then continue to the splash.
      case -7:
         Sound.setSoundEnabled(false);
         this.game.showScreen((byte)1);
         break;
      case -6:
         Sound.setSoundEnabled(true);
         this.game.showScreen((byte)1);
      }

   }

   private void handleMenuKey(int keyCode) {
      switch(keyCode) {
      case -7:
         this.game.quit();
         break;
      case -6:
      case -5:
      case 53:
         // The entry is matched by its text, not by its index.
         String selected = menuItems[selectedIndex];
         if (selected.equals("Resume Game")) {
            // Phase 2 makes showScreen reuse the existing game screen instead of building a new
            // one; New Game and Load Game set phases 0 and 1 and go to ids 8 and 9, which share
            // one object.
            this.game.setPhase((byte)2);
            Sound.stop();
            this.game.showScreen((byte)8);
         } else if (selected.equals("New Game")) {
            this.game.setPhase((byte)0);
            this.game.showScreen((byte)8);
         } else if (selected.equals("Load Game")) {
            this.game.setPhase((byte)1);
            this.game.showScreen((byte)9);
         } else if (selected.equals("High Score")) {
            this.game.showScreen((byte)5);
         } else if (selected.equals("Settings")) {
            this.game.showScreen((byte)4);
         } else if (selected.equals("Instructions")) {
            this.game.showScreen((byte)6);
         } else if (selected.equals("About")) {
            this.game.showScreen((byte)7);
         }
         break;
      case -2:
      case 56:
         if (selectedIndex < menuItems.length - 1) {
            ++selectedIndex;
            scrollSettled = false;
         }
         break;
      case -1:
      case 50:
         if (selectedIndex > 0) {
            --selectedIndex;
            scrollSettled = false;
         }
      }

      // Recomputed after every key so that the selected entry's target y is 96; index 2, for
      // example, gives 74.
      scrollTarget = 96 - selectedIndex * 11;
   }

   private void handleSettingsKey(int keyCode) {
      switch(keyCode) {
      case -7:
         // apply the toggled settings when leaving the screen
         boolean soundWasOn = Sound.isSoundEnabled();
         // A setting changes only when its label differs from it, and turning sound off also stops
         // playback.
         if (soundWasOn || !menuItems[0].endsWith(" On")) {
            if (soundWasOn && menuItems[0].endsWith(" Off")) {
               Sound.setSoundEnabled(false);
               Sound.stop();
            }
         } else {
            Sound.setSoundEnabled(true);
         }

         boolean vibrationWasOn = Sound.isVibrationEnabled();
         if (vibrationWasOn || !menuItems[1].endsWith(" On")) {
            if (vibrationWasOn && menuItems[1].endsWith(" Off")) {
               Sound.setVibrationEnabled(false);
            }
         } else {
            Sound.setVibrationEnabled(true);
         }

         // This is called only from screen 4, so it returns to the main menu, starting the title
         // music if sound was just turned on.
         switch(this.game.getScreenId()) {
         case 4:
            if (!soundWasOn && menuItems[0].endsWith(" On")) {
               LevelData.playSound((byte)0, false, LevelData.musicPriority);
            }

            this.game.showScreen((byte)3);
         default:
            return;
         }
      case -6:
      case -5:
      case 53:
         // Selecting a row only flips its label; nothing is applied until the -7 key.
         if (selectedIndex == 0) {
            if (menuItems[0].endsWith(" Off")) {
               menuItems[0] = "Sound On";
            } else {
               menuItems[0] = "Sound Off";
            }
         } else if (selectedIndex == 1) {
            if (menuItems[1].endsWith(" Off")) {
               menuItems[1] = "Vibration On";
               Sound.vibrate();
            } else {
               menuItems[1] = "Vibration Off";
            }
         }
         break;
      case -2:
      case 56:
         if (selectedIndex < menuItems.length - 1) {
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

   private void handleSubKey(int keyCode) {
      switch(keyCode) {
      case -7:
         this.game.showScreen((byte)3);
         break;
      case -2:
      case 56:
         // Scrolling stops once the last page is full: a page holds cellRows / 2 missions on
         // screen 5 and cellRows lines on screens 6 and 7, so with 7 names and a cellRows of 6 the
         // top index stops at 4.
         if (selectedIndex < menuItems.length - (this.game.getScreenId() == 5 ? LevelData.cellRows >> 1 : LevelData.cellRows)) {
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

   private String getVersionText() {
      String version = this.game.getAppProperty("MIDlet-Version");
      // Prefixes V. only when the second character is a dot: 1.0.2 gives V.1.0.2, while 10.1 or a
      // missing property gives an empty string.
      return version != null && !version.trim().equals("") && version.length() >= 2 && version.charAt(1) == '.' ? new StringBuffer().append("V.").append(version).toString() : "";
   }
}
