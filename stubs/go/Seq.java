// Stand-in for gomobile's Java runtime go.Seq. Native objects live as long as the process, so no references are counted.
package go;

public final class Seq {
  static { System.loadLibrary("gojni"); }

  public interface Proxy { int incRefnum(); }

  public static void touch() {}
  public static void incGoRef(int refnum, Proxy p) {}
  public static void trackGoRef(int refnum, Proxy p) {}
}
