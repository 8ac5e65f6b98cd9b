/*
 * Walks each menu screen the canvas shows, from the sound question through the splash, main menu,
 * settings, scores and text pages, using key codes and ticks alone. start sets phase 0 before each
 * test so screens open as from a fresh start. Screens are read back through MenuScreen's shared
 * statics and painted pixels from Harness.paint. The last test builds a second GameController to
 * check that saved scores, mission and difficulty come back.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * The menus as GameMIDlet builds them, one test a job.
 */
public class MenuTest {
   private GameController canvas;

   @Before
   public void start() {
      this.canvas = Harness.start();
      this.canvas.setPhase((byte)0);
   }

   @Test
   public void soundQuestionSetsSoundThenShowsSplash() {
      this.canvas.showScreen((byte)0);
      // On the sound question -6 turns sound on and -7 turns it off; either answer moves to splash
      // screen 1.
      this.canvas.keyPressed(-6);
      assertTrue(Sound.isSoundEnabled());
      assertEquals(1, this.canvas.getScreenId());
      this.canvas.showScreen((byte)0);
      this.canvas.keyPressed(-7);
      assertFalse(Sound.isSoundEnabled());
      assertEquals(1, this.canvas.getScreenId());
   }

   @Test
   public void splashThenBlinkingPressAnyKeyWithTitleMusic() {
      Sound.setSoundEnabled(true);
      this.canvas.showScreen((byte)1);
      // The splash holds for 40 ticks, and the 41st moves to screen 2, which starts the title
      // music at musicPriority.
      Harness.ticks(Harness.scene(), 40);
      assertEquals(1, this.canvas.getScreenId());
      Harness.scene().tick();
      assertEquals(2, this.canvas.getScreenId());
      assertEquals(LevelData.musicPriority, LevelData.maxPriority);
      // Pixel 0 lies outside the blinking text, so it gives the backdrop colour to compare with.
      int backdrop = Harness.paint()[0];
      // frame 0 shows the text, frames 7 to 9 hide it
      assertNotEquals(backdrop, Harness.paint()[98 * 128 + 64]);
      Harness.ticks(Harness.scene(), 7);
      assertEquals(backdrop, Harness.paint()[98 * 128 + 64]);
      this.canvas.keyPressed(-5);
      assertEquals(3, this.canvas.getScreenId());
   }

   @Test
   public void mainMenuScrollsAndOpensEachScreen() {
      this.canvas.showScreen((byte)3);
      assertEquals("New Game", MenuScreen.menuItems[0]);
      // -2 and key 56 both step down and key 50 steps up, so two downs give index 2 and one up
      // gives 1.
      this.canvas.keyPressed(-2);
      this.canvas.keyPressed(56);
      assertEquals(2, MenuScreen.selectedIndex);
      // Ten ticks let the scroll settle at 96 - 22.
      Harness.ticks(Harness.scene(), 10);
      assertEquals(96 - 22, MenuScreen.scrollY);
      this.canvas.keyPressed(50);
      assertEquals(1, MenuScreen.selectedIndex);
      // Items 2 to 5 open screens 5, 4, 6 and 7 when chosen with -6.
      byte[] screens = new byte[]{5, 4, 6, 7};

      for(int item = 2; item < 6; ++item) {
         this.canvas.showScreen((byte)3);
         for(int down = 0; down < item; ++down) {
            this.canvas.keyPressed(-2);
         }

         this.canvas.keyPressed(-6);
         assertEquals(screens[item - 2], this.canvas.getScreenId());
      }
   }

   @Test
   public void settingsToggleLabelsAndApplyOnLeaving() {
      Sound.setSoundEnabled(false);
      Sound.setVibrationEnabled(true);
      this.canvas.showScreen((byte)4);
      // Each label names the current state, so with sound off the item reads Sound Off.
      assertEquals("Sound Off", MenuScreen.menuItems[0]);
      this.canvas.keyPressed(-5);
      this.canvas.keyPressed(-2);
      this.canvas.keyPressed(-5);
      assertEquals("Sound On", MenuScreen.menuItems[0]);
      assertEquals("Vibration Off", MenuScreen.menuItems[1]);
      // Toggling only changes the labels; the switches take effect when -7 leaves the screen.
      assertFalse(Sound.isSoundEnabled());
      this.canvas.keyPressed(-7);
      assertTrue(Sound.isSoundEnabled());
      assertFalse(Sound.isVibrationEnabled());
      // sound switched on starts the title music
      assertEquals(LevelData.musicPriority, LevelData.maxPriority);
      assertEquals(3, this.canvas.getScreenId());
   }

   @Test
   public void highScoresPageByMissionWithScrollBar() {
      this.canvas.showScreen((byte)5);
      // One entry for each of the seven missions.
      assertEquals(7, MenuScreen.menuItems.length);
      int[] pixels = Harness.paint();
      // the pager's thumb at the right edge, just under the top bar
      assertNotEquals(pixels[(LevelData.tileHeights[280] + 1) * 128 + 127], pixels[(LevelData.tileHeights[280] + 1) * 128 + 64]);

      // Ten downs stop at 7 - cellRows / 2 instead of running past the last page, and an up press
      // steps back by one.
      for(int key = 0; key < 10; ++key) {
         this.canvas.keyPressed(-2);
      }

      assertEquals(7 - (LevelData.cellRows >> 1), MenuScreen.selectedIndex);
      this.canvas.keyPressed(-1);
      assertEquals(6 - (LevelData.cellRows >> 1), MenuScreen.selectedIndex);
      this.canvas.keyPressed(-7);
      assertEquals(3, this.canvas.getScreenId());
   }

   @Test
   public void instructionsAndAboutAreWrappedAndPaged() {
      this.canvas.showScreen((byte)6);
      String[] lines = MenuScreen.menuItems;
      // 23 paragraphs, some of them wrapped
      assertTrue(lines.length > 23);
      assertTrue(java.util.Arrays.asList(lines).contains(""));

      // A hundred presses of 56 stop where the last cellRows lines fill the page, at lines.length
      // - cellRows.
      for(int key = 0; key < 100; ++key) {
         this.canvas.keyPressed(56);
      }

      assertEquals(lines.length - LevelData.cellRows, MenuScreen.selectedIndex);
      this.canvas.showScreen((byte)7);
      // Screen 7 holds a line beginning V.1.0.
      assertTrue(indexOf(MenuScreen.menuItems, "V.1.0") >= 0);
   }

   @Test
   public void scoresMissionAndDifficultySurviveARestart() {
      this.canvas.saveHighScore((byte)2, "Ann", (short)120);
      this.canvas.setDifficulty((byte)2);
      this.canvas.saveMission((byte)3);
      // A fresh controller reloads what the calls above stored; mission 3, never saved, still
      // reads Anonymous.
      GameController restarted = new GameController(Harness.midlet, (byte)0, (short)128, (short)128);
      assertEquals("Ann", restarted.getPlayerNames()[2]);
      assertEquals(120, restarted.getHighScores()[2]);
      assertEquals("Anonymous", restarted.getPlayerNames()[3]);
      assertEquals(2, restarted.getDifficulty());
      assertEquals(3, restarted.getMission());
   }

   /**
    * Gives the first line starting with start, or -1 if none does.
    */
   private static int indexOf(String[] lines, String start) {
      for(int i = 0; i < lines.length; ++i) {
         if (lines[i].startsWith(start)) {
            return i;
         }
      }

      return -1;
   }
}
