/*
 * Holds the package's static entry points. Loading the class first readies go.Seq and then runs
 * native initialization, and the other bound classes call touch to force that loading. The nested
 * proxies let native-side Closer and Protector objects, held by reference number, be called from
 * Java.
 */
package cola;

import go.Seq;

/**
 * Cola, a binding to [ cola ].
 */
public abstract class Cola {
  static {
    // go.Seq is touched before _init so its runtime is loaded before native setup runs.
    go.Seq.touch();
    _init();
  }
  
  private Cola() {} // uninstantiable
  
  // touch is called by the other bound classes to make sure the package is initialized.
  public static void touch() {}
  
  private static native void _init();
  
  public static native Cola_ newCola(Protector p, String s);
  
  private static final class proxyCloser implements Seq.Proxy, Closer {
    private final int refnum;
    
    @Override
    public final int incRefnum() {
      go.Seq.incGoRef(refnum, this);
      return refnum;
    }
    
    proxyCloser(int refnum) { this.refnum = refnum; go.Seq.trackGoRef(refnum, this); }
    
    @Override
    public native void onClose();
  }
  
  private static final class proxyProtector implements Seq.Proxy, Protector {
    private final int refnum;
    
    @Override
    public final int incRefnum() {
      go.Seq.incGoRef(refnum, this);
      return refnum;
    }
    
    proxyProtector(int refnum) { this.refnum = refnum; go.Seq.trackGoRef(refnum, this); }
    
    @Override
    public native void control(long fd);
  }
}
