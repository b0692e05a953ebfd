/*
 * Saves a base64 data-URL image to the device. downloadImage strips the prefix and decodes on a
 * new thread. saveImageToGallery writes the bytes to qrcode.png in the app's external files
 * directory, and copyImageToGalleryFile re-encodes that file into the shared Pictures collection
 * through MediaStore. Each failure in this chain ends in a Toast posted to the UI thread, and
 * success shows a Toast from saveImageToGallery.
 */
package com.zennotro.game.urldemo;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class SaveImgInterface {

    private final Activity activity;

    public SaveImgInterface(Activity activity) {
        this.activity = activity;
    }

    /**
     * Expects a data URL such as "data:image/png;base64,AAAA". Splitting on commas and taking
     * index 1 yields "AAAA". Input with no comma throws ArrayIndexOutOfBoundsException, which the
     * catch below handles.
     */
    public void downloadImage(String base64String) {
        Log.i("downloadImage", "11");
        new Thread(() -> {
            try {
                String base64Img = base64String.split(",")[1];
                Log.i("downloadImage", "12");
                byte[] imageBytes = Base64.decode(base64Img, Base64.DEFAULT);
                Log.i("downloadImage", "13");
                saveImageToGallery(imageBytes);
            } catch (Exception e) {
                Log.i("downloadImage", "1911");
                e.printStackTrace();
                activity.runOnUiThread(() ->
                        Toast.makeText(activity, "图片下载失败: " + e.getMessage(), Toast.LENGTH_SHORT).show()
                );
            }
        }).start();
    }

    private void saveImageToGallery(byte[] imageBytes) {
        try {
            Log.i("downloadImage", "14");
            File downloadDir = activity.getExternalFilesDir(null);
            // The file name is fixed, so each save overwrites the previous qrcode.png.
            File imageFile = new File(downloadDir, "qrcode.png");
            Log.i("downloadImage", "15");
            // try-with-resources closes the file before the scan broadcast and the gallery copy
            // read it.
            try (FileOutputStream out = new FileOutputStream(imageFile)) {
                out.write(imageBytes);
                out.flush();
            }
            Log.i("downloadImage", "16");

            // 通知系统媒体库
            activity.sendBroadcast(
                    new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                            Uri.fromFile(imageFile)
                    )
            );
            Log.i("downloadImage", "17");

            // A false return becomes an IOException so it takes the same failure path as a write
            // error.
            if (!copyImageToGalleryFile(activity,imageFile)) {
                throw new IOException("gallery copy fail");
            }

            activity.runOnUiThread(() -> {
                        Toast.makeText(activity, "image save success: " , Toast.LENGTH_LONG).show();
                    }
            );

            Log.i("downloadImage", "18");

        } catch (IOException e) {
            Log.i("downloadImage", "19");
            e.printStackTrace();
            // Rethrown unchecked so the worker thread's catch in downloadImage shows the failure
            // Toast.
            throw new RuntimeException("image save fail", e);
        }
    }


    /**
     * 读取一个 File 里面的图片，并把它创建为 bitmap 复制到相册里面
     */
    public static boolean copyImageToGalleryFile(Activity activity, File sourceFile) {
        // Decodes the file and re-encodes it as a JPEG at quality 100 into Pictures/YourAppName
        // through MediaStore, and returns whether it got there. If the file does not decode, the
        // bitmap is null and nothing is saved. Toasts here are posted to the UI thread.
        Log.i("downloadImage", "171");
        // 1. 读取 File 中的图片为 Bitmap
        Bitmap bitmap;
        // An unreadable file shows its own Toast and returns false. The caller's failure Toast
        // then follows as well.
        try (FileInputStream fis = new FileInputStream(sourceFile)) {
            bitmap = BitmapFactory.decodeStream(fis);
        } catch (IOException e) {
            e.printStackTrace();
            activity.runOnUiThread(() -> Toast.makeText(activity, "Failed to load image", Toast.LENGTH_SHORT).show());
            return false;
        }
        Log.i("downloadImage", "172");

        if (bitmap != null) {
            Log.i("downloadImage", "173");
            // 2. 创建 ContentValues 对象
            ContentResolver resolver = activity.getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, sourceFile.getName()); // 使用源文件的名字
            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg"); // 根据文件类型可能需要更改
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/YourAppName");

            // 3. 插入到 MediaStore
            Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            Log.i("downloadImage", "174");

            if (imageUri != null) {
                Log.i("downloadImage", "1741");
                // try-with-resources closes the MediaStore stream before the scan broadcast below.
                try (OutputStream outputStream = resolver.openOutputStream(imageUri)) {
                    Log.i("downloadImage", "1742");
                    if (outputStream != null) {
                        Log.i("downloadImage", "1743");
                        // 写入图片到 MediaStore
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                        outputStream.flush();
                    }
                } catch (IOException e) {
                    Log.i("downloadImage", "1744");
                    e.printStackTrace();
                    activity.runOnUiThread(() -> Toast.makeText(activity, "Failed to save image to gallery", Toast.LENGTH_SHORT).show());
                    return false;
                }
                Log.i("downloadImage", "175");

                // 4. 通知 MediaScanner
                activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, imageUri));
                return true;
            }
        }else {
            // Data that does not decode leaves the bitmap null. The method returns false, and the
            // caller turns that into an IOException.
            Log.i("downloadImage", "1745");
        }
        return false;
    }
}
