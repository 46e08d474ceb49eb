/*
 * Plays one MIDI resource at a time through a single player owned by the shared instance and
 * indexed into midiNames. The static methods check the instance, and play also checks that the
 * volume is nonzero. playIndex reuses the player when the same index is asked for again; otherwise
 * it closes the player and builds a new one. stopPlayer pauses without dropping the player or its
 * index, so resume can restart the same track, while release forgets both.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
   public static SoundPlayer instance = new SoundPlayer();
   private static int volume = 0;
   private static final String[] midiNames = new String[]{"s0", "s1", "s2", "s4", "s5"};
   private Player player = null;
   private int currentIndex = -1;

   static final void preloadAll() {
      // Starts at 1, so s0 is not preloaded; each player is realized, prefetched and then closed
      // at once.
      for(int i = 1; i < midiNames.length; ++i) {
         Player loaded = createPlayer(midiNames[i], 1);
         if (loaded != null) loaded.close();
      }

   }

   static final boolean isSoundEnabled() {
      return volume != 0;
   }

   /**
    * The volume is the level applied to new players, 60 out of 100; 0 means the sound is off.
    */
   static final void enableSound() {
      volume = 60;
      resume();
   }

   static final void disableSound() {
      stopPlayback();
      volume = 0;
   }

   public static final void stopPlayback() {
      if (instance != null) {
         instance.stopPlayer();
      }

   }

   public static final void play(int index) {
      if (instance != null) {
         // Nothing plays while the volume is 0, so disableSound silences all later play calls until
         // enableSound.
         if (isSoundEnabled()) {
            instance.playIndex(index);
         }
      }
   }

   public static final void resume() {
      if (instance != null) {
         instance.resumeCurrent();
      }

   }

   private SoundPlayer() {
   }

   private static Player createPlayer(String name, int loopCount) {
      InputStream in;
      // A missing resource yields null before anything is opened.
      if ((in = instance.getClass().getResourceAsStream(name + ".mid")) == null) {
         return null;
      } else {
         Player result;
         try {
            Player created = Manager.createPlayer(in, "audio/midi");

            try {
               created.realize();
               created.prefetch();
               created.setLoopCount(loopCount);
               result = created;
            } catch (Exception e) {
               System.out.println("error prefetching " + name);
               e.printStackTrace();
               created.close();
               return null;
            }
         } catch (Exception e) {
            System.out.println("error loading " + name);
            e.printStackTrace();
            return null;
         } finally {
            try {
               in.close();
            } catch (Exception e) {
            }

         }

         return result;
      }
   }

   private void release() {
      if (this.player != null) {
         try {
            this.player.stop();
            this.player.deallocate();
            this.player.close();
         } catch (Exception e) {
         }
      }

      this.player = null;
      // Index -1 makes resumeCurrent do nothing until the next play.
      this.currentIndex = -1;
   }

   public final void applyVolume() {
      if (this.player != null) {
         try {
            VolumeControl control;
            // getControl may return null when the player offers no volume control, so the level is
            // set only when one exists.
            if ((control = (VolumeControl)this.player.getControl("VolumeControl")) != null) {
               control.setLevel(volume);
            }

         } catch (Exception e) {
            e.printStackTrace();
         }
      }
   }

   private void playIndex(int index) {
      System.out.println("PNSound._play(" + index + ") / Siemens");

      try {
         if (this.player != null) {
            // For the same track, the player is only restarted if it is not already playing,
            // without being rebuilt.
            if (this.currentIndex == index) {
               if (this.player.getState() != Player.STARTED) {
                  this.player.start();
               }

               return;
            }

            this.player.close();
            this.player = createPlayer(midiNames[index], 1);
            this.currentIndex = index;
            this.applyVolume();
            // If createPlayer returned null, start throws NullPointerException, and the catch
            // below releases the player and clears the index.
            this.player.start();
         } else {
            this.player = createPlayer(midiNames[index], 1);
            this.currentIndex = index;
            this.applyVolume();
            this.player.start();
         }
      } catch (Exception e) {
         e.printStackTrace();
         this.release();
      }

      System.out.println("  --> this.indx=" + this.currentIndex);
      System.out.println("  --> player=" + this.player);
   }

   private void stopPlayer() {
      // Only a started player is stopped; the player and its index stay, ready for resumeCurrent.
      if (this.player != null && this.player.getState() == Player.STARTED) {
         try {
            this.player.stop();
         } catch (Exception e) {
         }
      }

   }

   private void resumeCurrent() {
      if (this.currentIndex >= 0) {
         // Goes straight to playIndex, so it does not check the volume itself; enableSound sets
         // the volume before calling it.
         this.playIndex(this.currentIndex);
      }

   }
}
