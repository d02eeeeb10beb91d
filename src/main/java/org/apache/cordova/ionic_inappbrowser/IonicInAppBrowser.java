/*
 * Entry point the Cordova host calls by action name. "open" builds a full-screen dialog holding a
 * new WebView with JavaScript on at the given URL, and "feedback" builds a FeedbackForm over
 * whichever dialog "open" made last. The dialog and WebView are created on the UI thread and kept
 * in fields. The dialog is handed this plug-in so it can later ask hardwareBack and canGoBack,
 * call goBack and closeDialog, all of which need "open" to have run first.
 */
package org.apache.cordova.ionic_inappbrowser;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The plug-in that the Cordova host calls: "open" shows a page in a full-screen browser dialog,
 * "feedback" opens the feedback form over it.
 */
public class IonicInAppBrowser extends CordovaPlugin {
  private IonicInAppBrowserDialog dialog;
  private WebView inAppWebView;
  private boolean hardwareBack = true;

  @Override
  public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
    if (action.equals("open")) {
      final String url = args.getString(0);
      JSONObject options = args.optJSONObject(1);
      // A missing options object or a missing "hardwareback" key both leave this true; only an
      // explicit false turns it off. It is set on the calling thread, before the UI work below
      // runs.
      hardwareBack = options == null || options.optBoolean("hardwareback", true);
      cordova.getActivity().runOnUiThread(() -> {
        dialog = new IonicInAppBrowserDialog(cordova.getActivity(), android.R.style.Theme_NoTitleBar_Fullscreen);
        dialog.setInAppBrowser(this);
        inAppWebView = new WebView(cordova.getActivity());
        inAppWebView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient makes followed links load inside this WebView rather than being
        // handed to another app.
        inAppWebView.setWebViewClient(new WebViewClient());
        inAppWebView.loadUrl(url);
        dialog.setContentView(inAppWebView);
        dialog.show();
        callbackContext.success();
      });
      // true only says the action was accepted; the dialog is built later on the UI thread.
      return true;
    } else if (action.equals("feedback")) {
      final String dashAuthToken = args.getString(0);
      final String appId = args.getString(1);
      cordova.getActivity().runOnUiThread(() -> new FeedbackForm(cordova.getActivity(), dialog, dashAuthToken, appId));
      return true;
    }
    // Any other action returns false, telling Cordova this plug-in does not handle it.
    return false;
  }

  public boolean hardwareBack() {
    return hardwareBack;
  }

  public boolean canGoBack() {
    return inAppWebView.canGoBack();
  }

  public void goBack() {
    inAppWebView.goBack();
  }

  public void closeDialog() {
    // Posted to the UI thread so any thread may call it; it dismisses the dialog kept by the
    // latest "open".
    cordova.getActivity().runOnUiThread(() -> dialog.dismiss());
  }
}
