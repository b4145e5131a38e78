/*
 * Draws a horizontal bar in which the file spans 0 to 10000 across the view's width. setProgress
 * parses the core's text into the int boundaries and calls invalidate, and onDraw then paints
 * them. The track is painted over the whole width, and the filled runs are painted on top of it,
 * so the empty runs show the track.
 */
package space.welnetor.gophast;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A list row's progress: the runs of Manager.getVerboseDownloaded, comma-separated ten-thousandths
 * of the file, filled from 0 up to the first, empty up to the next, filled up to the next, and so
 * on.
 */
public class ProgressBar extends View {
    /**
     * Run boundaries in ten-thousandths, in ascending order. Entries at even indices end filled
     * runs and entries at odd indices end empty runs.
     */
    public int[] bounds = new int[0];
    public Paint filled = new Paint();
    public Paint track = new Paint();

    public ProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        filled.setColor(0xFF43A047);
        track.setColor(0xFFDDDDDD);
    }

    /** Null (no reading yet) and an empty array (a failure) fill nothing. */
    public void setProgress(byte[] downloaded) {
        // trim strips surrounding whitespace and control characters before the split, so
        // "2500,5000" gives the runs "2500" and "5000".
        String text = downloaded == null ? "" : new String(downloaded).trim();
        // An empty text is special-cased because splitting "" would give one empty run, which
        // parseInt cannot read.
        String[] runs = text.isEmpty() ? new String[0] : text.split(",");
        bounds = new int[runs.length];
        for (int i = 0; i < runs.length; i++) {
            bounds[i] = Integer.parseInt(runs[i].trim());
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Pixels per ten-thousandth. For example, a 500-pixel view gives 0.05.
        float width = getWidth() / 10000f;
        canvas.drawRect(0, 0, getWidth(), getHeight(), track);
        int from = 0;
        // With bounds {2500, 5000, 7500} on 500 pixels, index 0 fills 0 to 125, index 1 is skipped
        // as a gap, and index 2 fills 250 to 375. The variable from carries each boundary forward
        // as the start of the next run.
        for (int i = 0; i < bounds.length; i++) {
            if (i % 2 == 0) {
                canvas.drawRect(from * width, 0, bounds[i] * width, getHeight(), filled);
            }
            from = bounds[i];
        }
    }
}
