/*
 * Drives the whole feedback flow in one Robolectric run and prints what it sees, and holds the
 * static helpers the other tests import. Control runs from the stub servers, through pointAt into
 * the feedback.* system properties, then into a hosted MainActivity whose plug-in manager is
 * called with "open" and then "feedback". The form is taken from the newest dialog, and its
 * widgets are found by type and driven. The system properties token, appId, text and screenshot
 * replace the defaults, so one run can try a wrong token or the screenshot path.
 */
package org.apache.cordova.ionic_inappbrowser;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The start: does what the host app and its page do. It starts the stand-in feedback servers, a
 * Cordova activity, opens the in-app browser and the feedback form through the plug-in, types the
 * text, presses Send and prints what shows. Run it with `mvn test -Dtest=FeedbackExample`.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackExample {
  static final String DASH_TOKEN = "dash-token";
  static final String APP_ID = "app-1";

  @Test
  public void run() throws Exception {
    File bucket = Files.createTempDirectory("bucket").toFile();
    // The stub grants view tokens for DASH_TOKEN on APP_ID only, so a token or appId property that
    // differs ends in a 401 alert.
    IonicServersStub servers = new IonicServersStub(bucket, DASH_TOKEN, APP_ID);
    pointAt(servers.url());
    MainActivity activity = startHost();

    exec(activity, "open", "[\"https://example.com/\", {}]");
    // The latest dialog is the browser here because "open" ran last; find walks its window's view
    // tree to the WebView.
    System.out.println("Browser shows " + find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class).getUrl());
    exec(activity, "feedback", "[\"" + System.getProperty("token", DASH_TOKEN) + "\", \""
        + System.getProperty("appId", APP_ID) + "\"]");
    // Read right after "feedback", before anything else opens a dialog, so this is the form's
    // dialog.
    Dialog formDialog = ShadowDialog.getLatestDialog();
    FeedbackForm form = form();
    System.out.println("Feedback form shows: " + formDialog.isShowing());

    // Boolean.getBoolean is true only when the property holds the text "true", so the screenshot
    // box stays off by default.
    boolean screenshot = Boolean.getBoolean("screenshot");
    find(form, EditText.class).setText(System.getProperty("text", "The page looks great."));
    find(form, CheckBox.class).setChecked(screenshot);
    find(form, Button.class).performClick();
    // The reply comes from real HTTP on other threads, so the looper is pumped in real time until
    // an alert exists.
    idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    System.out.println("Alert: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    if (screenshot) {
      // The record is stored first and its screenshot address is patched in later, so that member
      // needs its own wait.
      idleUntil(() -> servers.feedback.values().stream().anyMatch(record -> record.has("screenshot")));
    }
    // 2.5 s of looper time covers the form's delayed close: FeedbackFormTest sees it still open at
    // 1.5 s and gone by 3 s after a success.
    idleFor(2500);
    System.out.println("Feedback form shows: " + formDialog.isShowing());
    servers.stop();
  }

  /** The setting that points the form at the feedback servers. */
  static void pointAt(String url) {
    System.setProperty("feedback.dash.url", url);
    System.setProperty("feedback.apps.url", url);
  }

  static MainActivity startHost() {
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  /** Calls the plug-in as the page's JavaScript bridge does. */
  static void exec(MainActivity activity, String action, String args) {
    activity.exec("IonicInAppBrowser", action, args);
    // Running the main looper's pending tasks lets work posted by the plug-in finish before the
    // caller looks for dialogs.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The feedback form on the newest dialog. */
  static FeedbackForm form() {
    Dialog dialog = ShadowDialog.getLatestDialog();
    // The form is the first child of the dialog's content frame, the view given to setContentView;
    // the cast throws if another view sits there.
    return (FeedbackForm) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
  }

  /**
   * Depth-first search in child order that checks the view itself first and returns the first
   * match, or null when none exists. With several views of one type, only the first is ever found.
   */
  static <T extends View> T find(View view, Class<T> type) {
    if (type.isInstance(view)) {
      return type.cast(view);
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        T found = find(((ViewGroup) view).getChildAt(i), type);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /** Runs the main looper while waiting, for at most 10 s, until the condition holds. */
  static void idleUntil(BooleanSupplier condition) throws InterruptedException {
    // Each round sleeps 10 ms of real time and then runs due main-looper tasks. The real sleep
    // matters because replies arrive from other threads, while idle() only runs what is already
    // queued.
    for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    // Checked once more, so a condition that became true on the last pass still passes.
    assertTrue("Timed out waiting", condition.getAsBoolean());
  }

  static void idleFor(long millis) {
    // Advances Robolectric's paused main-looper clock and runs the tasks due in that span without
    // waiting in real time; idleFor(0) runs only what is due now.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }
}
