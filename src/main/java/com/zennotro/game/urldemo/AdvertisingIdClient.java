/*
 * Fills AdjustEventConsts.AndroidId and GoogleAdId. asyncGetGaid reads the Android ID directly. It
 * then reuses an advertising ID cached in the "bw" preferences, or, if none is cached, starts a
 * worker thread that calls getAdvertisingIdInfo. That method binds to the Play services identifier
 * service and waits on AdvertisingConnection's one-slot queue for the binder. It makes two raw
 * Binder transactions through AdvertisingInterface and unbinds in a finally block. The result
 * comes back as an AdInfo, and only a usable ID is published and cached.
 */
package com.zennotro.game.urldemo;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;

public class AdvertisingIdClient {

    /**
     * Returns at once. When nothing is cached, GoogleAdId can still be empty right after this
     * call, until the worker thread finishes.
     */
    public static void asyncGetGaid(Activity activity) {
        // A failure reading the Android ID is only logged and does not stop the advertising ID
        // lookup below.
        try {
            AdjustEventConsts.AndroidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
            Log.i("AdvertisingIdClient", "AndroidId = " + AdjustEventConsts.AndroidId);
        } catch (Exception e) {
            Log.i("AdvertisingIdClient", "14");
            e.printStackTrace();
        }

        Log.i("AdvertisingIdClient", "15");
        // 获取 SharedPreferences 对象
        SharedPreferences sharedPreferences = activity.getSharedPreferences("bw", Activity.MODE_PRIVATE);
        // 读取保存的字符串
        String savedString = sharedPreferences.getString("AdvertisingId", "");
        // An empty string means nothing was cached yet. A cached ID skips the service call
        // entirely.
        if (!"".equals(savedString)) {
            AdjustEventConsts.GoogleAdId = savedString;
            Log.i("AdvertisingIdClient", "15 GoogleAdId = " + savedString);
        } else {
            // The lookup runs on its own thread because getAdvertisingIdInfo throws
            // IllegalStateException on the main looper and blocks while it waits for the binder.
            new Thread(() -> {
                try {
                    Log.i("AdvertisingIdClient", "16");
                    AdInfo adInfo = getAdvertisingIdInfo(activity);
                    String gaid = adInfo.getId();
                    Log.i("AdvertisingIdClient", "17 gaid = " + gaid);
                    //不追踪，不存
                    if (adInfo.isLimitAdTrackingEnabled()) {
                        Log.i("AdvertisingIdClient", "18");
                        gaid = "";
                    }
                    // Rejects null, empty (including the limit-tracking case above) and IDs
                    // starting with five zeros. Such values are neither published nor cached, so
                    // the next call asks the service again.
                    if (null != gaid && !"".equals(gaid) && !gaid.startsWith("00000")) {
                        AdjustEventConsts.GoogleAdId = gaid;
                        sharedPreferences.edit().putString("AdvertisingId", gaid).apply();
                        Log.i("AdvertisingIdClient", "16 GoogleAdId = " + gaid);
                    }
                } catch (Exception e) {
                    Log.i("AdvertisingIdClient", "11111");
                    Log.e("", e.getMessage());
                }
            }).start();
        }
    }


    /**
     * Blocking call for a background thread only.
     */
    public static AdInfo getAdvertisingIdInfo(Context context) throws Exception {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Cannot be called from the main thread");
        }
        PackageManager pm = context.getPackageManager();
        // getPackageInfo throws NameNotFoundException when this package is absent, which ends the
        // lookup before any binding.
        pm.getPackageInfo("com.android.vending", 0);

        AdvertisingConnection connection = new AdvertisingConnection();
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
        intent.setPackage("com.google.android.gms");
        // A false return from bindService means the service could not be bound, so the method
        // throws before reaching the try and no unbind is attempted.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            throw new IOException("Google Play connection failed");
        }
        // The finally block unbinds even when getBinder or a transaction throws, so the binding
        // never outlives this call.
        try {
            AdvertisingInterface adInterface = new AdvertisingInterface(connection.getBinder());
            // getId runs before isLimitAdTrackingEnabled, each as a separate transaction on the
            // same binder.
            return new AdInfo(adInterface.getId(), adInterface.isLimitAdTrackingEnabled(true));
        } finally {
            context.unbindService(connection);
        }
    }

    /**
     * Immutable pair of the ID and its limit-ad-tracking flag, as read from the service.
     */
    public static final class AdInfo {
        private final String advertisingId;
        private final boolean limitAdTrackingEnabled;

        AdInfo(String advertisingId, boolean isLatEnabled) {
            this.advertisingId = advertisingId;
            this.limitAdTrackingEnabled = isLatEnabled;
        }

        public String getId() {
            return this.advertisingId;
        }

        public boolean isLimitAdTrackingEnabled() {
            return this.limitAdTrackingEnabled;
        }
    }

    /**
     * Passes the binder from the onServiceConnected callback to the waiting worker thread through
     * a queue of capacity one.
     */
    private static final class AdvertisingConnection implements ServiceConnection {
        boolean retrieved;
        private final LinkedBlockingQueue<IBinder> queue;

        AdvertisingConnection() {
            this.retrieved = false;
            this.queue = new LinkedBlockingQueue<>(1);
        }

        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                this.queue.put(service);
            } catch (InterruptedException exc) {
            }
        }

        public void onServiceDisconnected(ComponentName name) {
        }

        /**
         * Single use: a second call throws IllegalStateException. take blocks with no timeout
         * until onServiceConnected has queued the binder.
         */
        public IBinder getBinder() throws InterruptedException {
            if (this.retrieved) {
                throw new IllegalStateException();
            }
            this.retrieved = true;
            return this.queue.take();
        }
    }

    /**
     * Hand-written proxy for the identifier service. Each call writes the interface token,
     * transacts by code, and lets readException rethrow a reported remote error before the result
     * is read.
     */
    private static final class AdvertisingInterface implements IInterface {
        private IBinder binder;

        public AdvertisingInterface(IBinder pBinder) {
            binder = pBinder;
        }

        public IBinder asBinder() {
            return binder;
        }

        public String getId() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            String id;
            try {
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                // The reply to code 1 is read as a single string.
                binder.transact(1, data, reply, 0);
                reply.readException();
                id = reply.readString();
            } finally {
                // Both parcels go back to the pool in the finally block, whether or not the
                // transaction throws.
                reply.recycle();
                data.recycle();
            }
            return id;
        }

        public boolean isLimitAdTrackingEnabled(boolean defaultHint) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            boolean limitAdTracking;
            try {
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                // The hint travels as an int, 1 for true. The reply int is treated as true
                // whenever it is nonzero.
                data.writeInt(defaultHint ? 1 : 0);
                binder.transact(2, data, reply, 0);
                reply.readException();
                limitAdTracking = 0 != reply.readInt();
            } finally {
                reply.recycle();
                data.recycle();
            }
            return limitAdTracking;
        }
    }

}
