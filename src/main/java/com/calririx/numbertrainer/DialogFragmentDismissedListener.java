/*
 * Callback that hands a dialog's request code, result code and data to its host.
 */
package com.calririx.numbertrainer;

import android.content.Intent;

public interface DialogFragmentDismissedListener {
    void onDialogFragmentDismissed(int requestCode, int resultCode, Intent data);
}
