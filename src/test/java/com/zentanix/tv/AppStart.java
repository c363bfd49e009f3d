/*
 * Runs the whole app as a manual start rather than a checked test, driving the plugin through a
 * WebLayer and printing the full script log at the end.
 */
package com.zentanix.tv;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, as the app runs, with Robolectric standing in for Android: launches MainActivity and, as
 * the web layer, listens to the plugin's events, loads -Durl (with -DlicenseUrl and -Dtoken when given),
 * lets it play, calls getOverscan, pause, play and stop, and prints every message that reaches the
 * WebView. Not part of the test run: the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        WebLayer web = new WebLayer();
        web.listen("state", "position", "videoSize", "error", "tap", "wake");
        JSObject options = new JSObject();
        // putOpt skips null values, so any of -Durl, -DlicenseUrl or -Dtoken that isn't given is
        // left out instead of being sent as null.
        for (String key : new String[] {"url", "licenseUrl", "token"}) options.putOpt(key, System.getProperty(key));
        web.call("load", options.toString());
        // Three seconds of fake main-looper time, while the loads proceed on real threads; each
        // control afterwards gets one second.
        web.run(3000);
        for (String method : new String[] {"getOverscan", "pause", "play", "stop"}) {
            web.call(method, "{}");
            web.run(1000);
        }
        // Printed only after everything has run, so the output is the complete ordered log,
        // listener events included.
        WebLayer.scripts.forEach(System.out::println);
    }
}
