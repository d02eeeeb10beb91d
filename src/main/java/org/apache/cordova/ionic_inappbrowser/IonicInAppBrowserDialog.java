/*
 * Dialog that hands the back key to an attached browser, or simply dismisses itself when none is
 * set.
 */
package org.apache.cordova.ionic_inappbrowser;

import android.app.Dialog;
import android.content.Context;

public class IonicInAppBrowserDialog extends Dialog {
  Context context;
  IonicInAppBrowser inAppBrowser = null;

  public IonicInAppBrowserDialog(Context context, int theme) {
    super(context, theme);
    this.context = context;
  }

  public void setInAppBrowser(IonicInAppBrowser browser) {
    this.inAppBrowser = browser;
  }

  /**
   * Going back needs both the browser's hardwareBack setting and a page to return to; if either is
   * missing, the dialog is closed instead.
   */
  public void onBackPressed() {
    if (this.inAppBrowser == null) {
      this.dismiss();
    } else {
      if (this.inAppBrowser.hardwareBack() && this.inAppBrowser.canGoBack()) {
        this.inAppBrowser.goBack();
      } else {
        this.inAppBrowser.closeDialog();
      }
    }
  }
}
