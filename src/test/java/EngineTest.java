/*
 * Drives GameGraphics, the small font, Storage and the sound priority directly against the canvas
 * Harness started. The tests draw into a black 128 x 128 image from blank and read it back through
 * pixels, so drawing is checked pixel by pixel. The Storage and priority tests touch no image at
 * all.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules the menus rest on: font layout, RecordStores, sound priority and clipping.
 */
public class EngineTest {
   private GameController canvas;

   @Before
   public void start() {
      this.canvas = Harness.start();
   }

   private Image image;

   /** A black 128 x 128 image to draw into. */
   private GameGraphics blank() {
      this.image = Image.createImage(128, 128);
      GameGraphics graphics = new GameGraphics(this.canvas.getImageCache(), (short)128, (short)128);
      graphics.setGraphics(this.image.getGraphics());
      graphics.setColor(0);
      graphics.fillRect(0, 0, 128, 128);
      return graphics;
   }

   private int[] pixels() {
      int[] pixels = new int[128 * 128];
      this.image.getRGB(pixels, 0, 128, 0, 0, 128, 128);
      return pixels;
   }

   @Test
   public void wrapBreaksBetweenWordsAndKeepsEmptyLines() {
      // with spacing -1: "aa" is 4 + 3 wide, "aa bb" 3 + 3 + 2 + 3 + 4 = 15
      assertArrayEquals(new String[]{"aa bb", "", "cc"}, LevelData.smallFont.wrap("aa bb\n\ncc".toCharArray(), 15));
      // At 14 the 15-wide "aa bb" no longer fits, so it breaks at the space, and the blank line
      // still comes out as an empty string.
      assertArrayEquals(new String[]{"aa", "bb", "", "cc"}, LevelData.smallFont.wrap("aa bb\n\ncc".toCharArray(), 14));
      // A single word wider than the limit stays whole on one line rather than being cut.
      assertArrayEquals(new String[]{"aaaaaa"}, LevelData.smallFont.wrap("aaaaaa".toCharArray(), 5));
   }

   @Test
   public void alignedTextCentresOrEndsAtX() {
      GameGraphics graphics = this.blank();
      // "aa" is 7 wide, so alignment 2 ends it at 64 (ink 57 to 63), while alignment 1 centres it,
      // starting at 64 - 3 = 61 (ink 61 to 67).
      LevelData.smallFont.drawTextAligned(graphics, 64, 0, "aa", (byte)2);
      LevelData.smallFont.drawTextAligned(graphics, 64, 20, "aa", (byte)1);
      int[] pixels = this.pixels();
      // Pixel 127 of row 0 lies right of both strings, so it holds the black fill.
      int black = pixels[127];
      assertEquals(black, pixels[56]);
      assertNotEquals(black, pixels[57]);
      assertNotEquals(black, pixels[63]);
      assertEquals(black, pixels[64]);
      assertEquals(black, pixels[20 * 128 + 60]);
      assertNotEquals(black, pixels[20 * 128 + 61]);
      assertNotEquals(black, pixels[20 * 128 + 67]);
      assertEquals(black, pixels[20 * 128 + 68]);
   }

   @Test
   public void drawRegionClipsAndLeavesTheClipSet() {
      GameGraphics graphics = this.blank();
      // the backdrop drawn at 0, 0 but only rows 107 and below show
      graphics.drawRegion(4, 0, 107, 128, 128, 0, -107);
      graphics.setColor(16777215);
      // The clip from drawRegion still stands, so this white bar is not drawn and row 0 stays as
      // black as row 50.
      graphics.fillRect(0, 0, 128, 10);
      int[] pixels = this.pixels();
      assertEquals(pixels[50 * 128], pixels[0]);
      assertNotEquals(pixels[50 * 128], pixels[110 * 128]);
      // After resetClip the same bar shows, and -1 is opaque white in ARGB.
      graphics.resetClip();
      graphics.fillRect(0, 0, 128, 10);
      assertEquals(-1, this.pixels()[0]);
   }

   @Test
   public void storageRoundTrip() throws Exception {
      assertFalse(Storage.exists("Probe"));
      Storage.create("Probe");
      assertTrue(Storage.exists("Probe"));
      Storage.addRecord("Probe", new byte[]{1, 2});
      // The first record added to a new store takes id 1.
      Storage.setRecord("Probe", 1, new byte[]{3});
      assertArrayEquals(new byte[]{3}, Storage.getRecord("Probe", 1));
   }

   @Test
   public void onlyStopLetsALowerPrioritySoundPlay() {
      // With sound off nothing is heard, but playSound still records the priority it accepts.
      Sound.setSoundEnabled(false);
      Sound.stop();
      LevelData.playSound((byte)0, false, (byte)5);
      // A priority 3 request while 5 stands is refused, so maxPriority stays 5.
      LevelData.playSound((byte)4, false, (byte)3);
      assertEquals(5, LevelData.maxPriority);
      Sound.stop();
      assertEquals(0, LevelData.maxPriority);
      LevelData.playSound((byte)4, false, (byte)3);
      assertEquals(3, LevelData.maxPriority);
   }
}
