/*
 * Robolectric tests that open TextEditDialogFragment and RadioPickerDialogFragment through their
 * static showDialog calls, with Host as the activity that receives each dismissal through
 * DialogFragmentDismissedListener. Each test shows a dialog with request code 42 and finds it
 * again in shown() by the tag "42". It then taps a button or a list row and checks what reached
 * Host.results, where an empty list means nothing was reported. The main looper is idled after
 * each show and tap so that the posted dialog work runs before the assertions.
 */
package com.calririx.numbertrainer;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The two dialogs as public calls, each reporting to a host that records what it is told. */
@RunWith(RobolectricTestRunner.class)
public class DialogFragmentsTest {
  /**
   * Keeps every reported Intent in the order the dialogs report them. The assertion inside the
   * callback fails the test if any dialog reports a request code other than 42.
   */
  public static class Host extends AppCompatActivity implements DialogFragmentDismissedListener {
    final List<Intent> results = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
      // AppCompatActivity needs an AppCompat theme, and a theme only takes effect when it is set
      // before super.onCreate.
      setTheme(R.style.AppTheme);
      super.onCreate(savedInstanceState);
    }

    @Override
    public void onDialogFragmentDismissed(int requestCode, int resultCode, Intent data) {
      assertEquals(42, requestCode);
      results.add(data);
    }
  }

  Host host;

  @Before
  public void launchHost() {
    // setup() runs create, start, resume and visible, so the fragment manager can show dialogs at
    // once.
    host = Robolectric.buildActivity(Host.class).setup().get();
  }

  static void tap(View view) {
    view.performClick();
    // AlertDialog's button handler posts its dismiss to the main looper, so the looper must be
    // idled before the report reaches Host.results.
    shadowOf(getMainLooper()).idle();
  }

  AlertDialog shown() {
    // Idling first lets the fragment transaction from showDialog commit, so the fragment and its
    // dialog exist when the lookup runs.
    shadowOf(getMainLooper()).idle();
    return (AlertDialog) ((DialogFragment) host.getSupportFragmentManager()
        .findFragmentByTag("42")).getDialog();
  }

  @Test
  public void textEditorReportsEmptyInputAsNull() {
    TextEditDialogFragment.showDialog(42, "Start at", "", InputType.TYPE_CLASS_NUMBER,
        host.getSupportFragmentManager());
    tap(shown().getButton(Dialog.BUTTON_POSITIVE));
    assertEquals(1, host.results.size());
    assertTrue(host.results.get(0).hasExtra("new_value"));
    // The extra has to be present but null, so an empty field is not passed on as an empty string.
    assertNull(host.results.get(0).getStringExtra("new_value"));
  }

  @Test
  public void textEditorCancelReportsNothingAndClearKeepsTheDialogOpen() {
    TextEditDialogFragment.showDialog(42, "Start at", "12", InputType.TYPE_CLASS_NUMBER,
        host.getSupportFragmentManager());
    AlertDialog editor = shown();
    Button clear = editor.getButton(Dialog.BUTTON_NEUTRAL);
    assertTrue(clear.isShown() && clear.getText().toString().equals("Clear"));
    // Clear is the neutral button. Tapping it empties the field, and the dialog staying open shows
    // that its click does not dismiss.
    tap(clear);
    assertEquals("", ((EditText) editor.findViewById(R.id.textEditor)).getText().toString());
    assertTrue(editor.isShowing());
    tap(editor.getButton(Dialog.BUTTON_NEGATIVE));
    assertTrue(!editor.isShowing() && host.results.isEmpty());
  }

  @Test
  public void pickerReportsTheRowsIdOrElseItsPosition() {
    String[] choices = {"seven", "nine"};
    // The ids array runs parallel to choices, so row 1 stands for id 9 and the label "nine".
    RadioPickerDialogFragment.showDialog(42, "Pick", choices, new int[] {7, 9},
        host.getSupportFragmentManager());
    // No idle follows this click. The next shown() call idles, which delivers this report before
    // the second picker is looked up under the same tag.
    shown().getListView().performItemClick(null, 1, 1);
    // With null ids the picker reports the row's position instead, so the same row gives 1.
    RadioPickerDialogFragment.showDialog(42, "Pick", choices, null,
        host.getSupportFragmentManager());
    shown().getListView().performItemClick(null, 1, 1);
    assertEquals(9, host.results.get(0).getIntExtra("new_value_id", -1));
    assertEquals("nine", host.results.get(0).getStringExtra("new_value"));
    assertEquals(1, host.results.get(1).getIntExtra("new_value_id", -1));
  }

  @Test
  public void pickerCancelReportsNothing() {
    RadioPickerDialogFragment.showDialog(42, "Pick", new String[] {"one"}, null,
        host.getSupportFragmentManager());
    AlertDialog picker = shown();
    // In the picker the neutral button acts as cancel: it closes the dialog without a report.
    tap(picker.getButton(Dialog.BUTTON_NEUTRAL));
    assertTrue(!picker.isShowing() && host.results.isEmpty());
  }
}
