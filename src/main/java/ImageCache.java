import javax.microedition.lcdui.Image;

/**
 * Images by tile id, each loaded from /<id>.png on first use, plus the tinted copies built from
 * them.
 */
public final class ImageCache {
   private Image[] images = new Image[283];
   private boolean enabled;

   public final void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }

   /**
    * Drops every image held, loaded or built, so the memory can be reclaimed.
    */
   public final void clear() {
      for(int id = 0; id < this.images.length; ++id) {
         this.images[id] = null;
      }

   }

   /**
    * While disabled an image is still loaded for the caller but not kept. A missing resource gives
    * null.
    */
   public final Image get(int id) {
      Image image = this.images[id];
      if (image == null) {
         try {
            image = Image.createImage("/" + id + ".png");
         } catch (Exception missing) {
            return null;
         }

         if (this.enabled) {
            this.images[id] = image;
         }
      }

      return image;
   }

   /**
    * Stores at dst a copy of src with each opaque pixel moved percent% of the way toward r, g, b.
    */
   public final void createTinted(int src, int dst, int percent, int r, int g, int b) {
      Image source;
      if (!this.enabled || (source = this.get(src)) == null) {
         return;
      }

      int w = source.getWidth();
      int h = source.getHeight();
      int[] pixels = new int[w * h];
      source.getRGB(pixels, 0, w, 0, 0, w, h);

      for(int i = 0; i < pixels.length; ++i) {
         int argb = pixels[i];
         if ((argb >>> 24) != 0) {
            int pr = argb >> 16 & 255;
            int pg = argb >> 8 & 255;
            int pb = argb & 255;
            pr += (r - pr) * percent / 100;
            pg += (g - pg) * percent / 100;
            pb += (b - pb) * percent / 100;
            pixels[i] = argb & -16777216 | pr << 16 | pg << 8 | pb;
         }
      }

      this.images[dst] = Image.createRGBImage(pixels, w, h, true);
   }
}
