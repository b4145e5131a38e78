/*
 * Holds the app-wide download state and carries out each user action against it. The downloads
 * list backs the RecyclerView adapter, and each item's index matches its list position:
 * reindexDownloads keeps it current after the add in startDownload and the removal in
 * removeDownload. Work flows from addDownloadFromUrl, which validates the URL and names the file
 * from fetched metadata, to startDownload, which queues a DownloadTask on the cached pool. Pause,
 * resume and begin call the native Manager by item id and pair a wake lock with each running id.
 * onCreate must run first, since it builds the executor, wake locker and list and configures the
 * core.
 */
package space.welnetor.gophast;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import app.download.core.ShowOnAnimationEnd;
import app.download.DownloadAdapter;
import app.download.DownloadItem;
import app.download.DownloadTask;
import app.download.HideOnAnimationEnd;
import app.download.ItemClickListener;
import app.download.LongToastTask;
import app.download.NoOpClickListener;
import app.download.PauseTask;
import app.download.RemoveClickListener;
import app.download.ResumeTask;
import app.download.ShortToastTask;
import app.download.WakeLocker;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import manager.Manager;
import manager.Metadata;
import manager.NewDownloadInfo;

public class GoPhast extends Application {
    /**
     * Passed to DownloadAdapter as its data, so each change here needs the matching adapter notify
     * call at the item's index.
     */
    public ArrayList<DownloadItem> downloads;
    /**
     * A cached pool makes threads on demand, so pause, resume and download tasks do not queue
     * behind one another.
     */
    public ExecutorService executor;
    public SharedPreferences preferences;
    public RecyclerView recyclerView;
    public DownloadAdapter adapter;
    public DownloadManager downloadManager;
    /**
     * Acquired and released per download id through acquireWakeLock and releaseWakeLock.
     */
    public WakeLocker wakeLocker;

    /**
     * Removes the item in this order: from the native core, the system DownloadManager, the list
     * and the disk. Exceptions from the core and system removals are swallowed so the later steps
     * still run. A null item is ignored.
     */
    public void removeDownload(DownloadItem item) {
        if (item == null) {
            return;
        }

        // Remove download from core manager
        Log.d("gophast", "Removing #" + item.id);
        long id = item.id;
        // Only positive ids are passed to the core; pauseDownload and resumeDownload use the same
        // test.
        if (id > 0) {
            try {
                Manager.removeDownload(id);
            } catch (Exception ignored) {
            }
        }

        // Try to remove system manager download
        Iterator<DownloadItem> iterator = downloads.iterator();
        while (iterator.hasNext()) {
            DownloadItem dl = iterator.next();
            // Items are matched with DownloadItem.equals, and the loop stops at the first match.
            if (dl.equals(item)) {
                long dlid = dl.downloadId;
                if (dlid > 0) {
                    try {
                        downloadManager.remove(dlid);
                    } catch (Exception ignored) {
                    }
                }

                // Saved before removal, because the adapter must be told the position the item
                // held, while reindexing renumbers the items after it.
                int position = dl.index;
                String path;
                if (dl.uri != null) {
                    path = dl.uri.getPath();
                } else {
                    path = "";
                }
                String name = dl.name;

                // Remove download from list
                iterator.remove();

                // Renumbers what is left; for example, removing index 1 of three items moves the
                // old index 2 to 1.
                reindexDownloads();

                // Notify RecyclerView
                adapter.notifyItemRangeRemoved(position, 1);

                // Delete file from disk
                if (path != null && !path.isEmpty()) {
                    // Counts as deleted when the file is already gone. A path that exists but is a
                    // directory stays false and brings up the failure toast.
                    boolean deleted = false;

                    try {
                        File file = new File(path);
                        if (!file.exists()) {
                            deleted = true;
                        } else if (file.isFile()) {
                            deleted = file.delete();
                        }
                    } catch (Exception ignored) {
                    }

                    try {
                        // The .gophast sibling is removed as well, the same name that
                        // addDownloadFromUrl checks, and a failure here is not reported.
                        File file = new File(path + ".gophast");
                        if (file.exists() && file.isFile()) {
                            file.delete();
                        }
                    } catch (Exception ignored) {
                    }

                    if (!deleted) {
                        showToast(String.format(getString(R.string.failedToDelete), name));
                    }
                }

                break;
            }
        }

        if (id > 0) {
            // Runs even when no list item matched, so the id's wake lock is still released.
            releaseWakeLock(id);
        }
    }

    /**
     * Picks a PauseTask or ResumeTask from the current paused flag and runs it on the executor,
     * off the caller's thread.
     */
    public void toggleDownload(DownloadItem dl) {
        if (!dl.paused) {
            executor.execute(new PauseTask(this, dl));
        } else {
            executor.execute(new ResumeTask(this, dl));
        }
    }

    /**
     * Toasts are posted to the main looper, so this and showToast can be called from worker
     * threads.
     */
    public void showLongToast(String message) {
        new Handler(Looper.getMainLooper()).post(new LongToastTask(this, message));
    }

    public void showToast(String message) {
        new Handler(Looper.getMainLooper()).post(new ShortToastTask(this, message));
    }

    /**
     * Asks before removing. Only the positive button acts, through RemoveClickListener, and the
     * null negative listener just dismisses the dialog.
     */
    public void confirmDelete(final DownloadItem dl, Context context) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context, R.style.AppTheme_Dialog);

        String message = String.format(getString(R.string.deleteFile), dl.name);

        alertDialogBuilder.setTitle(message);
        alertDialogBuilder.setIcon(R.drawable.ic_warning_white);
        alertDialogBuilder.setMessage(R.string.confirmDelete);

        alertDialogBuilder.setPositiveButton(R.string.delete, new RemoveClickListener(this, dl));

        alertDialogBuilder.setNegativeButton(R.string.cancel, null);

        alertDialogBuilder.create().show();
    }

    /**
     * The positive button hands the item to ItemClickListener, and cancel goes to
     * NoOpClickListener.
     */
    public void confirmOverwrite(final DownloadItem dl, Activity activity) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity, R.style.AppTheme_Dialog);

        String message = String.format(getString(R.string.overwriteFile), dl.name);

        alertDialogBuilder.setTitle(message);
        alertDialogBuilder.setIcon(R.drawable.ic_warning_white);
        alertDialogBuilder.setMessage(R.string.promptFileExists);

        alertDialogBuilder.setPositiveButton(R.string.overwrite, new ItemClickListener(this, dl));

        alertDialogBuilder.setNegativeButton(R.string.cancel, new NoOpClickListener(this));

        alertDialogBuilder.create().show();
    }

    /**
     * Does nothing unless the item has a positive id and is running and unfinished. paused is set
     * before the native call and stays set even if that call throws, and the wake lock is released
     * either way.
     */
    public void pauseDownload(DownloadItem dl) {
        if (dl.id <= 0 || dl.paused || dl.completed) {
            return;
        }
        dl.paused = true;

        Log.d("gophast", "Pausing #" + dl.id);
        try {
            Manager.pauseDownload(dl.id);
        } catch (Exception e) {
            e.printStackTrace();
        }

        releaseWakeLock(dl.id);
    }

    /**
     * Clears paused before the native call. On success the id gets a wake lock again, matching the
     * release in pauseDownload.
     */
    public void resumeDownload(DownloadItem dl) {
        if (dl.id <= 0 || !dl.paused || dl.completed) {
            return;
        }
        dl.paused = false;

        try {
            Manager.resumeDownload(dl.id);
        } catch (Exception e) {
            e.printStackTrace();
            // Still paused, so it can be resumed again; no wake lock is taken.
            dl.paused = true;
            return;
        }

        acquireWakeLock(dl.id);
    }

    /**
     * A paused item is resumed rather than re-added, and a completed one is skipped. Otherwise the
     * core assigns a new id, stored on the item, and a wake lock is taken for it. Unlike the
     * resume path, exceptions from addDownload reach the caller.
     */
    public void beginDownload(DownloadItem item, NewDownloadInfo download) {
        if (item.paused) {
            resumeDownload(item);
            return;
        } else if (item.completed) {
            return;
        }

        item.id = Manager.addDownload(download);

        acquireWakeLock(item.id);
    }

    /**
     * Sets each item's index to its list position starting at zero; a list of three gets 0, 1 and
     * 2.
     */
    public void reindexDownloads() {
        Iterator<DownloadItem> iterator = downloads.iterator();
        int index = 0;
        while (iterator.hasNext()) {
            DownloadItem dl = iterator.next();
            dl.index = index;
            index++;
        }
    }

    /**
     * Appending makes the item last, so after reindexing its index is the position the adapter is
     * told about. The DownloadTask then runs on the executor with this application and the
     * RecyclerView.
     */
    public void startDownload(DownloadItem item) {
        downloads.add(item);
        reindexDownloads();

        // The URI points at the file name inside the download directory.
        item.uri = Uri.fromFile(new File(getDownloadDir(), item.name));

        adapter.notifyItemRangeInserted(item.index, 1);

        DownloadTask task = new DownloadTask();
        task.item = item;
        task.phast = this;
        task.recyclerView = recyclerView;
        Thread thread = new Thread(task);
        thread.setPriority(Thread.MAX_PRIORITY);
        executor.execute(thread);
    }

    /**
     * Flips the opening flag for an unfinished item and confirms the new state with a long toast.
     * Completed items are left unchanged.
     */
    public void toggleOpenWhenComplete(DownloadItem dl) {
        if (dl.completed) {
            return;
        }

        dl.opening = !dl.opening;

        showLongToast(dl.opening ? String.format(getString(R.string.openingWhenComplete), dl.name) : String.format(getString(R.string.notOpeningWhenComplete), dl.name));
    }

    /**
     * Only completed items open. The read-URI flag gives the receiving app access to the data URI,
     * and chooser forces the app picker. If no activity can handle the intent, the exception is
     * caught and a toast is shown.
     */
    public void openFile(DownloadItem dl, boolean chooser, Context context) {
        if (!dl.completed) {
            return;
        }

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(dl.uri, dl.getMimeType());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            if (chooser) {
                context.startActivity(Intent.createChooser(intent, context.getString(R.string.openWith)));
            } else {
                context.startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
            this.showToast("No application able to open this file is installed");
        }
    }

    /**
     * True only for an ACTION_VIEW intent that carries a data URI. A null intent gives false, so
     * callers can pass mainIntent without a check.
     */
    public boolean isViewIntent(Intent intent) {
        return intent != null && intent.getAction() != null && intent.getAction().equals(Intent.ACTION_VIEW) && intent.getData() != null;
    }

    /**
     * Fetches the default SharedPreferences on first call and caches it in the preferences field.
     */
    public SharedPreferences getPreferences() {
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        }
        return preferences;
    }

    /**
     * Numeric settings are stored as strings and parsed here: "5" gives 5, and "abc" gives
     * defaultValue. The default is also turned into a string, so an absent key parses back to it.
     */
    public long getLongPreference(String key, long defaultValue) {
        try {
            return Long.valueOf(getPreferences().getString(key, String.valueOf(defaultValue)));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public String getDefaultDownloadDir() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
    }

    /**
     * An unset or empty pref_downloaddir falls back to the public Downloads directory.
     */
    public String getDownloadDir() {
        String downloadDir = getPreferences().getString("pref_downloaddir", "");
        if (downloadDir == null || downloadDir.isEmpty()) {
            downloadDir = getDefaultDownloadDir();
        }
        return downloadDir;
    }

    /**
     * An empty dir re-reads the preference, so setDownloadDir("") applies the saved or default
     * directory to the core.
     */
    public void setDownloadDir(String dir) {
        if (dir == null || dir.isEmpty()) {
            dir = getDownloadDir();
        }

        Log.d("gophast", "Setting download directory to " + dir);
        Manager.setDownloadDir(dir);
    }

    public void addDownloadFromUrl(String url, Activity activity) {
        url = url.trim();
        // A case-insensitive prefix test on "http", so https URLs pass too.
        if (url.equals("") || !url.toLowerCase().startsWith("http")) {
            showToast(getString(R.string.invalidURL));
            return;
        }

        NewDownloadInfo nd = new NewDownloadInfo();
        nd.setURL(url);
        nd.setPostData(new byte[0]);

        Metadata md;
        try {
            // Runs on the calling thread; any exception ends the flow and its message is shown as
            // a toast.
            md = Manager.fetchMetadata(nd);
        } catch (Exception e) {
            String msg = e.getMessage();
            showToast(msg);
            return;
        }

        String name = new File(url).getName();
        if (md != null && md.getName() != null) {
            // Wrapping the name in File and calling getName keeps only its last segment, so
            // "a/b.zip" becomes "b.zip". Empty, "." and ".." are rejected and the URL name is
            // kept.
            String metadataName = new File(md.getName()).getName();
            if (!metadataName.isEmpty() && !metadataName.equals(".") && !metadataName.equals("..")) {
                name = metadataName;
            }
        }

        DownloadItem item = new DownloadItem();
        item.url = url;
        item.name = name;

        // Prompt user if a file with the specified name already exists
        File existingFile = new File(getDownloadDir(), item.name);
        File existingTempFile = new File(getDownloadDir(), item.name + ".gophast");
        // Asks before overwriting only when the file exists with no .gophast companion. Otherwise,
        // including when both exist, the download starts at once.
        if (existingFile.exists() && !existingTempFile.exists()) {
            confirmOverwrite(item, activity);
        } else {
            startDownload(item);
        }
    }

    /**
     * Starts the animation, then attaches HideOnAnimationEnd; animateViewIn does the same with
     * ShowOnAnimationEnd.
     */
    public void animateView(Context context, View view, int id) {
        Animation animation = AnimationUtils.loadAnimation(context, id);

        view.startAnimation(animation);
        animation.setAnimationListener(new HideOnAnimationEnd(this, view));
    }

    public void animateViewIn(Context context, View view, int id) {
        Animation animation = AnimationUtils.loadAnimation(context, id);

        view.startAnimation(animation);
        animation.setAnimationListener(new ShowOnAnimationEnd(this, view));
    }

    /**
     * Sets up shared state before any activity uses it. If Manager.initialize throws, the method
     * returns before any core settings are applied and before downloads is created.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Allow file:// URIs to be passed to other apps
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        }

        executor = Executors.newCachedThreadPool();
        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        wakeLocker = new WakeLocker();

        try {
            Manager.initialize(2);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        String version = "?";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        // The app version goes into the core's extra User-Agent text and stays "?" if the package
        // lookup fails.
        Manager.setUserAgentExtra("gophast-android/" + version + " (https://git.example/gophast-android)");
        Manager.setForce(true);

        // An empty string makes setDownloadDir read the saved or default directory.
        setDownloadDir("");

        // Default 10485760 bytes is 10 × 1024 × 1024, i.e. 10 MiB; a non-numeric preference gives
        // the default.
        long minSplitSize = getLongPreference("pref_minsplitsize", 10485760L);
        // Negative values are not passed to the core, which leaves its own setting in place.
        if (minSplitSize >= 0) {
            Manager.setMinSplitSize(minSplitSize);
        }

        long maxConnections = getLongPreference("pref_maxconnections", 3L);
        // Same rule: a negative preference leaves the core's connection limit unchanged.
        if (maxConnections >= 0) {
            Manager.setMaxConnections(maxConnections);
        }

        // MainActivity hands this list to DownloadAdapter.
        downloads = new ArrayList<>();
    }

    public void acquireWakeLock(long id) {
        // Paired with releaseWakeLock by download id.
        wakeLocker.acquire(this, id, false);
    }

    public void releaseWakeLock(long id) {
        wakeLocker.release(id);
    }
}
