/*
 * Starts the app as a Capacitor BridgeActivity, with the NativePlayer plugin registered before the
 * Bridge is built.
 */
package com.zentanix.tv;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before the Bridge is created in super.onCreate.
        registerPlugin(NativePlayerPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
