/*
 * Edits an integer setting with a seek bar in a dialog. The bar's progress runs from 0 to maxValue
 * - minValue and is shifted by minValue for display and storage. Progress is snapped down to a
 * multiple of stepSize, and the value reaches the change listener and storage only when the dialog
 * closes with a positive result.
 */
package work.recon.datalogger;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

public final class SeekBarPreference extends DialogPreference
        implements SeekBar.OnSeekBarChangeListener {

    private SeekBar seekBar;
    private TextView valueView;

    private final int maxValue;
    private final int minValue;

    private final int stepSize;
    private final int defaultValue;
    private int currentValue;

    public SeekBarPreference(Context context, int minValue, int maxValue,
                             int stepSize, int defaultValue) {

        super(context);
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.stepSize = stepSize;
        this.defaultValue = defaultValue;
        this.currentValue = defaultValue;
        // We should set the dialog layout
        setDialogLayoutResource(R.layout.slider_dialog);
    }

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Bounds and step come from the app's own attribute namespace, while the default comes
        // from the android namespace.
        minValue = attrs.getAttributeIntValue(
                "http://schemas.android.com/apk/res/work.recon.datalogger", "minValue", 0);

        maxValue = attrs.getAttributeIntValue(
                "http://schemas.android.com/apk/res/work.recon.datalogger", "maxValue", 100);

        stepSize = attrs.getAttributeIntValue(
                "http://schemas.android.com/apk/res/work.recon.datalogger", "stepSize", 1);

        defaultValue = attrs.getAttributeIntValue(
                "http://schemas.android.com/apk/res/android", "defaultValue", 50);

        setDialogLayoutResource(R.layout.slider_dialog);
    }

    @Override
    protected void onBindDialogView(View view) {
        // The stored value is reloaded each time the dialog opens, so a value dragged in a
        // cancelled dialog is not kept.
        currentValue = getPersistedInt(defaultValue);

        seekBar = view.findViewById(R.id.seek_bar);
        seekBar.setMax(maxValue - minValue);
        seekBar.setProgress(currentValue - minValue);
        seekBar.setOnSeekBarChangeListener(this);

        valueView = view.findViewById(R.id.current_value);
        valueView.setText(Integer.toString(currentValue));

        super.onBindDialogView(view);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (!positiveResult)
            return;

        callChangeListener(currentValue);
        if (shouldPersist())
            persistInt(currentValue);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Steps count from minValue. Snapping calls setProgress, which calls this listener again
        // with the snapped progress, and that second call updates the value: with min 10 and step
        // 5, progress 13 becomes 10 and shows as 20.
        if (progress % stepSize > 0) {
            int steps = progress / stepSize;
            this.seekBar.setProgress(steps * stepSize);
        } else {
            currentValue = minValue + progress;
            valueView.setText(Integer.toString(currentValue));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // not used
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // not used
    }
}
