/*
 * Handle to a native cola instance, made either from a Protector and a string or from an existing
 * reference number. Each getter and control method, including start, which takes a Closer, runs in
 * native code.
 */
package cola;

// Cola_ is the Java handle for a Go-side cola instance.
public final class Cola_ implements go.Seq.Proxy {
	static {
		Cola.touch();
	}
	
	private final int refnum;
	
	@Override public final int incRefnum() {
		go.Seq.incGoRef(refnum, this);
		return refnum;
	}
	
	/**
	 * The native call returns the reference number, which is then registered with go.Seq so this
	 * handle keeps tracking the native object.
	 */
	public Cola_(Protector p, String o) { this.refnum = __NewCola(p, o); go.Seq.trackGoRef(refnum, this); }
	
	private static native int __NewCola(Protector p, String o);
	
	Cola_(int refnum) { this.refnum = refnum; go.Seq.trackGoRef(refnum, this); }
	
	public native String cidr();
	
	public native String clientIP();
	
	public native void createTun(long fd, String opts);
	
	public native String gatewayIP();
	
	public native String generateCIDRs(String mask, boolean bInverse);
	
	public native long mtu();
	
	public native long maskLength();
	
	public native String maskString();
	
	public native void memoryGC(long interval, long threshold);
	
	public native long mode();
	
	public native void reset();
	
	public native long smart();
	
	public native void start(Closer close);
	
	public native void stop();
	
	/**
	 * Any two Cola_ instances compare equal whatever their reference numbers, which agrees with
	 * hashCode hashing an empty array.
	 */
	@Override public boolean equals(Object o) {
		if (o == null || !(o instanceof Cola_)) {
			return false;
		}
		return true;
	}
	
	@Override public int hashCode() {
		return java.util.Arrays.hashCode(new Object[] {  });
	}
	
	@Override public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("Cola_").append("{");
		return b.append("}").toString();
	}
}
