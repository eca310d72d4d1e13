/*
 * Draws a scrolling line chart with several channels. setChannels sizes the per-channel sample
 * windows. Each addSamples call shifts every window left by one, appends the newest values, maps
 * them to pixel heights and redraws. onDraw renders the lines, value labels, axes, a recording
 * timer and an alarm threshold line. onSizeChanged sets the pixel geometry and rescales stored
 * heights, then updateLayout places the tick marks and the threshold line, while pinch gestures
 * change how many samples fit across the view through setHrzResolution.
 */
package work.recon.datalogger;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.util.Arrays;
import java.util.TreeSet;

public class ScrollingLineGraph extends View {

    // Settings
    private int refreshRate;
    private float strokeWidth;
    private boolean drawAxis;
    /**
     * Line and label colours by channel index; createChannelPaints reads palette[i] for each
     * channel, so more than nine channels throw ArrayIndexOutOfBoundsException.
     */
    private int[] palette;
    private int backgroundColor;

    /**
     * Countdown of addSamples calls until computeBounds runs again; it is post-decremented, so
     * bounds are recomputed when it reads 0 and from then on every hrzResolution + 1 samples.
     */
    private int resets = 0;

    /**
     * Number of sample intervals across the view; each channel window holds hrzResolution + 1
     * samples, the last being the newest.
     */
    private int hrzResolution;
    /**
     * Horizontal spacing viewWidth / hrzResolution, so point j sits at x = j * pixelsPerSample and
     * the newest point at the right edge.
     */
    private float pixelsPerSample;
    private int viewWidth;
    private int viewHeight;
    /**
     * x positions of the seven time ticks, from 0.1 s to 5 min back from the right edge; filled by
     * updateLayout and labelled in onDraw.
     */
    private float[] labelPositions;
    private float[] axisLines;
    private float textUnit;
    private Paint axisPaint;
    private Paint labelPaint;
    private Boolean recording = false;
    private Paint recordPaint;
    private Paint timerPaint;
    private Paint recordTextPaint;
    private int recordStartTime;

    // Alarm
    private boolean alarmEnabled;
    private int alarmMode;
    public int alarmDuration;
    private int alarmDirection;
    private int thresholdPercent;
    private Paint thresholdPaint;
    /**
     * Endpoints (x0, y0, x1, y1) of the horizontal alarm line in pixels; checkAlarm compares
     * heights against thresholdLine[1].
     */
    private float[] thresholdLine;
    /**
     * Consecutive qualifying samples on the alarm channel; a sample on the other side of the line
     * sets it back to 0.
     */
    private int alarmSampleCount;
    private int alarmChannel;

    // Channel configuration
    private int channelCount;
    /**
     * Per-channel scale bounds; after computeBounds each entry holds its group's shared bounds
     * rather than the channel's own extremes.
     */
    private int[] minValues;
    private int[] maxValues;
    private int[] rangeValues;
    /**
     * Indexed like the channels; onDraw reads one name per channel, so it must be at least
     * channelCount long.
     */
    private String[] channelNames;

    // Scaling values
    private int lowMin;
    private int lowMax;
    private int lowRange;
    private int highMin;
    private int highMax;
    private int highRange;
    private Paint[] linePaints;
    private Paint[] labelPaints;
    /**
     * Per-channel point list for Canvas.drawLines: entries 0 and 1 are a start point, then point j
     * is stored twice, at j*4+2..3 as the end of one segment and at j*4+4..5 as the start of the
     * next. With hrzResolution 2 there are 14 floats, and onDraw passes the first 12, giving
     * segments (start, p0), (p0, p1), (p1, p2) and dropping the newest point's unused second copy.
     */
    private float[][] lineCoords;
    /**
     * Raw values of each channel window, oldest at index 0 and newest at hrzResolution;
     * computeBounds scans them and onDraw prints the newest.
     */
    private float[][] samples;

    // Chart manipulation
    int touchPoints [][] = new int[2][4];
    /**
     * Finger distance at second-pointer-down ([0]) and at the latest move ([1]); touchPoints holds
     * [pointer][downX, downY, moveX, moveY].
     */
    double pinchDistances[] = new double[2];

    public ScrollingLineGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
        labelPositions = new float[7];
        alarmEnabled = false;
        alarmMode = 0;
        alarmDuration = 0;
        alarmDirection = 0;
        thresholdPercent = 0;
        alarmSampleCount = 0;
        alarmChannel = 0;

        // Style attributes override the defaults given here; channel arrays stay null until
        // setChannels, so addSamples must not run before it.
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ScrollingLineGraph, 0, 0);
        drawAxis = ta.getBoolean(R.styleable.ScrollingLineGraph_drawAxis, false);
        palette = new int[]{Color.RED, Color.GREEN, Color.BLUE, Color.CYAN, Color.MAGENTA, Color.YELLOW, Color.DKGRAY, Color.WHITE, Color.BLACK};
        backgroundColor =  ta.getColor(R.styleable.ScrollingLineGraph_backgroundColor, Color.WHITE);
        strokeWidth = ta.getFloat(R.styleable.ScrollingLineGraph_strokeWidth, 1f);
        hrzResolution = ta.getInteger(R.styleable.ScrollingLineGraph_horizontalResolution, 800);
        refreshRate = ta.getInteger(R.styleable.ScrollingLineGraph_refreshRate, 1000);
        ta.recycle();

        // Only the shared paints are made here; per-channel paints wait for setChannels, which
        // knows the channel count.
        createPaints();
    }

    /**
     * Takes a pixel y, not a data value, and compares it with the threshold line's pixel y.
     * thresholdLine must already exist, from updateLayout or ALERT_THRESHOLD, and refreshRate
     * must be nonzero.
     */
    private void checkAlarm(int sample) {
        if (alarmEnabled) {
            // The limit uses integer division: alarmDuration 3000 and refreshRate 1000 give 3, so
            // four qualifying samples raise the count to 4 and the next call fires without testing
            // its own sample.
            if (alarmSampleCount > (alarmDuration / refreshRate)) {
                if (alarmMode == 2) {
                    Toast.makeText(getContext(), "ALERT", Toast.LENGTH_SHORT).show();
                } else if (alarmMode == 0) {
                    try {
                        // A failure to play the notification sound is printed and swallowed, so
                        // addSamples carries on.
                        RingtoneManager.getRingtone(getContext(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)).play();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (alarmMode == 1) {
                    vibrate();
                }
                // Restarting the count after firing means a lasting condition fires again only
                // after another full run; a mode other than 0, 1 or 2 fires nothing but still
                // resets.
                alarmSampleCount = 0;
            } else if (alarmDirection == 0 && sample < thresholdLine[1] || alarmDirection == 1 && sample > thresholdLine[1]) {
                alarmSampleCount++;
            } else {
                alarmSampleCount = 0;
            }
        }
    }

    /**
     * Recomputes every size-dependent drawing value from viewWidth, viewHeight, refreshRate and
     * pixelsPerSample and requests a redraw; onSizeChanged, setHrzResolution and setRefreshRate
     * call it after changing one of those.
     */
    private void updateLayout() {
        // refreshRate is treated as milliseconds per sample, so a tick t ms back lies t /
        // refreshRate samples left of the right edge. With refreshRate 1000, width 800 and 800
        // samples, the 10 s tick lands at x 790 and the 5 min tick at 500; ticks older than the
        // window get negative x and fall off screen.
        labelPositions[0] = viewWidth - (float)100/refreshRate * pixelsPerSample;
        labelPositions[1] = viewWidth - (float)1000/refreshRate * pixelsPerSample;
        labelPositions[2] = viewWidth - (float)5000/refreshRate * pixelsPerSample;
        labelPositions[3] = viewWidth - (float)10000/refreshRate * pixelsPerSample;
        labelPositions[4] = viewWidth - (float)30000/refreshRate * pixelsPerSample;
        labelPositions[5] = viewWidth - (float)60000/refreshRate * pixelsPerSample;
        labelPositions[6] = viewWidth - (float)300000/refreshRate * pixelsPerSample;
        // Groups of four floats for drawLines: the left and right edges, three horizontal quarter
        // lines, and a 10-pixel tick at the bottom for each label position.
        axisLines = new float[]{
                // Y-axis
                0, 0, 0, viewHeight,
                // X-axis quarter
                0, viewHeight / 4, viewWidth, viewHeight / 4,
                // X-axis middle
                0, viewHeight / 2, viewWidth, viewHeight / 2,
                // X-axis three quarters
                0, viewHeight * 3/4, viewWidth, viewHeight * 3/4,

                // Y axis 2
                viewWidth - 1, 0, viewWidth - 1, viewHeight,

                // X-axis labels
                // Seconds
                labelPositions[0], viewHeight-10, labelPositions[0], viewHeight,
                labelPositions[1], viewHeight-10, labelPositions[1], viewHeight,
                labelPositions[2], viewHeight-10, labelPositions[2], viewHeight,
                labelPositions[3], viewHeight-10, labelPositions[3], viewHeight,
                labelPositions[4], viewHeight-10, labelPositions[4], viewHeight,
                // Minutes
                labelPositions[5], viewHeight-10, labelPositions[5], viewHeight,
                labelPositions[6], viewHeight-10, labelPositions[6], viewHeight};

        // One text unit is 1/40 of the shorter side, for example 20 px on an 800 by 1200 view; the
        // REC text, the timer and the axis labels scale from it.
        textUnit = Math.min(viewWidth, viewHeight) / 40f;
        recordTextPaint.setTextSize(textUnit * 2);
        timerPaint.setTextSize(textUnit);
        labelPaint.setTextSize(textUnit / 2);
        // Threshold y counts thresholdPercent of the height up from the bottom: 25 on a 1000 px
        // view gives y 750.
        thresholdLine = new float[]{
                0, viewHeight - (viewHeight * thresholdPercent / 100f),
                viewWidth, viewHeight - (viewHeight * thresholdPercent / 100f)
        };
        invalidate();
    }

    private void createPaints() {
        axisPaint = new Paint();
        axisPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
        axisPaint.setStyle(Paint.Style.STROKE);
        axisPaint.setStrokeWidth(1);

        labelPaint = new Paint();
        labelPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorNormalText));
        labelPaint.setTextAlign(Paint.Align.CENTER);

        recordPaint = new Paint();
        recordPaint.setColor(Color.RED);

        timerPaint = new Paint();
        timerPaint.setColor(Color.RED);

        recordTextPaint = new Paint();
        recordTextPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorNormalText));
        recordTextPaint.setTextAlign(Paint.Align.LEFT);

        thresholdPaint = new Paint();
        thresholdPaint.setColor(Color.GREEN);
        thresholdPaint.setStyle(Paint.Style.STROKE);
        thresholdPaint.setStrokeWidth(1);
    }

    /**
     * Label text size is fixed from textUnit as it stands at this call; updateLayout does not
     * change it later.
     */
    private void createChannelPaints() {
        linePaints = new Paint[channelCount];
        labelPaints = new Paint[channelCount];
        for (int i=0; i<channelCount; i++) {
            linePaints[i] = new Paint();
            linePaints[i].setColor(palette[i]);
            linePaints[i].setStyle(Paint.Style.STROKE);
            linePaints[i].setStrokeWidth(strokeWidth);
            labelPaints[i] = new Paint();
            labelPaints[i].setColor(palette[i]);
            labelPaints[i].setTextAlign(Paint.Align.LEFT);
            labelPaints[i].setTextSize(textUnit * 1.5f);
        }
    }

    /**
     * Recomputes channel scales from the current windows. The largest gap between consecutive
     * sorted maxima, with the first gap measured up from 0, splits the channels into a low group
     * below the gap and a high group at or above it. Each group's bounds are widened by 10 on both
     * sides and copied into every member's min and max. Example: maxima 5, 12 and 900 give gaps 5,
     * 7 and 888, so 900 is the split and the channels peaking at 5 and 12 share the low scale.
     */
    private void computeBounds() {
        // These starting values stay when a group gets no channel; with a single channel, the gap
        // from 0 to its maximum puts it in the high group, leaving lowRange at -20000.
        lowMin = 10_000;
        lowMax = -10_000;
        highMin = 10_000;
        highMax = -10_000;
        minValues = new int[channelCount];
        maxValues = new int[channelCount];
        rangeValues = new int[channelCount];
        Arrays.fill(minValues, 10_000);
        Arrays.fill(maxValues, -10_000);
        // Sorted maxima, so equal maxima count once. The gaps are measured between them and
        // each channel then joins a group by its own maximum.
        TreeSet<Integer> sortedMaxima = new TreeSet<>();
        // First get maximum and minimum values
        for (int i=0; i<channelCount; i++) {
            // j runs to hrzResolution inclusive because each window holds hrzResolution + 1
            // samples; values are truncated to int before comparing.
            for (int j=0; j<=hrzResolution; j++) {
                minValues[i] = Math.min(minValues[i], (int)samples[i][j]);
                maxValues[i] = Math.max(maxValues[i], (int)samples[i][j]);
            }
            sortedMaxima.add(maxValues[i]);
        }
        // Compute gaps between maximum values
        int maxGap = 0;
        int position = 0;
        int lastValue = 0;
        // When every maximum is at or below 0, no gap is positive and position stays 0, so only
        // channels with negative maxima join the low group.
        for (int key : sortedMaxima) {
            int currentGap = key - lastValue;
            if (currentGap > maxGap) {
                maxGap = currentGap;
                position = key;
            }
            lastValue = key;
        }
        // Set ranges
        for (int i=0; i<channelCount; i++) {
            int key = maxValues[i];
            if (key < position) {
                lowMin = Math.min(lowMin, minValues[i] - 10);
                lowMax = Math.max(lowMax, maxValues[i] + 10);
            } else {
                highMin = Math.min(highMin, minValues[i] - 10);
                highMax = Math.max(highMax, maxValues[i] + 10);
            }
        }
        // The group ranges feed the axis label values in onDraw; addSamples takes each channel's
        // range again after the copy below.
        lowRange = lowMax - lowMin;
        highRange = highMax - highMin;
        for (int i=0; i<channelCount; i++) {
            int key = maxValues[i];
            if (key < position) {
                minValues[i] = lowMin;
                maxValues[i] = lowMax;
            } else {
                minValues[i] = highMin;
                maxValues[i] = highMax;
            }
        }
    }

    private void vibrate() {
        Vibrator v = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        // Uses VibrationEffect on API 26 and later and the older duration-only call below it, one
        // second in both cases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v.vibrate(VibrationEffect.createOneShot(1000, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            v.vibrate(1000);
        }
    }

    /**
     * Both clock readings are truncated to int the same way, so int subtraction still gives the
     * elapsed milliseconds across a wrap for spans under about 24 days. Hours wrap at 24;
     * 3,725,000 ms gives 1 hrs 2 min 5 sec.
     */
    private String getElapsedTime() {
        int d2 = (int) (System.nanoTime() / 1000000);
        d2 -= recordStartTime;
        int seconds = (d2 / 1000) % 60;
        int minutes = (d2 / (1000 * 60)) % 60;
        int hours   = (d2 / (1000 * 60 * 60)) % 24;

        return hours + " hrs " + minutes + " min " + seconds + " sec";
    }

    public void zoom(double zoom) {
        // A factor above 1 shows fewer samples: 1.25 on 800 gives 640 after truncation;
        // setHrzResolution ignores results outside 50 to 3000.
        setHrzResolution((int)(hrzResolution / zoom));
    }

    /**
     * The UIListener ALERT_ ids set enabled, mode (0 sound, 1 vibrate, 2 toast), duration in ms,
     * direction, threshold percent and channel. Unknown ids are ignored.
     */
    public void setParameter(int paramId, Object value) {
        switch (paramId) {
            case UIListener.ALERT_ENABLE:
                // A value of any type other than the one each case casts to throws
                // ClassCastException.
                alarmEnabled = (Boolean) value;
                break;
            case UIListener.ALERT_TYPE:
                alarmMode = (int) value;
                break;
            case UIListener.ALERT_DELAY:
                alarmDuration = (int) value;
                break;
            case UIListener.ALERT_DIRECTION:
                alarmDirection = (int) value;
                break;
            case UIListener.ALERT_THRESHOLD:
                thresholdPercent = (int) value;
                // Rebuilt here so a new threshold shows without a layout pass; before the first
                // layout viewHeight is 0, and updateLayout recomputes the line later.
                thresholdLine = new float[]{
                    0, viewHeight - (viewHeight * thresholdPercent / 100f),
                    viewWidth, viewHeight - (viewHeight * thresholdPercent / 100f)
                };
                break;
            case UIListener.ALERT_CHANNEL:
                alarmChannel = (int) value;
                break;
        }
    }

    /**
     * Only the length of channels is used. The arrays are sized from the current hrzResolution and
     * start zeroed, so any earlier samples are discarded.
     */
    public void setChannels(byte[] channels, String[] channelNames) {
        this.channelNames = channelNames;
        channelCount = channels.length;
        lineCoords = new float[channelCount][hrzResolution * 4 + 4 + 2];
        samples = new float[channelCount][hrzResolution + 1];
        minValues = new int[channelCount];
        maxValues = new int[channelCount];
        rangeValues = new int[channelCount];
        // With resets at 0, the first addSamples runs computeBounds on a window that holds its
        // own record.
        resets = 0;
        createChannelPaints();
    }

    /**
     * values must hold at least channelCount entries, indexed like the channels.
     */
    public void addSamples(float[] values) {
        for (int i=0; i<channelCount; i++) {
            // For every channel
            for (int j=0; j<hrzResolution; j++) {
                // Point j takes point j+1's height, from the next point's two copies at j*4+7 and
                // j*4+9, and its x is reset, so the curve moves left one step and the oldest point
                // drops out.
                lineCoords[i][j * 4 + 2] = j * pixelsPerSample;
                lineCoords[i][j * 4 + 3] = lineCoords[i][j * 4 + 7];
                lineCoords[i][j * 4 + 4] = j * pixelsPerSample;
                lineCoords[i][j * 4 + 5] = lineCoords[i][j * 4 + 9];
                samples[i][j] = samples[i][j + 1];
            }
            samples[i][hrzResolution] = values[i];
        }

        // Fix new data points
        if (resets-- == 0) {
            computeBounds();
            resets = hrzResolution;
        }
        for (int i=0; i<channelCount; i++) {
            rangeValues[i] = maxValues[i] - minValues[i];
            // Maps the value into its group scale with the top at y 0: min -10, max 110 and value
            // 50 give 60/120, so y is half the height.
            float channelY = viewHeight - (viewHeight * ((values[i] - minValues[i]) / rangeValues[i]));
            lineCoords[i][hrzResolution * 4 + 2] = hrzResolution * pixelsPerSample;
            lineCoords[i][hrzResolution * 4 + 3] = channelY;
            lineCoords[i][hrzResolution * 4 + 4] = hrzResolution * pixelsPerSample;
            lineCoords[i][hrzResolution * 4 + 5] = channelY;
            if (alarmChannel == i) {
                // checkAlarm receives the pixel y, truncated to int, not the raw value.
                checkAlarm((int)channelY);
            }
        }
        invalidate();
    }

    public boolean isRecording() {
        return recording;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(backgroundColor);
        int leftLabelPosition = 0;
        int rightLabelPosition = 0;
        for (int i=0; i<channelCount; i++) {
            canvas.drawLines(lineCoords[i], 0, lineCoords[i].length-2, linePaints[i]);
            // After computeBounds, members of the high group have maxValues equal to highMax, so
            // they are listed on the right and the rest on the left; each side stacks one line per
            // channel, 40 px apart from y 45, with the newest raw value.
            if (highMax == maxValues[i]) {
                labelPaints[i].setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(channelNames[i] + ": " + Float.toString(samples[i][hrzResolution]), viewWidth-10, 45 + rightLabelPosition * 40, labelPaints[i]);
                rightLabelPosition++;
            } else {
                labelPaints[i].setTextAlign(Paint.Align.LEFT);
                canvas.drawText(channelNames[i] + ": " + Float.toString(samples[i][hrzResolution]), 10, 45 + leftLabelPosition * 40, labelPaints[i]);
                leftLabelPosition++;
            }
        }

        // Draw axis scaling
        if (drawAxis) {
            canvas.drawText("0.1", labelPositions[0], viewHeight - 11, labelPaint);
            canvas.drawText("1", labelPositions[1], viewHeight - 11, labelPaint);
            canvas.drawText("5", labelPositions[2], viewHeight - 11, labelPaint);
            canvas.drawText("10", labelPositions[3], viewHeight - 11, labelPaint);
            canvas.drawText("30", labelPositions[4], viewHeight - 11, labelPaint);
            canvas.drawText("1m", labelPositions[5], viewHeight - 11, labelPaint);
            canvas.drawText("5m", labelPositions[6], viewHeight - 11, labelPaint);
            canvas.drawLines(axisLines, axisPaint);
            // The left labels show the low group's scale and the right labels the high group's:
            // lowMin 0 and lowMax 200 give 200 at the top, 150, 100 and 50 at the quarter lines
            // and 0 at the bottom.
            canvas.drawText(Integer.toString(lowMin), 20, viewHeight - 5, labelPaint);
            canvas.drawText(Integer.toString((int)(lowMin + (lowRange * 0.75f))), 20, (int)(viewHeight * 0.25), labelPaint);
            canvas.drawText(Integer.toString(lowMin + (lowRange / 2)), 20, (int)(viewHeight * 0.5), labelPaint);
            canvas.drawText(Integer.toString((int)(lowMin + (lowRange * 0.25f))), 20, (int)(viewHeight * 0.75), labelPaint);
            canvas.drawText(Integer.toString(lowMax), 20, 12, labelPaint);
            canvas.drawText(Integer.toString(highMin), viewWidth- 20, viewHeight - 25, labelPaint);
            canvas.drawText(Integer.toString((int)(highMin + (highRange * 0.75f))), viewWidth- 20, (int)(viewHeight * 0.25), labelPaint);
            canvas.drawText(Integer.toString(highMin + (highRange / 2)), viewWidth- 20, (int)(viewHeight * 0.5), labelPaint);
            canvas.drawText(Integer.toString((int)(highMin + (highRange * 0.25f))), viewWidth- 20, (int)(viewHeight * 0.75), labelPaint);
            canvas.drawText(Integer.toString(highMax), viewWidth- 20, 12, labelPaint);
        }

        // Recording indicator
        if (recording) {
            // The dot, REC text and timer are placed in text units above the bottom-left corner,
            // so they scale with the view.
            canvas.drawCircle(textUnit * 2.5f, viewHeight - (textUnit * 4.5f), textUnit, recordPaint);
            canvas.drawText("REC", textUnit * 4f, viewHeight - (textUnit * 3.75f), recordTextPaint);
            canvas.drawText(getElapsedTime(), textUnit, viewHeight - textUnit * 2, timerPaint);
        }
        if (alarmEnabled) {
            canvas.drawLines(thresholdLine, thresholdPaint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        // Stored heights are multiplied by h / oldh: a point at y 300 on a 600 px view moves to
        // 500 when the view grows to 1000.
        float scaleFactor = (float) oldh / h;
        pixelsPerSample = (float) w / hrzResolution;
        for (int i=0; i<channelCount; i++) {
            lineCoords[i][1] = viewHeight/2;
            float lineCoordsY;
            for (int j=0; j < hrzResolution + 1; j++) {
                // A height of exactly 0 counts as a point never filled and is set to mid-height
                // instead of being scaled.
                if (lineCoords[i][j * 4 + 3] == 0)
                    lineCoordsY = viewHeight / 2;
                else
                    lineCoordsY = lineCoords[i][j * 4 + 3] / scaleFactor;
                lineCoords[i][j * 4 + 2] = j * pixelsPerSample;
                lineCoords[i][j * 4 + 3] = lineCoordsY;
                lineCoords[i][j * 4 + 4] = j * pixelsPerSample;
                lineCoords[i][j * 4 + 5] = lineCoordsY;
            }
        }
        // Tick positions and text sizes depend on the new width, height and pixelsPerSample, so
        // the layout must be redone after they change.
        updateLayout();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch(event.getActionMasked()){
            // Only the first two pointers are tracked: ACTION_DOWN stores the first and
            // ACTION_POINTER_DOWN the second along with the starting distance.
            case MotionEvent.ACTION_DOWN:
                touchPoints[0][0] = (int)event.getX(0);
                touchPoints[0][1] = (int)event.getY(0);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                touchPoints[1][0] = (int)event.getX(1);
                touchPoints[1][1] = (int)event.getY(1);
                pinchDistances[0] = Math.sqrt(
                        (touchPoints[1][0] - touchPoints[0][0])
                                * (touchPoints[1][0] - touchPoints[0][0])
                                + (touchPoints[1][1] - touchPoints[0][1])
                                * (touchPoints[1][1] - touchPoints[0][1]));
                break;
            case MotionEvent.ACTION_MOVE:
                touchPoints[0][2] = (int)event.getX(0);
                touchPoints[0][3] = (int)event.getY(0);
                // With one finger a move only records its position; zooming needs two pointers.
                if (event.getPointerCount() > 1) {
                    touchPoints[1][2] = (int) event.getX(1);
                    touchPoints[1][3] = (int) event.getY(1);
                    pinchDistances[1] = Math.sqrt(
                            (touchPoints[1][2] - touchPoints[0][2])
                                    * (touchPoints[1][2] - touchPoints[0][2])
                                    + (touchPoints[1][3] - touchPoints[0][3])
                                    * (touchPoints[1][3] - touchPoints[0][3]));
                    // The 10 000 offset damps the zoom. Distances 200 and 300 give 10300/10200 ≈
                    // 1.0098, so 800 samples become 792.
                    // Applied on every move against the distance at pointer-down, so the zoom
                    // keeps compounding while the fingers stay apart.
                    zoom((10000 + pinchDistances[1]) / (10000 + pinchDistances[0]));
                }
                break;
        }
        // Consuming every event keeps the later moves of a gesture coming to this view.
        return true;
    }

    @Override
    public void setBackgroundColor(int color) {
        // The colour is only stored and painted in onDraw; View's own background is not set.
        // Labels switch to the background resource colour when the new background equals the
        // normal text colour, so they stay distinguishable.
        backgroundColor = color;
        labelPaint.setColor(ContextCompat
                .getColor(getContext(), (color == ContextCompat
                        .getColor(getContext(), R.color.colorNormalText)) ? R.color.colorBackground
                        : R.color.colorNormalText));
    }

    public void setDrawAxis(boolean drawAxis) {
        this.drawAxis = drawAxis;
    }

    // Sets the number of samples shown horizontally
    public void setHrzResolution(int hrzResolution) {
        if (this.hrzResolution == hrzResolution || hrzResolution < 50 || hrzResolution > 3000 )
            // Bad parameter
            return;
        pixelsPerSample = (float) viewWidth / hrzResolution;
        // The change in sample count; for example, going from 800 to 1000 gives 200.
        int offset = Math.abs(this.hrzResolution - hrzResolution);
        for (int i=0; i<channelCount; i++) {
            float[] prev = lineCoords[i];
            lineCoords[i] = new float[hrzResolution * 4 + 4 + 2];
            lineCoords[i][0] = 0;
            lineCoords[i][1] = viewHeight / 2f;
            float[] prevSample = samples[i];
            samples[i] = new float[hrzResolution + 1];
            // Shrinking keeps the newest samples and their heights: from 1000 to 800, new index j
            // copies old index j + 200.
            if (this.hrzResolution > hrzResolution) {
                for (int j = 0; j < hrzResolution + 1; j++) {
                    lineCoords[i][j * 4 + 2] = (j + offset) * pixelsPerSample;
                    lineCoords[i][j * 4 + 3] = prev[(j + offset) * 4 + 3];
                    lineCoords[i][j * 4 + 4] = (j + offset) * pixelsPerSample;
                    lineCoords[i][j * 4 + 5] = prev[(j + offset) * 4 + 5];
                    samples[i][j] = prevSample[j + offset];
                }
            } else {
                // Growing pads the first offset + 1 slots with mid-height points and the oldest
                // sample value, so the padding adds no new extreme for computeBounds. The loop
                // below then writes the old window from slot offset to the end, overwriting slot
                // offset.
                for (int j = 0; j <= offset; j++) {
                    lineCoords[i][j * 4 + 2] = j * pixelsPerSample;
                    lineCoords[i][j * 4 + 3] = viewHeight / 2;
                    lineCoords[i][j * 4 + 4] = j * pixelsPerSample;
                    lineCoords[i][j * 4 + 5] = viewHeight / 2;
                    samples[i][j] = prevSample[0];
                }
                for (int j = 0; j < this.hrzResolution + 1; j++) {
                    lineCoords[i][(j + offset) * 4 + 2] = j * pixelsPerSample;
                    lineCoords[i][(j + offset) * 4 + 3] = prev[j * 4 + 3];
                    lineCoords[i][(j + offset) * 4 + 4] = j * pixelsPerSample;
                    lineCoords[i][(j + offset) * 4 + 5] = prev[j * 4 + 5];
                    samples[i][j + offset] = prevSample[j];
                }
            }
        }
        this.hrzResolution = hrzResolution;
        // Bounds are recomputed only after hrzResolution + 1 more samples, not at once.
        resets = hrzResolution;
        updateLayout();
    }

    public void setRecording(Boolean recording) {
        this.recording = recording;
        if (this.recording) {
            // Milliseconds truncated to int, matching getElapsedTime.
            recordStartTime = (int) (System.nanoTime() / 1000000);
        }
    }

    public void setRefreshRate(int refreshRate) {
        // Tick positions depend on refreshRate, so the layout is redone; checkAlarm uses the new
        // rate on its next call, and the rate must not be 0.
        this.refreshRate = refreshRate;
        updateLayout();
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
        // createChannelPaints also reads strokeWidth, so channels set up after this call get the
        // new width too.
        for (int i=0; i<channelCount; i++) {
            linePaints[i].setStrokeWidth(this.strokeWidth);
        }
    }
}
