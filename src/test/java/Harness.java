import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMIDlet once per test JVM in MicroEmulator's headless host (RMS in memory) and hands
 * out its canvas with the loop stopped, so tests call tick, keys and paint themselves.
 */
final class Harness {
   static GameController canvas;
   static MIDlet midlet;

   static synchronized GameController start() {
      if (canvas == null) {
         Headless.main(new String[]{"--appclassloader", "system", "--propertiesjad", "src/main/jad/game.jad", "GameMIDlet"});
         // startApp may run on the emulator's own thread, so wait for the canvas to be current.
         for(int wait = 0; canvas == null && wait < 200; ++wait) {
            midlet = MIDletBridge.getCurrentMIDlet();
            canvas = midlet == null ? null : (GameController)Display.getDisplay(midlet).getCurrent();
            sleep(50);
         }

         sleep(200);
         canvas.hideNotify();
      }

      Sound.setSoundEnabled(false);
      return canvas;
   }

   static void sleep(long ms) {
      try {
         Thread.sleep(ms);
      } catch (InterruptedException ignored) {
      }

   }

   static void ticks(Scene scene, int count) {
      for(int i = 0; i < count; ++i) {
         scene.tick();
      }

   }

   static Scene scene() {
      return canvas.screens[canvas.getScreenId()];
   }

   /**
    * Paints the current scene into a fresh 128 x 128 image, black where nothing is drawn.
    */
   static int[] paint() {
      Image image = Image.createImage(128, 128);
      GameGraphics graphics = new GameGraphics(canvas.getImageCache(), (short)128, (short)128);
      graphics.setGraphics(image.getGraphics());
      graphics.setColor(0);
      graphics.fillRect(0, 0, 128, 128);
      scene().paint(graphics);
      int[] pixels = new int[128 * 128];
      image.getRGB(pixels, 0, 128, 0, 0, 128, 128);
      return pixels;
   }
}
