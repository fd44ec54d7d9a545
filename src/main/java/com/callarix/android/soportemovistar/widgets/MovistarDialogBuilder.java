/*
 * Stores the dialog settings in fields and applies them only in create(), so the setters may be
 * called in any order and a repeated call keeps the last value. create() builds a fresh
 * MovistarDialog on every call, puts the positive settings on button1 and the negative ones on
 * button2. Anything left unset reaches the dialog as null, which hides that view.
 */
package com.callarix.android.soportemovistar.widgets;

import android.content.Context;
import android.content.DialogInterface;

import com.callarix.android.soportemovistar.es.R;

/**
 * Collects a MovistarDialog's title, message and buttons; create() builds the dialog.
 */
public class MovistarDialogBuilder {

	private Context mContext;
	private String mTitle;
	private String mMessage;
	private String mPositiveText;
	private String mNegativeText;
	private DialogInterface.OnClickListener mPositiveListener;
	private DialogInterface.OnClickListener mNegativeListener;

	public MovistarDialogBuilder(Context context) {
		mContext = context;
	}

	public MovistarDialogBuilder setTitle(String title) {
		mTitle = title;
		return this;
	}

	public MovistarDialogBuilder setMessage(String message) {
		mMessage = message;
		return this;
	}

	public MovistarDialogBuilder setPositiveButton(String text,
			DialogInterface.OnClickListener listener) {
		mPositiveText = text;
		mPositiveListener = listener;
		return this;
	}

	public MovistarDialogBuilder setNegativeButton(String text,
			DialogInterface.OnClickListener listener) {
		mNegativeText = text;
		mNegativeListener = listener;
		return this;
	}

	/**
	 * Builds the dialog but does not show it; the caller must call show().
	 */
	public MovistarDialog create() {
		MovistarDialog dialog = new MovistarDialog(mContext);
		dialog.setText(R.id.title, mTitle);
		dialog.setText(R.id.text, mMessage);
		dialog.setButton(R.id.button1, DialogInterface.BUTTON_POSITIVE, mPositiveText,
				mPositiveListener);
		dialog.setButton(R.id.button2, DialogInterface.BUTTON_NEGATIVE, mNegativeText,
				mNegativeListener);
		return dialog;
	}
}
