package com.callarix.android.soportemovistar.es.utils;

import android.app.AlertDialog;
import android.widget.Button;

import com.callarix.android.soportemovistar.es.R;

/**
 * Applies the custom button background to the positive and negative
 * buttons of a dialog, when dialog customization is enabled.
 */
public class DialogUtils {


    /**
     * The buttons are looked up by the platform ids button1 (positive) and button2 (negative).
     * They may be absent, for instance before the dialog is shown, so each one is null-checked.
     */
    public static void customizeAlertDialog(AlertDialog alertDialog) {
        if(alertDialog.getContext().getResources().getBoolean(R.bool.customizeDialogs)) {

            Button okbutton = (Button) alertDialog.findViewById(android.R.id.button1);
            if(okbutton!=null){
                okbutton.setBackgroundResource(R.drawable.btn_selector);
            }
            Button cancelButton = (Button) alertDialog.findViewById(android.R.id.button2);
            if(cancelButton!=null){
                cancelButton.setBackgroundResource(R.drawable.btn_selector);
            }

        }
    }
}
