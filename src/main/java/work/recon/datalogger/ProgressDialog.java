/*
 * A progress dialog that shows itself on construction. The caller sets the maximum, advances the
 * bar with setProgress or incrementProgress, and wires the cancel button to whatever stops the
 * work.
 */
package work.recon.datalogger;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

/** Dialog with a title, a horizontal progress bar and a cancel button. Shows itself when created. */
public class ProgressDialog extends Dialog {

    private final ProgressBar progressBar;
    private final Button cancelButton;

    public ProgressDialog(Context context) {
        super(context);
        setContentView(R.layout.progress_dialog);
        // Back presses and outside touches no longer close it. It closes only when code dismisses
        // it, for instance from the cancel button's listener.
        setCancelable(false);
        progressBar = findViewById(R.id.progress_bar);
        cancelButton = findViewById(R.id.progress_cancel);
        show();
    }

    public void setCancelButton(CharSequence text, View.OnClickListener listener) {
        cancelButton.setText(text);
        cancelButton.setOnClickListener(listener);
    }

    public void setMax(int max) {
        progressBar.setMax(max);
    }

    public void setProgress(int progress) {
        progressBar.setProgress(progress);
    }

    public void incrementProgress() {
        // Adds one step, and the ProgressBar keeps the value between 0 and its max.
        progressBar.incrementProgressBy(1);
    }
}
