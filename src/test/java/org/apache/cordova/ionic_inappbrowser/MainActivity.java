/*
 * A minimal Cordova host: onCreate loads the launch URL so appView and its plug-in manager exist.
 * exec then forwards a call by service and action, with a callback id made from the action.
 */
package org.apache.cordova.ionic_inappbrowser;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * The host app's activity, as every Cordova app has one.
 */
public class MainActivity extends CordovaActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    loadUrl(launchUrl);
  }

  /** What the page's JavaScript bridge calls. */
  void exec(String service, String action, String argsJson) {
    appView.getPluginManager().exec(service, action, "callback-" + action, argsJson);
  }
}
