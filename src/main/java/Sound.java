import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Sound and vibration switches, kept in memory, and the one sound that plays at a time.
 */
public final class Sound implements PlayerListener {
   private static final Sound listener = new Sound();
   private static boolean soundEnabled = true;
   private static boolean vibrationEnabled = true;
   private static Player player;
   /**
    * Set by BaseCanvas, which has the MIDlet that vibration needs.
    */
   static Display display;

   public static boolean isSoundEnabled() {
      return soundEnabled;
   }

   public static void setSoundEnabled(boolean enabled) {
      soundEnabled = enabled;
   }

   public static boolean isVibrationEnabled() {
      return vibrationEnabled;
   }

   public static void setVibrationEnabled(boolean enabled) {
      vibrationEnabled = enabled;
   }

   /**
    * Plays /<id>.mid, replacing any sound still playing. A phone or host without audio only stays
    * silent.
    */
   public static void play(byte id, boolean loop) {
      if (!soundEnabled) {
         return;
      }

      close();

      try {
         player = Manager.createPlayer(Sound.class.getResourceAsStream("/" + id + ".mid"), "audio/midi");
         player.addPlayerListener(listener);
         player.setLoopCount(loop ? -1 : 1);
         player.start();
      } catch (Throwable noAudio) {
         stop();
      }

   }

   /**
    * Stopping, like the end of a sound, lets playSound play the next request whatever its
    * priority.
    */
   public static void stop() {
      close();
      LevelData.maxPriority = 0;
   }

   /**
    * Closes the sound that plays, if any, leaving maxPriority to the caller.
    */
   private static void close() {
      Player playing = player;
      player = null;
      if (playing != null) {
         try {
            playing.close();
         } catch (Throwable ignored) {
         }
      }

   }

   /**
    * 0 while a sound plays.
    */
   public static int getState() {
      Player playing = player;
      return playing != null && playing.getState() == Player.STARTED ? 0 : 1;
   }

   public static void vibrate() {
      if (vibrationEnabled && display != null) {
         display.vibrate(300);
      }

   }

   public static void onPlayerDeath() {
      vibrate();
   }

   public final void playerUpdate(Player source, String event, Object data) {
      if (source == player && (PlayerListener.END_OF_MEDIA.equals(event) || PlayerListener.ERROR.equals(event))) {
         player = null;
         LevelData.maxPriority = 0;
      }

   }
}
