/*
 * Shows a single-field text editor and reports the entered text to the host through
 * DialogFragmentDismissedListener. showDialog stores the title, initial text, request code and
 * input type in the arguments. onCreateDialog inflates the editor and builds the dialog, keeping
 * both in fields that the button handlers and onStart use. OK sends the text with RESULT_OK,
 * Cancel closes without calling the listener, and Clear empties the field while leaving the dialog
 * open.
 */
package com.calririx.numbertrainer;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

public class TextEditDialogFragment extends DialogFragment {

    AlertDialog compatDialog;
    EditText textEdit;
    DialogFragmentDismissedListener listener;

    public static void showDialog(int requestCode, String title, String initialText, int inputType, FragmentManager fm) {
        TextEditDialogFragment f = new TextEditDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("initialText", initialText);
        args.putInt("requestCode", requestCode);
        args.putInt("inputType", inputType);
        f.setArguments(args);
        try {
            f.show(fm, "" + requestCode);
        } catch (Throwable e) {}
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement the listener, or this cast throws ClassCastException.
        listener = (DialogFragmentDismissedListener)context;
    }

    @Override
    public AlertDialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View layout = inflater.inflate(R.layout.dialog_text_editor, null);
        textEdit = layout.findViewById(R.id.textEditor);
        textEdit.setText(getArguments().getString("initialText"));
        // The TYPE_CLASS_TEXT fallback applies only when the arguments lack an input type, which
        // showDialog always supplies.
        textEdit.setInputType(getArguments().getInt("inputType", InputType.TYPE_CLASS_TEXT));
        // Places the cursor after the initial text so typing appends to it.
        textEdit.setSelection(textEdit.getText().length());
        compatDialog = new AlertDialog.Builder(getActivity())
            .setView(layout)
            .setTitle(getArguments().getString("title"))
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    String newText = textEdit.getText().toString();
                    // An empty field is reported as a null new_value rather than an empty string.
                    if (newText.length() ==  0)
                        newText = null;
                    Intent result = new Intent();
                    result.putExtra("new_value", newText);
                    listener.onDialogFragmentDismissed(getArguments().getInt("requestCode"), Activity.RESULT_OK, result);
                }})
            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Cancelling closes the dialog without any result reaching the listener.
                    compatDialog.cancel();
                }})
            .setNeutralButton("Clear", null)
            .create();
        layout.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // When the editor layout gains focus, the soft keyboard is asked to stay visible.
                if (hasFocus)
                    compatDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });
        // Resizes the dialog window when the soft keyboard appears, so the keyboard does not cover
        // the content.
        compatDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        return compatDialog;
    }

    @Override
    public void onStart()
    {
        // The neutral button exists only after the dialog has been shown, which super.onStart
        // triggers, so the button lookup must follow this call.
        super.onStart();
        // override neutral button onClick to avoid automatic dismiss
        compatDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empties the field while the dialog stays open.
                textEdit.setText(null);
            }
        });
    }
}
