/*
 * Java proxy for a Go-side object that the go.Seq bridge tracks by refnum. It has no fields, so
 * any two instances are equal and all share one hash code.
 */
package manager;

import go.Seq;

import java.util.Arrays;

public final class DownloadInfo implements Seq.Proxy {

	public DownloadInfo() {
		this.refnum = __New();
		Seq.trackGoRef(refnum, this);
	}

	public static native int __New();

	public DownloadInfo(int refnum) {
		this.refnum = refnum;
		Seq.trackGoRef(refnum, this);
	}

	@Override public boolean equals(Object o) {
		if (o == null || !(o instanceof DownloadInfo)) {
			return false;
		}
		DownloadInfo that = (DownloadInfo) o;
		return true;
	}

	@Override public int hashCode() {
		return Arrays.hashCode(new Object[] {});
	}

	@Override public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("DownloadInfo").append("{");
		return b.append("}").toString();
	}

	@Override public final int incRefnum() {
		Seq.incGoRef(refnum, this);
		return refnum;
	}

	static {
		// Loading this class first forces Manager's static setup, which starts Seq and the native
		// side.
		Manager.touch();
	}
	
	public final int refnum;

}
