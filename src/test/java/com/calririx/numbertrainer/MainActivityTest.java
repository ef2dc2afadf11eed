package com.calririx.numbertrainer;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void firstLaunchShowsTitleNumberAndRange() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertEquals("Number Trainer Free Edition", activity.getSupportActionBar().getTitle());
    assertEquals("1", text(activity, R.id.txtNumber));
    assertEquals("1", text(activity, R.id.txtStartAt));
    assertEquals("10", text(activity, R.id.txtStopAt));
  }

  static String text(MainActivity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }
}
