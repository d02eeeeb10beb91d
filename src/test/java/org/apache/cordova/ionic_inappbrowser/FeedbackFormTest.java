/*
 * Robolectric tests of the feedback form's Send path against the loopback stub servers. They cover
 * success with device info and a single delayed close, the screenshot upload and its recorded
 * address, server and connection errors, and each kind of reply the form must turn into an alert.
 * setUp gives every test a fresh bucket folder, stub and hosted activity, and tearDown stops the
 * stub. send and sendNothing tell a press that must alert from one that must do nothing.
 */
package org.apache.cordova.ionic_inappbrowser;

import static org.apache.cordova.ionic_inappbrowser.FeedbackExample.APP_ID;
import static org.apache.cordova.ionic_inappbrowser.FeedbackExample.DASH_TOKEN;
import static org.apache.cordova.ionic_inappbrowser.FeedbackExample.exec;
import static org.apache.cordova.ionic_inappbrowser.FeedbackExample.find;
import static org.apache.cordova.ionic_inappbrowser.FeedbackExample.form;
import static org.apache.cordova.ionic_inappbrowser.FeedbackExample.idleFor;
import static org.apache.cordova.ionic_inappbrowser.FeedbackExample.idleUntil;
import static org.apache.cordova.ionic_inappbrowser.FeedbackExample.pointAt;
import static org.apache.cordova.ionic_inappbrowser.FeedbackExample.startHost;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FeedbackFormTest {
  /**
   * JUnit makes and deletes a new folder for each test; the stub saves uploads there, so the
   * upload test can expect exactly one file.
   */
  @Rule
  public TemporaryFolder bucket = new TemporaryFolder();
  private IonicServersStub servers;
  private MainActivity activity;

  @Before
  public void setUp() throws Exception {
    servers = new IonicServersStub(bucket.getRoot(), DASH_TOKEN, APP_ID);
    pointAt(servers.url());
    activity = startHost();
  }

  @After
  public void tearDown() {
    servers.stop();
  }

  /**
   * "feedback" builds the form over the browser dialog, so "open" goes first; the token is the one
   * sent to the token exchange, so a wrong one tests the 401 path.
   */
  private FeedbackForm openForm(String dashToken) {
    exec(activity, "open", "[\"https://example.com/\", {}]");
    exec(activity, "feedback", "[\"" + dashToken + "\", \"" + APP_ID + "\"]");
    return form();
  }

  /** Types the text, presses Send and gives the message of the alert that shows. */
  private static String send(FeedbackForm form, String text) throws InterruptedException {
    // The alert from before the press is kept, so the wait ends only on a new alert and not on one
    // left by an earlier send.
    AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
    find(form, EditText.class).setText(text);
    find(form, Button.class).performClick();
    idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
    return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
  }

  /** Types the text and presses Send, which must show nothing: no spinner, no alert. */
  private static void sendNothing(FeedbackForm form, String text) throws InterruptedException {
    AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
    find(form, EditText.class).setText(text);
    find(form, Button.class).performClick();
    // Checked right after the click: a send that must do nothing may not even show the spinner.
    assertFalse(find(form, ProgressBar.class).isShown());
    // A real 300 ms gives any background request time to answer, then idleFor(0) delivers anything
    // it posted, so a stray alert fails the identity check.
    Thread.sleep(300);
    idleFor(0);
    assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
  }

  @Test
  public void sendSubmitsTheTextWithDeviceInfoAndClosesTheFormOnce() throws Exception {
    FeedbackForm form = openForm(DASH_TOKEN);
    Dialog formDialog = ShadowDialog.getLatestDialog();
    // Empty text sends nothing and reaches no server.
    sendNothing(form, "");
    assertTrue(servers.feedback.isEmpty());

    assertEquals("Feedback submitted successfully", send(form, "The page looks great."));
    // Only one record exists at this point, so the first value is the one just sent.
    JsonObject record = servers.feedback.values().iterator().next();
    assertEquals(APP_ID, record.get("app_id").getAsString());
    assertEquals("The page looks great.", record.get("description").getAsString());
    assertEquals("Android", record.getAsJsonObject("device_info").get("platform").getAsString());
    // The form always reports platform Android and view_version 1.0.0 in device_info.
    assertEquals("1.0.0", record.getAsJsonObject("device_info").get("view_version").getAsString());
    // With the box unchecked no screenshot is uploaded or recorded.
    assertFalse(record.has("screenshot"));
    // The form is still up 1.5 s after the success alert and gone by 3 s, so its close waits some
    // time between the two.
    idleFor(1500);
    assertTrue(formDialog.isShowing());
    idleFor(1500);
    assertFalse(formDialog.isShowing());

    // Once the form has closed, another Send does nothing, so the stub still holds one record.
    sendNothing(form, "Once more.");
    assertEquals(1, servers.feedback.size());
  }

  @Test
  public void sendWithScreenshotUploadsItAndRecordsItsAddress() throws Exception {
    FeedbackForm form = openForm(DASH_TOKEN);
    find(form, CheckBox.class).setChecked(true);
    assertEquals("Feedback submitted successfully", send(form, "See the picture."));
    JsonObject record = servers.feedback.values().iterator().next();
    // The success alert comes before the upload ends; the address is patched into the record
    // afterwards, hence this wait.
    idleUntil(() -> record.has("screenshot"));
    File[] saved = bucket.getRoot().listFiles();
    assertEquals(1, saved.length);
    byte[] jpeg = Files.readAllBytes(saved[0].toPath());
    // Every JPEG file begins with the bytes FF D8, so this checks the saved upload is a JPEG.
    assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xD8}, Arrays.copyOf(jpeg, 2));
    // The address is the bucket URL plus the object key the stub issued, which is also the saved
    // file's name.
    assertEquals(servers.bucketUrl() + saved[0].getName(), record.get("screenshot").getAsString());
  }

  @Test
  public void errorsShowTheServersMessageAndTheFormSendsAgain() throws Exception {
    FeedbackForm form = openForm("wrong-token");
    Dialog formDialog = ShadowDialog.getLatestDialog();
    // The 401 body's nested error message is shown after the status.
    assertEquals("Status: 401\nError: Invalid dashboard token or app.", send(form, "Hello"));
    // After an error the form stays open past the 3 s in which a success would have closed it, so
    // the user can send again.
    idleFor(2500);
    assertTrue(formDialog.isShowing());

    int closedPort;
    // Binding port 0 and closing the socket yields a port that is most likely unused, so the next
    // request cannot connect.
    try (ServerSocket socket = new ServerSocket(0)) {
      closedPort = socket.getLocalPort();
    }
    // Moving the properties after the form opened still changes where it sends, which shows the
    // URLs are read at send time.
    pointAt("http://127.0.0.1:" + closedPort + "/");
    assertEquals("No Connection.", send(form, "Hello again"));
    assertTrue(servers.feedback.isEmpty());
  }

  @Test
  public void otherServerAnswersShowTheirMessageOrAFixedOne() throws Exception {
    // Each row holds a status, a body and the expected alert. An error or detail member is shown
    // after the status, while a 200 lacking the expected members and non-JSON bodies get fixed
    // messages.
    String[][] cases = {
        {"400", "{\"error\": \"Bad app.\"}", "Status: 400\nError: Bad app."},
        {"403", "{\"detail\": \"Forbidden.\"}", "Status: 403\nError: Forbidden."},
        {"200", "{}", "Invalid response from Ionic server."},
        {"500", "<html>", "Unknown Error."},
        {"502", "<html><body>Bad Gateway</body></html>", "Unknown Error."},
        {"200", "{\"token\": \"t\", \"data\": {\"id\": \"1\"}}", "Feedback submitted successfully"},
    };
    // Written before each send and read by the handler on the server's thread.
    String[] answer = new String[2];
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    // Every path gets the current row's reply, so the last row's body carries both a token and a
    // data record to satisfy each step of a successful send.
    server.createContext("/", exchange -> {
      byte[] body = answer[1].getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(Integer.parseInt(answer[0]), body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
    pointAt("http://127.0.0.1:" + server.getAddress().getPort() + "/");
    FeedbackForm form = openForm(DASH_TOKEN);
    // With the box on, every row also exercises the screenshot path against these replies.
    find(form, CheckBox.class).setChecked(true);
    Throwable[] crash = new Throwable[1];
    Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
    // Exceptions on background threads are collected here instead of being lost; any one fails the
    // test.
    Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
    for (String[] c : cases) {
      answer[0] = c[0];
      answer[1] = c[1];
      assertEquals(c[2], send(form, "Hello"));
    }
    // Gives work still running after the last alert time to fail before the handler is restored.
    Thread.sleep(500);
    Thread.setDefaultUncaughtExceptionHandler(handler);
    assertNull(crash[0]);
    server.stop(0);
  }
}
