/*
 * Robolectric tests that drive WJGameActivity through its lifecycle and check the WebView it shows
 * as the first child of the content view. Before each test, launch() resets the shell's stored
 * state and sets the target fps to 60, then builds a fresh activity. Most checks read the
 * activity's behaviour through Robolectric shadows rather than real page loads: the recorded
 * WebViewClient and chrome client, the last evaluated script or loaded URL, the "wj_shell"
 * preferences and ShadowLog. Several tests compare WebView identity across activity instances,
 * because the shell keeps one WebView alive between launches until something discards it.
 */
package com.example.wj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN;
import static android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The shadowOf calls below only work under this runner, which replaces Android framework classes
 * with recording shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class WJGameActivityTest {

    /**
     * These are reassigned before every test; webView is the instance shown by this launch, and
     * later tests compare other launches against it by identity.
     */
    private ActivityController<WJGameActivity> controller;
    private WJGameActivity activity;
    private WebView webView;

    @Before
    public void launch() {
        // resetShell runs before the activity is built, so each test starts from the shell's reset
        // state rather than from whatever an earlier test left.
        WJGameActivity.resetShell(RuntimeEnvironment.getApplication());
        // The value 60 set here is what job09 expects to see reapplied when a later launch reuses
        // the kept WebView.
        WJGameActivity.setH5TargetFps(RuntimeEnvironment.getApplication(), 60);
        // setup() drives the activity through create, start and resume, so anything the activity
        // writes or logs on launch is already present when a test starts.
        controller = Robolectric.buildActivity(WJGameActivity.class).setup();
        activity = controller.get();
        webView = shownWebView(activity);
    }

    private static WebView shownWebView(WJGameActivity activity) {
        // The cast assumes the WebView is the first child of android.R.id.content; any other view
        // there would throw ClassCastException.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE; the name must match the preferences file the activity writes.
        return activity.getSharedPreferences("wj_shell", 0);
    }

    private WebViewClient client() {
        // Tests call this client's callbacks directly, with chosen URLs, instead of loading pages.
        return shadowOf(webView).getWebViewClient();
    }

    private String lastScript() {
        // Only the most recent evaluateJavascript call is kept, so a test must read it straight
        // after the step that injects the script.
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    /** What the chrome client answers to a JS prompt, or null when it leaves the prompt to a dialog. */
    private String prompt(String message, String defaultValue) {
        // The one-element array lets the lambda store the answer.
        String[] answer = new String[1];
        // The receiver runs when the client confirms or cancels the result and reads the string
        // passed to confirm.
        JsPromptResult result = new JsPromptResult(r -> answer[0] = ((JsPromptResult) r).getStringResult());
        // A client that returns true without confirming leaves answer[0] null, just like an
        // unhandled prompt.
        boolean handled = shadowOf(webView).getWebChromeClient()
                .onJsPrompt(webView, "https://localhost/index.html", message, defaultValue, result);
        return handled ? answer[0] : null;
    }

    private JSONObject pluginMessage(String message, String defaultValue) throws Exception {
        // Every plugin reply checked here must report status 0 before the caller reads its message
        // field.
        JSONObject result = new JSONObject(prompt(message, defaultValue));
        assertEquals(0, result.getInt("status"));
        return result;
    }

    /**
     * This is a minimal request for the WebResourceRequest overloads: always a main-frame GET with
     * no headers and no redirect or gesture.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private boolean logged(String tag, String part) {
        // This is a substring match over every log entry recorded for the tag.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(part));
    }

    @Test
    public void job01_launchBuildsWebViewAndLoadsLocalhostEntry() {
        int flags = activity.getWindow().getAttributes().flags;
        // The mask keeps other window flags from affecting the check. Both flags must be set.
        assertEquals(FLAG_FULLSCREEN | FLAG_KEEP_SCREEN_ON, flags & (FLAG_FULLSCREEN | FLAG_KEEP_SCREEN_ON));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertNotNull(shadowOf(webView).getJavascriptInterface("UnityBridge"));
        assertNotNull(shadowOf(webView).getDownloadListener());
        assertEquals("https://localhost/index.html", shadowOf(webView).getLastLoadedUrl());
        // The defaults are the opposite of the expected values, so an unwritten key fails the
        // assertion.
        assertTrue(prefs().getBoolean("last_wj_active", false));
        assertFalse(prefs().getBoolean("pending_manual_entry", true));
    }

    @Test
    public void job02_servesOfflineAssetsUnderLocalhost() throws Exception {
        // Both the String overload and the WebResourceRequest overload must serve the packaged
        // page.
        WebResourceResponse byUrl = client().shouldInterceptRequest(webView, "https://localhost/");
        assertEquals("text/html", byUrl.getMimeType());
        // Splitting on \A, the start of input, reads the whole stream as one token.
        assertTrue(new Scanner(byUrl.getData()).useDelimiter("\\A").next().contains("<title>WJ Game</title>"));
        WebResourceResponse byRequest = client().shouldInterceptRequest(webView, request("https://localhost/index.html"));
        assertEquals("text/html", byRequest.getMimeType());
    }

    @Test
    public void job03_routesOtherSchemesAndDownloadsToActionView() {
        // https and file URLs stay in the WebView (false). Any other scheme is handed to an
        // ACTION_VIEW intent (true).
        assertFalse(client().shouldOverrideUrlLoading(webView, "https://example.com/page"));
        assertFalse(client().shouldOverrideUrlLoading(webView, request("file:///android_asset/x.html")));
        assertTrue(client().shouldOverrideUrlLoading(webView, request("market://details?id=x")));
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("market://details?id=x", link.getDataString());

        // Downloads go out through ACTION_VIEW with the URL as data. The empty content disposition
        // and the length 1 are arbitrary.
        shadowOf(webView).getDownloadListener().onDownloadStart("https://example.com/a.apk", "ua", "", "application/octet-stream", 1);
        assertEquals("https://example.com/a.apk", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void job04_swallowsAlertAndConfirmAsConfirmed() {
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        // Index 0 records the alert and index 1 the confirm. Both must be confirmed, not
        // cancelled.
        boolean[] confirmed = new boolean[2];
        assertTrue(chrome.onJsAlert(webView, "u", "hi", new JsPromptResult(r -> confirmed[0] = r.getResult())));
        assertTrue(chrome.onJsConfirm(webView, "u", "ok?", new JsPromptResult(r -> confirmed[1] = r.getResult())));
        assertTrue(confirmed[0] && confirmed[1]);
    }

    @Test
    public void job05_answersCordovaBridgePrompts() throws Exception {
        // These cover Cordova's bridge handshake: init answers "OK", the bridge-mode query answers
        // empty, and a poll answers "[]", an empty queue.
        assertEquals("OK", prompt("gap_init:2", null));
        assertEquals("", prompt("gap_bridge_mode:", "3"));
        assertEquals("[]", prompt("gap_poll:", null));

        // Plugin calls arrive either as a JSON array after "gap:" or as colon-separated service,
        // action and callback. The default value carries the arguments.
        JSONObject device = pluginMessage("gap:[\"s\",\"Device\",\"getDeviceInfo\",\"cb1\"]", "[]").getJSONObject("message");
        assertEquals("Android", device.getString("platform"));
        assertEquals("10.0.0", device.getString("cordova"));
        JSONObject paths = pluginMessage("gap:File:requestAllPaths:cb2", "[]").getJSONObject("message");
        assertEquals("file://" + activity.getFilesDir().getAbsolutePath() + "/", paths.getString("dataDirectory"));
        assertTrue(pluginMessage("gap:Permissions:checkPermission:cb3", "[\"p\"]").getJSONObject("message").getBoolean("hasPermission"));
        assertTrue(pluginMessage("gap:Diagnostic:isCameraAuthorized:cb4", null).getJSONObject("message").getBoolean("authorized"));
        assertEquals(0, pluginMessage("gap:CoreAndroid:messageChannel:cb5", null).getJSONArray("message").length());
        // Even an unknown service gets status 0, with true as its message.
        assertTrue(pluginMessage("gap:Unknown:any:cb6", null).getBoolean("message"));
    }

    @Test
    public void job06_injectsFilterOnStartAndShimOnFinish() {
        // onPageStarted injects the alert-overriding filter. It is checked before onPageFinished
        // replaces the last script.
        client().onPageStarted(webView, "https://localhost/index.html", null);
        assertTrue(lastScript().contains("window.alert=function"));
        // The fps changes between page start and finish, so the shim must carry the current value
        // 45 rather than the 60 set at launch.
        WJGameActivity.setH5TargetFps(activity, 45);
        client().onPageFinished(webView, "https://localhost/index.html");
        String shim = lastScript();
        // The session id must be a positive integer without leading zeros.
        assertTrue(shim.matches("(?s).*window.__wjShellSessionId=[1-9][0-9]*;.*"));
        assertTrue(shim.contains("window.device = window.device || { platform:'Android'"));
        assertTrue(shim.contains("var targetFps = 45;"));
        assertTrue(shim.contains("cordova.exec = function(success, fail, service, action, args)"));
        assertTrue(shim.contains("initEvent('deviceready')"));
    }

    @Test
    public void job07_unityBridgePassesH5MessageToUnity() throws Exception {
        // The bridge is reached by reflection, so the test needs no compile-time type for it.
        // setAccessible allows invoking a public method declared on a class that may not be
        // public.
        Object bridge = shadowOf(webView).getJavascriptInterface("UnityBridge");
        java.lang.reflect.Method postMessage = bridge.getClass().getMethod("postMessage", String.class);
        postMessage.setAccessible(true);
        postMessage.invoke(bridge, "{\"cmd\":\"hello\"}");
        // The expected text is what the UnityPlayer class logs for
        // UnitySendMessage("WJSDKReceiver", "OnH5Message", message).
        assertTrue(logged("UnityPlayer", "WJSDKReceiver, OnH5Message, {\"cmd\":\"hello\"}"));
    }

    @Test
    public void job08_pauseResumeAndBack() {
        // Pause and resume are forwarded to the WebView, and the page is told the new state
        // through a script carrying detail 'background' or 'foreground'.
        controller.pause();
        assertTrue(shadowOf(webView).wasOnPauseCalled());
        assertTrue(lastScript().contains("detail:'background'"));
        controller.resume();
        assertTrue(shadowOf(webView).wasOnResumeCalled());
        assertTrue(lastScript().contains("detail:'foreground'"));

        // Back first walks the WebView history. With no history left, the task moves to the
        // background and the activity does not finish.
        shadowOf(webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        shadowOf(webView).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void job09_destroyKeepsWebViewAndNextLaunchReusesIt() {
        // After full teardown the WebView is detached but not destroyed, so a later launch can
        // reattach it.
        controller.pause().stop().destroy();
        assertNull(webView.getParent());
        assertFalse(shadowOf(webView).wasDestroyCalled());
        assertTrue(prefs().getLong("wj_last_destroy_ts", 0) > 0);
        // The default of true makes this prove the flag was written as false.
        assertFalse(prefs().getBoolean("wj_last_destroy_explicit", true));

        // The new activity shows the very same WebView. Instead of reloading the entry page, its
        // last load is a javascript: URL that reapplies the fps of 60 set in launch().
        WJGameActivity next = Robolectric.buildActivity(WJGameActivity.class).setup().get();
        assertSame(webView, shownWebView(next));
        assertEquals("javascript:try{window.__wjSetTargetFps && window.__wjSetTargetFps(60);}catch(e){}",
                shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void job10_renderProcessGoneForgetsKeptWebView() {
        // A null detail is passed, and returning true tells Android the app handled the crash, so
        // Android does not kill the process.
        assertTrue(client().onRenderProcessGone(webView, null));
        assertTrue(prefs().getBoolean("last_webview_render_gone", false));
        assertTrue(prefs().getLong("last_webview_render_gone_ts", 0) > 0);
        assertFalse(prefs().getBoolean("last_webview_render_crash", true));
        assertNull(webView.getParent());
        assertTrue(shadowOf(webView).wasDestroyCalled());
        // Running the queued main-looper work lets the still-running activity show a new WebView
        // that loads the entry page again.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://localhost/index.html", shadowOf(shownWebView(controller.get())).getLastLoadedUrl());
        // The destroyed WebView is no longer kept, so the next launch builds a new one.
        assertNotSame(webView, shownWebView(Robolectric.buildActivity(WJGameActivity.class).setup().get()));
    }

    @Test
    public void job11_shellControls() {
        // The fps change is posted to the main looper, so it must be idled before the loaded URL
        // is checked.
        WJGameActivity.setH5TargetFps(activity, 30);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30, WJGameActivity.getH5TargetFps());
        assertEquals("javascript:try{window.__wjSetTargetFps && window.__wjSetTargetFps(30);}catch(e){}",
                shadowOf(webView).getLastLoadedUrl());

        WJGameActivity.clearLastActive(activity);
        assertFalse(prefs().getBoolean("last_wj_active", true));

        // A full exit destroys the kept WebView and marks both the destroy and the next entry as
        // explicit, so the next launch gets a fresh WebView.
        WJGameActivity.explicitFullExit(activity);
        assertTrue(shadowOf(webView).wasDestroyCalled());
        assertTrue(prefs().getBoolean("wj_last_destroy_explicit", false));
        assertTrue(prefs().getBoolean("pending_manual_entry", false));
        assertNotSame(webView, shownWebView(Robolectric.buildActivity(WJGameActivity.class).setup().get()));
    }

    @Test
    public void job12_logsMemoryAndTrimLevels() {
        // The startup line is logged during setup() in launch().
        assertTrue(logged("WJGameActivity", "mem[startup]"));
        // Thirty seconds of simulated time must be enough for at least one periodic report to
        // fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(logged("WJGameActivity", "mem[periodic]"));
        controller.pause().stop();
        assertTrue(logged("WJGameActivity", "mem[pause]"));
        assertTrue(logged("WJGameActivity", "mem[stop]"));
        // The log line names the trim level in parentheses.
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        assertTrue(logged("WJGameActivity", "(RUNNING_LOW)"));
    }

    @Test
    public void errorPathsAnswerEmptyNullOrZero() {
        // A null message, a truncated JSON array and a colon form missing its action and callback
        // all get the empty string, not null, so the prompt still counts as handled.
        assertEquals("", prompt(null, null));
        assertEquals("", prompt("gap:[\"s\",\"Device\"", null));
        assertEquals("", prompt("gap:Device", null));

        // A missing asset and a host other than localhost both return null, which lets the WebView
        // fetch the request normally.
        assertNull(client().shouldInterceptRequest(webView, "https://localhost/missing.js"));
        assertNull(client().shouldInterceptRequest(webView, request("https://example.com/index.html")));

        // With this set, starting an intent that no activity resolves throws, and the client then
        // answers false.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertFalse(client().shouldOverrideUrlLoading(webView, "nohandler://x"));

        // A negative fps is clamped to 0, and 0 switches the page's fps limit off through
        // __wjDisableFps instead of setting a rate.
        WJGameActivity.setH5TargetFps(activity, -5);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, WJGameActivity.getH5TargetFps());
        assertEquals("javascript:try{window.__wjDisableFps && window.__wjDisableFps();}catch(e){}",
                shadowOf(webView).getLastLoadedUrl());
    }
}
