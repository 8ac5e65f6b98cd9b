import java.util.Vector;

/**
 * A font whose glyphs stand left to right in one image, in the order of chars, each widths[i]
 * wide.
 */
public final class BitmapFont {
   private short imageId;
   private char[] chars;
   private byte height;
   private byte[] widths;
   /**
    * x of each glyph in the image, the running sum of the widths before it.
    */
   private short[] starts;
   private int spacing = 0;

   public BitmapFont(short imageId, char[] chars, byte height, byte[] widths) {
      this.imageId = imageId;
      this.chars = chars;
      this.height = height;
      this.widths = widths;
      this.starts = new short[widths.length];
      short x = 0;

      for(int i = 0; i < widths.length; ++i) {
         this.starts[i] = x;
         x = (short)(x + widths[i]);
      }

   }

   public final void setSpacing(int spacing) {
      this.spacing = spacing;
   }

   public final int getHeight() {
      return this.height;
   }

   /**
    * One pixel of leading below the glyphs.
    */
   public final int getLineHeight() {
      return this.height + 1;
   }

   private int indexOf(char c) {
      for(int i = 0; i < this.chars.length; ++i) {
         if (this.chars[i] == c) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Characters the font lacks take no room and draw nothing.
    */
   private int stringWidth(String s) {
      int width = 0;

      for(int i = 0; i < s.length(); ++i) {
         int glyph = this.indexOf(s.charAt(i));
         if (glyph >= 0) {
            width += this.widths[glyph] + this.spacing;
         }
      }

      return width > 0 ? width - this.spacing : 0;
   }

   public final void drawText(GameGraphics g, int x, int y, String s) {
      for(int i = 0; i < s.length(); ++i) {
         int glyph = this.indexOf(s.charAt(i));
         if (glyph >= 0) {
            g.drawSprite(this.imageId, x, y, this.widths[glyph], this.height, this.starts[glyph], 0, 0);
            x += this.widths[glyph] + this.spacing;
         }
      }

   }

   /**
    * align 0 starts at x, 1 centres on x, 2 ends at x.
    */
   public final void drawTextAligned(GameGraphics g, int x, int y, String s, byte align) {
      switch(align) {
      case 1:
         x -= this.stringWidth(s) >> 1;
         break;
      case 2:
         x -= this.stringWidth(s);
      }

      this.drawText(g, x, y, s);
   }

   /**
    * Lines no wider than width, broken at '\n' and between words; empty lines are kept. A word
    * wider than width stands alone on its line.
    */
   public final String[] wrap(char[] text, int width) {
      Vector lines = new Vector();
      String[] paragraphs = split(new String(text), '\n');

      for(int p = 0; p < paragraphs.length; ++p) {
         String[] words = split(paragraphs[p], ' ');
         String line = "";

         for(int w = 0; w < words.length; ++w) {
            String candidate = line.length() == 0 ? words[w] : line + " " + words[w];
            if (line.length() > 0 && this.stringWidth(candidate) > width) {
               lines.addElement(line);
               line = words[w];
            } else {
               line = candidate;
            }
         }

         lines.addElement(line);
      }

      String[] result = new String[lines.size()];
      lines.copyInto(result);
      return result;
   }

   private static String[] split(String s, char separator) {
      Vector parts = new Vector();
      int start = 0;

      for(int i = s.indexOf(separator); i >= 0; i = s.indexOf(separator, start)) {
         parts.addElement(s.substring(start, i));
         start = i + 1;
      }

      parts.addElement(s.substring(start));
      String[] result = new String[parts.size()];
      parts.copyInto(result);
      return result;
   }
}
