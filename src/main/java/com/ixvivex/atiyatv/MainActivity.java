/*
 * Capacitor bridge activity used unchanged, also the fallback target for notification taps.
 */
package com.ixvivex.atiyatv;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
}
