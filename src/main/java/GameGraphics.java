import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The one drawing surface of the scenes: the lcdui Graphics of the current paint, with images
 * addressed by tile id through the ImageCache.
 */
public final class GameGraphics {
   /**
    * Flags 0 none, 1 mirrored left-right, 2 mirrored top-bottom, 3 both, as MIDP transforms.
    */
   private static final int[] TRANSFORMS = new int[]{Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180};
   private static final int ANCHOR = Graphics.TOP | Graphics.LEFT;
   private Graphics g;
   private ImageCache cache;
   private short width;
   private short height;

   public GameGraphics(ImageCache cache, short width, short height) {
      this.cache = cache;
      this.width = width;
      this.height = height;
   }

   public final void setGraphics(Graphics g) {
      this.g = g;
   }

   public final void setColor(int rgb) {
      this.g.setColor(rgb);
   }

   public final void setColorRGB(int r, int g, int b) {
      this.g.setColor(r, g, b);
   }

   public final void fillRect(int x, int y, int w, int h) {
      this.g.fillRect(x, y, w, h);
   }

   public final void resetClip() {
      this.g.setClip(0, 0, this.width, this.height);
   }

   public final int getImageWidth(int id) {
      Image image = this.cache.get(id);
      return image == null ? 0 : image.getWidth();
   }

   public final int getImageHeight(int id) {
      Image image = this.cache.get(id);
      return image == null ? 0 : image.getHeight();
   }

   public final void drawImage(int id, int x, int y) {
      Image image = this.cache.get(id);
      if (image != null) {
         this.g.drawImage(image, x, y, ANCHOR);
      }

   }

   public final void drawImageTransformed(int id, int x, int y, int transform) {
      Image image = this.cache.get(id);
      if (image != null) {
         this.g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), TRANSFORMS[transform & 3], x, y, ANCHOR);
      }

   }

   /**
    * Clips to x, y, w, h and draws image id at x + dx, y + dy. The clip is left set, so callers
    * reset it when they are done.
    */
   public final void drawRegion(int id, int x, int y, int w, int h, int dx, int dy) {
      this.g.setClip(x, y, w, h);
      this.drawImage(id, x + dx, y + dy);
   }

   /**
    * Draws the w x h region at sx, sy of the tile image at x, y.
    */
   public final void drawSprite(int tile, int x, int y, int w, int h, int sx, int sy, int flags) {
      Image image = this.cache.get(tile);
      if (image != null && w > 0 && h > 0) {
         this.g.drawRegion(image, sx, sy, w, h, TRANSFORMS[flags & 3], x, y, ANCHOR);
      }

   }
}
