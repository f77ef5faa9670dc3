// Stand-in for gomobile's Java runtime go.Seq: loads the native library gojni.
// The native side keeps every object it makes for the life of the process, so no reference counts are kept.
package go;

public final class Seq {
  static {
    System.loadLibrary("gojni");
  }

  public interface Proxy {
    int incRefnum();
  }

  public static void touch() {}

  public static void incGoRef(int refnum, Proxy p) {}

  public static void trackGoRef(int refnum, Proxy p) {}
}
