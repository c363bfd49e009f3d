/*
 * Hosts MainActivity under Robolectric and plays the web layer's side of Capacitor's bridge:
 * messages are posted straight into the handler registered as androidBridge, and every script the
 * native side evaluates in the WebView is logged in order. Callers match messages by callbackId,
 * which is the method name for calls and the event name for listeners. They poll the log with
 * await, while run advances fake main-looper time in small steps. The log is static and each
 * constructor clears it, so building a second WebLayer wipes what the first received.
 */
package com.zentanix.tv;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

/**
 * Stand-in for what Robolectric lacks to host Capacitor (no WebView provider: no service worker
 * controller, no WebView package), and the web layer's side of the Bridge: it posts to Capacitor's
 * message handler as the JS runtime does and keeps every reply and event that reaches the WebView.
 * Shared by the tests and the start (AppStart); the shadows are named in robolectric.properties.
 */
public class WebLayer {

    /** No WebView provider: takes Capacitor's service worker client and serves nothing. */
    @Implements(ServiceWorkerController.class)
    public static class NoServiceWorkers {
        /**
         * A new do-nothing controller on every call: its settings come back null and the client it
         * is given is dropped.
         */
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {
                }
            };
        }
    }

    /** Keeps every script that the WebView is given, where ShadowWebView keeps the last. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Recorded before delegating, so the log keeps scripts in call order.
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    /**
     * received() iterates a snapshot of this CopyOnWriteArrayList, so a script appended from
     * another thread during a scan neither throws nor shows up until the next scan.
     */
    static final List<String> scripts = new CopyOnWriteArrayList<>();
    private static String hls;

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final WebView webView;
    private final MessageHandler handler;

    WebLayer() {
        // The WebView package must be set before setup(), because setup runs onCreate, which
        // builds the Bridge and its WebView.
        PackageInfo provider = new PackageInfo();
        provider.packageName = "com.google.android.webview";
        provider.versionName = "150.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(provider);
        // Clears the shared log so that messages from an earlier test cannot match this one's
        // awaits.
        scripts.clear();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
        // The object Capacitor added to the WebView under androidBridge; posting to it is how the
        // JS runtime reaches plugins.
        handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    }

    /** Calls NativePlayer.method; its reply comes back under the method's name. */
    void call(String method, String options) {
        post(method, method, options);
    }

    /** Adds listeners; each event comes back under the event's name. */
    void listen(String... events) {
        // The callbackId is the event name, so all events of one kind share it and collect under
        // it.
        for (String e : events) post(e, "addListener", "{\"eventName\":\"" + e + "\"}");
    }

    /**
     * Builds the message JSON by concatenation: options must already be JSON object text, and
     * callbackId and method go in unescaped.
     */
    private void post(String callbackId, String method, String options) {
        handler.postMessage("{\"type\":\"message\",\"callbackId\":\"" + callbackId
                + "\",\"pluginId\":\"NativePlayer\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
    }

    /** Every message (reply or event) that reached the WebView under callbackId, in order. */
    List<JSObject> received(String callbackId) {
        List<JSObject> out = new ArrayList<>();
        String from = "window.Capacitor.fromNative(";
        for (String s : scripts) {
            // Replies and events arrive as window.Capacitor.fromNative(<json>): the prefix and the
            // closing parenthesis are cut off before parsing, and all other scripts are skipped.
            if (!s.startsWith(from)) continue;
            try {
                JSObject m = new JSObject(s.substring(from.length(), s.length() - 1));
                if (callbackId.equals(m.getString("callbackId"))) out.add(m);
            } catch (Exception e) {
                // A fromNative script that doesn't parse fails the test, with the script as the
                // message.
                throw new AssertionError(s, e);
            }
        }
        return out;
    }

    /** Runs the main looper for ms of fake time while the player's loads go on in real threads. */
    void run(long ms) throws InterruptedException {
        // Each 50 ms step sleeps 5 ms of real time so the player threads can progress, then
        // advances the looper. ms rounds up to a multiple of 50: run(120) takes three steps, 150
        // ms of fake time and about 15 ms of real sleep.
        for (long t = 0; t < ms; t += 50) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Runs until a message under callbackId matches, up to 30 s of fake time, and returns it. */
    JSObject await(String callbackId, Predicate<JSObject> match) throws InterruptedException {
        // Checks before running, so a message already logged returns at once. Earlier matches
        // count too, which is why tests clear the log. 300 rounds of run(100) make the 30 s.
        for (int i = 0; i < 300; i++) {
            for (JSObject m : received(callbackId)) if (match.test(m)) return m;
            run(100);
        }
        fail("no matching " + callbackId + " in " + received(callbackId));
        return null;
    }

    /** The event data or reply under callbackId that match, e.g. state "ready". */
    static Predicate<JSObject> data(String key, Object value) {
        // Both sides are compared as strings, so Boolean true matches the JSON true. A message
        // without data never matches, and a null value matches a missing key.
        return m -> m.has("data") && String.valueOf(value).equals(String.valueOf(m.getJSObject("data").opt(key)));
    }

    /** The stream in stubs/hls, served on 127.0.0.1 by python3 -m http.server for the whole run. */
    static synchronized String hlsUrl() throws Exception {
        // Started once per JVM: hls is static and the method is synchronized, so every caller gets
        // the same URL.
        if (hls == null) {
            int port;
            // Port 0 lets the OS pick a free port; the socket is closed again so the server can
            // bind that port.
            try (ServerSocket s = new ServerSocket(0)) {
                port = s.getLocalPort();
            }
            Process server = new ProcessBuilder("python3", "-m", "http.server", String.valueOf(port),
                    "--bind", "127.0.0.1").directory(new File("stubs/hls")).start();
            // The server process is destroyed only when the JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            // Polls for a connection every 100 ms; after about 10 s the 101st failure rethrows the
            // connect error.
            for (int i = 0; ; i++) {
                try (Socket s = new Socket("127.0.0.1", port)) {
                    break;
                } catch (Exception e) {
                    if (i == 100) throw e;
                    Thread.sleep(100);
                }
            }
            hls = "http://127.0.0.1:" + port + "/stream.m3u8";
        }
        return hls;
    }
}
