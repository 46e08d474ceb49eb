/*
 * Measures and draws lowercase text from bitmap font strips in three sizes: mode 0 large, 1
 * medium, 2 small. setText lowercases the string, maps each char to a glyph index in either the
 * Cyrillic-and-Latin strip or the symbol strip, and sums the pixel width. draw then blits each
 * glyph by clipping to its cell and drawing the whole strip shifted left. The six strips are
 * loaded once, on the first setText, and shared by all instances.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextRenderer {
   private static Image fontCyrillicSmall;
   private static Image fontCyrillicLarge;
   private static Image fontCyrillicMedium;
   private static Image fontSymbolsSmall;
   private static Image fontSymbolsLarge;
   private static Image fontSymbolsMedium;
   /**
    * Each offsets table gives glyph i the strip columns from entry i to entry i + 1, so its width
    * is their difference and a table of n entries holds n - 1 glyphs.
    */
   private static final int[] offsetsCyrMedium = new int[]{-1, 4, 9, 14, 19, 25, 30, 38, 42, 47, 52, 57, 63, 69, 74, 79, 84, 89, 94, 100, 105, 111, 115, 121, 126, 134, 142, 148, 155, 160, 165, 172, 177, 182, 187, 192, 194, 198, 202, 207, 212, 217, 221, 226, 231, 237, 241, 246, 256};
   private static final int[] offsetsCyrLarge = new int[]{0, 9, 18, 27, 33, 40, 49, 58, 66, 75, 84, 91, 100, 110, 118, 127, 136, 145, 154, 161, 170, 179, 187, 196, 204, 213, 223, 231, 241, 251, 260, 272, 290};
   private static final int[] offsetsCyrSmall = new int[]{0, 5, 10, 15, 20, 27, 32, 39, 44, 49, 54, 59, 65, 72, 77, 82, 87, 92, 97, 102, 107, 114, 119, 125, 130, 137, 145, 151, 158, 163, 168, 175, 180, 185, 190, 195, 198, 203, 208, 213, 218, 223, 228, 233, 238, 245, 250, 255, 265};
   private static final int[] offsetsSymMedium = new int[]{-1, 1, 3, 5, 9, 11, 13, 17, 22, 25, 30, 35, 40, 45, 50, 55, 60, 65, 72, 82, 84, 88, 93};
   private static final int[] offsetsSymLarge = new int[]{-1, 3, 6, 9, 17, 20, 23, 27, 36, 41, 49, 57, 67, 75, 84, 93, 102, 110, 121, 136, 139, 145, 151};
   private static final int[] offsetsSymSmall = new int[]{-1, 3, 6, 9, 14, 17, 20, 24, 29, 33, 38, 43, 48, 53, 58, 63, 68, 73, 80, 94, 97, 102, 106};
   private String text;
   /**
    * One entry per char; symbol-strip entries carry the sign bit, while Cyrillic-strip entries are
    * plain indices.
    */
   private int[] glyphs;
   /**
    * Total pixel width, with the one-column overlap between glyphs in modes 0 and 2 already
    * subtracted.
    */
   private int width;
   /**
    * Read by draw and lineHeight to pick strips, offsets and height; setText sets it only when
    * given a non-null string.
    */
   public int mode;

   public TextRenderer() {
   }

   public TextRenderer(String value) {
      // The one-argument form uses the medium font.
      this.setText(value, 1);
   }

   public TextRenderer(String value, int fontMode) {
      this.setText(value, fontMode);
   }

   /**
    * Height in pixels per mode; any value other than 0 or 1 gets the small height of 9.
    */
   public static final int heightForMode(int fontMode) {
      switch (fontMode) {
         case 0:
            return 11;
         case 1:
            return 8;
         default:
            return 9;
      }
   }

   public final int lineHeight() {
      switch (this.mode) {
         case 0:
            return 11;
         case 1:
            return 8;
         default:
            return 9;
      }
   }

   public final int getWidth() {
      return this.width;
   }

   public final String toString() {
      return this.text;
   }

   public final void setText(String value, int fontMode) {
      // Clears first, so a null value leaves the renderer empty and draw then does nothing.
      this.clearText();
      if (value != null) {
         this.mode = fontMode;
         this.text = value.toLowerCase();
         if (fontCyrillicMedium == null) {
            fontCyrillicMedium = Assets.loadImage(12101, 329, 1);
            fontCyrillicSmall = Assets.loadImage(12430, 376, 1);
            fontCyrillicLarge = Assets.loadImage(12806, 440, 1);
            fontSymbolsMedium = Assets.loadImage(13246, 194, 1);
            fontSymbolsSmall = Assets.loadImage(13440, 241, 1);
            fontSymbolsLarge = Assets.loadImage(13681, 319, 1);
         }

         this.glyphs = new int[this.text.length()];
         this.width = 1;
         int[] symOffsets = null;
         int[] cyrOffsets = null;
         // fontMode must be 0, 1 or 2; any other value leaves both tables null.
         switch (fontMode) {
            case 0:
               symOffsets = offsetsSymLarge;
               cyrOffsets = offsetsCyrLarge;
               break;
            case 1:
               symOffsets = offsetsSymMedium;
               cyrOffsets = offsetsCyrMedium;
               break;
            case 2:
               symOffsets = offsetsSymSmall;
               cyrOffsets = offsetsCyrSmall;
         }

         // Modes 0 and 2 overlap neighbouring glyphs by one column, while the medium font places
         // them edge to edge.
         int spacing = fontMode == 1 ? 0 : 1;

         // glyph indices into the symbol strip are tagged with the high bit
         for(int i = 0; i < this.glyphs.length; ++i) {
            this.width -= spacing;
            char ch = this.text.charAt(i);
            // Letters are looked up in the Cyrillic strip first, which also holds the Latin
            // letters that look alike there, except in the large font, which has none of them.
            this.glyphs[i] = "абвгдежзийклмнопрстуфхцчшщъыьэюяdfgijlnqrsuvwyz".indexOf(ch);
            // Indices at or past the last entry of this font's table count as missing here.
            if (this.glyphs[i] < 0 || this.glyphs[i] >= cyrOffsets.length - 1) {
               this.glyphs[i] = ".,!?:;-0123456789@©'+ ".indexOf(ch);
               if (this.glyphs[i] < 0) {
                  // Unknown chars fall back to the last symbol, the space.
                  this.glyphs[i] = ".,!?:;-0123456789@©'+ ".length() - 1;
               }

               this.width += symOffsets[this.glyphs[i] + 1] - symOffsets[this.glyphs[i]];
               this.glyphs[i] |= Integer.MIN_VALUE;
            } else {
               // For example, in mode 2 "аб" starts at width 1, and each glyph subtracts 1 and
               // adds 5, ending at 9.
               this.width += cyrOffsets[this.glyphs[i] + 1] - cyrOffsets[this.glyphs[i]];
            }
         }

      }
   }

   public final void clearText() {
      this.text = null;
      this.glyphs = null;
   }

   public final void draw(Graphics g, int x, int y, int anchor) {
      if (this.text != null) {
         // This first clip keeps drawing inside the 130-pixel square at the origin; the saved clip
         // already includes it, so the final restore leaves that intersection rather than the
         // caller's original clip.
         g.clipRect(0, 0, 130, 130);
         int clipX = g.getClipX();
         int clipY = g.getClipY();
         int clipWidth = g.getClipWidth();
         int clipHeight = g.getClipHeight();
         int drawX = x;
         int drawY = y;
         int height = 0;
         switch (this.mode) {
            case 0:
               height = 11;
               break;
            case 1:
               height = 8;
               break;
            case 2:
               height = 9;
         }

         // Anchors: BOTTOM lifts the text by the line height, HCENTER shifts it left by half the
         // width and RIGHT by the whole width; anything else draws from the top-left.
         if ((anchor & Graphics.BOTTOM) != 0) {
            drawY -= height;
         }

         if ((anchor & Graphics.HCENTER) != 0) {
            drawX -= this.width >> 1;
         } else if ((anchor & Graphics.RIGHT) != 0) {
            drawX -= this.width;
         }

         int[] symOffsets = null;
         int[] cyrOffsets = null;
         switch (this.mode) {
            case 0:
               symOffsets = offsetsSymLarge;
               cyrOffsets = offsetsCyrLarge;
               break;
            case 1:
               symOffsets = offsetsSymMedium;
               cyrOffsets = offsetsCyrMedium;
               break;
            case 2:
               symOffsets = offsetsSymSmall;
               cyrOffsets = offsetsCyrSmall;
         }

         Image font = null;
         int srcX = 0;
         int glyphWidth = 0;

         for(int i = 0; i < this.glyphs.length; ++i) {
            if ((this.glyphs[i] & Integer.MIN_VALUE) != 0) {
               switch (this.mode) {
                  case 0:
                     font = fontSymbolsLarge;
                     break;
                  case 1:
                     font = fontSymbolsMedium;
                     break;
                  case 2:
                     font = fontSymbolsSmall;
               }

               // The mask strips the sign-bit tag before indexing.
               srcX = symOffsets[this.glyphs[i] & Integer.MAX_VALUE];
               glyphWidth = symOffsets[(this.glyphs[i] & Integer.MAX_VALUE) + 1] - srcX;
            } else {
               switch (this.mode) {
                  case 0:
                     font = fontCyrillicLarge;
                     break;
                  case 1:
                     font = fontCyrillicMedium;
                     break;
                  case 2:
                     font = fontCyrillicSmall;
               }

               srcX = cyrOffsets[this.glyphs[i]];
               glyphWidth = cyrOffsets[this.glyphs[i] + 1] - srcX;
            }

            // Each glyph restores the saved clip and narrows it to its own cell, so drawing the
            // whole strip at drawX - srcX shows only columns srcX up to srcX + glyphWidth.
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            g.clipRect(drawX, drawY, glyphWidth, height);
            g.clipRect(0, 0, 130, 130);
            g.drawImage(font, drawX - srcX, drawY, Graphics.LEFT | Graphics.TOP);
            // The advance matches setText, one column less per glyph except in mode 1, so glyph
            // placement agrees with the measured width.
            drawX += glyphWidth - (this.mode == 1 ? 0 : 1);
         }

         g.setClip(clipX, clipY, clipWidth, clipHeight);
      }
   }

   /**
    * Width of one char on its own, found by the same lookup as setText but without the spacing
    * overlap; fontMode must be 0, 1 or 2.
    */
   public static final int charWidth(char ch, int fontMode) {
      int[] symOffsets = null;
      int[] cyrOffsets = null;
      switch (fontMode) {
         case 0:
            symOffsets = offsetsSymLarge;
            cyrOffsets = offsetsCyrLarge;
            break;
         case 1:
            symOffsets = offsetsSymMedium;
            cyrOffsets = offsetsCyrMedium;
            break;
         case 2:
            symOffsets = offsetsSymSmall;
            cyrOffsets = offsetsCyrSmall;
      }

      int index;
      if ((index = "абвгдежзийклмнопрстуфхцчшщъыьэюяdfgijlnqrsuvwyz".indexOf(ch)) < 0 || index >= cyrOffsets.length - 1) {
         if ((index = ".,!?:;-0123456789@©'+ ".indexOf(ch)) < 0) {
            index = ".,!?:;-0123456789@©'+ ".length() - 1;
         }

         return symOffsets[index + 1] - symOffsets[index];
      } else {
         return cyrOffsets[index + 1] - cyrOffsets[index];
      }
   }
}
