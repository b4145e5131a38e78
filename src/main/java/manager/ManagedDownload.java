/*
 * Field-less proxy for a Go-side object that go.Seq tracks by refnum. Each instance equals every
 * other ManagedDownload, and all share the hash of an empty array.
 */
package manager;

import go.Seq;

import java.util.Arrays;

public final class ManagedDownload implements Seq.Proxy {

	public ManagedDownload() {
		this.refnum = __New();
		Seq.trackGoRef(refnum, this);
	}

	public static native int __New();

	public ManagedDownload(int refnum) {
		this.refnum = refnum;
		Seq.trackGoRef(refnum, this);
	}

	@Override public boolean equals(Object o) {
		if (o == null || !(o instanceof ManagedDownload)) {
			return false;
		}
		ManagedDownload that = (ManagedDownload) o;
		return true;
	}

	@Override public int hashCode() {
		return Arrays.hashCode(new Object[] {});
	}

	@Override public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("ManagedDownload").append("{");
		return b.append("}").toString();
	}

	@Override public final int incRefnum() {
		Seq.incGoRef(refnum, this);
		return refnum;
	}

	static {
		// Triggers Manager's class initialisation, so Seq and the native side are ready before any
		// proxy is built.
		Manager.touch();
	}
	
	public final int refnum;

}
