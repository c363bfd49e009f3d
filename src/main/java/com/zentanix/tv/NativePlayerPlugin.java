/*
 * Plays HLS streams, optionally Widevine-protected, through one Media3 ExoPlayer that the web
 * layer reaches as the Capacitor plugin "NativePlayer". load creates the video SurfaceView behind
 * a now-transparent WebView and builds the player only once, then gives it a new MediaItem on
 * every call; play, pause and stop act on that shared player. stop or activity destruction tears
 * everything down, so the next load builds it all again. State, video size, errors, taps, 500 ms
 * position ticks and "wake" signals reach JavaScript as listener events, and getOverscan reports
 * system insets in dp. Each plugin method and lifecycle hook posts its work to the UI thread, so
 * the view, player and handler fields are touched from that thread.
 */
package com.zentanix.tv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Insets;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.drm.DefaultDrmSessionManagerProvider;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.HashMap;
import java.util.Map;

/**
 * Native HLS player backed by Media3/ExoPlayer, rendered on an Android
 * SurfaceView BELOW the WebView, with the WebView made transparent so the app
 * UI overlays the video.
 */
@CapacitorPlugin(name = "NativePlayer")
public class NativePlayerPlugin extends Plugin {

    // A desktop-Chrome User-Agent, used for both media and license requests.
    private static final String WEB_UA = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 "
            + "(KHTML, like Gecko) Chrome/150.0.0.0 Safari/537.36";

    /**
     * Created lazily by the first load and nulled by teardown; every listener, tick and plugin
     * method checks for null because stop can run at any time.
     */
    private ExoPlayer player;
    /**
     * Non-null exactly while the screen-on broadcast is registered, so ensureView registers it
     * once and teardown unregisters it once.
     */
    private BroadcastReceiver screenOnReceiver;
    /**
     * Also serves as the "view already built" flag: ensureView returns early while it is non-null,
     * and teardown nulls it so the next load rebuilds the view.
     */
    private SurfaceView surfaceView;

    /** Set when the surface is destroyed; the next surfaceCreated emits "wake". */
    private boolean surfaceWasDestroyed = false;

    /**
     * Single path for every event sent to JavaScript listeners; each event name used here is part
     * of the contract with the web code.
     */
    private void emit(String event, JSObject data) {
        notifyListeners(event, data);
    }

    @PluginMethod
    public void load(PluginCall call) {
        // licenseUrl and token are optional, and token is only used when licenseUrl is also given.
        String url = call.getString("url");
        String licenseUrl = call.getString("licenseUrl");
        String token = call.getString("token");
        if (url == null) {
            call.reject("url required");
            return;
        }

        // The player is built here on the UI thread, and play, pause, stop and the lifecycle hooks
        // also post to this thread, so all player access happens on one thread.
        getActivity().runOnUiThread(() -> {
            try {
                ensureView();

                // The player and its listener are built only once per teardown cycle; later loads
                // reuse them and only replace the media item.
                if (player == null) {
                    // Playback starts once 2.5 s is buffered, or 5 s after a stall; loading pauses
                    // when 50 s is buffered ahead and resumes when the buffer falls below 15 s.
                    DefaultLoadControl lc = new DefaultLoadControl.Builder()
                            .setBufferDurationsMs(
                                    15_000,   // min buffer
                                    50_000,   // max buffer kept ahead
                                    2_500,    // buffer needed to start playback
                                    5_000)    // ...after a rebuffer
                            .build();

                    DefaultHttpDataSource.Factory httpFactory =
                            new DefaultHttpDataSource.Factory()
                                    .setUserAgent(WEB_UA);

                    // ONE factory for BOTH manifest and Widevine license fetches.
                    DefaultDrmSessionManagerProvider drmProvider =
                            new DefaultDrmSessionManagerProvider();
                    // Passing the same factory to DRM and to media loading means license requests
                    // carry the same User-Agent as playlist and segment requests.
                    drmProvider.setDrmHttpDataSourceFactory(httpFactory);

                    DefaultMediaSourceFactory msf =
                            new DefaultMediaSourceFactory(httpFactory)
                                    .setDrmSessionManagerProvider(drmProvider);

                    player = new ExoPlayer.Builder(getContext())
                            .setLoadControl(lc)
                            .setMediaSourceFactory(msf)
                            .build();
                    // Binds the player to the surface created by ensureView, which must already
                    // have run; surfaceCreated binds it again whenever the surface is recreated.
                    player.setVideoSurfaceView(surfaceView);
                    player.setPlayWhenReady(true);
                    player.setWakeMode(C.WAKE_MODE_NETWORK);

                    player.addListener(new Player.Listener() {
                        @Override
                        public void onPlaybackStateChanged(int s) {
                            emitState(s);
                        }

                        @Override
                        public void onIsPlayingChanged(boolean p) {
                            // Re-sends the current playback state so JavaScript also sees the
                            // playing flag change, for example when a pause leaves the state at
                            // READY.
                            emitState(player != null ? player.getPlaybackState() : Player.STATE_IDLE);
                        }

                        @Override
                        public void onVideoSizeChanged(VideoSize v) {
                            JSObject o = new JSObject();
                            o.put("w", v.width);
                            o.put("h", v.height);
                            emit("videoSize", o);
                        }

                        @Override
                        public void onPlayerError(PlaybackException err) {
                            JSObject o = new JSObject();
                            // The numeric code and its Media3 name let the web side tell error
                            // kinds apart; the message can be null.
                            o.put("code", err.errorCode);
                            o.put("name", err.getErrorCodeName());
                            o.put("msg", err.getMessage());
                            emit("error", o);
                        }
                    });

                    // Runs only alongside player creation, so repeated loads do not start a second
                    // tick loop.
                    startPositionUpdates();
                }

                // Fresh MediaItem per load.
                MediaItem.Builder b =
                        new MediaItem.Builder().setUri(url).setMimeType(MimeTypes.APPLICATION_M3U8);
                // Without a license URL the item has no DRM configuration and is treated as a
                // clear stream.
                if (licenseUrl != null) {
                    MediaItem.DrmConfiguration.Builder d =
                            new MediaItem.DrmConfiguration.Builder(C.WIDEVINE_UUID)
                                    .setLicenseUri(licenseUrl);
                    if (token != null) {
                        Map<String, String> h = new HashMap<>();
                        // With token "abc", each license request carries the header
                        // "Authorization: Bearer abc".
                        h.put("Authorization", "Bearer " + token);
                        d.setLicenseRequestHeaders(h);
                    }
                    b.setDrmConfiguration(d.build());
                }
                // Replacing the item and calling prepare again restarts loading from the new URL
                // even if the previous stream was still playing.
                player.setMediaItem(b.build());
                player.prepare();
                player.play();
                call.resolve();
            } catch (Exception ex) {
                // Failures are reported twice: as an "error" event with code -1 for the listeners,
                // and as a rejection of this call.
                JSObject o = new JSObject();
                o.put("code", -1);
                o.put("name", "EXCEPTION");
                o.put("msg", ex.getMessage());
                emit("error", o);
                call.reject(ex.getMessage());
            }
        });
    }

    @PluginMethod
    public void play(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            if (player != null) player.play();
            call.resolve();
        });
    }

    @PluginMethod
    public void pause(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            if (player != null) player.pause();
            call.resolve();
        });
    }

    @PluginMethod
    public void getOverscan(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            JSObject o = new JSObject();
            try {
                // Density from the Resources; guard against 0 to avoid divide-by-zero.
                DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
                // A density of 0 falls back to 1, so the values below are passed through in px
                // instead of dividing by zero.
                float d = dm.density > 0 ? dm.density : 1f;

                int left = 0, top = 0, right = 0, bottom = 0;

                // Ask the decor view for its inset dimensions (in px).
                View decor = getActivity().getWindow().getDecorView();
                WindowInsets wi = decor.getRootWindowInsets();
                if (wi != null) {
                    // Each edge keeps the largest value among the system-window, stable and (on
                    // Android 11+) system-bar insets; for example a 48 px top bar at density 2.0
                    // is reported as top 24.
                    left = Math.max(left, wi.getSystemWindowInsetLeft());
                    top = Math.max(top, wi.getSystemWindowInsetTop());
                    right = Math.max(right, wi.getSystemWindowInsetRight());
                    bottom = Math.max(bottom, wi.getSystemWindowInsetBottom());
                    // Also the stable (non-transient) insets.
                    left = Math.max(left, wi.getStableInsetLeft());
                    top = Math.max(top, wi.getStableInsetTop());
                    right = Math.max(right, wi.getStableInsetRight());
                    bottom = Math.max(bottom, wi.getStableInsetBottom());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        Insets sb = wi.getInsets(WindowInsets.Type.systemBars());
                        left = Math.max(left, sb.left);
                        top = Math.max(top, sb.top);
                        right = Math.max(right, sb.right);
                        bottom = Math.max(bottom, sb.bottom);
                    }
                }

                // Usable (decor view) and real screen sizes for diagnostics.
                DisplayMetrics real = new DisplayMetrics();
                // realW/realH are the full display in px, while usableW/usableH are the decor
                // view's current size in px, which is 0 before layout.
                getActivity().getWindowManager().getDefaultDisplay().getRealMetrics(real);
                int usableW = decor.getWidth();
                int usableH = decor.getHeight();

                o.put("left", left / d);
                o.put("top", top / d);
                o.put("right", right / d);
                o.put("bottom", bottom / d);
                o.put("density", d);
                o.put("realW", real.widthPixels);
                o.put("realH", real.heightPixels);
                o.put("usableW", usableW);
                o.put("usableH", usableH);
                // Keeps the px values, which the dp fields above have already divided by density.
                o.put("rawInsets", left + "," + top + "," + right + "," + bottom);
            } catch (Exception e) {
                // On failure the call still resolves, with whatever fields were set before the
                // exception plus an "error" message.
                o.put("error", e.getMessage());
            }
            call.resolve(o);
        });
    }

    @PluginMethod
    public void stop(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            teardown();
            call.resolve();
        });
    }

    private void emitState(int s) {
        JSObject o = new JSObject();
        // Any state other than buffering, ready or ended, including STATE_IDLE, is reported as
        // "idle".
        String state = s == Player.STATE_BUFFERING ? "buffering"
                : s == Player.STATE_READY ? "ready"
                : s == Player.STATE_ENDED ? "ended" : "idle";
        o.put("state", state);
        o.put("playing", player != null && player.isPlaying());
        emit("state", o);
    }

    private Handler posHandler;
    private Runnable posTick;

    private void startPositionUpdates() {
        // Ticks run on the main looper, the same thread as the player, so reading its position
        // here needs no extra synchronisation.
        posHandler = new Handler(Looper.getMainLooper());
        posTick = new Runnable() {
            @Override
            public void run() {
                if (player != null) {
                    JSObject o = new JSObject();
                    o.put("position", player.getCurrentPosition());
                    o.put("duration", player.getDuration());
                    // Live-stream info: how far behind the live edge we are, and the
                    // start of the current window.
                    o.put("liveOffset", player.getCurrentLiveOffset());
                    // Stays C.TIME_UNSET when the timeline is empty, before the playlist is
                    // loaded, and Media3 also uses it for windows with no wall-clock start.
                    long windowStart = C.TIME_UNSET;
                    Timeline tl = player.getCurrentTimeline();
                    if (!tl.isEmpty()) {
                        Timeline.Window w = new Timeline.Window();
                        tl.getWindow(player.getCurrentMediaItemIndex(), w);
                        windowStart = w.windowStartTimeMs;
                    }
                    o.put("windowStartTimeMs", windowStart);
                    emit("position", o);
                }
                // Each tick schedules the next one 500 ms later; teardown clears pending callbacks
                // and nulls posHandler, which ends the loop.
                if (posHandler != null) posHandler.postDelayed(this, 500);
            }
        };
        posHandler.post(posTick);
    }

    // ---- native view plumbing ----

    private void ensureView() {
        if (surfaceView != null) return;
        View web = getBridge().getWebView();
        ViewGroup parent = (ViewGroup) web.getParent();

        surfaceView = new SurfaceView(getContext());
        // Media-overlay ordering lets the transparent WebView draw its controls above the video
        // surface.
        surfaceView.setZOrderMediaOverlay(true);
        // Taps on the video area that the WebView does not consume are sent to JavaScript as
        // "tap".
        surfaceView.setOnClickListener(v -> emit("tap", new JSObject()));
        // Not focusable, so remote or keyboard focus stays in the WebView.
        surfaceView.setFocusable(false);
        surfaceView.setFocusableInTouchMode(false);
        // Track the surface lifecycle so ExoPlayer is re-bound to a recreated surface.
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // Always (re-)bind on a fresh surface.
                if (player != null) {
                    // The player was built with this view, but a recreated surface is bound again
                    // here so video keeps rendering after it comes back.
                    player.setVideoSurfaceView(surfaceView);
                }
                // "wake" is emitted only when a destroyed surface comes back, not on the first
                // creation; the screen-on receiver below can emit "wake" as well.
                if (surfaceWasDestroyed) {
                    surfaceWasDestroyed = false;
                    emit("wake", new JSObject());
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int f, int w, int h) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                surfaceWasDestroyed = true;
            }
        });
        // SurfaceView at index 0 = BELOW the WebView. Fullscreen.
        parent.addView(surfaceView, 0, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Transparent WebView over the video, on its own hardware layer.
        web.setBackgroundColor(Color.TRANSPARENT);
        // Draws the transparent WebView on a hardware layer.
        web.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // Keeps the WebView as the top child, so the UI stays above the video that was inserted at
        // index 0.
        parent.bringChildToFront(web);

        // Emit "wake" when the screen turns back on.
        if (screenOnReceiver == null) {
            screenOnReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent i) {
                    emit("wake", new JSObject());
                }
            };
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            // Android 13 and later need an explicit export flag when registering a receiver at
            // runtime.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getContext().registerReceiver(screenOnReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                getContext().registerReceiver(screenOnReceiver, filter);
            }
        }
    }

    private void teardown() {
        if (screenOnReceiver != null) {
            try {
                // An unregister exception is ignored so that the remaining teardown steps still
                // run.
                getContext().unregisterReceiver(screenOnReceiver);
            } catch (Exception e) {
            }
            screenOnReceiver = null;
        }
        // Ticks are stopped before the player is released and nulled.
        if (posHandler != null) { posHandler.removeCallbacksAndMessages(null); posHandler = null; }
        if (player != null) {
            player.release();
            player = null;
        }
        if (surfaceView != null) {
            ViewGroup parent = (ViewGroup) surfaceView.getParent();
            if (parent != null) parent.removeView(surfaceView);
            surfaceView = null;
        }
        if (getBridge() != null && getBridge().getWebView() != null) {
            // Restores an opaque background, because the video that showed through the transparent
            // WebView has just been removed.
            getBridge().getWebView().setBackgroundColor(Color.BLACK);
        }
    }

    @Override
    protected void handleOnPause() {
        getActivity().runOnUiThread(() -> {
            // Stop (not pause) the player when backgrounded.
            if (player != null) player.stop();
        });
    }

    @Override
    protected void handleOnDestroy() {
        // Posted like the other hooks so teardown runs on the same thread as the player and views.
        getActivity().runOnUiThread(this::teardown);
    }
}
