/*
 * Robolectric tests of the browser dialog. They check that "open" shows the WebView at the URL
 * with JavaScript on, and that back walks WebView history or closes the dialog depending on the
 * hardwareback option. They also check that the feedback form opens as a separate dialog over the
 * browser and closes once by its close button or the back key. History is made with ShadowWebView
 * entries, so it exists without any page being loaded.
 */
package org.apache.cordova.ionic_inappbrowser;

import static org.apache.cordova.ionic_inappbrowser.FeedbackExample.exec;
import static org.apache.cordova.ionic_inappbrowser.FeedbackExample.find;
import static org.apache.cordova.ionic_inappbrowser.FeedbackExample.form;
import static org.apache.cordova.ionic_inappbrowser.FeedbackExample.idleFor;
import static org.apache.cordova.ionic_inappbrowser.FeedbackExample.startHost;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.animation.Animation;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class IonicInAppBrowserTest {
  private MainActivity activity;

  @Before
  public void setUp() {
    activity = startHost();
  }

  private IonicInAppBrowserDialog open(String options) {
    // options is text placed after the URL inside the JSON array: "" sends no options and ", {}"
    // sends an empty object.
    exec(activity, "open", "[\"https://example.com/\"" + options + "]");
    return (IonicInAppBrowserDialog) ShadowDialog.getLatestDialog();
  }

  /** Opens the browser, and the user follows a link from the page that was opened. */
  private IonicInAppBrowserDialog openAndFollowLink(String options) {
    IonicInAppBrowserDialog browser = open(options);
    // Two entries give the shadow a page to go back to, so canGoBack is true.
    shadowOf(webView(browser)).pushEntryToHistory("https://example.com/");
    shadowOf(webView(browser)).pushEntryToHistory("https://example.com/page");
    return browser;
  }

  private static WebView webView(Dialog dialog) {
    return find(dialog.getWindow().getDecorView(), WebView.class);
  }

  @Test
  public void opensTheBrowserAtTheUrl() {
    IonicInAppBrowserDialog browser = open("");
    assertTrue(browser.isShowing());
    assertEquals("https://example.com/", webView(browser).getUrl());
    assertTrue(webView(browser).getSettings().getJavaScriptEnabled());
  }

  @Test
  public void backGoesBackInHistoryThenClosesTheBrowser() {
    IonicInAppBrowserDialog browser = openAndFollowLink(", {}");
    // First back with history: goBack is called once and the dialog stays open.
    browser.onBackPressed();
    assertTrue(browser.isShowing());
    assertEquals(1, shadowOf(webView(browser)).getGoBackInvocations());
    // After that goBack there is nothing earlier, so this back closes the dialog; idleFor(0) runs
    // anything the close posted.
    browser.onBackPressed();
    idleFor(0);
    assertFalse(browser.isShowing());
  }

  @Test
  public void backClosesTheBrowserWhenHardwareBackIsOffOrThereIsNoBrowser() {
    IonicInAppBrowserDialog browser = openAndFollowLink(", {\"hardwareback\": false}");
    browser.onBackPressed();
    idleFor(0);
    assertFalse(browser.isShowing());
    assertEquals(0, shadowOf(webView(browser)).getGoBackInvocations());

    // This dialog is never given the plug-in through setInAppBrowser, yet back still closes it.
    IonicInAppBrowserDialog alone = new IonicInAppBrowserDialog(activity, android.R.style.Theme_NoTitleBar);
    alone.show();
    alone.onBackPressed();
    assertFalse(alone.isShowing());
  }

  @Test
  public void feedbackFormOpensOverTheBrowserAndTheCloseButtonClosesIt() {
    IonicInAppBrowserDialog browser = open("");
    exec(activity, "feedback", "[\"token\", \"app\"]");
    Dialog formDialog = ShadowDialog.getLatestDialog();
    // The form gets its own dialog instead of replacing the browser's content.
    assertNotSame(browser, formDialog);
    assertTrue(formDialog.isShowing());
    FeedbackForm form = form();
    idleFor(500);
    // A double press must still close only the form, while the browser dialog below stays open.
    form.findViewById(5).performClick();
    form.findViewById(5).performClick();
    idleFor(1000);
    assertFalse(formDialog.isShowing());
    assertTrue(browser.isShowing());
  }

  @Test
  public void backKeyClosesTheFeedbackFormOnce() {
    open("");
    exec(activity, "feedback", "[\"token\", \"app\"]");
    Dialog formDialog = ShadowDialog.getLatestDialog();
    FeedbackForm form = form();
    idleFor(500);
    // Animations are compared by identity to tell whether a back press started a new one.
    Animation slideUp = form.getAnimation();
    pressBack(formDialog);
    Animation slideDown = form.getAnimation();
    // The first back starts a new animation.
    assertNotSame(slideUp, slideDown);
    pressBack(formDialog);
    // The second back starts none, so a back press during closing is ignored.
    assertSame(slideDown, form.getAnimation());
    // The dialog is dismissed only after the animation time passes.
    assertTrue(formDialog.isShowing());
    idleFor(1000);
    assertFalse(formDialog.isShowing());
  }

  /**
   * Both down and up are sent, as with a real key press, because Dialog handles back on key up
   * after tracking the down.
   */
  private static void pressBack(Dialog dialog) {
    dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
  }
}
