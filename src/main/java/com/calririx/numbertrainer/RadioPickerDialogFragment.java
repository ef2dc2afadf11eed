/*
 * Shows a titled list of choices and reports the tapped one to the host through
 * DialogFragmentDismissedListener. showDialog packs the request code, title, choices and optional
 * ids into the fragment arguments. onAttach takes the host as the listener. onCreateDialog reads
 * the arrays back into fields before building the list. A tap fills an Intent with the position,
 * label and id, then calls the listener with RESULT_OK under the original request code.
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
import android.support.v7.app.AppCompatDialog;

public class RadioPickerDialogFragment extends DialogFragment {

    String[] choices;
    int[] choiceIds;
    DialogFragmentDismissedListener listener;

    public static void showDialog(int requestCode, String title, String[] choices, int[] choiceIds, FragmentManager fm) {
        RadioPickerDialogFragment f = new RadioPickerDialogFragment();
        Bundle b = new Bundle();
        b.putInt("requestCode", requestCode);
        b.putString("title", title);
        b.putStringArray("choices", choices);
        // Without supplied ids, a zero array of the same length is stored, and the idsSupplied
        // flag tells the click handler to report positions instead.
        b.putIntArray("choiceIds", choiceIds != null ? choiceIds : new int[choices.length]);
        b.putBoolean("idsSupplied", choiceIds != null);
        f.setArguments(b);
        try {
            f.show(fm, "" + requestCode);
        } catch (Throwable e) {}
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement the listener, or this cast throws ClassCastException.
        listener = (DialogFragmentDismissedListener) context;
    }

    @Override
    public AppCompatDialog onCreateDialog(Bundle savedInstanceState) {
        choices = getArguments().getStringArray("choices");
        choiceIds = getArguments().getIntArray("choiceIds");
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        b.setTitle(getArguments().getString("title"));
        b.setItems(choices, positiveListener);
        b.setNeutralButton(android.R.string.cancel, null);
        return b.create();
    }

    DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int position) {
            Intent result = new Intent();
            result.putExtra("new_value_position", position);
            result.putExtra("new_value", choices[position]);
            // For choices A, B with no ids, tapping B sends position 1 as the id.
            result.putExtra("new_value_id", getArguments().getBoolean("idsSupplied") ? choiceIds[position] : position);
            listener.onDialogFragmentDismissed(getArguments().getInt("requestCode"), Activity.RESULT_OK, result);
            dialog.dismiss();
        }
    };
}
