import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Exit on the main menu ends the MIDlet; alone in its class, as nothing runs after it.
 */
public class QuitTest {
   @Test
   public void exitQuitsTheMIDlet() {
      GameController canvas = Harness.start();
      canvas.showScreen((byte)3);
      canvas.keyPressed(-7);
      Harness.sleep(300);
      assertNotSame(Harness.midlet, MIDletBridge.getCurrentMIDlet());
   }
}
