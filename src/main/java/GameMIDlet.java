import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: builds the one GameController on the first startApp and shows it on every start.
 */
public final class GameMIDlet extends MIDlet {
   private GameController controller;

   protected final void startApp() {
      // startApp also runs after a pause, so the controller and its game are built only once.
      if (this.controller == null) {
         this.controller = new GameController(this, (byte)0, (short)128, (short)128);
      }

      Display.getDisplay(this).setCurrent(this.controller);
   }

   protected final void pauseApp() {
   }

   protected final void destroyApp(boolean unconditional) {
      Sound.stop();
   }
}
