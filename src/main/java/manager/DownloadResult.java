/*
 * Proxy for a Go-side result, tracked by go.Seq under refnum. Its status number and error are read
 * and written through native accessors on each call, not cached in Java.
 */
package manager;

import go.Seq;

import java.util.Arrays;

public final class DownloadResult implements Seq.Proxy {

	public DownloadResult() {
		this.refnum = __New();
		Seq.trackGoRef(refnum, this);
	}

	public static native int __New();

	public DownloadResult(int refnum) {
		this.refnum = refnum;
		Seq.trackGoRef(refnum, this);
	}

	public final native long getStatus();
	public final native void setStatus(long v);

	public final native Exception getErr();
	public final native void setErr(Exception v);

	@Override public boolean equals(Object o) {
		if (o == null || !(o instanceof DownloadResult)) {
			return false;
		}
		DownloadResult that = (DownloadResult) o;
		if (this.getStatus() != that.getStatus()) {
			return false;
		}
		// Errors compare null-safely: two nulls match, and otherwise the Exception's own equals
		// decides.
		Exception thisErr = this.getErr();
		Exception thatErr = that.getErr();
		if (thisErr == null) {
			if (thatErr != null) {
				return false;
			}
		} else if (!thisErr.equals(thatErr)) {
			return false;
		}
		return true;
	}

	@Override public int hashCode() {
		// Hashes the live status and error, so the hash changes if either setter is called after
		// the object goes into a hash-based collection.
		return Arrays.hashCode(new Object[] {getStatus(), getErr()});
	}

	@Override public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("DownloadResult").append("{");
		b.append("Status:").append(getStatus()).append(",");
		b.append("Err:").append(getErr()).append(",");
		return b.append("}").toString();
	}

	@Override public final int incRefnum() {
		Seq.incGoRef(refnum, this);
		return refnum;
	}

	static {
		Manager.touch();
	}
	
	public final int refnum;

}
