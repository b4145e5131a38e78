// Stand-in for the binding's runtime class go.Seq, which the first commit lacks: it loads the core
// (libgojni, built from stubs/gojni) and ties each core-side value to its Java proxy.
package go;

import java.lang.ref.Cleaner;

public class Seq {
    static final Cleaner CLEANER = Cleaner.create();

    static {
        System.loadLibrary("gojni");
    }

    /** Empty; calling it loads the library once, through the static block. */
    public static void touch() {
    }

    public interface Proxy {
        int incRefnum();
    }

    /** The core drops the value once every proxy that holds it has been collected. */
    public static void trackGoRef(int refnum, Proxy proxy) {
        CLEANER.register(proxy, () -> destroyRef(refnum));
    }

    public static void incGoRef(int refnum, Proxy proxy) {
        incRef(refnum);
        trackGoRef(refnum, proxy);
    }

    static native void incRef(int refnum);

    static native void destroyRef(int refnum);
}
