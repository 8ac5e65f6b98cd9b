/**
 * Callbacks that each screen gets: enter, exit, back, tick, keys and paint.
 */
public interface Scene {
   void enter();

   void exit();

   void back();

   void tick();

   void keyReleased(int keyCode);

   void keyPressed(int keyCode);

   void paint(GameGraphics graphics);
}
