import java.io.DataInputStream;

public final class Resources {
   /**
    * A missing resource gives a stream whose first read throws, which the loaders catch.
    */
   public static DataInputStream openStream(String path) {
      return new DataInputStream(Resources.class.getResourceAsStream(path));
   }
}
