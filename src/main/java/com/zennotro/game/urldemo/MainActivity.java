/*
 * Hosts a full-screen WebView that tries a queue of candidate URLs until one loads, then waits for
 * the page to signal that it has mounted. onCreate checks connectivity, then loadSavedFallbackUrls
 * and buildUrlQueue fill urlQueue from the "url_config" SharedPreferences. loadNextInQueue loads
 * each entry under a 15-second timeout, while MyWebViewClient's callbacks decide success or
 * failure. Success saves the URL as last working and arms a second 15-second timer that only
 * setPageMounted cancels. Failures move the URL to the back of the queue, persist the reordered
 * list, send a GET report on a background thread and show a retry dialog.
 */
package com.zennotro.game.urldemo;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;

public class MainActivity extends AppCompatActivity {

  /**
   * Reference to this activity for use inside the anonymous NetworkCallback, where this refers to
   * the callback; set in onCreate before any callback is registered.
   */
  private MainActivity m_active;
  /**
   * Image helper and URL saved by handlePermissions so onRequestPermissionsResult can start the
   * download after the user grants storage access.
   */
  private SaveImgInterface m_image;
  private String m_strImgUrl;
  /**
   * Matched in onRequestPermissionsResult to tell the storage request apart from any other
   * permission request.
   */
  private static final int STORAGE_PERMISSION_REQUEST_CODE = 0x400;
  /**
   * Offline dialog, kept so the network callback can dismiss it when connectivity returns.
   */
  private AlertDialog networkDialog;
  /**
   * Non-null only while registered; onAvailable clears it after unregistering, so the null check
   * in onDestroy avoids a second unregister.
   */
  private ConnectivityManager.NetworkCallback networkCallback;
  private WebView webView;

  private static final String PREF_LAST_WORKING_URL = "last_working_url";

  /**
   * fallbackUrls mirrors the JSON array stored under fallback_urls; urlQueue is the working order
   * of URLs to try, rebuilt by buildUrlQueue whenever it is empty.
   */
  private List<String> fallbackUrls = new ArrayList<>();
  private List<String> urlQueue = new ArrayList<>();
  /**
   * preCheckIndex points at the queue entry being tried. preCheckHandled lets only the first of
   * the timeout, error or finish callbacks act on that attempt. preCheckCurrentUrl is the URL that
   * a finish or error must match, and it is updated on redirects.
   */
  private int preCheckIndex = 0;
  private boolean preCheckHandled = false;
  private String preCheckCurrentUrl = "";
  /**
   * Bound to the main looper, so both timeout runnables run on the UI thread, where the WebView
   * and the queue are used.
   */
  private final Handler timeoutHandler = new Handler(Looper.getMainLooper());
  private Runnable preCheckTimeoutRunnable;
  private Runnable mountCheckRunnable;
  /**
   * Volatile because setPageMounted may be called from another thread; once true, every WebView
   * callback ignores further loads and errors.
   */
  private volatile boolean isPageMounted = false;

  private static final String PRODUCT_URL = "https://app-home.example/";

  @SuppressLint({"WrongViewCast", "SetJavaScriptEnabled"})
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

    setContentView(R.layout.activity_main);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    webView = findViewById(R.id.webview);
    webView.setBackgroundColor(Color.BLACK);

    // JavaScript, DOM storage and script-opened windows are enabled for the hosted page, while
    // file access from pages is turned off.
    WebSettings webSettings = webView.getSettings();

    webSettings.setTextZoom(100);
    webSettings.setJavaScriptEnabled(true);
    webSettings.setDomStorageEnabled(true);
    webSettings.setDatabaseEnabled(true);
    webSettings.setUseWideViewPort(true);
    webSettings.setLoadWithOverviewMode(true);
    webSettings.setSupportZoom(false);
    webSettings.setBuiltInZoomControls(false);
    webSettings.setDisplayZoomControls(false);
    webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
    webSettings.setAllowFileAccess(false);
    webSettings.setAllowFileAccessFromFileURLs(false);
    webSettings.setAllowUniversalAccessFromFileURLs(false);
    webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
    webSettings.setLoadsImagesAutomatically(true);
    webSettings.setDefaultTextEncodingName("utf-8");
    webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

    // Remote debugging of the WebView is enabled only for debuggable builds.
    WebView.setWebContentsDebuggingEnabled(
            (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

    webView.setWebViewClient(new MyWebViewClient());
    webView.setWebChromeClient(new MyWebChromeClient());

    WebAppInterface webAppInterface = new WebAppInterface(this);
    // Exposes WebAppInterface, built with this activity, to page scripts under the name webView,
    // giving the page a path into the activity.
    webView.addJavascriptInterface(webAppInterface, "webView");

    m_active = this;

    //network check
    if (!isNetworkConnected(this)) {
      // When offline, both the blocking dialog and a network callback are set up, so either a
      // Retry press or the system reconnecting starts the load.
      showNetworkDialog();
      registerNetworkCallback();
    } else {
      AdvertisingIdClient.asyncGetGaid(this);
      loadSavedFallbackUrls();
      loadUrlWithFallback();
    }
  }

  private void showNetworkDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    networkDialog = builder
            .setTitle("network tip")
            .setMessage("No connection detected. Please check your network.")
            .setCancelable(false)
            .setPositiveButton("Retry", (dialog, which) -> {
              // Connectivity is re-tested on each press, and a fresh dialog is shown if the device
              // is still offline, because this one is already dismissed. urlQueue is cleared so
              // loadUrlWithFallback rebuilds it from the reloaded prefs.
              dialog.dismiss();
              if (isNetworkConnected(this)) {
                AdvertisingIdClient.asyncGetGaid(m_active);
                loadSavedFallbackUrls();
                urlQueue.clear();
                loadUrlWithFallback();
              } else {
                showNetworkDialog();
              }
            }).create();
    networkDialog.show();
  }

  private void registerNetworkCallback() {
    ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    // The request matches a network with internet capability over Wi-Fi or cellular; the transport
    // types are alternatives, so either one satisfies it.
    NetworkRequest request = new NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .build();

    networkCallback = new ConnectivityManager.NetworkCallback() {
      @Override
      public void onAvailable(@NonNull Network network) {
        if (networkDialog != null && networkDialog.isShowing()) {
          runOnUiThread(() -> networkDialog.dismiss());
        }
        // The callback unregisters itself on the first available network, so this path starts the
        // load only once; the load itself is posted to the UI thread.
        cm.unregisterNetworkCallback(networkCallback);
        networkCallback = null;
        AdvertisingIdClient.asyncGetGaid(m_active);
        // Callback runs off the main thread; WebView must be driven from the UI thread
        runOnUiThread(() -> {
          loadSavedFallbackUrls();
          urlQueue.clear();
          loadUrlWithFallback();
        });
      }
    };
    cm.registerNetworkCallback(request, networkCallback);
  }

  /**
   * On Android Q and later, the active network counts as connected if it uses Wi-Fi, cellular or
   * Ethernet, without checking for validated internet. Older versions use NetworkInfo.isConnected.
   * A null context or a missing service returns false.
   */
  public static boolean isNetworkConnected(Context context) {
    if (context == null) {
      return false;
    }
    ConnectivityManager connectivityManager = (ConnectivityManager) context
            .getSystemService(Context.CONNECTIVITY_SERVICE);
    if (connectivityManager == null) {
      return false;
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      Network network = connectivityManager.getActiveNetwork();
      if (network == null) {
        return false;
      }
      NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
      return networkCapabilities != null && (
              networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                      || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                      || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
      );
    } else {
      NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
      return networkInfo != null && networkInfo.isConnected();
    }
  }


  /**
   * Refreshes fallbackUrls from prefs and rebuilds urlQueue, but does not reset preCheckIndex or
   * start a load.
   */
  public void reloadFallbackUrlsAndRebuildQueue() {
    loadSavedFallbackUrls();
    buildUrlQueue();
    Log.d("MainActivity", "备用URL已重新加载，队列已重建: " + urlQueue);
  }


  /**
   * Replaces fallbackUrls with the JSON array stored under fallback_urls. A parse error is logged
   * and keeps any entries added before the bad element; an empty or missing value leaves the list
   * empty.
   */
  private void loadSavedFallbackUrls() {
    SharedPreferences prefs = getSharedPreferences("url_config", Context.MODE_PRIVATE);
    String urlsJson = prefs.getString("fallback_urls", "");
    fallbackUrls.clear();
    if (urlsJson != null && !urlsJson.isEmpty()) {
      try {
        JSONArray array = new JSONArray(urlsJson);
        for (int i = 0; i < array.length(); i++) {
          fallbackUrls.add(array.getString(i));
        }
        Log.d("MainActivity", "加载已保存的备用URL: " + fallbackUrls);
      } catch (Exception e) {
        Log.e("MainActivity", "解析备用URL失败: " + e.getMessage());
      }
    } else {
      Log.d("MainActivity", "loadSavedFallbackUrls is null");
    }
  }

  /**
   * Puts the last working URL first, then the stored fallbacks without duplicates. With no last
   * working URL, or one equal to PRODUCT_URL, PRODUCT_URL leads unless it is already among the
   * fallbacks; in that case it keeps its stored position. Example: last working B and fallbacks
   * [A, B, C] give [B, A, C]; no last working URL and fallbacks [A] give [PRODUCT_URL, A].
   */
  private void buildUrlQueue() {
    SharedPreferences prefs = getSharedPreferences("url_config", Context.MODE_PRIVATE);
    String lastWorkingUrl = prefs.getString(PREF_LAST_WORKING_URL, "");
    urlQueue.clear();

    if (!lastWorkingUrl.isEmpty() && !lastWorkingUrl.equals(PRODUCT_URL)) {
      urlQueue.add(lastWorkingUrl);
      Log.d("MainActivity", "优先检测上次成功的URL: " + lastWorkingUrl);
      for (String fallbackUrl : fallbackUrls) {
        if (!urlQueue.contains(fallbackUrl)) urlQueue.add(fallbackUrl);
      }
    } else {
      if (!fallbackUrls.contains(PRODUCT_URL)) urlQueue.add(PRODUCT_URL);
      for (String fallbackUrl : fallbackUrls) {
        if (!urlQueue.contains(fallbackUrl)) urlQueue.add(fallbackUrl);
      }
    }

    Log.d("MainActivity", "构建检测队列: " + urlQueue);
  }

  /**
   * Restarts the pre-check from index 0. The queue is built only when it is empty, so an order
   * left by an earlier failure is kept. The WebView stays hidden until a URL passes.
   */
  private void loadUrlWithFallback() {
    if (urlQueue.isEmpty()) {
      buildUrlQueue();
    }
    Log.d("MainActivity", "检测队列: " + urlQueue);

    if (urlQueue.isEmpty()) {
      Log.d("MainActivity", "队列为空，无可用URL");
      return;
    }

    preCheckIndex = 0;
    webView.setVisibility(View.INVISIBLE);
    loadNextInQueue();
  }

  /**
   * Tries urlQueue at preCheckIndex: it clears the handled flag, records the expected URL, arms
   * the timeout and then loads. Once the index passes the end, every URL has failed, and Retry
   * restarts from a freshly built queue.
   */
  private void loadNextInQueue() {
    if (preCheckIndex >= urlQueue.size()) {
      cancelPreCheckTimeout();
      Log.d("MainActivity", "所有URL预检均失败，弹窗提示");
      runOnUiThread(() -> {
        new AlertDialog.Builder(this)
                .setTitle("network tip")
                .setMessage("Server error. Please try again later.")
                .setCancelable(false)
                .setPositiveButton("Retry", (dialog, which) -> {
                  dialog.dismiss();
                  urlQueue.clear();
                  loadUrlWithFallback();
                })
                .create()
                .show();
      });
      return;
    }

    final String url = urlQueue.get(preCheckIndex);
    Log.d("MainActivity", "WebView预检第" + (preCheckIndex + 1) + "个: " + url);

    preCheckHandled = false;
    preCheckCurrentUrl = url;

    // 启动15秒检测预检超时定时器
    cancelPreCheckTimeout();
    // On timeout the attempt is marked handled, so a late finish or error is ignored. The URL is
    // reported and the next index is tried; unlike onPreCheckFail, the queue is not reordered or
    // saved.
    preCheckTimeoutRunnable = () -> {
      if (!preCheckHandled) {
        preCheckHandled = true;
        Log.d("MainActivity", "WebView预检超时: " + url);
        reportDomainError(url);
        preCheckIndex++;
        loadNextInQueue();
      }
    };
    timeoutHandler.postDelayed(preCheckTimeoutRunnable, 15000);

    // loadUrl returns immediately; the outcome arrives through the MyWebViewClient callbacks or
    // through the timer.
    webView.loadUrl(url);
  }

  private void cancelPreCheckTimeout() {
    if (preCheckTimeoutRunnable != null) {
      timeoutHandler.removeCallbacks(preCheckTimeoutRunnable);
      preCheckTimeoutRunnable = null;
    }
  }

  private boolean isCurrentPreCheckUrl(String url) {
    if (preCheckCurrentUrl.isEmpty() || url == null) return false;
    if (url.contains("#")) url = url.substring(0, url.indexOf("#"));
    String checkCurrent = preCheckCurrentUrl;
    if (checkCurrent.contains("#")) checkCurrent = checkCurrent.substring(0, checkCurrent.indexOf("#"));
    return url.equals(checkCurrent);
  }

  /**
   * Any finished URL that contains ".gov" anywhere is treated by onPageFinished as a failed
   * pre-check.
   */
  private boolean isRedirectedToExternal(String loadedUrl) {
    if (loadedUrl == null) return false;
    return loadedUrl.contains(".gov");
  }

  /**
   * Saves the queue entry as last working, not the possibly redirected URL that finished. It then
   * shows the WebView and arms a second 15-second timer that only setPageMounted cancels.
   */
  private void onPreCheckSuccess() {
    cancelPreCheckTimeout();
    String url = urlQueue.get(preCheckIndex);
    saveLastWorkingUrl(url);
    webView.setVisibility(View.VISIBLE);
    Log.d("MainActivity", "WebView预检通过，启动15秒挂载检测: " + url);

    isPageMounted = false;
    cancelMountCheckTimeout();
    mountCheckRunnable = () -> {
      if (!isPageMounted) {
        Log.d("MainActivity", "15秒内未收到H5 onMounted信号，URL视为失败: " + url);
        onMountCheckFail(url);
      }
    };
    timeoutHandler.postDelayed(mountCheckRunnable, 15000);
  }

  /**
   * May be called off the UI thread. The flag is set at once, so the WebView callbacks stop
   * acting, while removing the timer is posted to the UI thread. If the runnable has already run,
   * the failure path has already begun.
   */
  public void setPageMounted() {
    isPageMounted = true;
    runOnUiThread(() -> {
      cancelMountCheckTimeout();
      Log.d("MainActivity", "收到H5 onMounted信号，URL确认可用");
    });
  }

  /**
   * Moves the URL to the end of the queue and persists the whole queue as the new fallback list,
   * with its new head as last working. Example: [A, B, C] with A failing becomes [B, C, A], and B
   * is saved. Retry calls loadNextInQueue with the unchanged preCheckIndex, which now points at
   * whatever entry moved into that slot; Cancel leaves the page as it is.
   */
  private void onMountCheckFail(String url) {
    cancelMountCheckTimeout();
    Log.d("MainActivity", "挂载检测失败，尝试下一个URL: " + url);
    reportDomainError(url, "health");

    // Removing the URL first keeps it from appearing twice; remove(Object) drops only the first
    // match.
    if (urlQueue.contains(url)) {
      urlQueue.remove(url);
    }
    urlQueue.add(url);

    SharedPreferences prefs = getSharedPreferences("url_config", Context.MODE_PRIVATE);
    JSONArray array = new JSONArray();
    for (String u : urlQueue) array.put(u);
    prefs.edit()
            .putString("fallback_urls", array.toString())
            .putString(PREF_LAST_WORKING_URL, urlQueue.get(0))
            .apply();

    Log.d("MainActivity", "挂载检测失败，队列重排: " + urlQueue);

    runOnUiThread(() -> {
      new AlertDialog.Builder(this)
              .setTitle("network tip")
              .setMessage("Server error. Please try again later.")
              .setCancelable(false)
              .setPositiveButton("Retry", (dialog, which) -> {
                dialog.dismiss();
                loadNextInQueue();
              })
              .setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss())
              .create()
              .show();
    });
  }

  private void cancelMountCheckTimeout() {
    if (mountCheckRunnable != null) {
      timeoutHandler.removeCallbacks(mountCheckRunnable);
      mountCheckRunnable = null;
    }
  }

  /**
   * Does nothing once the page has mounted. Otherwise it reorders and persists the queue the same
   * way as onMountCheckFail. Its Retry restarts through loadUrlWithFallback from index 0 of the
   * reordered queue, so the entry after the failed one is tried first.
   */
  private void onPreCheckFail(String failedUrl) {
    if (isPageMounted) {
      Log.d("MainActivity", "onPreCheckFail: isPageMounted = true return");
      return;
    }
    cancelPreCheckTimeout();
    Log.d("MainActivity", "WebView预检失败: " + failedUrl);
    reportDomainError(failedUrl);

    if (urlQueue.contains(failedUrl)) {
      urlQueue.remove(failedUrl);
    }
    urlQueue.add(failedUrl);

    SharedPreferences prefs = getSharedPreferences("url_config", Context.MODE_PRIVATE);
    JSONArray array = new JSONArray();
    for (String url : urlQueue) {
      array.put(url);
    }
    prefs.edit()
            .putString("fallback_urls", array.toString())
            .putString(PREF_LAST_WORKING_URL, urlQueue.get(0))
            .apply();

    Log.d("MainActivity", "预检失败，队列重排: " + urlQueue);

    runOnUiThread(() -> {
      new AlertDialog.Builder(this)
              .setTitle("network tip")
              .setMessage("Server error. Please try again later.")
              .setCancelable(false)
              .setPositiveButton("Retry", (dialog, which) -> {
                dialog.dismiss();
                loadUrlWithFallback();
              })
              .create()
              .show();
    });
  }

  /**
   * Reports with type init only before the page mounts; the two-argument form always reports.
   */
  private void reportDomainError(String failedUrl) {
    if (isPageMounted) {
      Log.d("MainActivity", "reportDomainError: isPageMounted = true return");
      return;
    }
    reportDomainError(failedUrl, "init");
  }

  /**
   * Sends a GET on a new thread with the package name, the URL-encoded failed URL, a device ID and
   * the type, and does not wait for the result. The device ID is the stored advertising ID, or the
   * Android ID when that is null or empty, and a null is sent as empty. Failures are only logged,
   * and the 5-second timeouts bound how long the thread lives.
   */
  private void reportDomainError(String failedUrl, String type) {
    new Thread(() -> {
      HttpURLConnection conn = null;
      try {
        String tag = getPackageName();
        String encodedDomain = URLEncoder.encode(failedUrl, "UTF-8");
        String deviceId = (AdjustEventConsts.GoogleAdId != null && !AdjustEventConsts.GoogleAdId.isEmpty())
                ? AdjustEventConsts.GoogleAdId : AdjustEventConsts.AndroidId;
        String reportUrl = "https://errors.example/domain-error?"
                + "tag=" + tag
                + "&domain=" + encodedDomain
                + "&deviceId=" + URLEncoder.encode(deviceId != null ? deviceId : "", "UTF-8")
                + "&type=" + URLEncoder.encode(type != null ? type : "init", "UTF-8");
        Log.d("MainActivity", "上报失败域名: " + reportUrl);
        URL url = new URL(reportUrl);
        conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);
        conn.setRequestProperty("User-Agent", "Mozilla/5.0");
        int resCode = conn.getResponseCode();
        Log.d("MainActivity", "上报结果: " + resCode);
      } catch (Exception e) {
        Log.e("MainActivity", "上报失败域名异常: " + e.getMessage());
      } finally {
        if (conn != null) conn.disconnect();
      }
    }).start();
  }

  private void saveLastWorkingUrl(String url) {
    if (url == null || url.startsWith("file://")) return;
    if (url.contains("#")) url = url.substring(0, url.indexOf("#"));
    SharedPreferences prefs = getSharedPreferences("url_config", Context.MODE_PRIVATE);
    prefs.edit().putString(PREF_LAST_WORKING_URL, url).apply();
    Log.d("MainActivity", "保存上次成功URL: " + url);
  }

  /**
   * Routes navigation by scheme and turns page events into pre-check success or failure; the
   * page-event handlers return early once the page has mounted.
   */
  private class MyWebViewClient extends WebViewClient {
    /**
     * Always returns true, so the WebView never navigates on its own. http and https are reloaded
     * explicitly with loadUrl, tel and mailto go to other apps, app goes to handleCustomScheme,
     * and any other scheme is dropped.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      Uri uri = Uri.parse(url);
      if (uri.getScheme() != null) {
        switch (uri.getScheme().toLowerCase()) {
          case "tel":
            Intent dialIntent = new Intent(Intent.ACTION_DIAL, uri);
            try {
              startActivity(dialIntent);
            } catch (ActivityNotFoundException e) {
              Log.e("MainActivity", "no app for " + url);
            }
            return true;
          case "mailto":
            Intent mailIntent = new Intent(Intent.ACTION_SENDTO, uri);
            try {
              startActivity(mailIntent);
            } catch (ActivityNotFoundException e) {
              Log.e("MainActivity", "no app for " + url);
            }
            return true;
          case "app":
            handleCustomScheme(uri);
            return true;
          case "http":
          case "https":
            view.loadUrl(url);
            return true;
        }
      }
      Log.d("MainActivity", "shouldOverrideUrlLoading: unsupported scheme, not loaded: " + url);
      return true;
    }

    /**
     * Newer WebView versions call this form; it delegates to the string form so both forms take
     * the same path.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      return shouldOverrideUrlLoading(view, request.getUrl().toString());
    }

    /**
     * While the attempt is still unresolved, each new start, such as one after a redirect, moves
     * preCheckCurrentUrl to the URL now loading, so the final page's finish can match it.
     */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      if (isPageMounted) {
        Log.d("MainActivity", "onPageStarted: isPageMounted = true return url = " + url);
        return;
      }
      super.onPageStarted(view, url, favicon);
      Log.d("MainActivity", "onPageStarted: " + url);
      if (!preCheckHandled) {
        preCheckCurrentUrl = url;
        Log.d("MainActivity", "预检URL更新为: " + url);
      }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      super.onPageFinished(view, url);
      Log.d("MainActivity", "onPageFinished: " + url);
      if (isPageMounted) {
        Log.d("MainActivity", "onPageFinished: isPageMounted = true return url = " + url);
        return;
      }

      // A finished page at a ".gov" URL fails the current entry even if it matches, and setting
      // preCheckHandled stops the timer runnable and later callbacks from acting on it.
      if (isRedirectedToExternal(url)) {
        Log.d("MainActivity", "检测到重定向到百度，预检失败: " + url);
        preCheckHandled = true;
        cancelMountCheckTimeout(); // 防止定时器残留
        onPreCheckFail(urlQueue.get(preCheckIndex));
        return;
      }

      // Only the finish of the URL being checked counts, so finishes of earlier redirect hops do
      // not pass the check.
      if (!preCheckHandled && isCurrentPreCheckUrl(url)) {
        preCheckHandled = true;
        onPreCheckSuccess();
      }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
      Log.d("MainActivity", "onReceivedError: " + request.getUrl() + " isMainFrame=" + request.isForMainFrame());
      if (isPageMounted) {
        Log.d("MainActivity", "onReceivedError: isPageMounted = true return");
        return;
      }
      super.onReceivedError(view, request, error);
      // Only a main-frame error for the URL under check fails it; errors on subresources are
      // ignored.
      if (request.isForMainFrame() && !preCheckHandled) {
        String failedUrl = request.getUrl().toString();
        if (isCurrentPreCheckUrl(failedUrl)) {
          preCheckHandled = true;
          onPreCheckFail(urlQueue.get(preCheckIndex));
        }
      }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
      int statusCode = errorResponse.getStatusCode();
      Log.d("MainActivity", "onReceivedHttpError: " + statusCode + " url=" + request.getUrl() + " isMainFrame=" + request.isForMainFrame());
      if (isPageMounted) {
        Log.d("MainActivity", "onReceivedHttpError: isPageMounted = true return");
        return;
      }
      super.onReceivedHttpError(view, request, errorResponse);
      // Only a main-frame status of 500 or above fails a URL, so a 404 page that finishes loading
      // still passes.
      if (request.isForMainFrame() && statusCode >= 500 && !preCheckHandled) {
        String failedUrl = request.getUrl().toString();
        if (isCurrentPreCheckUrl(failedUrl)) {
          preCheckHandled = true;
          onPreCheckFail(urlQueue.get(preCheckIndex));
        }
      }
    }
  }

  private class MyWebChromeClient extends WebChromeClient {
    @Override
    public void onProgressChanged(WebView view, int newProgress) {
      super.onProgressChanged(view, newProgress);
    }

    /**
     * Copies page console output to logcat under the WebConsole tag; returning true marks the
     * message as handled.
     */
    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
      Log.d("WebConsole", consoleMessage.message() + " -- From line "
              + consoleMessage.lineNumber() + " of "
              + consoleMessage.sourceId());
      return true;
    }
  }

  private void handleCustomScheme(Uri uri) {
    String host = uri.getHost();
    if (host != null) {
      switch (host) {
        case "share":
          String shareContent = uri.getQueryParameter("content");
          if (shareContent != null) {
            shareContent(shareContent);
          }
          break;
        case "openactivity":
          String activityName = uri.getQueryParameter("name");
          if (activityName != null) {
            openActivity(activityName);
          }
          break;
      }
    }
  }

  private void shareContent(String content) {
    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setType("text/plain");
    intent.putExtra(Intent.EXTRA_TEXT, content);
    startActivity(Intent.createChooser(intent, "分享内容"));
  }

  private void openActivity(String name) {
    Toast.makeText(this, "打开活动: " + name, Toast.LENGTH_SHORT).show();
  }

  /**
   * Back steps through the WebView history first; the activity handles Back itself only when there
   * is no page to go back to.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
      webView.goBack();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  /**
   * Timers are cancelled before the WebView is destroyed, so no runnable touches it afterwards;
   * the network callback is unregistered here if onAvailable never fired.
   */
  @Override
  protected void onDestroy() {
    cancelPreCheckTimeout();
    cancelMountCheckTimeout();
    if (webView != null) {
      webView.destroy();
    }
    super.onDestroy();
    if (networkCallback != null) {
      ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
      cm.unregisterNetworkCallback(networkCallback);
    }
  }

  /**
   * Downloads at once when both storage permissions are held; otherwise it keeps the helper and
   * URL and asks the user, leaving the download to onRequestPermissionsResult.
   */
  public void handlePermissions(SaveImgInterface img, String ImgUrl) {
    this.m_image = img;
    this.m_strImgUrl = ImgUrl;
    if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
            == PackageManager.PERMISSION_GRANTED
            && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            == PackageManager.PERMISSION_GRANTED) {
      this.m_image.downloadImage(this.m_strImgUrl);
    } else {

      requestPermissions(
              new String[]{
                      Manifest.permission.READ_EXTERNAL_STORAGE,
                      Manifest.permission.WRITE_EXTERNAL_STORAGE
              },
              STORAGE_PERMISSION_REQUEST_CODE);
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // The download runs only if every requested permission was granted; a denial, or an empty
    // result from a cancelled request, is just logged.
    if (requestCode == STORAGE_PERMISSION_REQUEST_CODE && grantResults.length > 0
            && Arrays.stream(grantResults).allMatch(r -> r == PackageManager.PERMISSION_GRANTED)) {
      m_image.downloadImage(this.m_strImgUrl);
    } else {
      Log.d("check", "Ppermissions not granted: ");
    }
  }
}
