/*
 * Keeps every constructed sprite in one static list of at most 100, orders them by time relative
 * to the player and paints them back to front. sortByDepth must run before painting. paintAbove
 * starts at the deepest sprite and stops at a depth bound, leaving its position in drawIndex, so
 * continuePaintAbove and continuePaint can finish the remaining sprites after other drawing in
 * between.
 */
import javax.microedition.lcdui.Graphics;

public abstract class SortedSprite {
   private static int count = 0;
   private static SortedSprite[] sprites = new SortedSprite[100];
   protected int trackX;
   protected long time;
   protected int depth = 0;
   private static int drawIndex = -1;

   SortedSprite() {
      // Sprites register themselves on construction; more than 100 of them between clearAll calls
      // throw ArrayIndexOutOfBoundsException.
      sprites[count++] = this;
   }

   public static final void clearAll() {
      count = 0;

      for(int i = 0; i < sprites.length; ++i) {
         sprites[i] = null;
      }

   }

   public static final void sortByDepth() {
      long referenceTime = Actor.player.time;

      int i;
      // depth is the time offset from the reference sprite, shifted to stay positive
      for(i = 0; i < count; ++i) {
         sprites[i].depth = (int)(sprites[i].time - referenceTime) + 33554432;
         if ((sprites[i].depth < 0 ? -sprites[i].depth : sprites[i].depth) > 8589934592L) {
            SortedSprite sprite = sprites[i];
            sprite.depth = (int)((long)sprite.depth % 8589934592L);
         }
      }

      // insertion sort by ascending depth
      for(i = 1; i < count; ++i) {
         SortedSprite current = sprites[i];

         int j;
         // The strict comparison keeps the sort stable, so equal depths stay in registration
         // order.
         for(j = i - 1; j >= 0 && sprites[j].depth > current.depth; --j) {
            sprites[j + 1] = sprites[j];
         }

         sprites[j + 1] = current;
      }

   }

   public static final void paintAbove(Graphics g, int minDepth) {
      for(drawIndex = count - 1; drawIndex >= 0 && sprites[drawIndex].depth > minDepth; --drawIndex) {
         sprites[drawIndex].paint(g);
      }

   }

   public static final void continuePaintAbove(Graphics g, int minDepth) {
      while(drawIndex >= 0 && sprites[drawIndex].depth > minDepth) {
         sprites[drawIndex].paint(g);
         --drawIndex;
      }

   }

   public static final void continuePaint(Graphics g) {
      while(drawIndex >= 0) {
         sprites[drawIndex].paint(g);
         --drawIndex;
      }

   }

   protected abstract void paint(Graphics g);
}
