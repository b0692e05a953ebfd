/*
 * Shares a page-supplied image and caption through the Android share sheet. shareContent does the
 * decoding and MediaStore write on a new thread, then posts either the chooser or a failure toast
 * back to the UI thread through the Activity held from construction.
 */
package com.zennotro.game.urldemo;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import java.io.OutputStream;

public class ShareInterface {

    private final Activity activity;

    public ShareInterface(Activity activity) {
        this.activity = activity;
    }

    /**
     * Shares a data URL such as "data:image/png;base64,XXXX" with its text through the system
     * share sheet. The image goes into MediaStore to get a content:// Uri; input without a comma
     * lands in the catch below and shows a toast.
     */
    public void shareContent(String img, String desc) {
        Log.i("shareContent", "11");
        // Decoding and MediaStore I/O run off the caller's thread, so shareContent returns at once
        // and the caller never learns the outcome; every UI step (chooser, toast) is posted back
        // with runOnUiThread.
        new Thread(() -> {
            try {
                // Only the text after the first comma is decoded, e.g.
                // "data:image/png;base64,AQID" yields the three bytes 01 02 03.
                byte[] imageBytes = Base64.decode(img.split(",")[1], Base64.DEFAULT);
                Log.i("shareContent", "12");
                ContentResolver resolver = activity.getContentResolver();
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, "share.png");
                values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
                Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                // Try-with-resources closes the stream before the Uri is handed on, so the bytes
                // are fully written when a receiver opens it.
                try (OutputStream outputStream = resolver.openOutputStream(imageUri)) {
                    outputStream.write(imageBytes);
                }
                Log.i("shareContent", "13");

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_STREAM, imageUri);
                intent.putExtra(Intent.EXTRA_TEXT, desc);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.runOnUiThread(() -> activity.startActivity(Intent.createChooser(intent, "分享")));
            } catch (Exception e) {
                // Any failure in decoding, inserting or writing ends here, and the exception's
                // message is appended to the "分享失败: " toast.
                Log.i("shareContent", "1911");
                e.printStackTrace();
                activity.runOnUiThread(() ->
                        Toast.makeText(activity, "分享失败: " + e.getMessage(), Toast.LENGTH_SHORT).show()
                );
            }
        }).start();
    }
}
