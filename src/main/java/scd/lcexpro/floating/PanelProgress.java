/*
 * A panel-themed dialog with no title that dims the screen behind it by half and shows an inflated
 * progress layout. The view is inflated in the constructor, so setMessage works before show;
 * onCreate only installs it as the content.
 */
package scd.lcexpro.floating;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import scd.lcexpro.R;

public class PanelProgress extends Dialog {
	private final View mView;
	private TextView mMessageView;
	private final Context mContext;
	private CharSequence mMessage;

	public PanelProgress(Context context) {
		super(context, android.R.style.Theme_Panel);
		mContext = context;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent, so the layout's own root layout params are not applied.
		mView = inflater.inflate(R.layout.panel_progress_layout, null);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.dimAmount = 0.5f;
		window.setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(mView);
		super.onCreate(savedInstanceState);
	}

	public View getRootView() {
		return mView;
	}

	/**
	 * Looks the view up on each call and silently skips layouts with no message view.
	 */
	public void setMessage(CharSequence message) {
		mMessage = message;
		mMessageView = mView.findViewById(R.id.message);
		if (mMessageView != null) {
			mMessageView.setText(mMessage);
		}
	}
}
