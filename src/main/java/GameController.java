/*
 * Owns the table of screens and the game-wide values kept on the device: one stored byte each for
 * mission and difficulty, plus a name and a score for each of seven slots. The constructor loads
 * all three stores before it shows the first screen, so any screen built at that point already
 * sees the saved values. showScreen builds a new MenuScreen for ids 0 to 7, or one GameScreen
 * shared by ids 8 and 9, and then calls enter on it. The menu sets the phase before it switches
 * screens, and the phase decides whether showScreen rebuilds a screen.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.midlet.MIDlet;

public final class GameController extends BaseCanvas {
   private byte phase = 0;
   /**
    * Widths are paired by index with fontChars, and both arrays hold 76 entries, so 'I' at index 8
    * has width 3 and the final space has width 3.
    */
   public static final byte[] fontWidths = new byte[]{5, 5, 5, 5, 5, 5, 5, 5, 3, 4, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 4, 4, 4, 4, 4, 3, 4, 4, 1, 2, 4, 1, 5, 4, 4, 4, 4, 4, 4, 4, 4, 4, 5, 4, 4, 4, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 2, 1, 1, 1, 5, 2, 2, 2, 5, 5, 5, 5, 3, 3};
   public static final char[] fontChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789,.:!?()'+-%*/ ".toCharArray();
   /**
    * Paired by index with fontCharsAlt in the same way, 72 entries each; 'M' at index 12 has width
    * 8.
    */
   public static final byte[] fontWidthsAlt = new byte[]{7, 6, 6, 6, 5, 5, 6, 7, 4, 4, 6, 5, 8, 6, 7, 6, 7, 6, 5, 6, 6, 6, 8, 6, 6, 5, 5, 5, 4, 5, 5, 4, 5, 5, 2, 3, 5, 2, 8, 5, 5, 5, 5, 4, 4, 3, 5, 5, 7, 5, 5, 4, 6, 4, 6, 6, 6, 6, 6, 6, 6, 6, 1, 2, 5, 2, 2, 2, 8, 2, 2, 3};
   public static final char[] fontCharsAlt = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789,.?!:;&() ".toCharArray();
   private byte maxScores = 7;
   private short[] highScores = new short[7];
   private String[] playerNames = new String[]{"Anonymous", "Anonymous", "Anonymous", "Anonymous", "Anonymous", "Anonymous", "Anonymous"};
   private byte mission = 0;
   private byte difficulty = 1;

   public GameController(MIDlet midlet, byte firstScreen, short width, short height) {
      super(midlet, width, height);
      this.loadHighScores();
      this.loadMission();
      this.loadDifficulty();
      // Ten slots, one for each screen id from 0 to 9, filled by showScreen as screens are shown.
      this.screens = new Scene[10];
      this.setFrameDelay(80);
      this.showScreen(firstScreen);
      this.getImageCache().setEnabled(true);
   }

   public final synchronized void showScreen(byte screenId) {
      this.currentScreen = screenId;
      // While the phase is 2 nothing is rebuilt, so the scene already in that slot, including the
      // game screen, is entered again as it was; the slot must have been filled earlier.
      if (this.phase != 2) {
         switch(screenId) {
         case 0:
         case 1:
         case 2:
         case 3:
         case 4:
         case 5:
         case 6:
         case 7:
            this.screens[screenId] = new MenuScreen(this);
            break;
         case 8:
         case 9:
            // playing and loading share one game screen
            this.screens[8] = new GameScreen(this);
            this.screens[9] = this.screens[8];
         }
      }

      this.screens[screenId].enter();
   }

   public final void setPhase(byte phase) {
      this.phase = phase;
   }

   public final int getPhase() {
      return this.phase;
   }

   private void loadMission() {
      try {
         if (Storage.exists("Mission")) {
            // Record 1 holds the single mission byte; if the read fails, the default 0 stays.
            this.mission = Storage.getRecord("Mission", 1)[0];
         } else {
            // On first run the store is created holding the current default, so that later
            // setRecord calls on record 1 have a record to replace.
            Storage.create("Mission");
            Storage.addRecord("Mission", new byte[]{this.mission});
         }
      } catch (Exception ignored) {
      }

   }

   public final void saveMission(byte mission) {
      try {
         Storage.setRecord("Mission", 1, new byte[]{mission});
      } catch (Exception ignored) {
      }

   }

   private void loadDifficulty() {
      try {
         if (Storage.exists("DiffLv")) {
            this.difficulty = Storage.getRecord("DiffLv", 1)[0];
         } else {
            Storage.create("DiffLv");
            Storage.addRecord("DiffLv", new byte[]{this.difficulty});
         }
      } catch (Exception ignored) {
      }

   }

   public final void setDifficulty(byte difficulty) {
      this.difficulty = difficulty;

      try {
         Storage.setRecord("DiffLv", 1, new byte[]{difficulty});
      } catch (Exception ignored) {
      }

   }

   private void loadHighScores() {
      // Record n+1 holds slot n as a UTF name followed by a short score; a slot whose record can't
      // be read keeps its default name and score.
      if (Storage.exists("HighScore")) {
         for(int slot = 0; slot < this.maxScores; ++slot) {
            try {
               DataInputStream in = new DataInputStream(new ByteArrayInputStream(Storage.getRecord("HighScore", slot + 1)));
               this.playerNames[slot] = in.readUTF();
               this.highScores[slot] = in.readShort();
            } catch (Exception ignored) {
            }
         }
      } else {
         Storage.create("HighScore");

         // Defaults are added in slot order so the records line up with the slot + 1 numbering
         // that reads and saveHighScore use.
         for(int slot = 0; slot < this.maxScores; ++slot) {
            try {
               ByteArrayOutputStream bytes = new ByteArrayOutputStream();
               DataOutputStream out = new DataOutputStream(bytes);
               out.writeUTF(this.playerNames[slot]);
               out.writeShort(this.highScores[slot]);
               Storage.addRecord("HighScore", bytes.toByteArray());
               bytes.close();
               out.flush();
            } catch (Exception ignored) {
            }
         }
      }

   }

   public final boolean isHighScore(byte slot, short score) {
      // Strictly greater, so a tie does not count: with 120 stored, a score of 120 returns false
      // and 121 returns true.
      return score > this.highScores[slot];
   }

   /**
    * Memory is updated first, and then only this slot's record is rewritten in the same
    * name-then-score layout.
    */
   public final void saveHighScore(byte slot, String name, short score) {
      this.playerNames[slot] = name;
      this.highScores[slot] = score;

      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         out.writeUTF(this.playerNames[slot]);
         out.writeShort(this.highScores[slot]);
         Storage.setRecord("HighScore", slot + 1, bytes.toByteArray());
         bytes.close();
         out.flush();
      } catch (Exception ignored) {
      }

   }

   public final String[] getPlayerNames() {
      // Returns the live array, not a copy; the high score screen shows it directly as its list.
      return this.playerNames;
   }

   public final short[] getHighScores() {
      return this.highScores;
   }

   /**
    * Changes only the value in memory; saveMission writes the stored byte separately.
    */
   public final void setMission(byte mission) {
      this.mission = mission;
   }

   public final byte getMission() {
      return this.mission;
   }

   public final byte getDifficulty() {
      return this.difficulty;
   }
}
