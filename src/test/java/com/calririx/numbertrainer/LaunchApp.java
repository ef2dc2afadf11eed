package com.calririx.numbertrainer;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/**
 * The start: does the host's part and no more. Launches MainActivity as the launcher does, lets
 * the main looper run, and saves a picture of the activity's window, with any dialog open on it,
 * to target/main-activity.png.
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {
  @Test
  public void launch() throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    shadowOf(getMainLooper()).idle();
    View window = activity.getWindow().getDecorView();
    Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(),
        Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(picture);
    window.draw(canvas);
    // A dialog open on the first launch (the language picker) has a window of its own: draw it on
    // top, in the middle, as the user sees it.
    Dialog dialog = ShadowDialog.getLatestDialog();
    if (dialog != null && dialog.isShowing()) {
      View dialogWindow = dialog.getWindow().getDecorView();
      canvas.drawColor(0x99000000);
      canvas.translate((window.getWidth() - dialogWindow.getWidth()) / 2f,
          (window.getHeight() - dialogWindow.getHeight()) / 2f);
      dialogWindow.draw(canvas);
    }
    File file = new File("target/main-activity.png");
    try (FileOutputStream out = new FileOutputStream(file)) {
      picture.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Saved " + file.getAbsolutePath());
  }
}
