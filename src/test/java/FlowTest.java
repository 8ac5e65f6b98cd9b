/*
 * Plays whole missions through key presses, direct ticks and health changes, from the Difficulty
 * screen to Mission Complete, Game Over and the menus. Before each test, start resets the stored
 * mission, mission 0's score and the phase, then shows screen 8. finish destroys every target, and
 * name answers the name box, which runs on the emulator's event thread. The helpers await and name
 * poll the display until it shows the expected screen. until bounds every wait at 3000 ticks, so a
 * flow that never ends fails instead of hanging.
 */
import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;

/**
 * Missions, pause, resume and scores, from the Difficulty screen on.
 */
public class FlowTest {
   private GameController c;

   @Before
   public void start() {
      this.c = Harness.start();
      this.c.setMission((byte)0);
      // A zero score under Anonymous, so any positive mission 0 score ranks and asks for a name.
      this.c.saveHighScore((byte)0, "Anonymous", (short)0);
      this.c.setPhase((byte)0);
      this.c.showScreen((byte)8);
   }

   static void until(BooleanSupplier done) {
      for(int i = 0; !done.getAsBoolean(); ++i) {
         assertTrue("no end in sight", i < 3000);
         Harness.scene().tick();
      }
   }

   /** Destroys every target, waits out Mission Complete and presses a key. */
   private void finish() {
      for(Actor a : GameScreen.actors) {
         // the targets: kinds 11-14, 30 and 52
         if (a.kind > 10 && a.kind != 20 && a.kind != 50) {
            a.changeHealth((short)-9999);
         }
      }
      until(() -> GameScreen.state == 6);
      Harness.ticks(Harness.scene(), 11);
      this.c.keyPressed(-5);
   }

   /** Display changes run on the emulator's event thread. */
   private void await(Object shown) {
      // Polls every 10 ms, about 3 seconds at most, before asserting.
      for(int i = 0; i < 300 && this.c.getDisplay().getCurrent() != shown; ++i) {
         Harness.sleep(10);
      }
      assertSame(shown, this.c.getDisplay().getCurrent());
   }

   /** Answers the name box; the canvas, current again, restarts its loop, so stop it as Harness does. */
   private void name(String name) {
      this.await(GameScreen.nameBox);
      GameScreen.nameBox.setString(name);
      ((GameScreen)Harness.scene()).commandAction(null, null);
      this.await(this.c);
      this.c.hideNotify();
   }

   @Test
   public void newGameAsksForTheDifficultyAndRemembersIt() {
      assertEquals(0, GameScreen.state);
      assertEquals(this.c.getDifficulty(), GameScreen.selectedIndex);
      // Index 2 after three downs from any stored difficulty, so the list stops at its last entry
      // instead of wrapping.
      for(int i = 0; i < 3; ++i) {
         this.c.keyPressed(-2);
      }
      assertEquals(2, GameScreen.selectedIndex);
      this.c.keyPressed(-5);
      assertEquals(4, GameScreen.state);
      assertEquals(0, GameScreen.missionIndex);
      // Difficulty 2 sets damageFactor 4 for the game it starts.
      assertEquals(4, GameScreen.damageFactor);
      // A new GameController reads the chosen difficulty back from storage.
      assertEquals(2, new GameController(Harness.midlet, (byte)0, (short)128, (short)128).getDifficulty());
   }

   @Test
   public void missionCompleteScoresAsksNameAndSavesProgress() {
      this.c.keyPressed(-5);
      this.finish();
      // Three targets destroyed score three times points[1].
      assertEquals(3 * GameScreen.points[1], GameScreen.score);
      this.name("Ace");
      assertEquals(1, GameScreen.missionIndex);
      assertEquals(1, this.c.getMission());
      // Screen 5 lists mission 0 first, showing the name just entered.
      this.c.showScreen((byte)5);
      assertEquals("Ace", MenuScreen.menuItems[0]);
      assertEquals(60, this.c.getHighScores()[0]);
      Actor player = GameScreen.player;
      // Phase 1 with screen 9 starts the saved mission 1 with a new player actor.
      this.c.setPhase((byte)1);
      this.c.showScreen((byte)9);
      assertNotSame(player, GameScreen.player);
      assertEquals(1, GameScreen.missionIndex);
      assertEquals(4, GameScreen.state);
   }

   @Test
   public void emptyNameKeepsAnonymous() {
      // Old holds the place with 0, so the new score ranks and the name box appears.
      this.c.saveHighScore((byte)0, "Old", (short)0);
      this.c.keyPressed(-5);
      this.finish();
      this.name(" ");
      // A blank answer stores Anonymous rather than the name entered.
      assertEquals("Anonymous", this.c.getPlayerNames()[0]);
   }

   @Test
   public void scoreBelowTheTableAsksNoNameAndGoesOn() {
      // 999 outranks this mission's score; nameBox is cleared to show that none is made.
      this.c.saveHighScore((byte)0, "Top", (short)999);
      GameScreen.nameBox = null;
      this.c.keyPressed(-5);
      this.finish();
      assertNull(GameScreen.nameBox);
      assertEquals(1, GameScreen.missionIndex);
      assertEquals(4, GameScreen.state);
      assertEquals("Top", this.c.getPlayerNames()[0]);
   }

   @Test
   public void lastMissionGoesBackToTheMenu() {
      this.c.keyPressed(-5);
      // Mission 6 is the last; 9999 keeps the score off the table, so no name box delays the
      // return to menu screen 3.
      GameScreen.loadMission((byte)6);
      this.c.saveHighScore((byte)6, "Top", (short)9999);
      this.finish();
      assertEquals(3, this.c.getScreenId());
   }

   @Test
   public void leftSoftKeyLeavesAndResumeContinuesTheSameGame() {
      this.c.keyPressed(-5);
      Actor player = GameScreen.player;
      player.changeHealth((short)-100);
      // -6 leaves to menu screen 3 in phase 3, where the first item turns into Resume Game.
      this.c.keyPressed(-6);
      assertEquals(3, this.c.getScreenId());
      assertEquals(3, this.c.getPhase());
      assertEquals("Resume Game", MenuScreen.menuItems[0]);
      // Resuming brings back the same player object with its lost health, in phase 0 and state 4.
      this.c.keyPressed(-5);
      assertEquals(8, this.c.getScreenId());
      assertSame(player, GameScreen.player);
      assertEquals(Actor.maxHealth - 100, player.health);
      assertEquals(0, this.c.getPhase());
      assertEquals(4, GameScreen.state);
   }

   @Test
   public void pauseFreezesEverythingUntilResumed() {
      this.c.keyPressed(-5);
      Actor player = GameScreen.player;
      Actor enemy = GameScreen.actors[2]; // a kind 11 tank
      // an enemy on the move; update clears idle, so it does not stop to think for 5 ticks
      enemy.setCommand((short)1, enemy.direction);
      enemy.update();
      // -2 is pressed before the pause and stays down through it.
      this.c.keyPressed(-2);
      Harness.ticks(Harness.scene(), 3);
      // -7 pauses, giving state 5, and a second -7 resumes, giving state 4.
      this.c.keyPressed(-7);
      this.c.keyReleased(-2);
      assertEquals(5, GameScreen.state);
      String before = positions();
      // Thirty ticks in state 5 move no actor.
      Harness.ticks(Harness.scene(), 30);
      assertEquals(before, positions());
      this.c.keyPressed(-7);
      assertEquals(4, GameScreen.state);
      int y = player.posY;
      Harness.scene().tick();
      // The enemy moves on the first tick after resuming, but the player does not, since its key
      // went up during the pause.
      assertNotEquals(before, positions());
      // the key was let go while paused, so the tank stands
      assertEquals(y, player.posY);
      // A new press is needed before the player drives again.
      this.c.keyPressed(-2);
      Harness.scene().tick();
      assertNotEquals(y, player.posY);
   }

   static String positions() {
      StringBuffer text = new StringBuffer();
      for(Actor a : GameScreen.actors) {
         text.append(a.posX).append(',').append(a.posY).append(' ');
      }
      return text.toString();
   }

   @Test
   public void losingTheTankIsGameOverThenTheMenu() {
      this.c.keyPressed(-5);
      GameScreen.player.changeHealth((short)-9999);
      // The player's death brings state 7 with the player in state 9; ticking alone then returns
      // to menu screen 3.
      until(() -> GameScreen.state == 7);
      assertEquals(9, GameScreen.player.state);
      until(() -> this.c.getScreenId() == 3);
   }

   @Test
   public void alliedTankDestroyedIsGameOver() {
      this.c.keyPressed(-5);
      GameScreen.loadMission((byte)2);
      for(Actor a : GameScreen.actors) {
         // Kind 10 is the allied tank; losing it gives state 7 after a single tick.
         if (a.kind == 10) {
            a.changeHealth((short)-9999);
         }
      }
      Harness.scene().tick();
      assertEquals(7, GameScreen.state);
   }
}
