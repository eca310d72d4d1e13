/*
 * Plots a scrollable, zoomable history of recorded series fetched through the hosting context's
 * UIListener. refresh, run on every layout pass, reads the column names, record count and sample
 * interval, then loadRecords pulls a window of up to windowSize rows from startIndex, scales each
 * value into view coordinates and builds one polyline per series. updateLines shifts those lines
 * sideways by viewOffset and places the seek cursor, and onDraw paints lines, value labels, axis,
 * cursor and elapsed time. Touches seek along the top bar, drag to scroll (reloading neighbouring
 * windows at the edges) or pinch to change how many samples fit across, all through this shared
 * window state.
 */
package work.recon.datalogger;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class HistoricLineGraph extends View {
    /**
     * Host context, required to implement UIListener; supplies column names, the record count and
     * record cursors.
     */
    private UIListener dataSource;
    private boolean drawAxis;
    private int backgroundColor;
    private float margin;             // margin of active area from view edges
    private float strokeWidth;        // width of graph lines
    private int hrzResolution;          // expected horizontal resolution
    private int refreshRate;            // time interval between new samples or screen refreshes
    private float xStep;                // horizontal distance between two adjacent points
    private int width, height;          // size of view
    private Paint axisPaint;            // paint used to draw axis
    private Paint textPaint;            // paint used to draw text
    private Paint timePaint;            // paint used to draw captions
    private Paint cursorPaint;          // paint used to draw cursor
    private Paint dotPaint;             // paint used to draw cursor dot
    private float[] axisLines;          // coordinates for axis lines
    private float[] cursorLine;         // coordinates for cursor
    private float[] cursorCircle = new float[3];          // coordinates for cursor
    private float[] timeMarkerX = new float[6];       // x coordinates of time markers
    /**
     * Per pointer (row 0 first finger, row 1 second): [0],[1] where it went down, [2],[3] its
     * latest position while moving.
     */
    private int[][] touchPoints;        // coordinates where touches happen
    /**
     * Distance between the two fingers: [0] when the second one lands, [1] at the latest move.
     */
    private double[] pinchDistances;
    /**
     * Loaded values indexed [series][row offset from startIndex].
     */
    private float[][] seriesValues;
    private int seriesCount;
    private String[] seriesLabels;
    /**
     * minValue and maxValue are the floor and ceiling bounds of the loaded window, totalCount
     * counts all records, and valueRange is max minus min, at least 1.
     */
    private int maxValue, minValue, totalCount, valueRange;
    private int[] colors;
    private Paint[] linePaints, labelPaints;

    private float[][] graphLines;       // coordinates for series lines
    /**
     * startIndex is the first record of the loaded window, windowSize the rows requested per load,
     * viewOffset the rows from startIndex to the sample at the left edge, and pendingOffset the
     * offset a new drag starts from.
     */
    private int startIndex = 0, windowSize = 10000, viewOffset = 0, pendingOffset;
    /**
     * True while a touch began on the seek bar, so updateLines leaves the cursor dot where the
     * finger put it and drags do not scroll.
     */
    private boolean isSeeking = false;

    public HistoricLineGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchPoints = new int[2][4];
        pinchDistances = new double[2];
        if (!(context instanceof UIListener)) {
            throw new RuntimeException(context.toString() + " must implement UIListener");
        } else {
            dataSource = (UIListener) context;
        }
        // Defaults: no axis, white background, 1 px lines, 200 samples across, 1000 ms per sample.
        TypedArray array = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ScrollingLineGraph, 0, 0);
        this.drawAxis = array.getBoolean(R.styleable.ScrollingLineGraph_drawAxis, false);
        this.backgroundColor = array.getColor(R.styleable.ScrollingLineGraph_backgroundColor, Color.WHITE);
        this.strokeWidth = array.getFloat(R.styleable.ScrollingLineGraph_strokeWidth, 1);
        this.hrzResolution = array.getInteger(R.styleable.ScrollingLineGraph_horizontalResolution, 200);
        this.refreshRate = array.getInteger(R.styleable.ScrollingLineGraph_refreshRate, 1000);
        // List of default graph line colors
        this.colors = new int[] {Color.RED, Color.GREEN, Color.BLUE, Color.CYAN,
                Color.MAGENTA, Color.YELLOW, Color.DKGRAY, Color.WHITE, Color.BLACK};
        array.recycle();
        initPaints();
        // Placeholder until data loads; setHrzResolution bounds resolutions by its length over
        // four, here 200/4 = 50, which no resolution passes.
        graphLines = new float[1][hrzResolution];

    }

    /**
     * Loads a window of records starting at the given index and rebuilds the series lines
     */
    private void loadRecords(int startIndex_) {
        startIndex = startIndex_;
        // Start values that the first sample normally replaces; floors above 10000 leave minValue
        // at 10000 and ceilings below -10000 leave maxValue at -10000.
        minValue = 10000;
        maxValue = -10000;
        // The query argument is the start index and window size joined by a comma, e.g.
        // "20000,10000"; column 0 of each row is not a series, so series j reads column j+1.
        Cursor records = dataSource.queryData(startIndex+","+windowSize);
        try {
            if (records.moveToFirst()) {
                int count = records.getCount();
                seriesValues = new float[seriesCount][count];
                for (int i = 0; i < count; i++) {
                    records.moveToPosition(i);
                    for (int j = 0; j < seriesCount; j++) {
                        seriesValues[j][i] = records.getFloat(j+1);
                        // Example: values 3.2 and 7.8 give minValue 3, maxValue 8 and valueRange
                        // 5.
                        minValue = Math.min(minValue, (int) Math.floor(seriesValues[j][i]));
                        maxValue = Math.max(maxValue, (int) Math.ceil(seriesValues[j][i]));
                    }
                }
                // At least 1, so equal values still map to the view.
                valueRange = Math.max(1, maxValue - minValue);
                // count+1 segments of four floats (x0, y0, x1, y1): one from (0, mid-height) to
                // the first point, one between each pair of neighbouring points, each point
                // written twice as end of one and start of the next, and one from the last point
                // to (width, mid-height).
                graphLines = new float[seriesCount][(count+1)*4];
                for (int i = 0; i < seriesCount; i++) {
                    graphLines[i][0] = 0;
                    graphLines[i][1] = height/2;
                    graphLines[i][4*count+2] = width;
                    graphLines[i][4*count+3] = height/2;
                    for (int j = 0; j < count; j++) {
                        // Puts minValue at the bottom and maxValue at the top: height 400, min 3,
                        // range 5, value 5.5 give 400 - 400*0.5 = 200.
                        float yValue = height - (height*((seriesValues[i][j] -minValue)/
                                valueRange));
                        graphLines[i][4*j + 2] = j*xStep;
                        graphLines[i][4*j + 3] = yValue;
                        graphLines[i][4*j + 4] = j*xStep;
                        graphLines[i][4*j + 5] = yValue;
                    }
                }
                // The x values written here ignore viewOffset; updateLines rewrites them with the
                // shift.
                updateLines();
            } else {
                // No rows: nothing is plotted until the next refresh.
                seriesCount = 0;
            }
        } finally {
            if (records != null) records.close();
        }

    }

    /**
     * Updates time markers
     */
    private void updateTimeMarkers() {
        // Each marker sits the given number of milliseconds before the right edge: milliseconds
        // over refreshRate gives samples, times xStep gives pixels, e.g. at 1000 ms per sample and
        // xStep 4 the 10 s marker is at width - 40. onDraw labels them in seconds.
        timeMarkerX[0] = width - 100/(float)refreshRate*xStep;
        timeMarkerX[1] = width - 1000/(float)refreshRate*xStep;
        timeMarkerX[2] = width - 5000/(float)refreshRate*xStep;
        timeMarkerX[3] = width - 10000/(float)refreshRate*xStep;
        timeMarkerX[4] = width - 30000/(float)refreshRate*xStep;
        timeMarkerX[5] = width - 60000/(float)refreshRate*xStep;
        // Eleven segments: left edge, guide lines at a quarter, half and three quarters of the
        // height, right edge, and a 10-pixel tick up from the bottom at each time marker.
        axisLines = new float[] {0, 0, 0, height,
                0, height/4, width, height/4,
                0, height/2, width, height/2,
                0, height*3/4, width, height*3/4,
                width-1, 0, width-1, height,
                timeMarkerX[0], height-10, timeMarkerX[0], height,
                timeMarkerX[1], height-10, timeMarkerX[1], height,
                timeMarkerX[2], height-10, timeMarkerX[2], height,
                timeMarkerX[3], height-10, timeMarkerX[3], height,
                timeMarkerX[4], height-10, timeMarkerX[4], height,
                timeMarkerX[5], height-10, timeMarkerX[5], height};
    }

    /**
     * Updates view layout
     */
    private void updateLayout() {
        // margin is a sixteenth of the shorter side, e.g. 30 for 800x480; the seek bar runs at y =
        // margin from x = margin to width - margin and the dot radius is margin/3.5.
        margin = Math.min(width, height)/16f;
        textPaint.setTextSize(margin/5f);
        timePaint.setTextSize(margin/2f);
        cursorLine = new float[] {margin, margin, width-margin, margin};
        cursorCircle = new float[] {margin, margin, margin/3.5f};
        invalidate();
    }

    /**
     * Initializes paint for different view elements
     */
    private void initPaints() {
        axisPaint = new Paint();
        axisPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
        axisPaint.setStyle(Paint.Style.STROKE);
        axisPaint.setStrokeWidth(1);
        textPaint = new Paint();
        textPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorNormalText));
        textPaint.setTextAlign(Paint.Align.CENTER);
        timePaint = new Paint();
        timePaint.setColor(Color.RED);
        cursorPaint = new Paint();
        cursorPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorAccentLight));
        cursorPaint.setStyle(Paint.Style.STROKE);
        cursorPaint.setStrokeWidth(10);
        dotPaint = new Paint();
        dotPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));
        dotPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Reconstructs lines and cursor to correspond to buffer status
     */
    private void updateLines() {
        // The dot sits at (startIndex + viewOffset)/(totalCount - hrzResolution) of the bar's
        // length: 1200 records, 200 across, startIndex 0, viewOffset 250 give a gap of 750 and
        // position 0.25. With nothing left to scroll (max 0) it sits at the right end.
        if (!isSeeking) {
            float max = totalCount - hrzResolution;
            float viewOffsetDiff = max - viewOffset - startIndex;
            if (viewOffsetDiff < 0)
                viewOffsetDiff = 0;
            float position = max != 0 ? 1 - viewOffsetDiff/max : 1;
            cursorCircle[0] = margin + (width - 2*margin)*position;
        }
        for (int i = 0; i < seriesCount; i++) {
            graphLines[i][0] = 0;
            graphLines[i][1] = height/2;
            // Only x values change: point j lands at (j - viewOffset)*xStep, so sample viewOffset
            // is at the left edge and earlier ones fall off view; e.g. xStep 4, viewOffset 10 puts
            // point 12 at x 8.
            for (int j = 0; j < (graphLines[i].length/4-1); j++) {
                graphLines[i][4*j+2] = (j-viewOffset)*xStep;
                graphLines[i][4*j+4] = (j-viewOffset)*xStep;
            }
            graphLines[i][graphLines[i].length-2] = width;
            graphLines[i][graphLines[i].length-1] = height/2;
        }
        invalidate();
    }

    /**
     * One line paint and one right-aligned label paint per series, coloured by series index from
     * colors.
     */
    private void initSeriesPaints() {
        linePaints = new Paint[seriesCount];
        labelPaints = new Paint[seriesCount];
        for (int i = 0; i < seriesCount; i++) {
            Paint linePaint = new Paint();
            linePaint.setColor(colors[i]);
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setStrokeWidth(strokeWidth);
            linePaints[i] = linePaint;
            Paint labelPaint = new Paint();
            labelPaint.setColor(colors[i]);
            labelPaint.setTextAlign(Paint.Align.RIGHT);
            labelPaint.setTextSize(Math.min(width, height)/25f);
            labelPaints[i] = labelPaint;
        }
    }

    private String getElapsedTime() {
        // Left-edge sample index times milliseconds per sample: index 3725 at 1000 ms gives
        // 3,725,000 ms, shown as "1 hrs 2 min 5 sec"; hours wrap at 24.
        int interval = (startIndex + viewOffset)*refreshRate;
        return (interval/3600000)%24 + " hrs " + (interval/60000)%60 + " min " +
                (interval/1000)%60 + " sec";
    }

    public void setRecording(Boolean recording) {
    }

    /**
     * Reloads records and hence recalculates the value range
     */
    public void refresh() {
        // Runs on every layout pass, so each layout rereads metadata, returns to the first record
        // and reloads the first window.
        viewOffset = 0;
        seriesLabels = dataSource.getColumnNames();
        // The first column holds times, not a series.
        seriesCount = seriesLabels.length - 1;
        totalCount = dataSource.getRecordCount();
        initSeriesPaints();
        // Tries to fit every record across the view when there are fewer than the current
        // resolution; setHrzResolution still applies its range.
        if (totalCount < hrzResolution) {
            setHrzResolution(totalCount);
        }
        // The sample interval is taken as the largest gap between column-0 values of the first ten
        // rows, e.g. 0, 1000, 2000, 3500 give 1500 ms.
        Cursor records = dataSource.queryData("0,10");
        if (records.moveToFirst()) {
            int maximumInterval = 0;

            for (int i = 0; i < ((records.getCount()) - 1); i++) {
                records.moveToPosition(i);
                long begin = records.getLong(0);
                records.moveToPosition(i+1);
                maximumInterval = Math.max(maximumInterval, (int) (records.getLong(0) - begin));
            }
            setRefreshRate(maximumInterval);
        }
        records.close();
        loadRecords(0);
    }

    public void zoomBy(double factor) {
        // A factor above 1 shows fewer samples, zooming in: 200 / 1.25 gives 160.
        setHrzResolution((int) (hrzResolution/factor));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(backgroundColor);
        for (int i = 0; i < seriesCount; i++) {
            canvas.drawLines(graphLines[i], 0, graphLines[i].length, linePaints[i]);
            // Each label shows the series name and its left-edge value, stacked 40 px apart upward
            // from 60 px above the bottom.
            canvas.drawText(seriesLabels[i+1] + ": " + seriesValues[i][Math.max(0, viewOffset)],
                    width - 10, height - 60 - 40*i, labelPaints[i]);
        }
        if (drawAxis) {
            canvas.drawText("0.1", timeMarkerX[0], height-11, textPaint);
            canvas.drawText("1", timeMarkerX[1], height-11, textPaint);
            canvas.drawText("5", timeMarkerX[2], height-11, textPaint);
            canvas.drawText("10", timeMarkerX[3], height-11, textPaint);
            canvas.drawText("30", timeMarkerX[4], height-11, textPaint);
            canvas.drawText("60", timeMarkerX[5], height-11, textPaint);
            canvas.drawLines(axisLines, axisPaint);
            // Axis values run from minValue at the bottom through the quarter marks to maxValue at
            // the top: min 3, range 8 give 3, 5, 7, 9 and 11.
            canvas.drawText(Integer.toString(minValue), 20, height-5, textPaint);
            canvas.drawText(Integer.toString((int) (minValue+valueRange*0.75f)), 20, (int) (height*0.25), textPaint);
            canvas.drawText(Integer.toString(minValue+valueRange/2), 20, (int) (height*0.5), textPaint);
            canvas.drawText(Integer.toString((int) (minValue+valueRange*0.25f)), 20, (int) (height*0.75), textPaint);
            canvas.drawText(Integer.toString(maxValue), 20, 12, textPaint);
        }
        canvas.drawLine(cursorLine[0], cursorLine[1], cursorLine[2], cursorLine[3], cursorPaint);
        canvas.drawCircle(cursorCircle[0], cursorCircle[1], cursorCircle[2], dotPaint);
        canvas.drawText(getElapsedTime(), margin/2f, height - margin, timePaint);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        refresh();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
        // Pixels per sample: 800 px across 200 samples gives 4.
        xStep = width/(float)hrzResolution;
        updateTimeMarkers();
        updateLayout();
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                // The pinch start distance is measured from the first finger's down point to where
                // the second finger lands.
                touchPoints[1][0] = (int) event.getX(1);
                touchPoints[1][1] = (int) event.getY(1);
                int dx2 = touchPoints[1][0] - touchPoints[0][0];
                int dy2 = touchPoints[1][1] - touchPoints[0][1];
                pinchDistances[0] = Math.sqrt(dx2*dx2 + dy2*dy2);
                break;
            case MotionEvent.ACTION_DOWN:
                touchPoints[0][0] = (int) event.getX(0);
                touchPoints[0][1] = (int) event.getY(0);
                // A tap without a move ends where it began.
                touchPoints[0][2] = touchPoints[0][0];
                // pendingOffset, accumulated on ACTION_UP, is clamped to 0 through loaded points
                // minus resolution before a new gesture uses it.
                if (pendingOffset < 0) {
                    pendingOffset = 0;
                } else if (pendingOffset > (graphLines[0].length/4 - hrzResolution)) {
                    pendingOffset = graphLines[0].length/4 - hrzResolution;
                }
                // A touch above 2*margin and between the bar's ends starts seeking: the dot jumps
                // to the finger and the view moves to the matching record.
                if (touchPoints[0][1] < 2*margin && touchPoints[0][0] > margin &&
                        touchPoints[0][0] < width - margin) {
                    isSeeking = true;
                    cursorCircle[0] = touchPoints[0][0];
                    float seekPosition = (touchPoints[0][0] - margin)/(width - 2*margin);
                    int seekIndexFromLeft = Math.max(0, (int) ((totalCount - hrzResolution)*seekPosition));
                    // A target outside the loaded window reloads a window centred on it: 50000
                    // records, 200 across, a touch at the middle give target 24900; the window at
                    // 0 does not hold it, so the new start is 19900 and viewOffset 5000.
                    if (seekIndexFromLeft > (startIndex + windowSize) || seekIndexFromLeft < startIndex) {
                        int startIndex_ = Math.max(0, seekIndexFromLeft - windowSize/2);
                        viewOffset = seekIndexFromLeft - startIndex_;
                        loadRecords(startIndex_);
                    } else {
                        viewOffset = (int) ((totalCount - hrzResolution)*seekPosition) - startIndex;
                        updateLines();
                    }
                } else {
                    isSeeking = false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                touchPoints[0][2] = (int) event.getX(0);
                touchPoints[0][3] = (int) event.getY(0);
                if (event.getPointerCount() > 1) {
                    touchPoints[1][2] = (int) event.getX(1);
                    touchPoints[1][3] = (int) event.getY(1);
                    int dx = touchPoints[1][2] - touchPoints[0][2];
                    int dy = touchPoints[1][3] - touchPoints[0][3];
                    pinchDistances[1] = Math.sqrt(dx*dx + dy*dy);
                    // Adding 10000 to both distances damps the ratio: spreading from 200 to 400 px
                    // gives 10400/10200, about 1.02, turning 200 samples into 196. Each move event
                    // applies it again against the same start distance.
                    zoomBy((pinchDistances[1] + 10000)/(pinchDistances[0] + 10000));
                } else {
                    // diff is positive when the finger moves left, which advances to later
                    // samples.
                    int diff = touchPoints [0][0] - touchPoints[0][2];
                    if (isSeeking) break;
                    // Pixels become samples, added to the offset the drag started from and capped
                    // so the right edge stays within the loaded points.
                    int viewOffset_ = (int) (diff/xStep);
                    int maxOffset = graphLines[0].length/4 - hrzResolution;
                    viewOffset_ = Math.min(maxOffset, pendingOffset + viewOffset_);
                    // Dragging before the window start loads the previous window, overlapping by
                    // one screen, and the offset keeps the left edge on its record: start 20000
                    // gives new start 10200 and offset 9800, still 20000. The drag origin and
                    // pendingOffset restart here.
                    if (viewOffset_ < 0) {
                        if (startIndex > 0) {
                            viewOffset = Math.min(windowSize - hrzResolution, startIndex);
                            pendingOffset = viewOffset;
                            loadRecords(Math.max(0, startIndex - windowSize + hrzResolution));
                            touchPoints[0][0] = touchPoints[0][2];
                            return true;
                        }
                    }
                    // When the current offset is past the window's last full screen and records
                    // remain, the window starting at that last screen's record is loaded and the
                    // offset restarts at 0.
                    if (viewOffset > windowSize - hrzResolution) {
                        if ((startIndex + windowSize - hrzResolution) < totalCount) {
                            viewOffset = 0;
                            pendingOffset = viewOffset;
                            loadRecords(startIndex + windowSize - hrzResolution);
                            touchPoints[0][0] = touchPoints[0][2];
                            return true;
                        }
                    }
                    viewOffset = Math.max(0, viewOffset_);
                    updateLines();
                }
                break;
            case MotionEvent.ACTION_UP:
                // After a seek the next drag continues from the seek offset; after a drag its
                // length in samples is added, e.g. 40 px left at xStep 4 adds 10, and ACTION_DOWN
                // clamps the total.
                if (event.getPointerCount() == 1) {
                    if (isSeeking) {
                        pendingOffset = viewOffset;
                    } else {
                        int diff = (int) ((touchPoints[0][0] - touchPoints[0][2])/xStep);
                        pendingOffset += diff;
                    }
                }
                break;
        }
        return true;
    }

    @Override
    public void setBackgroundColor(int backgroundColor) {
        // onDraw fills the background with drawColor. Text switches to the background resource
        // colour when the new background equals the normal text colour, so labels stay visible.
        this.backgroundColor = backgroundColor;
        textPaint.setColor(ContextCompat.getColor(getContext(), backgroundColor == ContextCompat.getColor(getContext(), R.color.colorNormalText) ?
                        R.color.colorBackground : R.color.colorNormalText));
        invalidate();
    }

    /**
     * Draw axis lines on the canvas if {@code drawAxis} is {@code true}
     *
     * @param drawAxis true, to draw axis lines, false otherwise
     */
    public void setDrawAxis(boolean drawAxis) {
        this.drawAxis = drawAxis;
        invalidate();
    }

    /**
     * Change horizontal resolution
     *
     * @param resolution new resolution of the Graph
     */
    public void setHrzResolution(int resolution) {
        // Acceptable range of values is (50-800)
        if (hrzResolution != resolution && resolution > 50 && resolution <
                Math.min(800, graphLines[0].length/4)) {
            // Both bounds are exclusive and the upper one also depends on loaded points, e.g.
            // 10000 rows give 10001 points, so 799 is the largest. xStep is recomputed so the new
            // sample count spans the width.
            xStep = (float) width/(resolution);
            hrzResolution = resolution;
            updateLines();
            updateTimeMarkers();
        }
    }

    /**
     * Change refresh rate. The default value is 1000 ms
     *
     * @param refreshRate
     */
    public void setRefreshRate(int refreshRate) {
        // Milliseconds between samples, used by the time markers and the elapsed time.
        this.refreshRate = refreshRate;
        updateTimeMarkers();
    }

    /**
     * Change thickness of the plot line
     *
     * @param strokeWidth
     */
    public void setStrokeWidth(float strokeWidth) {
        // Only existing paints change here; initSeriesPaints applies the width to paints it
        // creates later.
        this.strokeWidth = strokeWidth;
        for (int i = 0; i < seriesCount; i++) {
            linePaints[i].setStrokeWidth(this.strokeWidth);
        }
        invalidate();
    }
}
