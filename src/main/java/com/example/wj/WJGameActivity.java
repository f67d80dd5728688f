package com.example.wj;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity instances come and go, but the static fields below carry the WebView, its session id
 * and the FPS target from one instance to the next.
 */
public class WJGameActivity extends Activity {
    private static final String TAG = "WJGameActivity";
    /**
     * Used as the first argument to UnitySendMessage, so it must equal the name of the Unity
     * GameObject that has an OnH5Message method.
     */
    private static final String UNITY_RECEIVER = "WJSDKReceiver"; // Unity 端接收 H5 消息的对象名
    private WebView webView;
    /**
     * Weak, so this static field does not keep a destroyed activity reachable. onCreate points it
     * at the newest instance, and onDestroy clears it only if it still points at itself, so an
     * older instance destroyed late leaves the newer reference in place. The render-loss handler
     * reads it to find the instance showing a dead view.
     */
    public static WeakReference<WJGameActivity> sRef;
    public static volatile boolean sActive = false; // 全局标记：WJGameActivity 是否处于创建状态（onCreate 至 onDestroy 之间）
    /**
     * Masking with 0x0FFFFFFF keeps the low 28 bits, so the cast int is never negative (at most
     * 268435455). It is used only to tell instances apart in log lines.
     */
    private final int instanceId = (int)(System.nanoTime() & 0x0FFFFFFFL); // 调试用实例 ID
    /**
     * Read in onDestroy to choose between destroying the WebView and detaching it for reuse.
     */
    private boolean finishedExplicitly = false; // 是否显式结束；仅此时才销毁 WebView
    /**
     * Created on the main looper in onCreate to run memLogTask. onDestroy removes all of its
     * callbacks, which ends the periodic chain.
     */
    private Handler diagHandler;
    /**
     * Checked both when the first post is made and on every reschedule, so turning it off stops
     * the chain after the next run.
     */
    private static volatile boolean sMemLogEnabled = true;
    private static volatile long sMemLogIntervalMs = 30_000; // 30 秒一次
    // 复用 WebView：避免每次进入都重新加载资源
    private static WebView sRetainedWebView = null; // 上次未显式退出时保留的 WebView
    /**
     * onPageFinished injects this static value rather than the local sessionId. A fresh load
     * assigns it right after loadUrl, and the page finishes later on the main thread, so the page
     * sees the id of the session that loaded it. For example, loading at T=1000 stores 1000 before
     * onPageFinished injects window.__wjShellSessionId=1000.
     */
    private static long sRetainedCreatedSessionId = 0; // 上一个 WebView 加载时的 sessionId（页面加载完成时注入 H5）
    /**
     * Decides whether onCreate installs clients, the JS interface and the entry URL (false), or
     * only re-signals the existing page (true).
     */
    private boolean reused = false; // 当前实例是否复用了前一个 WebView
    // H5 帧率配置（>0 表示固定目标 FPS；0 表示禁用节流）
    private static volatile int sTargetFps = 60;

    /**
     * Answers every JS dialog without showing UI. The prompt channel carries Cordova bridge
     * messages with "gap" prefixes, and the reply string becomes the page's prompt() return value.
     * Only a freshly created WebView gets this client; a reused view keeps the one set when it was
     * first built.
     */
    private class GapAwareChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            Log.i(TAG, "onJsAlert swallowed(any): " + message);
            // confirm() releases the page's blocked alert() call, and returning true tells WebView
            // that no default dialog should be shown.
            result.confirm();
            return true; // 吞掉不弹窗
        }
        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            Log.i(TAG, "onJsConfirm swallowed(any): " + message);
            // The page's window.confirm() therefore always returns true.
            result.confirm(); // 默认确认，保持游戏推进
            return true; // 吞掉不弹窗
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            // gap bridge 相关消息直接吞掉以避免弹窗
            if (message == null) { result.confirm(""); return true; }
            // Any JSONException from malformed header or args JSON is caught by the outer catch
            // below, and the prompt then returns an empty string.
            try {
                if (message.startsWith("gap_init:")) {
                    Log.i(TAG, "onJsPrompt gap_init swallowed");
                    // "OK" is the prompt() result for the bridge init handshake.
                    result.confirm("OK");
                    return true;
                } else if (message.startsWith("gap_bridge_mode:")) {
                    Log.i(TAG, "onJsPrompt gap_bridge_mode: " + defaultValue);
                    result.confirm("");
                    return true;
                } else if (message.startsWith("gap_poll:")) {
                    Log.i(TAG, "onJsPrompt gap_poll");
                    result.confirm("[]");
                    return true;
                } else if (message.startsWith("gap:")) {
                    Log.i(TAG, "onJsPrompt gap payload: message=" + message + ", default=" + defaultValue);
                    // The prefix "gap:" is four characters, so substring(4) leaves only the
                    // header.
                    String body = message.substring(4); // remove 'gap:'
                    // args defaults to an empty array, so a call with no defaultValue still
                    // reaches handleCordovaExec.
                    String service = null, action = null; JSONArray args = new JSONArray();
                    if (body.startsWith("[")) {
                        JSONArray hdr = new JSONArray(body);
                        // Headers shorter than four elements leave service and action null, and
                        // the prompt then falls through to the empty reply.
                        if (hdr.length() >= 4) {
                            service = hdr.optString(1, null);
                            action = hdr.optString(2, null);
                        }
                        if (defaultValue != null && defaultValue.length() > 0) {
                            args = new JSONArray(defaultValue);
                        }
                    } else {
                        // String.split drops trailing empty strings, so "Device:getDeviceInfo:"
                        // gives two parts, fails the length check and gets the empty reply.
                        String[] parts = body.split(":");
                        if (parts.length >= 3) {
                            service = parts[0]; action = parts[1];
                            if (defaultValue != null && defaultValue.length() > 0) args = new JSONArray(defaultValue);
                        }
                    }
                    // Both names are required before dispatch; otherwise no plugin result is
                    // produced.
                    if (service != null && action != null) {
                        try {
                            // The serialized object, for example
                            // {"status":0,"message":true,"keepCallback":false}, is returned to the
                            // page as the prompt() result.
                            JSONObject pluginResult = handleCordovaExec(service, action, args);
                            if (pluginResult != null) {
                                Log.i(TAG, "pluginResult(" + service + ":" + action + ") => " + pluginResult);
                                result.confirm(pluginResult.toString());
                                return true;
                            }
                        } catch (Throwable t) {
                            // This inner catch keeps a handler failure local; control then
                            // continues to the empty fallback reply.
                            Log.w(TAG, "onJsPrompt handle gap failed", t);
                        }
                    }
                }
            } catch (Throwable t) {
                Log.w(TAG, "onJsPrompt handle gap failed", t);
            }
            // Every unmatched path, including an ordinary prompt() from the page, ends here, so
            // prompt() returns "" and no dialog is ever shown.
            result.confirm(""); // 兜底吞掉
            return true;
        }
        @Override
        public boolean onConsoleMessage(ConsoleMessage cm) {
            Log.i(TAG, "console[" + cm.messageLevel() + "]: " + cm.message() + " (" + cm.sourceId() + ":" + cm.lineNumber() + ")");
            // Logs every page console line under TAG; the onPageFinished script sends its
            // diagnostics through this path.
            return super.onConsoleMessage(cm);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate begin instance=" + instanceId + " savedInstance=" + (savedInstanceState != null));
        // Set before the WebView is attached, so the render-loss handler can find this instance
        // through sRef once the page is running.
        sActive = true;
        sRef = new WeakReference<>(this);
        // 记录最近活动
        try { getSharedPreferences("wj_shell", MODE_PRIVATE).edit().putBoolean("last_wj_active", true).apply(); } catch (Throwable ignore) {}

        // 进入后清除 pending_manual_entry 标记
        try {
            // resetShell and explicitFullExit set this flag to true; entering the game sets it
            // back to false.
            getSharedPreferences("wj_shell", MODE_PRIVATE)
                .edit().putBoolean("pending_manual_entry", false).apply();
            Log.i(TAG, "Cleared pending_manual_entry gate");
        } catch (Throwable ignore) {}

        // 为本次进入生成 sessionId，注入到 H5 并写入调试日志
        long sessionId = System.currentTimeMillis();
        // Wall-clock milliseconds. It becomes the stored session id only on a fresh load; on reuse
        // it is logged but the page keeps the earlier id.
        Log.i(TAG, "H5 sessionId=" + sessionId);

        // requestWindowFeature must run before setContentView, otherwise Android throws, so it
        // stays ahead of the content setup below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // 竖屏（随传感器正反切换）
        setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        // 开启 WebView 调试，便于 logcat 调试
        try { WebView.setWebContentsDebuggingEnabled(true); } catch (Throwable ignore) {}

    // Reset on every creation so this instance's lifecycle logs and branches reflect its own
    // choice.
    reused = false;
    if (sRetainedWebView != null) {
        webView = sRetainedWebView; // 复用已有实例
        reused = true;
        Log.i(TAG, "Reusing retained WebView instance sessionId=" + sRetainedCreatedSessionId);
        // A View can have only one parent. If the previous activity did not already detach it,
        // removing it here prevents setContentView from throwing.
        ViewGroup parent = (ViewGroup) webView.getParent();
        if (parent != null) parent.removeView(webView);
        webView.setLayoutParams(new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    } else {
        // A fresh view is built with this activity as its context, and its clients below belong to
        // this instance.
        webView = new WebView(this);
        webView.setBackgroundColor(Color.BLACK); // 防止首次白闪
        webView.setLayoutParams(new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
    // Settings are reapplied on both paths; setting the same values on a reused view changes
    // nothing.
    WebSettings settings = webView.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setAllowFileAccess(true);
    settings.setAllowContentAccess(true);
    settings.setLoadWithOverviewMode(true);
    settings.setUseWideViewPort(true);
    // Lets game audio and video start without a user tap.
    settings.setMediaPlaybackRequiresUserGesture(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
    settings.setAllowFileAccessFromFileURLs(false);
    settings.setAllowUniversalAccessFromFileURLs(false);

    // On a reused view the clients from the creating instance stay in place. Their callbacks, such
    // as startActivity, the SharedPreferences writes and the reused value in the render-loss log,
    // go through the instance that originally built the view.
    if (!reused) {
        webView.setWebChromeClient(new GapAwareChromeClient());
    }

    if (!reused) {
    webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.i(TAG, "onPageStarted: " + url);
                // 页面开始即注入 alert/confirm 过滤，以抑制 gap bridge 弹窗
                try {
                    // Runs at page start. It wraps alert and confirm so that strings starting with
                    // gap: or gap_init: return true without calling the originals. Other messages
                    // reach the originals, which GapAwareChromeClient then answers silently.
                    String js = "(function(){\n"+
                        "var _rawAlert=window.alert,_rawConfirm=window.confirm;\n"+
                        "function _isGapMsg(m){return typeof m==='string' && (m.indexOf('gap:')===0 || m.indexOf('gap_init:')===0);}\n"+
                        "window.alert=function(m){ if(_isGapMsg(m)){ return true; } try{return _rawAlert.call(window,m);}catch(e){return true;} };\n"+
                        "window.confirm=function(m){ if(_isGapMsg(m)){ return true; } try{return _rawConfirm.call(window,m);}catch(e){return true;} };\n" +
                        "})();";
                    view.evaluateJavascript(js, null);
                } catch (Throwable t) { Log.w(TAG, "Inject alert/confirm/prompt override failed", t); }
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // http(s) 与 file: 由 WebView 自行加载，其它协议交给系统
                if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("file:")) {
                    return false; // 继续加载
                }
                try {
                    // Any other scheme is offered to the system. If no app handles it, the
                    // exception is caught and false lets the WebView try the URL itself.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                } catch (Exception e) {
                    Log.w(TAG, "No activity to handle url: " + url, e);
                    return false;
                }
            }
            // 新版 API 的 URL 跳转回调，转到字符串版本处理
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                // Forwarding keeps one URL policy for both the old and new callback signatures.
                return shouldOverrideUrlLoading(view, url);
            }
            // 拦截 https://localhost/ 前缀的离线资源请求，直接从 Android assets 读取
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // Offline assets use the localhost origin. A null from openAssetAsResponse,
                // meaning the asset was not found, falls back to super, so WebView handles the
                // request normally.
                if (url != null && url.startsWith("https://localhost/")) {
                    return openAssetAsResponse(url);
                }
                return super.shouldInterceptRequest(view, url);
            }
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Same interception for the request-based overload; a null request or URL skips
                // straight to super.
                if (request != null && request.getUrl() != null) {
                    String u = request.getUrl().toString();
                    if (u.startsWith("https://localhost/")) {
                        return openAssetAsResponse(u);
                    }
                }
                return super.shouldInterceptRequest(view, request);
            }
            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // 当 WebView 渲染进程被系统杀死（或真正崩溃）时调用
                boolean crashed = detail != null && detail.didCrash();
                Log.e(TAG, "onRenderProcessGone: didCrash=" + crashed + " priority=" + (detail != null ? detail.rendererPriorityAtExit() : -1) + " reused=" + reused);
                // 记录到 SharedPreferences
                try {
                    // These flags and the timestamp let a later start see that the previous
                    // WebView lost its renderer.
                    getSharedPreferences("wj_shell", MODE_PRIVATE).edit()
                        .putBoolean("last_webview_render_gone", true)
                        .putLong("last_webview_render_gone_ts", System.currentTimeMillis())
                        .putBoolean("last_webview_render_crash", crashed)
                        .apply();
                } catch (Throwable ignore) {}
                // 尝试销毁当前实例，防止继续访问
                try {
                    // After returning true, the WebView must not be used again, so it is detached
                    // and destroyed here.
                    ViewGroup parent = (ViewGroup) view.getParent();
                    if (parent != null) parent.removeView(view);
                    view.removeAllViews();
                    view.destroy();
                } catch (Throwable t) { /* ignore */ }
                // 如果是保留的实例，也要把 retainedWebView 清空以在下次 onCreate 重建
                if (sRetainedWebView == view) {
                    sRetainedWebView = null;
                    sRetainedCreatedSessionId = 0;
                }
                // 正在显示该实例的 Activity 清空字段并重建，以新建 WebView 重新加载
                WJGameActivity shown = sRef != null ? sRef.get() : null;
                // Only the instance currently showing the dead view is rebuilt. webView is set to
                // null first so that onPause and onDestroy during recreate skip the destroyed
                // view. The new onCreate then finds no retained view and loads fresh.
                if (shown != null && shown.webView == view) {
                    shown.webView = null;
                    shown.recreate();
                }
                // Returning true keeps the system from killing the app process after the renderer
                // exits.
                return true; // 返回 true 告诉系统我们已处理，避免默认导致应用级崩溃
            }
            // Runs after every finished page load, including reloads. Flags such as
            // __wj_fps_patched__, __wj_err_hooked__ and the timer fields keep those parts from
            // running twice. The cordova.exec wrapper has no such flag and wraps the previous exec
            // each time.
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.i(TAG, "onPageFinished: " + url + ", injecting fallback...");
                // The injected exec serves Device.getDeviceInfo from window.device and File path
                // requests with {}. It proxies CordovaHttpPlugin through fetch: GET-style args are
                // [url, headers], POST-style args are [url, data, serializer, headers], and "del"
                // is sent as delete. It answers Permissions with hasPermission true. Any other
                // call goes to the original exec, or to success with no value if there was none.
                try {
                    String androidId = "";
                    // If the lookup throws, androidId stays "" and the page's device.uuid is
                    // empty.
                    try { androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID); } catch (Throwable ignore) {}
                    // With targetFps 60, minFrameGap is 1000/60 ≈ 16.7 ms. A tick arriving 10 ms
                    // after the last executed frame is requeued through nativeRAF, and the next
                    // tick at 20 ms runs the callback. At 30 on a 60 Hz display, roughly every
                    // other frame runs. A target of 0 makes every tick run immediately.
                    String js = "(function(){\n"+
                        "try{\n"+
                        "  window.__wjShellSessionId=" + sRetainedCreatedSessionId + ";console.log('[WJShell][session] '+__wjShellSessionId);\n"+
                        "  window.cordova = window.cordova || { platformId: 'android' };\n"+
                        "  window.device = window.device || { platform:'Android', version:'" + Build.VERSION.RELEASE + "', model:'" + Build.MODEL + "', manufacturer:'" + Build.MANUFACTURER + "', uuid:'" + androidId + "', cordova:'10.0.0' };\n"+
                        "  window.navigator = window.navigator || {};\n"+
                    "  // ========== FPS pacing layer (injected by shell) ==========\n"+
                    "  if(!window.__wj_fps_patched__){\n"+
                    "    window.__wj_fps_patched__=true;\n"+
                    "    (function(){\n"+
                    "      var nativeRAF = window.requestAnimationFrame;\n"+
                    "      var targetFps = " + getH5TargetFps() + ";\n"+
                    "      var minFrameGap = targetFps>0 ? (1000/targetFps) : 0;\n"+
                    "      var lastExec = 0;\n"+
                    "      function wrappedRAF(cb){\n"+
                    "        return nativeRAF(function tick(ts){\n"+
                    "          if(!minFrameGap){ cb(ts); return; }\n"+
                    "          if(ts - lastExec >= minFrameGap){ lastExec = ts; cb(ts); } else { nativeRAF(tick); }\n"+
                    "        });\n"+
                    "      }\n"+
                    "      window.__wjSetTargetFps = function(f){ try{ f=Number(f)||0; targetFps=f; minFrameGap = f>0?(1000/f):0; lastExec=0; console.log('[WJShell][fps] set '+f); }catch(e){} };\n"+
                    "      window.__wjDisableFps = function(){ try{ targetFps=0; minFrameGap=0; lastExec=0; console.log('[WJShell][fps] disabled'); }catch(e){} };\n"+
                    "      Object.defineProperty(window,'__wjTargetFps',{get:function(){return targetFps;}});\n"+
                    "      Object.defineProperty(window,'requestAnimationFrame',{ configurable:true, value:function(cb){ return wrappedRAF(cb); } });\n"+
                    "      console.log('[WJShell][fps] pacing active initial='+targetFps);\n"+
                    "    })();\n"+
                    "  } else { try{ window.__wjSetTargetFps && window.__wjSetTargetFps(" + getH5TargetFps() + "); }catch(e){} }\n"+
                        "  if(!navigator.splashscreen){ navigator.splashscreen = { hide:function(){ try{ var el=document.getElementById('init_loading_div'); if(el){ el.style.display='none'; el.innerHTML=''; } }catch(_){} }, show:function(){} }; }\n"+
                        "  if(!window.StatusBar){ window.StatusBar = { show:function(){}, hide:function(){}, styleDefault:function(){}, overlaysWebView:function(){}, backgroundColorByHexString:function(){} }; }\n"+
                        "  if(!window.screen){ window.screen = {}; }\n"+
                        "  // 兼容 cordova.plugins.screenorientation API\n"+
                        "  try{ cordova.plugins = cordova.plugins || {}; if(!cordova.plugins.screenorientation){ cordova.plugins.screenorientation = { lock:function(t){ try{ return screen.orientation.lock?screen.orientation.lock(t):Promise.resolve(); }catch(e){ return Promise.resolve(); } }, unlock:function(){ try{ return screen.orientation.unlock?screen.orientation.unlock():undefined; }catch(e){ return; } } }; } }catch(e){}\n"+
                        "  // 包裹原生 exec，兜底 Device/File/Advanced-HTTP 等以便触发 cordova channel\n"+
                        "  (function(){\n"+
                        "    var _origExec = (cordova && cordova.exec) ? cordova.exec : null;\n"+
                        "    var noop = function(){};\n"+
                        "    cordova.exec = function(success, fail, service, action, args){\n"+
                        "      try{\n"+
                        "        try{ console.log('[WJShell] exec '+service+'.'+action); }catch(_){}\n"+
                        "        // Device 信息\n"+
                        "        if(service==='Device' && action==='getDeviceInfo'){ (success||noop)(window.device); return; }\n"+
                        "        // File 路径\n"+
                        "        if(service==='File' && (action==='requestAllPaths' || action==='requestAllFileSystems')){ (success||noop)({}); return; }\n"+
                        "        // cordova-plugin-advanced-http 适配：使用 fetch 代理\n"+
                        "        if(service==='CordovaHttpPlugin'){\n"+
                        "          try{\n"+
                        "            var m = (action||'').toLowerCase();\n"+
                        "            var u = args && args[0];\n"+
                        "            var headers = {};\n"+
                        "            var body = null;\n"+
                        "            var serializer = 'json';\n"+
                        "            var responseType = 'text';\n"+
                        "            if(m==='get' || m==='delete' || m==='head' || m==='options'){\n"+
                        "              headers = args[1] || {};\n"+
                        "              responseType = (args[5] || 'text');\n"+
                        "            } else if(m==='post' || m==='put' || m==='patch'){\n"+
                        "              var data = args[1] || {};\n"+
                        "              serializer = args[2] || 'json';\n"+
                        "              headers = args[3] || {};\n"+
                        "              responseType = (args[7] || 'text');\n"+
                        "              if(serializer==='json'){\n"+
                        "                headers['Content-Type'] = headers['Content-Type'] || 'application/json; charset=utf-8';\n"+
                        "                try{ body = JSON.stringify(data); }catch(_){ body = null; }\n"+
                        "              } else if(serializer==='urlencoded'){\n"+
                        "                headers['Content-Type'] = headers['Content-Type'] || 'application/x-www-form-urlencoded; charset=utf-8';\n"+
                        "                var params = new URLSearchParams();\n"+
                        "                try{ Object.keys(data||{}).forEach(function(k){ if(Array.isArray(data[k])){ data[k].forEach(function(v){ params.append(k, v); }); } else { params.append(k, data[k]); } }); }catch(_){}\n"+
                        "                body = params.toString();\n"+
                        "              } else { try{ body = JSON.stringify(data); }catch(_){ body = null; } }\n"+
                        "            } else if(m==='upload' || m==='download' || m==='setservertrustmode' || m==='setclientauthmode' || m==='abort'){\n"+
                        "              (success||noop)({status:200, data:'', headers:{}, url:u, statusText:'OK'}); return;\n"+
                        "            }\n"+
                        "            try{ console.log('[WJShell] HTTP '+m+' '+u); }catch(_){}\n"+
                        "            fetch(u, { method:(m==='del'?'delete':m), headers:headers, body:body, credentials:'include' })\n"+
                        "              .then(function(res){ return res.text().then(function(text){ var hs={}; try{ res.headers.forEach(function(v,k){ hs[k]=v; }); }catch(_){} return { ok:res.ok, status:res.status, statusText:res.statusText, headers:hs, url:res.url, data:text }; }); })\n"+
                        "              .then(function(r){ (success||noop)({ status:r.status, data:r.data, headers:r.headers, url:r.url, statusText:r.statusText }); })\n"+
                        "              .catch(function(err){ (fail||noop)({ status:0, error:String(err) }); });\n"+
                        "            return;\n"+
                        "          }catch(e){ (fail||noop)(e); return; }\n"+
                        "        }\n"+
                        "        // Permissions 插件（cordova-plugin-android-permissions）快速返回\n"+
                        "        if(service==='Permissions'){\n"+
                        "          var ok = (success||noop);\n"+
                        "          var resp = { hasPermission: true };\n"+
                        "          // checkPermission/requestPermission(s)/hasPermission 统一按 hasPermission:true 返回\n"+
                        "          ok(resp);\n"+
                        "          return;\n"+
                        "        }\n"+
                        "        if(_origExec){ return _origExec.apply(this, arguments); }\n"+
                        "        (success||noop)();\n"+
                        "      }catch(e){ (fail||noop)(e); }\n"+
                        "    };\n"+
                        "  })();\n"+
                        "  // 错误与未处理 Promise 的全局日志钩子\n"+
                        "  if(!window.__wj_err_hooked__){\n"+
                        "    window.__wj_err_hooked__ = true;\n"+
                        "    window.addEventListener('error', function(e){ try{ console.log('[WJShell][error]', e && (e.message||e.error)); }catch(_){}; }, true);\n"+
                        "    window.addEventListener('unhandledrejection', function(e){ try{ console.log('[WJShell][unhandledrejection]', e && e.reason); }catch(_){}; });\n"+
                        "  }\n"+
                        "  // 若 2 秒后仍未触发 deviceready，则强制触发各关键 channel\n"+
                        "  if(!window.__wj_channel_ready_timer__){\n"+
                        "    window.__wj_channel_ready_timer__ = setTimeout(function(){\n"+
                        "      try{\n"+
                        "        if(window.cordova && cordova.require){\n"+
                        "          var channel = cordova.require('cordova/channel');\n"+
                        "          if(channel){\n"+
                        "            try{ channel.onNativeReady.fire(); }catch(_){}\n"+
                        "            try{ channel.onCordovaReady.fire(); }catch(_){}\n"+
                        "            try{ channel.onCordovaInfoReady.fire(); }catch(_){}\n"+
                        "            try{ channel.onFileSystemPathsReady.fire(); }catch(_){}\n"+
                        "            console.log('[WJShell] Forced cordova channels fired');\n"+
                        "          }\n"+
                        "        }\n"+
                        "      }catch(e){ console.log('[WJShell] force channel error: '+e); }\n"+
                        "      if(!window.__wj_deviceready_fired__){\n"+
                        "        try{ var e=document.createEvent('Events'); e.initEvent('deviceready'); document.dispatchEvent(e); window.__wj_deviceready_fired__=true; console.log('[WJShell] Forced deviceready dispatched'); }catch(_){}\n"+
                        "      }\n"+
                        "    }, 2000);\n"+
                        "  }\n"+
                        "  if(!window.__wj_deviceready_timer__){\n"+
                        "    window.__wj_deviceready_timer__ = setTimeout(function(){\n"+
                        "      if(!window.__wj_deviceready_fired__){\n"+
                        "        try{ var e=document.createEvent('Events'); e.initEvent('deviceready'); document.dispatchEvent(e); window.__wj_deviceready_fired__=true; console.log('[WJShell] Fallback deviceready dispatched'); }catch(_){}\n"+
                        "      }\n"+
                        "    }, 1500);\n"+
                        "  }\n"+
                        "}catch(e){ console.log('[WJShell] inject fallback error: '+e); }\n"+
                        "console.log('[WJShell] injection-ready');\n"+
                        "try{ setTimeout(function(){ try{ navigator.splashscreen && navigator.splashscreen.hide && navigator.splashscreen.hide(); }catch(_){} }, 1000); }catch(_){}\n"+
                        "try{console.log('[WJShell][debug] origin='+location.origin+' href='+location.href);}catch(e){}\n"+
                        "try{indexedDB.databases?indexedDB.databases().then(function(d){console.log('[WJShell][debug] databases len='+(d&&d.length));}).catch(function(e){console.log('[WJShell][debug] databases err '+e);}):console.log('[WJShell][debug] indexedDB.databases unavailable');}catch(e){}\n"+
                        "})();";
                    // Timers start when this runs. At 1.5 s deviceready is dispatched if not yet
                    // fired. At 2 s the cordova channels are fired, and deviceready is dispatched
                    // again only if the 1.5 s dispatch failed to set __wj_deviceready_fired__. The
                    // splash element is hidden at 1 s.
                    view.evaluateJavascript(js, null);
                } catch (Throwable t) { Log.w(TAG, "Inject fallback failed", t); }
            }
    });
    }
        // Set on both new and reused views, so the current instance's listener replaces the
        // earlier one. Downloads go to the system viewer; failures are only logged.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // 简单处理：交给系统 ACTION_VIEW 处理下载
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception e) {
                    Log.w(TAG, "Download handler failed: " + url, e);
                }
            }
        });

        // The view must already be detached from any earlier parent at this point, which the reuse
        // branch above ensures.
        setContentView(webView);
        if (!reused) {
            // Objects added here become visible to page JS as window.UnityBridge after the next
            // page load, which is why this runs before loadUrl below. A reused view keeps the
            // bridge it already has.
            webView.addJavascriptInterface(new UnityBridge(), "UnityBridge");
        }

    if (!reused) {
        // 加载 URL 固定为 https://localhost/...，由 shouldInterceptRequest 拦截并从 assets 读取
        String entryUrl;
        // 判断打包中是否存在 assets/www 资源
        boolean hasManualWww = false;
        try {
            // A non-empty assets/www directory selects the top-level entry; otherwise the entry
            // under bin/Data/www is used.
            String[] list = getAssets().list("www");
            hasManualWww = list != null && list.length > 0;
        } catch (Throwable ignore) {}
        if (hasManualWww) {
            entryUrl = "https://localhost/index.html";
        } else {
            entryUrl = "https://localhost/bin/Data/www/index.html";
        }
        Log.i(TAG, "Loading (https-localhost) entry: " + entryUrl + " sessionId=" + sessionId + " savedInstance=" + (savedInstanceState!=null));
        // Loading is asynchronous; onPageFinished injects the fallback script later.
        webView.loadUrl(entryUrl);
        // 保留本实例供下次复用，并记录本次加载的 sessionId
        sRetainedWebView = webView;
        sRetainedCreatedSessionId = sessionId;
    } else {
        // 复用：通知页面 App 已切回前台
        try {
            // Tells the already loaded page it is visible again. onResume dispatches the same
            // event shortly after, so listeners should tolerate duplicates.
            webView.evaluateJavascript("(function(){try{document.dispatchEvent(new CustomEvent('wj_shell_lifecycle',{detail:'foreground'}));}catch(e){}})();", null);
        } catch (Throwable ignore) {}
        // 继续应用帧率策略
        try {
            int fps = getH5TargetFps();
            // A javascript: URL passed to loadUrl runs in the current page without navigating. The
            // && guard turns it into a no-op if the pacing layer was never injected.
            String js = fps <= 0 ? "javascript:try{window.__wjDisableFps && window.__wjDisableFps();}catch(e){}" : ("javascript:try{window.__wjSetTargetFps && window.__wjSetTargetFps(" + fps + ");}catch(e){}");
            webView.loadUrl(js);
        } catch (Throwable ignore) {}
    }

    // Applied again in onResume, because the system can bring the bars back while the activity is
    // away.
    makeImmersive();

    // 诊断定时器
        try {
            // The first periodic log comes one interval (30 s by default) after startup; the
            // "startup" log below runs immediately.
            diagHandler = new Handler(getMainLooper());
            if (sMemLogEnabled) {
                diagHandler.postDelayed(memLogTask, sMemLogIntervalMs);
            }
            // 首次进入立即打印一次
            logMemoryOnce("startup");
        } catch (Throwable ignore) {}
        Log.i(TAG, "onCreate end instance=" + instanceId);
    }

    /**
     * Immersive sticky mode hides the status and navigation bars, and a swipe reveals them only
     * briefly. The LAYOUT_* flags keep the content laid out as if the bars were absent.
     */
    private void makeImmersive() {
            getWindow().getDecorView().setSystemUiVisibility(
                android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                android.view.View.SYSTEM_UI_FLAG_FULLSCREEN |
                android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            );
    }

    // 定期内存日志任务
    private final Runnable memLogTask = new Runnable() {
        // Reposts itself after each run. The chain ends when onDestroy removes diagHandler's
        // callbacks or when sMemLogEnabled is false at reschedule time.
        @Override public void run() {
            try { logMemoryOnce("periodic"); } catch (Throwable ignore) {}
            if (diagHandler != null && sMemLogEnabled) {
                diagHandler.postDelayed(this, sMemLogIntervalMs);
            }
        }
    };
    // === JS <-> Java Bridge 最小实现 ===
    private static class UnityBridge {
        @JavascriptInterface
        public void postMessage(String message) {
            // H5 -> Native -> Unity 消息
            // 此处无需获取 Activity 实例，直接调用静态方法
            try { UnityPlayer.UnitySendMessage(UNITY_RECEIVER, "OnH5Message", message); } catch (Throwable t) { Log.w(TAG, "UnitySendMessage failed", t); }
        }
    }

    // --- cordova exec 插件兜底实现（简化版本） ---
    private JSONObject handleCordovaExec(String service, String action, JSONArray args) throws JSONException {
        // 大多返回成功占位结果
        if ("CoreAndroid".equalsIgnoreCase(service)) {
            if ("messageChannel".equalsIgnoreCase(action)) {
                // An empty array as the message means no queued native messages.
                return pluginOk(new JSONArray()); // 无消息
            } else if ("show".equalsIgnoreCase(action) || "hide".equalsIgnoreCase(action)) {
                return pluginOk();
            } else {
                return pluginOk();
            }
        }
        if ("Device".equalsIgnoreCase(service) && "getDeviceInfo".equalsIgnoreCase(action)) {
            JSONObject info = new JSONObject();
            info.put("platform", "Android");
            info.put("version", Build.VERSION.RELEASE);
            info.put("model", Build.MODEL);
            info.put("manufacturer", Build.MANUFACTURER);
            info.put("cordova", "10.0.0");
            // If getString returns null, org.json's put(name, null) removes the key, and if it
            // throws, the key is never added; either way uuid is then absent.
            try { info.put("uuid", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID)); } catch (Throwable ignore) {}
            return pluginOk(info);
        }
        if ("File".equalsIgnoreCase(service)) {
            if ("requestAllPaths".equalsIgnoreCase(action)) {
                JSONObject result = new JSONObject();
                String packageName = getPackageName();
                File filesDir = getFilesDir();
                File cacheDir = getCacheDir();
                File externalFilesDir = getExternalFilesDir(null);
                // Both external directories can be null when shared storage is unavailable; their
                // keys are then omitted.
                File externalCacheDir = getExternalCacheDir();
                // 路径均使用 file:// 前缀
                result.put("applicationDirectory", "file:///android_asset/");
                result.put("applicationStorageDirectory", "file:///data/data/" + packageName + "/");
                result.put("dataDirectory", "file://" + filesDir.getAbsolutePath() + "/");
                result.put("cacheDirectory", "file://" + cacheDir.getAbsolutePath() + "/");
                if (externalFilesDir != null) {
                    result.put("externalDataDirectory", "file://" + externalFilesDir.getAbsolutePath() + "/");
                }
                if (externalCacheDir != null) {
                    result.put("externalCacheDirectory", "file://" + externalCacheDir.getAbsolutePath() + "/");
                }
                return pluginOk(result);
            }
            // 其它 File.* 操作暂未支持：返回空成功
            return pluginOk();
        }
        if ("SplashScreen".equalsIgnoreCase(service)) {
            // 忽略
            return pluginOk();
        }
        if ("StatusBar".equalsIgnoreCase(service)) {
            // 直接返回成功，忽略状态栏颜色/显示逻辑
            return pluginOk();
        }
        if ("ScreenOrientation".equalsIgnoreCase(service)) {
            // 直接返回成功
            return pluginOk();
        }
        // Fixed positive answers; no permission check or request happens.
        if ("Permissions".equalsIgnoreCase(service)) {
            JSONObject ok = new JSONObject();
            ok.put("hasPermission", true);
            return pluginOk(ok);
        }
        if ("Diagnostic".equalsIgnoreCase(service)) {
            JSONObject diag = new JSONObject();
            diag.put("authorized", true);
            return pluginOk(diag);
        }
        if ("Clipboard".equalsIgnoreCase(service) || "ClipboardManager".equalsIgnoreCase(service)) {
            return pluginOk(); // 忽略复制
        }
        // 默认兜底：返回成功但不返回数据
        return pluginOk();
    }

    /**
     * Status 0 with message true produces a plain success reply on the page side.
     */
    private JSONObject pluginOk() throws JSONException {
        JSONObject r = new JSONObject();
        r.put("status", 0); // CordovaPlugin.STATUS_OK 在 Cordova 中通常为 0
        r.put("message", true); // boolean success
        r.put("keepCallback", false);
        return r;
    }
    private JSONObject pluginOk(Object messageData) throws JSONException {
        JSONObject r = new JSONObject();
        r.put("status", 0);
        // messageData may be any org.json value, such as an object, an array or a boolean.
        r.put("message", messageData);
        r.put("keepCallback", false);
        return r;
    }

    // 将形如 https://localhost/xxx 的请求映射到 assets/www 或 assets/bin/Data/www
    private WebResourceResponse openAssetAsResponse(String url) {
        try {
            // Query strings and fragments stay in the path, so a URL like index.html?v=1 finds no
            // asset and returns null.
            String path = url.substring("https://localhost/".length()); // e.g. bin/Data/www/yyy or index.html
            if (path.isEmpty()) {
                path = "index.html";
            }
            String candidate = "www/" + path;
            if (!assetExists(candidate)) candidate = "bin/Data/www/" + path;
            if (!assetExists(candidate)) return null;
            // MIME type comes from the path's extension, and "UTF-8" is passed as the encoding for
            // every type.
            String mime = guessMime(path);
            return new WebResourceResponse(mime, "UTF-8", getAssets().open(candidate));
        } catch (Throwable t) {
            Log.w(TAG, "openAssetAsResponse failed for url=" + url, t);
            return null;
        }
    }

    /**
     * Existence is tested by opening and closing the asset. Any exception counts as missing.
     */
    private boolean assetExists(String assetPath) {
        try {
            InputStream is = getAssets().open(assetPath);
            if (is != null) { is.close(); return true; }
        } catch (Exception ignore) {}
        return false;
    }

    /**
     * Suffix match on the lower-cased name. Anything unlisted, such as ".wasm", gets
     * application/octet-stream.
     */
    private String guessMime(String name) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".js")) return "application/javascript";
        if (lower.endsWith(".css")) return "text/css";
        if (lower.endsWith(".html") || lower.endsWith(".htm")) return "text/html";
        if (lower.endsWith(".json")) return "application/json";
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
        if (lower.endsWith(".gif")) return "image/gif";
        if (lower.endsWith(".mp3")) return "audio/mpeg";
        if (lower.endsWith(".ogg")) return "audio/ogg";
        if (lower.endsWith(".wav")) return "audio/wav";
        if (lower.endsWith(".ttf")) return "font/ttf";
        if (lower.endsWith(".woff")) return "font/woff";
        if (lower.endsWith(".woff2")) return "font/woff2";
    if (lower.endsWith(".svg")) return "image/svg+xml";
        return "application/octet-stream";
    }

    /**
     * Status 9 with a JSON null message and keepCallback false.
     */
    private JSONObject pluginNoResult() throws JSONException {
        JSONObject r = new JSONObject();
        r.put("status", 9); // NO_RESULT
        r.put("message", JSONObject.NULL);
        r.put("keepCallback", false);
        return r;
    }

    // 递归复制 assets 目录下的所有文件到目标目录
    private void copyStreamingFolder(String assetPath, File outputDir) throws IOException {
        // AssetManager.list returns an empty array for a file, so a non-empty listing is treated
        // as a directory. An empty asset directory is also treated as a file, and opening it
        // throws an IOException to the caller.
        String[] assets = getAssets().list(assetPath);
        if (assets != null && assets.length > 0) {
            // 目录
            for (String child : assets) {
                String childAssetPath = assetPath + "/" + child;
                String[] childItems = getAssets().list(childAssetPath);
                if (childItems != null && childItems.length > 0) {
                    File childDir = new File(outputDir, child);
                    // Subdirectories mirror the asset tree. For example, assetPath "a" with child
                    // "b/c.txt" produces outputDir/b/c.txt.
                    if (!childDir.exists()) childDir.mkdirs();
                    copyStreamingFolder(childAssetPath, childDir);
                } else {
                    File output = new File(outputDir, child);
                    copyStreamingFile(childAssetPath, output);
                }
            }
            return;
        }
        // 单文件
        File output = new File(outputDir, assetPath.contains("/") ? assetPath.substring(assetPath.lastIndexOf('/')+1) : assetPath);
        copyStreamingFile(assetPath, output);
    }

    private void copyStreamingFile(String assetPath, File outFile) throws IOException {
        InputStream in = null;
        FileOutputStream out = null;
        try {
            in = getAssets().open(assetPath);
            // FileOutputStream truncates an existing file, so repeated copies overwrite earlier
            // ones. Read or write errors propagate after both streams are closed.
            out = new FileOutputStream(outFile);
            // Copies in 8192-byte chunks. read returns -1 only at end of stream, and len bytes are
            // written each pass.
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            out.flush();
        } finally {
            // 仅关闭已成功打开的流，避免空指针
            if (in != null) { try { in.close(); } catch (Exception ignore) {} }
            if (out != null) { try { out.close(); } catch (Exception ignore) {} }
        }
    }

    // 递归查找入口 html（优先 index.html / main.html / game.html）
    private File pickEntryHtml(File dir) {
        // Preferred names are checked in order, so a folder holding both main.html and game.html
        // yields main.html. After that, the first .html file in listFiles order wins, then
        // subdirectories are searched depth-first. The returned index.html may not exist, so
        // callers must check.
        String[] preferred = {"index.html", "main.html", "game.html"};
        for (String name : preferred) {
            File f = new File(dir, name);
            if (f.exists()) return f;
        }
        // 如果指定名字都不存在，找第一个 html 文件
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isFile() && f.getName().toLowerCase().endsWith(".html")) return f;
            }
            // 递归子目录
            for (File f : files) {
                if (f.isDirectory()) {
                    File sub = pickEntryHtml(f);
                    if (sub != null) return sub;
                }
            }
        }
        // 实在找不到返回 index.html
        return new File(dir, "index.html");
    }

    /**
     * Restores immersive mode and undoes onPause. Resuming timers here matters because pauseTimers
     * affects every WebView in the process.
     */
    @Override
    protected void onResume() {
        super.onResume();
        makeImmersive();
        Log.i(TAG, "onResume instance=" + instanceId + " reused=" + reused);
        try {
            if (webView != null) {
                webView.onResume();
                webView.resumeTimers();
                // The page receives a "foreground" wj_shell_lifecycle event on every resume,
                // including the one right after onCreate.
                dispatchLifecycleJS("foreground");
            }
        } catch (Throwable ignore) {}
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy instance=" + instanceId + " finishedExplicit=" + finishedExplicitly + " webViewExists=" + (webView != null) + " reused=" + reused);
        // Removing all callbacks stops memLogTask, which would otherwise keep reposting against
        // this instance.
        try { if (diagHandler != null) diagHandler.removeCallbacksAndMessages(null); } catch (Throwable ignore) {}
        try { getSharedPreferences("wj_shell", MODE_PRIVATE).edit()
            .putLong("wj_last_destroy_ts", System.currentTimeMillis())
            .putBoolean("wj_last_destroy_explicit", finishedExplicitly)
            .apply(); } catch (Throwable ignore) {}
        // webView is null here if the render-loss handler already destroyed it, and then nothing
        // further is done with it.
        if (webView != null) {
            if (finishedExplicitly) {
                ViewGroup parent = (ViewGroup) webView.getParent();
                if (parent != null) parent.removeView(webView);
                webView.removeAllViews();
                webView.destroy();
                webView = null;
                if (sRetainedWebView != null) {
                    sRetainedWebView = null;
                    sRetainedCreatedSessionId = 0;
                }
                // 清除活动标记
                try { getSharedPreferences("wj_shell", MODE_PRIVATE).edit().putBoolean("last_wj_active", false).apply(); } catch (Throwable ignore) {}
                Log.i(TAG, "Explicit finish: cleared retained WebView & last_wj_active");
            } else {
                // 不销毁，暂存给下次进入使用；只从当前父布局移除
                try {
                    ViewGroup parent = (ViewGroup) webView.getParent();
                    if (parent != null) parent.removeView(webView);
                    Log.i(TAG, "Retaining WebView for reuse (no destroy)");
                } catch (Throwable t) { Log.w(TAG, "Detach for retain failed", t); }
            }
        }
        sActive = false;
        // The identity check keeps a newer instance's reference when an older instance is
        // destroyed after it.
        if (sRef != null && sRef.get() == this) sRef.clear();
        super.onDestroy();
    }
    @Override
    protected void onPause() {
        // pauseTimers suspends JavaScript timers for all WebViews in the process, so the page's
        // timeouts and intervals stop while in the background.
        super.onPause();
        Log.i(TAG, "onPause instance=" + instanceId);
        try {
            if (webView != null) {
                webView.onPause();
                webView.pauseTimers();
                dispatchLifecycleJS("background");
            }
        } catch (Throwable ignore) {}
        // Each lifecycle edge also logs memory under its own tag.
        try { logMemoryOnce("pause"); } catch (Throwable ignore) {}
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i(TAG, "onStop instance=" + instanceId);
        try { logMemoryOnce("stop"); } catch (Throwable ignore) {}
    }
    @Override
    public void onBackPressed() {
        // 系统返回：页面可后退则后退，否则 moveTaskToBack 保持活动，不 finish
        boolean handled = false;
        try {
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
                handled = true;
            }
        } catch (Throwable ignore) {}
        if (!handled) {
            // 直接移动到后台，而不是 finish()
            try { moveTaskToBack(true); Log.i(TAG, "User minimize via back gesture (no explicit finish)"); } catch (Throwable ignore) {}
        }
    }

    /* ================= 帧率与生命周期辅助 =================== */

    private void dispatchLifecycleJS(String phase) {
        if (webView == null) return;
        String js = "(function(){try{document.dispatchEvent(new CustomEvent('wj_shell_lifecycle',{detail:'" + phase + "'}));}catch(e){}})();";
        try { webView.evaluateJavascript(js, null); } catch (Throwable ignore) {}
    }

    /**
     * Used heap is total minus free; bytes are divided by 1048576 and PSS kilobytes by 1024. For
     * example, 64 MiB total with 16 MiB free logs javaUsedMB=48. Integer division truncates, so
     * 1.9 MB logs as 1.
     */
    private void logMemoryOnce(String tag) {
        try {
            Runtime rt = Runtime.getRuntime();
            long javaUsed = rt.totalMemory() - rt.freeMemory();
            long javaMax = rt.maxMemory();
            long nativeUsed = Debug.getNativeHeapAllocatedSize();
            Log.i(TAG, "mem[" + tag + "] javaUsedMB=" + (javaUsed/1048576) + " javaMaxMB=" + (javaMax/1048576) + " nativeMB=" + (nativeUsed/1048576) + " pssMB=" + (Debug.getPss()/1024));
        } catch (Throwable t) {
            Log.w(TAG, "mem log failed", t);
        }
    }

    /** 供外部显式清除 last_wj_active 标记。 */
    public static void clearLastActive(Context ctx) {
        try { ctx.getSharedPreferences("wj_shell", MODE_PRIVATE).edit().putBoolean("last_wj_active", false).apply(); } catch (Throwable ignore) {}
    }

    /**
     * 显式重置外壳：
     * 1. 清除 last_wj_active 标记
     * 2. 标记 pending_manual_entry=true
     * 3. 销毁并清空 retained WebView，强制下次全新创建
     */
    public static void resetShell(Context ctx) {
        try {
            SharedPreferences sp = ctx.getSharedPreferences("wj_shell", MODE_PRIVATE);
            sp.edit().putBoolean("last_wj_active", false)
              .putBoolean("pending_manual_entry", true)
              .apply();
        } catch (Throwable ignore) {}
        // 销毁 retained WebView
        if (sRetainedWebView != null) {
            try {
                ViewGroup parent = (ViewGroup) sRetainedWebView.getParent();
                if (parent != null) parent.removeView(sRetainedWebView);
                sRetainedWebView.removeAllViews();
                sRetainedWebView.destroy();
            } catch (Throwable ignore) {}
            sRetainedWebView = null;
            sRetainedCreatedSessionId = 0;
        }
        Log.i(TAG, "resetShell invoked: cleared retained webview and flags");
    }

    /** 显式彻底退出：清除 retained WebView 与活动标记，并设置 wj_last_destroy_explicit=true。 */
    public static void explicitFullExit(Context ctx) {
        try {
            SharedPreferences sp = ctx.getSharedPreferences("wj_shell", MODE_PRIVATE);
            sp.edit().putBoolean("last_wj_active", false)
              .putBoolean("pending_manual_entry", true)
              .putBoolean("wj_last_destroy_explicit", true)
              .apply();
        } catch (Throwable ignore) {}
        if (sRetainedWebView != null) {
            try {
                ViewGroup parent = (ViewGroup) sRetainedWebView.getParent();
                if (parent != null) parent.removeView(sRetainedWebView);
                sRetainedWebView.removeAllViews();
                sRetainedWebView.destroy();
            } catch (Throwable ignore) {}
            sRetainedWebView = null;
            sRetainedCreatedSessionId = 0;
        }
        Log.i(TAG, "explicitFullExit invoked: full clear & set explicit flag");
    }

    /** 设置 H5 目标帧率（0=禁用节流，>0=固定上限） */
    public static void setH5TargetFps(Context ctx, int fps) {
        if (fps < 0) fps = 0;
        sTargetFps = fps;
        // 如果已有保留实例，尝试动态应用
        if (sRetainedWebView != null) {
            try {
                final String js = fps <= 0 ? "javascript:try{window.__wjDisableFps && window.__wjDisableFps();}catch(e){}" : ("javascript:try{window.__wjSetTargetFps && window.__wjSetTargetFps(" + fps + ");}catch(e){}");
                // The lambda reads sRetainedWebView again when it runs; if the field was cleared
                // in the meantime, the call throws and the catch ignores it.
                sRetainedWebView.post(() -> { try { sRetainedWebView.loadUrl(js); } catch (Throwable ignore) {} });
            } catch (Throwable ignore) {}
        }
        Log.i(TAG, "setH5TargetFps=" + fps);
    }

    // 低内存回调：仅记录日志
    @Override
    public void onTrimMemory(int level) {
        // Only lower bounds are tested, so levels between RUNNING_CRITICAL and BACKGROUND, such as
        // UI_HIDDEN, also get the RUNNING_CRITICAL label. Levels below RUNNING_LOW print as
        // numbers.
        super.onTrimMemory(level);
        Log.w(TAG, "onTrimMemory level=" + level + " (" + (level>=TRIM_MEMORY_BACKGROUND?"BACKGROUND+":level>=TRIM_MEMORY_RUNNING_CRITICAL?"RUNNING_CRITICAL":level>=TRIM_MEMORY_RUNNING_LOW?"RUNNING_LOW":String.valueOf(level)) + ")");
    }

    // 获取 H5 目标帧率
    public static int getH5TargetFps() { return sTargetFps; }
}
