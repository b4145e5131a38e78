/*
 * Proxy for the Go-side request handed to Manager.addDownload or Manager.fetchMetadata. It holds a
 * URL and a POST body, both stored natively and passed by refnum.
 */
package manager;

import go.Seq;

import java.util.Arrays;

public final class NewDownloadInfo implements Seq.Proxy {

	public NewDownloadInfo() {
		this.refnum = __New();
		Seq.trackGoRef(refnum, this);
	}

	public static native int __New();

	public NewDownloadInfo(int refnum) {
		this.refnum = refnum;
		Seq.trackGoRef(refnum, this);
	}

	public final native String getURL();
	public final native void setURL(String v);

	public final native byte[] getPostData();
	public final native void setPostData(byte[] v);

	@Override public boolean equals(Object o) {
		if (o == null || !(o instanceof NewDownloadInfo)) {
			return false;
		}
		NewDownloadInfo that = (NewDownloadInfo) o;
		String thisURL = this.getURL();
		String thatURL = that.getURL();
		if (thisURL == null) {
			if (thatURL != null) {
				return false;
			}
		} else if (!thisURL.equals(thatURL)) {
			return false;
		}
		// The body is compared by content with Arrays.equals, so two distinct arrays holding the
		// same bytes count as equal.
		byte[] thisPostData = this.getPostData();
		byte[] thatPostData = that.getPostData();
		if (thisPostData == null) {
			if (thatPostData != null) {
				return false;
			}
		} else if (!Arrays.equals(thisPostData, thatPostData)) {
			return false;
		}
		return true;
	}

	@Override public int hashCode() {
		// deepHashCode hashes the byte array by content, which matches the comparison in equals;
		// plain Arrays.hashCode would use the array's identity hash.
		return Arrays.deepHashCode(new Object[] {getURL(), getPostData()});
	}

	@Override public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("NewDownloadInfo").append("{");
		b.append("URL:").append(getURL()).append(",");
		b.append("PostData:").append(getPostData()).append(",");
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
