import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GMidlet extends MIDlet {
   static GMidlet midlet = null;
   static Assets game = null;
   public static String appVersion = "0.0.0";

   public GMidlet() {
      // A missing or malformed string table is only logged, so the app still starts with whatever
      // StringTable already holds.
      try {
         StringTable.load("/lng");
      } catch (IOException e) {
         e.printStackTrace();
      }

      appVersion = this.getAppProperty("MIDlet-Version");
      if (appVersion == null) {
         appVersion = "1.0.0";
      }

   }

   public final void startApp() {
      // The first start creates the game and its thread; later starts after a pause reuse both and
      // only resume: the game is still current, and setting it again would hide it once more.
      if (midlet == null) {
         midlet = this;
         game = new Assets();
         Display.getDisplay(this).setCurrent(game);
         (new Thread(game)).start();
      } else {
         game.onShow();
      }

   }

   public final void pauseApp() {
      if (!game.hidden) {
         game.onHide();
      }

   }

   public final void destroyApp(boolean unconditional) {
      Assets.saveParams();
      midlet = null;
      game = null;
      this.notifyDestroyed();
   }
}
