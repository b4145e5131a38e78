/*
 * Static entry points into the Go download manager. They cover settings, metadata lookup, and
 * adding, pausing, resuming, waiting on and removing downloads by numeric id. Loading the class
 * runs Seq setup and then the native _init; the proxy classes trigger this by calling touch.
 */
package manager;

import go.Seq;

public abstract class Manager {

	/**
	 * Has no body, but calling it still forces the JVM to initialise this class, which runs the
	 * static block once.
	 */
	public static void touch() {
	}

	public static native void _init();
	
	static {
		// Seq is set up before the native _init runs.
		Seq.touch();
		_init();
	}
	
	public static native void shutdown();

	public static native void setDownloadDir(String dir);

	public static native void setRetryDelay(long delay);

	public static native void setMaxRetries(long maxRetries);

	public static native void setMaxConnections(long maxConnections);

	public static native void setMinSplitSize(long minSplitSize);

	public static native void setResume(boolean v);
	public static native void setPreallocate(boolean v);
	public static native void setForce(boolean v);

	public static native void setUserAgentExtra(String extra);
	public static native String getVersion();
	public static native void setVersion(String version);

	public static native String getGoPhastVersion();

	public static native void initialize(long numDownloads);

	public static native long addDownload(NewDownloadInfo nd);

	public static native void removeDownload(long downloadId);

	public static native void pauseDownload(long downloadId);

	public static native void resumeDownload(long downloadId);

	public static native long getDownloaded(long downloadId);

	public static native byte[] getVerboseDownloaded(long downloadId);

	public static native long getSize(long downloadId);

	public static native void setAutoSave(long interval);

	public static native String getName(long downloadId);

	public static native long waitDownload(long downloadId);

	public static native void waitAll();

	public static native Metadata fetchMetadata(NewDownloadInfo nd);

}
