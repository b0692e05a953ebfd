/*
 * Tests the JavaScript bridge the activity registers. It covers toasts, opening URLs in the
 * com.android.chrome package, and saving a data-URL image both as a file and as a JPEG MediaStore
 * row. It also covers sharing through a chooser and the device-info JSON, with its channel read
 * from the APK. Each test gets the bridge through Launch, calls a method as the page would, and
 * waits with Launch.await where the method finishes on another thread.
 */
package com.zennotro.game.urldemo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebAppInterfaceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void showToastShowsThePagesMessage() throws Exception {
        Launch.bridge(Launch.activity()).showToast("hello");
        // The toast appears only once the main looper runs it, so the test waits.
        Launch.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openUrlAndOpenPwaOpenChrome() {
        MainActivity activity = Launch.activity();
        Launch.bridge(activity).openUrl("pay.example/x");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("com.android.chrome", intent.getPackage());
        assertEquals("https://pay.example/x", intent.getDataString());
        // openPwa opens the given URL unchanged.
        Launch.bridge(activity).openPwa("app", "http://pwa.example/");
        assertEquals("http://pwa.example/", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void downloadImageSavesFileAndJpegCopyOrShowsFailure() throws Exception {
        MainActivity activity = Launch.activity();
        byte[] png = png();
        // Registered before the call, so the JPEG written to the new MediaStore row (id 1) is
        // captured.
        ByteArrayOutputStream gallery = mediaStream(activity.getContentResolver());
        Launch.bridge(activity).downloadImage("data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP));
        Launch.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("image save success: ", ShadowToast.getTextOfLatestToast());
        // The PNG bytes are saved unchanged as qrcode.png.
        assertArrayEquals(png, Files.readAllBytes(new File(activity.getExternalFilesDir(null), "qrcode.png").toPath()));
        ShadowContentResolver.InsertStatement row = shadowOf(activity.getContentResolver()).getInsertStatements().get(0);
        assertEquals("image/jpeg", row.getContentValues().getAsString(MediaStore.MediaColumns.MIME_TYPE));
        // FF D8 is the JPEG start-of-image marker, so the gallery copy was re-encoded rather than
        // copied.
        assertEquals((byte) 0xFF, gallery.toByteArray()[0]);
        assertEquals((byte) 0xD8, gallery.toByteArray()[1]);

        ShadowToast.reset();
        // Without a comma the decode fails and a toast starting with "图片下载失败" appears.
        Launch.bridge(activity).downloadImage("no comma");
        Launch.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("图片下载失败"));
    }

    @Test
    public void appShareNewSharesImageAndTextOrShowsFailure() throws Exception {
        MainActivity activity = Launch.activity();
        // Gives the share's MediaStore insert id 1 and a stream to write into.
        mediaStream(activity.getContentResolver());
        Launch.bridge(activity).appShareNew("data:image/png;base64," + Base64.encodeToString(png(), Base64.NO_WRAP), "look");
        // The chooser is started after background work, so the test polls for it.
        Intent chooser = awaitStarted(activity);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("look", share.getStringExtra(Intent.EXTRA_TEXT));
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());

        Launch.bridge(activity).appShareNew("no comma", "look");
        Launch.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("分享失败"));
        // A failed share starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void deviceInfoReportsAppDeviceAndChannel() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "android-7");
        JSONObject info = new JSONObject(Launch.bridge(Launch.activity()).getDeviceInfo());
        // With no channel data in the APK, Channel and SpreadCode both carry the same fixed value.
        assertEquals("com.exj469656.co", info.getString("PackageName"));
        assertEquals(1, info.getInt("VersionCode"));
        assertEquals("1.0", info.getString("VersionName"));
        assertEquals("android-7", info.getString("ANDROID_ID"));
        assertEquals("1940002", info.getString("Channel"));
        assertEquals("1940002", info.getString("SpreadCode"));

        // Pointing sourceDir at a built APK tail lets the channel reader find
        // {"channel":"huawei"}: SpreadCode takes it while Channel keeps the fixed value.
        File apk = folder.newFile("channel.apk");
        Files.write(apk.toPath(), apkWithChannel("{\"channel\":\"huawei\"}"));
        RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir = apk.getPath();
        info = new JSONObject(Launch.bridge(Launch.activity()).getDeviceInfo());
        assertEquals("1940002", info.getString("Channel"));
        assertEquals("huawei", info.getString("SpreadCode"));
    }

    /** An APK's tail: a Signing Block holding another pair and the channel pair, then an empty ZIP. */
    private static byte[] apkWithChannel(String json) {
        byte[] channel = json.getBytes(StandardCharsets.UTF_8);
        // Each pair is an 8-byte length, a 4-byte id and the value; the first value is 3 zero
        // bytes, so for the test's 20-byte JSON pairs = 15 + 32 = 47.
        int pairs = (8 + 4 + 3) + (8 + 4 + channel.length);
        // Leading size (8) + pairs + trailing size and 16-byte magic (24) + a 22-byte
        // end-of-central-directory record: 101 bytes in the test.
        ByteBuffer apk = ByteBuffer.allocate(8 + pairs + 24 + 22).order(ByteOrder.LITTLE_ENDIAN);
        // The block size counts everything after this field, pairs + 8 + 16 = 71 here, and is
        // repeated before the magic.
        apk.putLong(pairs + 24);
        apk.putLong(4 + 3).putInt(0x7109871a).put(new byte[3]);
        apk.putLong(4 + channel.length).putInt(0x71777777).put(channel);
        apk.putLong(pairs + 24).put("APK Sig Block 42".getBytes(StandardCharsets.US_ASCII));
        // The block ends where the central directory starts (offset 79 here); with the directory
        // empty, the end record follows at once.
        int centralDirectory = apk.position();
        // End-of-central-directory record: signature, zero disk numbers, entry counts and
        // directory size, the directory offset, and an empty comment; a reader finds the signing
        // block just before that offset.
        apk.putInt(0x06054b50).putInt(0).putInt(0).putInt(0).putInt(centralDirectory).putShort((short) 0);
        return apk.array();
    }

    private static byte[] png() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 2×2 bitmap compressed to PNG gives real image bytes that the app can decode for the
        // JPEG copy.
        Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    /** What the app writes to the next image row of MediaStore. */
    private static ByteArrayOutputStream mediaStream(ContentResolver resolver) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Makes the next insert yield id 1, matching the Uri the stream is registered under.
        shadowOf(resolver).setNextDatabaseIdForInserts(1);
        shadowOf(resolver).registerOutputStream(
                Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), stream);
        return stream;
    }

    private static Intent awaitStarted(MainActivity activity) throws InterruptedException {
        Intent[] started = new Intent[1];
        // The intent is assigned inside the condition because getNextStartedActivity removes it
        // from the queue; a second call would return null.
        Launch.await(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }
}
