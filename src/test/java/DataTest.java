/*
 * Checks, after Harness.start, that the tables LevelData loads agree with one another and with the
 * PNG art. It also checks that each of the seven mission maps loads with matching sizes and
 * exactly one player start.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * x.dat and x.map as LevelData reads them, and the art they name.
 */
public class DataTest {
   @Test
   public void spritesTilesAndEveryMissionMapLoad() throws Exception {
      Harness.start();
      assertEquals(568, LevelData.groupStart[126]);
      assertTrue(LevelData.pieceStart[568] > 0 && LevelData.cellStart[568] > 0);
      // bodies and turrets turn through 12 directions; bodies carry a hit box in each
      short[] turning = new short[]{57, 88, 105, 58, 87, 96, 104, 113, 114, 47};

      for(int i = 0; i < turning.length; ++i) {
         short group = turning[i];
         // The difference between neighbouring groupStart entries is the group's cell count, 12
         // for each turning group.
         assertEquals(12, LevelData.groupStart[group + 1] - LevelData.groupStart[group]);
         if (i < 3) {
            // Only the first three groups are checked this way: pieceStart differs by 1 across
            // their first cell, so that cell holds a single piece.
            assertEquals(1, LevelData.pieceStart[LevelData.groupStart[group] + 1] - LevelData.pieceStart[LevelData.groupStart[group]]);
         }
      }

      // death sequences: the first cell outlasts the 10 ticks Actor waits for
      short[] deaths = new short[]{0, 49, 74, 80, 123};
      for(int i = 0; i < deaths.length; ++i) {
         assertTrue(LevelData.cellFrames[LevelData.groupStart[deaths[i]]] > 10);
      }

      for(int id = 0; id < 281; ++id) {
         // Ids with width 0 have no art; every other id must load with exactly the width and
         // height the table records.
         if (LevelData.tileWidths[id] > 0) {
            Image image = Image.createImage("/" + id + ".png");
            assertEquals(LevelData.tileWidths[id], image.getWidth());
            assertEquals(LevelData.tileHeights[id], image.getHeight());
         }
      }

      for(byte mission = 0; mission < 7; ++mission) {
         byte slot = LevelData.missionSlot[mission];
         // Caches are cleared before each mission, so every map is read anew rather than reused
         // from the one before.
         LevelData.clearCaches();
         LevelData.loadMap(slot, false, false);
         int area = LevelData.slotWidths[slot] * LevelData.slotHeights[slot];
         assertEquals(area, LevelData.bitmaps[slot].length);
         assertEquals(area, LevelData.runBytes[LevelData.missionTerrainLayer[mission]].length);
         byte[] objects = LevelData.runBytes[LevelData.missionObjectLayer[mission]];
         int players = 0;

         for(int cell = 0; cell < area; ++cell) {
            // A non-negative object index whose primaryBytes entry is 0 marks a player start, and
            // the bitmap cell under it must be 0.
            if (objects[cell] >= 0 && LevelData.primaryBytes[LevelData.missionObjectLayer[mission]][objects[cell]] == 0) {
               ++players;
               assertEquals(0, LevelData.bitmaps[slot][cell]);
            }
         }

         assertEquals(1, players);
      }
   }
}
