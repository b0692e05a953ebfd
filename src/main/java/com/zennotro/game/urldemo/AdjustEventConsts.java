/*
 * Holds build-time channel and URL settings, plus two mutable identifiers that AdvertisingIdClient
 * fills in at runtime.
 */
package com.zennotro.game.urldemo;

public class AdjustEventConsts {
    public static final String channel_name = BuildConfig.CHANNEL_NAME;

    //落地页
    public static final String product_url = BuildConfig.PRODUCT_URL;
    //上报上层
    public static final String report_url = BuildConfig.REPORT_URL;
    public static String GoogleAdId = "";
    public static String AndroidId = "";
}
