/*
 * Wraps a native object identified by an integer reference number, registering it with go.Seq when
 * constructed and implementing Protector by passing each control call to native code.
 */
package cola;

public final class AndroidNetwork implements go.Seq.Proxy, Protector {
	static {
		Cola.touch();
	}
	
	private final int refnum;
	
	/**
	 * Raises the native-side reference count for this handle before handing out its number.
	 */
	@Override public final int incRefnum() {
		go.Seq.incGoRef(refnum, this);
		return refnum;
	}
	
	AndroidNetwork(int refnum) { this.refnum = refnum; go.Seq.trackGoRef(refnum, this); }
	
	public AndroidNetwork() { this.refnum = __New(); go.Seq.trackGoRef(refnum, this); }
	
	private static native int __New();
	
	@Override public native void control(long fd);
	
	@Override public boolean equals(Object o) {
		if (o == null || !(o instanceof AndroidNetwork)) {
			return false;
		}
		return true;
	}
	
	@Override public int hashCode() {
		return java.util.Arrays.hashCode(new Object[] {  });
	}
	
	@Override public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("AndroidNetwork").append("{");
		return b.append("}").toString();
	}
}
