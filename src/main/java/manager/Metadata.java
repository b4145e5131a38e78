/*
 * Proxy for a Go-side name and size, as returned by Manager.fetchMetadata. Both are read through
 * native getters each time, and the Java object holds only refnum.
 */
package manager;

import go.Seq;

import java.util.Arrays;

public final class Metadata implements Seq.Proxy {

	public Metadata() {
		this.refnum = __New();
		Seq.trackGoRef(refnum, this);
	}

	public static native int __New();

	public Metadata(int refnum) {
		this.refnum = refnum;
		Seq.trackGoRef(refnum, this);
	}

	public final native String getName();
	public final native void setName(String v);

	public final native long getSize();
	public final native void setSize(long v);

	@Override public boolean equals(Object o) {
		if (o == null || !(o instanceof Metadata)) {
			return false;
		}
		Metadata that = (Metadata) o;
		// Names compare null-safely, so two nulls match; after that the sizes must be equal as
		// longs.
		String thisName = this.getName();
		String thatName = that.getName();
		if (thisName == null) {
			if (thatName != null) {
				return false;
			}
		} else if (!thisName.equals(thatName)) {
			return false;
		}
		if (this.getSize() != that.getSize()) {
			return false;
		}
		return true;
	}

	@Override public int hashCode() {
		// The size is boxed to a Long so that name and size hash together as array elements.
		return Arrays.hashCode(new Object[] {getName(), getSize()});
	}

	@Override public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("Metadata").append("{");
		b.append("Name:").append(getName()).append(",");
		b.append("Size:").append(getSize()).append(",");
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
