/*
 * A Dialog without a window title whose content is one layout; MovistarDialogBuilder fills its
 * title, message and two buttons by view id after construction. Passing null text hides a view, so
 * an absent title, message or button leaves no gap. Each button click passes this dialog and its
 * DialogInterface which value to the caller's listener.
 */
package com.callarix.android.soportemovistar.widgets;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.callarix.android.soportemovistar.es.R;

/**
 * The app's own dialog, drawn from R.layout.dialog_layout: a title, a message and up to two
 * buttons. Built by MovistarDialogBuilder.
 */
public class MovistarDialog extends Dialog {

	public MovistarDialog(Context context) {
		super(context);
		// requestWindowFeature has to come before setContentView; Android throws if a window
		// feature is requested after content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_layout);
	}

	/**
	 * Shows the text, or hides the view when there is none.
	 */
	void setText(int viewId, String text) {
		TextView view = (TextView) findViewById(viewId);
		view.setText(text);
		view.setVisibility(text == null ? View.GONE : View.VISIBLE);
	}

	/**
	 * A click hands this dialog and which to the listener. A button with no text is hidden.
	 */
	void setButton(int viewId, final int which, String text,
			final DialogInterface.OnClickListener listener) {
		setText(viewId, text);
		Button button = (Button) findViewById(viewId);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A null listener makes the button do nothing, and the click never dismisses the
				// dialog by itself: closing it is left to the listener.
				if (listener != null) {
					listener.onClick(MovistarDialog.this, which);
				}
			}
		});
	}
}
