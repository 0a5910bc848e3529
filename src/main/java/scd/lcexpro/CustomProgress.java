/*
 * Shows a dimmed, untitled panel-style dialog whose content is the custom_progress_view layout,
 * inflated once in the constructor so the caller can reach its views before the dialog is shown.
 */
package scd.lcexpro;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public class CustomProgress extends Dialog {

    private final View mView;

    public CustomProgress(Context context) {
        super(context, android.R.style.Theme_Panel);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mView = inflater.inflate(R.layout.custom_progress_view, null);

        // The window feature must be requested before any content is added, so this runs here,
        // before onCreate sets the content view.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Dims whatever is behind the dialog to half brightness; the dim amount takes effect only
        // together with FLAG_DIM_BEHIND.
        getWindow().getAttributes().dimAmount = 0.5f;
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(mView);
        super.onCreate(savedInstanceState);
    }

    public View getRootView() {
        return mView;
    }

    public void setMessage(CharSequence text) {
        // Looks up the message view on every call and does nothing if the layout has no view with
        // that id.
        TextView tv = mView.findViewById(R.id.message);
        if (tv != null) {
            tv.setText(text);
        }
    }
}
