/*
 * A single-button message dialog. Its constructor inflates the layout, looks up the icon, message
 * and button views and shows the dialog at once, so callers fill it in through the setters after
 * it is already visible.
 */
package work.recon.datalogger;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/** Dialog with a title, an icon, a message and one button. Shows itself when created. */
public class MessageDialog extends Dialog {

    private final ImageView iconView;
    private final TextView messageView;
    private final Button button;

    public MessageDialog(Context context) {
        super(context);
        setContentView(R.layout.message_dialog);
        iconView = findViewById(R.id.message_icon);
        messageView = findViewById(R.id.message_text);
        button = findViewById(R.id.message_button);
        show();
    }

    /** Only button 0 exists. */
    public void setButton(int which, CharSequence text, View.OnClickListener listener) {
        // The which argument is not read, so any value configures the same button. A later call
        // replaces the earlier text and listener.
        button.setText(text);
        button.setOnClickListener(listener);
    }

    public void setMessage(CharSequence message) {
        messageView.setText(message);
    }

    public void setIcon(int resId) {
        iconView.setImageResource(resId);
    }
}
