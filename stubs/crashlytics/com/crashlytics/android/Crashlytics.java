// Stand-in for the crash-reporting SDK, which no registry serves: its log lines go to the
// device log.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
  public static void log(int priority, String tag, String msg) {
    Log.println(priority, tag, msg);
  }
}
