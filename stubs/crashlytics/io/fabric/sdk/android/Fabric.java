// Stand-in for the crash-reporting SDK, which no registry serves. Nothing is reported anywhere:
// starting it with its kits does nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
  public static void with(Context context, Kit... kits) {
  }
}
