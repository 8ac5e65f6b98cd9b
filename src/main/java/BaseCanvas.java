import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The full-screen canvas that runs the scenes: a loop ticks the current scene and repaints while
 * the canvas is shown, and keys go to the scene as raw key codes.
 */
public abstract class BaseCanvas extends Canvas implements Runnable {
   protected Scene[] screens;
   protected byte currentScreen;
   private MIDlet midlet;
   private ImageCache imageCache = new ImageCache();
   private GameGraphics graphics;
   private int frameDelay = 100;
   private Thread loop;

   public BaseCanvas(MIDlet midlet, short width, short height) {
      this.midlet = midlet;
      this.graphics = new GameGraphics(this.imageCache, width, height);
      Sound.display = this.getDisplay();
      this.setFullScreenMode(true);
   }

   public final void setFrameDelay(int ms) {
      this.frameDelay = ms;
   }

   public final ImageCache getImageCache() {
      return this.imageCache;
   }

   public final byte getScreenId() {
      return this.currentScreen;
   }

   public final Display getDisplay() {
      return Display.getDisplay(this.midlet);
   }

   public final String getAppProperty(String key) {
      return this.midlet.getAppProperty(key);
   }

   public final void quit() {
      this.loop = null;
      this.midlet.notifyDestroyed();
   }

   public final void run() {
      // A loop thread ends once it is no longer the current one, so a hide and a quick show never
      // leave two loops running.
      while (this.loop == Thread.currentThread()) {
         long start = System.currentTimeMillis();
         // Ticks hold the canvas lock, the same one that key handling and showScreen take, so a
         // key never lands in the middle of a tick.
         synchronized (this) {
            this.screens[this.currentScreen].tick();
         }

         this.repaint();
         this.serviceRepaints();
         long rest = this.frameDelay - (System.currentTimeMillis() - start);

         try {
            Thread.sleep(rest > 1L ? rest : 1L);
         } catch (InterruptedException ignored) {
         }
      }

   }

   protected final synchronized void paint(Graphics g) {
      this.graphics.setGraphics(g);
      this.screens[this.currentScreen].paint(this.graphics);
   }

   protected final synchronized void keyPressed(int keyCode) {
      this.screens[this.currentScreen].keyPressed(keyCode);
   }

   protected final synchronized void keyReleased(int keyCode) {
      this.screens[this.currentScreen].keyReleased(keyCode);
   }

   protected final void showNotify() {
      synchronized (this) {
         this.screens[this.currentScreen].back();
      }

      if (this.loop == null) {
         this.loop = new Thread(this);
         this.loop.start();
      }

   }

   protected final void hideNotify() {
      this.loop = null;
      synchronized (this) {
         this.screens[this.currentScreen].exit();
      }

   }
}
