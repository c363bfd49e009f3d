/*
 * Checks the NativePlayer plugin end to end through the Bridge. Each test gets a fresh activity
 * and WebLayer, calls plugin methods as the web layer would, and asserts on the replies and events
 * that reach the WebView, on the view tree around it and on the ExoPlayer's current media item.
 * Playback tests use the local HLS stream from WebLayer.hlsUrl, so they need python3.
 */
package com.zentanix.tv;

import static com.zentanix.tv.WebLayer.data;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Insets;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.ViewRootImpl;
import android.view.WindowInsets;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.exoplayer.ExoPlayer;

import com.getcapacitor.JSObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewRootImpl;

import java.lang.reflect.Field;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class NativePlayerPluginTest {

    private WebLayer web;

    /**
     * Listeners are added before any test calls load, so no early event is missed; videoSize is
     * not listened to here.
     */
    @Before
    public void launch() {
        web = new WebLayer();
        web.listen("state", "position", "error", "tap", "wake");
    }

    /**
     * Returns only once a state event reports playing true, that is, after the player has actually
     * started.
     */
    private void load() throws Exception {
        web.call("load", "{\"url\":\"" + WebLayer.hlsUrl() + "\"}");
        web.await("state", data("playing", true));
    }

    /**
     * The plugin's SurfaceView is expected as the first child of the WebView's parent, below the
     * WebView; null once it has been removed.
     */
    private SurfaceView surface() {
        ViewGroup parent = (ViewGroup) web.webView.getParent();
        return parent.getChildAt(0) instanceof SurfaceView ? (SurfaceView) parent.getChildAt(0) : null;
    }

    /**
     * Reads the private player field by reflection to see the current item's DRM setup, where null
     * means none. Call it only after a load has succeeded: with no current item,
     * getCurrentMediaItem returns null and this throws.
     */
    private MediaItem.DrmConfiguration drm() throws Exception {
        Field f = NativePlayerPlugin.class.getDeclaredField("player");
        f.setAccessible(true);
        ExoPlayer player = (ExoPlayer) f.get(web.activity.getBridge().getPlugin("NativePlayer").getInstance());
        return player.getCurrentMediaItem().localConfiguration.drmConfiguration;
    }

    /**
     * getIdentifier returns 0 for a missing name, so each pair fails unless the resource exists in
     * the app's package under exactly that id.
     */
    @Test
    public void startsWithTheBridgeAndThePinnedResources() throws Exception {
        assertTrue(web.activity.getBridge().getPlugin("NativePlayer").getInstance() instanceof NativePlayerPlugin);
        ActivityInfo info = web.activity.getPackageManager().getActivityInfo(web.activity.getComponentName(), 0);
        assertEquals(R.style.AppTheme_NoActionBarLaunch, info.theme);
        // The app's R and Capacitor's R must give one id for AppTheme.NoActionBar, so both refer
        // to the same merged style.
        assertEquals(R.style.AppTheme_NoActionBar, com.getcapacitor.android.R.style.AppTheme_NoActionBar);
        String[] names = {"color/ic_launcher_background", "drawable/splash", "layout/activity_main",
                "mipmap/ic_launcher_round", "string/custom_url_scheme", "style/AppTheme", "xml/file_paths"};
        int[] ids = {R.color.ic_launcher_background, R.drawable.splash, R.layout.activity_main,
                R.mipmap.ic_launcher_round, R.string.custom_url_scheme, R.style.AppTheme, R.xml.file_paths};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(names[i], ids[i], web.activity.getResources().getIdentifier(names[i], null, "com.zentanix.tv"));
        }
    }

    @Test
    public void loadPlaysOnASurfaceUnderTheWebView() throws Exception {
        load();
        // Waiting for a later position greater than the first shows that playback advances, not
        // only that one tick was sent.
        long first = web.await("position", m -> true).getJSObject("data").getLong("position");
        web.await("position", m -> m.getJSObject("data").optLong("position") > first);
        ViewGroup parent = (ViewGroup) web.webView.getParent();
        assertNotNull(surface());
        // The WebView is the last child, so it draws over the surface, and its transparent
        // background lets the video show through.
        assertEquals(web.webView, parent.getChildAt(parent.getChildCount() - 1));
        assertEquals(Color.TRANSPARENT, shadowOf(web.webView).getBackgroundColor());

        // A second load while a surface exists must reuse it, so the child count stays the same.
        int children = parent.getChildCount();
        web.call("load", "{\"url\":\"" + WebLayer.hlsUrl() + "\"}");
        web.run(500);
        assertEquals(children, parent.getChildCount());

        // Options without url are rejected: the reply has success false and the text in
        // error.message.
        web.call("load", "{}");
        JSObject reply = web.await("load", m -> !m.optBoolean("success"));
        assertEquals("url required", reply.getJSObject("error").getString("message"));
    }

    /**
     * Widevine needs both licenseUrl and token; a token alone leaves the item without any DRM.
     */
    @Test
    public void licenseUrlAndTokenGiveWidevineWithABearerHeader() throws Exception {
        web.call("load", "{\"url\":\"" + WebLayer.hlsUrl() + "\",\"licenseUrl\":\"https://license.test/wv\",\"token\":\"abc\"}");
        web.await("load", m -> m.optBoolean("success"));
        MediaItem.DrmConfiguration drm = drm();
        assertEquals(C.WIDEVINE_UUID, drm.scheme);
        assertEquals("https://license.test/wv", String.valueOf(drm.licenseUri));
        assertEquals("Bearer abc", drm.licenseRequestHeaders.get("Authorization"));

        // Cleared so the await below cannot match the first load's success reply, which has the
        // same callbackId.
        WebLayer.scripts.clear();
        web.call("load", "{\"url\":\"" + WebLayer.hlsUrl() + "\",\"token\":\"abc\"}");
        web.await("load", m -> m.optBoolean("success"));
        assertNull(drm());
    }

    @Test
    public void pauseAndPlayFlipThePlayingFlag() throws Exception {
        load();
        // Cleared because the load's earlier playing true event would otherwise satisfy the final
        // await at once.
        WebLayer.scripts.clear();
        web.call("pause", "{}");
        web.await("pause", m -> m.optBoolean("success"));
        web.await("state", data("playing", false));
        web.call("play", "{}");
        web.await("play", m -> m.optBoolean("success"));
        web.await("state", data("playing", true));
    }

    @Test
    public void stopRemovesTheSurfaceAndEndsPositions() throws Exception {
        load();
        web.call("stop", "{}");
        web.await("stop", m -> m.optBoolean("success"));
        assertNull(surface());
        // Stop also gives the WebView back an opaque black background.
        assertEquals(Color.BLACK, shadowOf(web.webView).getBackgroundColor());
        // Only positions sent after stop count: 1500 ms of fake time pass and none may arrive.
        WebLayer.scripts.clear();
        web.run(1500);
        assertTrue(web.received("position").isEmpty());
    }

    /** A TV that reports overscan: 48 px at the top and 96 px at the bottom. */
    @Implements(value = ViewRootImpl.class, isInAndroidSdk = false)
    public static class OverscanWindow extends ShadowViewRootImpl {
        @Implementation
        protected WindowInsets getWindowInsets(boolean forceConstruct) {
            return new WindowInsets.Builder().setSystemWindowInsets(Insets.of(0, 48, 0, 96)).build();
        }
    }

    /**
     * xhdpi gives density 2.0, so pixels are halved: top 48 px becomes 24 dp and bottom 96 px
     * becomes 48 dp. rawInsets keeps the pixel values as left,top,right,bottom.
     */
    @Test
    @Config(qualifiers = "xhdpi", shadows = OverscanWindow.class)
    public void getOverscanReportsInsetsInDp() throws Exception {
        web.call("getOverscan", "{}");
        JSObject o = web.await("getOverscan", m -> m.optBoolean("success")).getJSObject("data");
        // Only presence is checked for these keys; the values of the others are not asserted.
        for (String key : new String[] {"left", "top", "right", "bottom", "density", "realW", "realH", "usableW", "usableH"}) {
            assertTrue(key, o.has(key));
        }
        assertEquals(2.0, o.getDouble("density"), 0);
        assertEquals("0,48,0,96", o.getString("rawInsets"));
        assertEquals(24.0, o.getDouble("top"), 0);
        assertEquals(48.0, o.getDouble("bottom"), 0);
    }

    /**
     * One wake is expected per screen-on broadcast and per surface created again after being
     * destroyed; a surfaceCreated with no destroy before it sends none.
     */
    @Test
    public void tapOnTheSurfaceAndWakeAfterScreenOnOrANewSurface() throws Exception {
        load();
        surface().performClick();
        web.await("tap", m -> true);

        web.activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        web.run(100);
        assertEquals(1, web.received("wake").size());

        SurfaceHolder holder = surface().getHolder();
        // Iterates over a copy, so callbacks added or removed while they run cannot disturb the
        // loop.
        for (SurfaceHolder.Callback cb : new ArrayList<>(shadowOf(surface()).getFakeSurfaceHolder().getCallbacks())) {
            // Only callbacks whose class name begins with the plugin's, such as its nested or
            // anonymous classes, are driven; any others are left alone.
            if (!cb.getClass().getName().startsWith(NativePlayerPlugin.class.getName())) continue;
            cb.surfaceCreated(holder);
            web.run(100);
            assertEquals(1, web.received("wake").size());
            cb.surfaceDestroyed(holder);
            cb.surfaceCreated(holder);
        }
        // Two wakes in all: one from the screen-on broadcast and one from the destroy-then-create
        // cycle.
        web.run(100);
        assertEquals(2, web.received("wake").size());
    }

    @Test
    public void anUnreachableUrlGivesAnErrorEvent() throws Exception {
        // Port 1 on loopback has nothing listening, so the connection fails and the error event
        // carries ExoPlayer's code and the name of its constant.
        web.call("load", "{\"url\":\"http://127.0.0.1:1/stream.m3u8\"}");
        JSObject error = web.await("error", m -> true).getJSObject("data");
        assertEquals(PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED, error.getInt("code"));
        assertEquals("ERROR_CODE_IO_NETWORK_CONNECTION_FAILED", error.getString("name"));
    }

    @Test
    public void theBackgroundStopsThePlayerAndDestructionTearsDown() throws Exception {
        load();
        // Pausing the activity must stop the player, which is reported as state idle; stopping and
        // destroying the activity must then remove the surface and end the position events.
        web.controller.pause();
        web.await("state", data("state", "idle"));
        web.controller.stop().destroy();
        assertNull(surface());
        WebLayer.scripts.clear();
        web.run(1500);
        assertTrue(web.received("position").isEmpty());
    }
}
