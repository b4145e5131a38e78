/*
 * Shows each DownloadItem in the list as a row with name, status, URL, size and progress, and
 * sends taps and long taps to GoPhast. A full bind (bindItem) sets every view and the listeners. A
 * partial bind applies ProgressUpdate, SizeUpdate or StatusUpdate payloads and touches only the
 * matching view. The update tasks post those payloads through notifyItemChanged at item.index.
 * Listeners look the item up through itemAt when they fire, not when they are bound, so a recycled
 * row acts on the item it shows now.
 */
package app.download;

import android.app.Activity;
import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import space.welnetor.gophast.GoPhast;
import space.welnetor.gophast.ProgressBar;
import space.welnetor.gophast.R;

public class DownloadAdapter extends RecyclerView.Adapter<DownloadAdapter.ViewHolder> {
    public Context context;
    public GoPhast phast;
    public Activity activity;
    /**
     * The adapter keeps the caller's list itself, not a copy. Positions index straight into it, so
     * a change to it shows only after the matching notify call.
     */
    public ArrayList<DownloadItem> downloads;

    /**
     * Looks up the child views once per inflated row so that binds reuse them.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View itemView;
        public ProgressBar progressBar;
        public TextView nameView, statusView, urlView, sizeView;

        public ViewHolder(LinearLayout itemView) {
            super(itemView);

            this.itemView = itemView;
            nameView = itemView.findViewById(R.id.downloadName);
            statusView = itemView.findViewById(R.id.downloadStatus);
            urlView = itemView.findViewById(R.id.downloadURL);
            sizeView = itemView.findViewById(R.id.downloadSize);
            progressBar = itemView.findViewById(R.id.downloadProgress);
        }
    }

    public DownloadAdapter(GoPhast phast, Activity a, ArrayList<DownloadItem> downloads) {
        this.phast = phast;
        context = a;
        // context and activity are the same object. The activity is kept for the dialog builder.
        this.activity = a;
        this.downloads = downloads;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The cast needs list_downloads to have a LinearLayout root, matching the ViewHolder
        // constructor. attachToRoot is false because RecyclerView attaches the row itself.
        LinearLayout v = (LinearLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_downloads, parent, false);
        return new ViewHolder(v);
    }

    /**
     * Each payload class carries one changed value, so a partial bind refreshes one view instead
     * of the whole row.
     */
    public static class ProgressUpdate {
        public byte [] downloaded;
        public ProgressUpdate(byte[] downloaded) {
            this.downloaded = downloaded;
        }
    }
    public static class SizeUpdate {
        public long size;
        public SizeUpdate(long size) {
            this.size = size;
        }
    }
    public static class StatusUpdate {
        public boolean completed, failed, paused;
        /**
         * The parameters come in a different order from the field declaration: paused, completed,
         * failed. StatusUpdateTask passes them in this order.
         */
        public StatusUpdate(boolean paused, boolean completed, boolean failed) {
            this.completed = completed;
            this.failed = failed;
            this.paused = paused;
        }
    }

    /** The item the holder shows, or null while its row is being removed and has no position. */
    public DownloadItem itemAt(ViewHolder holder) {
        int position = holder.getAdapterPosition();
        return position == RecyclerView.NO_POSITION ? null : downloads.get(position);
    }

    // Always does the whole binding thing
    public void bindItem(ViewHolder parent, int position) {
        // Status precedence is completed, then failed, then paused. An item with both completed
        // and failed set shows completed.
        DownloadItem item = downloads.get(position);

        parent.nameView.setText(item.name);

        // Handle status variations
        boolean paused = item.paused;
        boolean completed = item.completed;
        boolean failed = item.failed;
        if (completed) {
            parent.statusView.setText(R.string.completed);
            // The fade only plays when the view is hidden, so rebinding a row that already shows a
            // status doesn't replay it. Paused appears at once without animation.
            if (parent.statusView.getVisibility() != View.VISIBLE) {
                phast.animateViewIn(context, parent.statusView, R.anim.fade_in);
            }
        } else if (failed) {
            parent.statusView.setText(R.string.failed);
            if (parent.statusView.getVisibility() != View.VISIBLE) {
                phast.animateViewIn(context, parent.statusView, R.anim.fade_in);
            }
        } else if (paused) {
            parent.statusView.setText(R.string.paused);
            parent.statusView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the view's space, so the row's layout doesn't shift when a status
            // appears or clears.
            parent.statusView.setVisibility(View.INVISIBLE);
        }

        parent.urlView.setText(item.url);

        // A size of zero or less hides the size view. Unlike the status view, the fade-in runs on
        // every bind, even when the size is already visible.
        if (item.size > 0) {
            parent.sizeView.setText(Formatter.formatShortFileSize(context, item.size));
            phast.animateViewIn(context, parent.sizeView, R.anim.fade_in);
        } else {
            parent.sizeView.setVisibility(View.INVISIBLE);
        }

        parent.progressBar.setProgress(item.downloaded);

        // On tap (toggle opening when complete, open when completed)
        parent.itemView.setOnClickListener(view -> {
            final DownloadItem clickItem = itemAt(parent);
            if (clickItem == null) return;
            if (!clickItem.completed) {
                phast.toggleOpenWhenComplete(clickItem);
            }
            else {
                phast.openFile(clickItem, /* fallback */ false, context);
            }
        });
        // On long tap (show dialog)
        parent.itemView.setOnLongClickListener(view -> {
            final DownloadItem selcItem = itemAt(parent);
            if (selcItem == null) return true;

            // -99 never equals a dialog index, which starts at 0, so an option missing from the
            // chosen array can never fire.
            int openIndex = -99;
            int pauseIndex = -99;
            int fileIndex = -99;
            int deleteIndex = -99;

            // Each index must match its entry's position in the chosen array resource. For
            // example, with opening set and not paused: open=0, pause=1, delete=2, so which=1
            // toggles the download.
            int options = 0;
            int index = 0;
            if (!selcItem.completed) {
                if (!selcItem.paused && !selcItem.opening) {
                    options = R.array.incompleteNotPausedNotOpening;
                    pauseIndex = index++;
                    deleteIndex = index++;
                    // opening acts as a modifier (the file will be opened automatically when complete)
                } else if (!selcItem.paused && selcItem.opening) {
                    options = R.array.incompleteNotPausedOpening;
                    openIndex = index++;
                    pauseIndex = index++;
                    deleteIndex = index++;
                } else if (selcItem.paused && !selcItem.opening) {
                    options = R.array.incompletePausedNotOpening;
                    pauseIndex = index++;
                    deleteIndex = index++;
                } else { // Opening and paused
                    options = R.array.incompletePausedOpening;
                    openIndex = index++;
                    pauseIndex = index++;
                    deleteIndex = index++;
                }
            } else {
                // A completed item has no pause or plain open entry. fileIndex opens the file with
                // fallback true.
                options = R.array.completeDownloadOptions;
                fileIndex = index++;
                deleteIndex = index++;
            }

            // These copies exist because the dialog lambda can only capture effectively final
            // locals.
            final int openOption = openIndex;
            final int pauseOption = pauseIndex;
            final int openWithOption = fileIndex;
            final int deleteOption = deleteIndex;

            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AppTheme_Dialog);
            builder.setTitle(selcItem.name);
            builder.setIcon(R.drawable.ic_file_white);
            builder.setItems(options, (dialog, which) -> {
                // Nothing is done once the row has gone. Every option acts on selcItem, captured
                // when the dialog opened, even if the row now shows another item.
                if (itemAt(parent) == null) return;

                // For an incomplete item, this entry exists only when opening is set, so here it
                // switches auto-open off.
                if (which == openOption) {
                    if (!selcItem.completed) {
                        if (selcItem.opening) {
                            phast.toggleOpenWhenComplete(selcItem);
                        }
                    }
                    else {
                        phast.openFile(selcItem, /* fallback */ false, context);
                    }
                }
                else if (which == pauseOption) {
                    // The same entry pauses a running download and resumes a paused one.
                    phast.toggleDownload(selcItem);
                }
                else if (which == openWithOption) {
                    phast.openFile(selcItem, /* fallback */ true, context);
                }
                else if (which == deleteOption) {
                    phast.confirmDelete(selcItem, context);
                }
            });
            builder.create().show();
            // Returning true consumes the long press, so the tap listener doesn't also fire.
            return true;
        });
    }

    @Override
    public void onBindViewHolder(ViewHolder parent, int position) {
        bindItem(parent, position);
    }
    
    @Override
    public void onBindViewHolder(ViewHolder parent, int position, List<Object> payloads) {
        // RecyclerView may merge several notifyItemChanged payloads into one list. They are
        // applied in order, and unknown types are skipped.
        if (payloads.isEmpty()) bindItem(parent, position);
        else {
            for (Object obj : payloads) {
                if (obj instanceof ProgressUpdate) {
                    ProgressUpdate update = (ProgressUpdate) obj;
                    parent.progressBar.setProgress(update.downloaded);
                    continue;
                }
                if (obj instanceof SizeUpdate) {
                    updateSize(parent, (SizeUpdate) obj);
                    continue;
                }
                if (obj instanceof StatusUpdate) {
                    // now=false makes a cleared status fade out instead of vanishing.
                    updateStatus(parent, (StatusUpdate) obj, false);
                    continue;
                }
            }
        }
    }

    /**
     * Same size rule as bindItem: zero or less hides the view, and a positive size fades in on
     * every update.
     */
    public final void updateSize(ViewHolder parent, SizeUpdate update) {
        if (update.size > 0) {
            parent.sizeView.setText(Formatter.formatShortFileSize(context, update.size));
            phast.animateViewIn(context, parent.sizeView, R.anim.fade_in);
        } else {
            parent.sizeView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Same precedence as bindItem. now decides only how a cleared status goes: false plays
     * fade_out, true hides at once.
     */
    public final void updateStatus(ViewHolder parent, StatusUpdate update, boolean now) {
        if (update.completed) {
            parent.statusView.setText(R.string.completed);
            if (parent.statusView.getVisibility() != View.VISIBLE) {
                phast.animateViewIn(context, parent.statusView, R.anim.fade_in);
            }
        } else if (update.failed) {
            parent.statusView.setText(R.string.failed);
            if (parent.statusView.getVisibility() != View.VISIBLE) {
                phast.animateViewIn(context, parent.statusView, R.anim.fade_in);
            }
        } else if (update.paused) {
            parent.statusView.setText(R.string.paused);
            parent.statusView.setVisibility(View.VISIBLE);
        } else {
            // The fade-out plays even when the view is already invisible.
            if (!now) phast.animateView(context, parent.statusView, R.anim.fade_out);
            else {
                parent.statusView.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public int getItemCount() {
        return downloads.size();
    }
}
