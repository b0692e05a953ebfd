/*
 * Bridges JavaScript in a WebView page to native Android actions: toasts, opening links in an
 * external browser, image download and sharing through helper objects, and a shared-preferences
 * store for fallback URLs. App and device details are gathered once, in the constructor, into a
 * JSON string that getDeviceInfo returns unchanged. Methods marked @JavascriptInterface run on the
 * WebView's bridge thread rather than the main thread, so UI work is posted with runOnUiThread.
 * When the host activity is a MainActivity, the fallback-URL and page-mounted calls are forwarded
 * to it.
 */
package com.zennotro.game.urldemo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.meituan.android.walle.ChannelInfo;
import com.meituan.android.walle.WalleChannelReader;

import org.json.JSONObject;

public class WebAppInterface {
    private final Activity activity;
    private ShareInterface m_share;
    private  SaveImgInterface m_image;

    /**
     * JSON text built by initSysInfo. It is never rebuilt after construction.
     */
    private String sysInfoData;

    public WebAppInterface(Activity activity) {
        this.activity = activity;
         this.m_share = new ShareInterface(activity);
         this.m_image = new SaveImgInterface(activity);
        // Must run after activity is assigned, because initSysInfo reads package and
        // content-resolver data from it.
        initSysInfo();
    }

    @JavascriptInterface
    public void showToast(String message) {
        Log.i("WebAppInterface", "showToast11");
        // A toast must be shown on the main thread, but this call arrives on the bridge thread.
        activity.runOnUiThread(() -> Toast.makeText(activity, message, Toast.LENGTH_SHORT).show());
    }

    @JavascriptInterface
    public void openUrl(String url) {
        handleFallbackUrl(url);
    }

    @JavascriptInterface
    public void openPwa(String name,String url) {
        // The name argument is ignored; only the URL is used.
        handleFallbackUrl(url);
    }

    private void handleFallbackUrl(String url) {
        // 直接在浏览器中打开备用地址
        Log.i("WebAppInterface", "444"+url);
        if (url != null && !url.isEmpty()) {
            
            try {
                // 确保URL格式正确
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    Log.i("WebAppInterface", "555");
                    url = "https://" + url;
                }

                // 直接从 activity 打开外部浏览器
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                // 指定使用Chrome浏览器打开
                intent.setPackage("com.android.chrome");

                // 添加标志以确保在新任务中打开
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Log.i("WebAppInterface", "666");
                // If Chrome is not installed, startActivity throws and control passes to the catch
                // branch.
                activity.startActivity(intent);
            } catch (Exception e) {
                // 如果指定Chrome失败，则使用默认浏览器
                Log.i("WebAppInterface", "777");
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // The retry has no package restriction and no NEW_TASK flag, so the system picks
                // any handler for the URL.
                intent.setPackage(null); // 清除包名，使用默认浏览器
                activity.startActivity(intent);
            }
        }
    }

    private void initSysInfo() {
        // GenSysInfo
        JSONObject sysInfo = new JSONObject();
        String pkgName = activity.getPackageName();

        try {
            sysInfo.put("PackageName", pkgName);

            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(pkgName, 0);

            int versionCode;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // getLongVersionCode keeps a major part in its upper 32 bits; the cast keeps only
                // the lower 32, which match the classic versionCode.
                versionCode = (int) pInfo.getLongVersionCode();
            } else {
                versionCode = pInfo.versionCode;
            }

            sysInfo.put("VersionCode", versionCode);
            sysInfo.put("VersionName", pInfo.versionName);

            String androidId = Settings.Secure.getString(
                    activity.getContentResolver(),
                    Settings.Secure.ANDROID_ID
            );

            sysInfo.put("ANDROID_ID", androidId);

            // Returns null when the installed package carries no Walle channel.
            ChannelInfo ch = WalleChannelReader.getChannelInfo(activity);
            String channel = AdjustEventConsts.channel_name;
            Log.i("Channel", "12");
            if (ch != null) {
                Log.i("Channel", "13");
                channel = ch.getChannel();
            }
                Log.i("Channel", "17");
            // "Channel" always holds the AdjustEventConsts default, while "SpreadCode" holds the
            // Walle channel when one is present and otherwise the same default.
            sysInfo.put("Channel", AdjustEventConsts.channel_name);
            sysInfo.put("SpreadCode", channel); //【广告直接渠道】需要 渠道包上报

        } catch (Exception e) {
            // Keys added before a failure stay in place, so the JSON may be partial rather than
            // empty.
            e.printStackTrace();
        }

        sysInfoData = sysInfo.toString();
    }

    @JavascriptInterface
    public void downloadImage(String url) {
        m_image.downloadImage(url);
    }

    @JavascriptInterface
    public void appShareNew(String img, String desc) {
        m_share.shareContent(img, desc);
    }

    @JavascriptInterface
    public String getGoogleAdId() {
        //to retrieve advertisement ID...
        return AdjustEventConsts.GoogleAdId;

    }

    @JavascriptInterface
    public String getAndroidId() {
        return AdjustEventConsts.AndroidId;

    }

    @JavascriptInterface
    public void saveFallbackUrls(String urls) {
        Log.i("MainActivity", "saveFallbackUrls: "+urls);

        // Save directly to SharedPreferences from WebAppInterface
        activity.getSharedPreferences("url_config", Context.MODE_PRIVATE)
            .edit()
            .putString("fallback_urls", urls)
            .apply();

        if (activity instanceof MainActivity) {
            // The queue rebuild is posted to the main thread because this call arrives on the
            // bridge thread.
            activity.runOnUiThread(() -> {
                ((MainActivity) activity).reloadFallbackUrlsAndRebuildQueue();
            });
        }
    }

    @JavascriptInterface
    public String getFallbackUrls() {
        // Returns an empty string when nothing has been saved yet.
        return activity.getSharedPreferences("url_config", Context.MODE_PRIVATE)
            .getString("fallback_urls", "");
    }
    /**
     * H5页面onMounted时调用，通知原生页面已可进行参数传递
     */
    @JavascriptInterface
    public void notifyPageMounted() {
        Log.i("WebAppInterface", "收到H5 onMounted信号");
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).setPageMounted();
        }
    }

    /**
     * Return app and device information: package name, version code and name,
     * Android ID, channel and spread code.
     * This method can be called from JavaScript.
     * 
     * @return A JSON string containing the information
     */
    @JavascriptInterface
    public String getDeviceInfo() {
        return sysInfoData;
    }

    
}
