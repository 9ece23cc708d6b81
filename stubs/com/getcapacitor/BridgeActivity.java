// Stand-in for Capacitor's BridgeActivity, the host that runs the app's web content in a WebView.
// No compiled Capacitor is served, so this plain Activity lets MainActivity start.
package com.getcapacitor;

public class BridgeActivity extends android.app.Activity {
}
