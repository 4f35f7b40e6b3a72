/*
 * Static helpers that each fetch a system service from the application-wide context at call time
 * and keep no state between calls. The display helpers read the default display's metrics to
 * convert between pixels and density-independent units or to report the screen size. The clipboard
 * helpers copy and paste text, and the storage check reads the external storage state. The two
 * async delete methods run an IOUtils deletion on a new thread and hand the boolean result back
 * through a Handler to the calling thread, which only logs it.
 */
package com.velmelia.android.common.utils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.appcompat.R;
import android.text.ClipboardManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.velmelia.android.Trace;
import com.velmelia.common.io.IOUtils;
import com.branerex.BraneRexApplication;

import java.io.File;
import java.io.FilenameFilter;

public class CommonUtils {

    /**
     * Divides by the display density and adds 0.5 before truncating, which rounds non-negative
     * results to the nearest integer; for example 45 pixels at density 2.0 gives 22.5 + 0.5 =
     * 23.0, so 23.
     */
    public static int getDp(int pixel) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) BraneRexApplication
                .getContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        float scale = dm.density;
        return (int) (pixel / scale + 0.5);
    }

    /**
     * Inverse of getDp with the same rounding: 11 dp at density 1.5 gives 16.5 + 0.5 = 17.0, so 17
     * pixels.
     */
    public static int getPixel(int dp) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) BraneRexApplication
                .getContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        float scale = dm.density;
        return (int) (dp * scale + 0.5);
    }

    /**
     * 获取屏幕的高度
     *
     * @return height
     */
    public static int getScreenHeight() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) BraneRexApplication
                .getContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displaymetrics);
        return displaymetrics.heightPixels;
    }

    /**
     * 获取屏幕的宽度
     *
     * @return width
     */
    public static int getScreenWidth() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) BraneRexApplication
                .getContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displaymetrics);
        return displaymetrics.widthPixels;
    }

    /**
     * 复制文本
     *
     * @param text
     */
    public static void copyText(CharSequence text) {
        ClipboardManager clipboard =
                (ClipboardManager) BraneRexApplication
                        .getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // Null text throws a NullPointerException before anything is copied; the toast that
        // follows needs a thread with a Looper, normally the main thread.
        clipboard.setText(text.toString());
        Toast.makeText(BraneRexApplication.getContext(),
                R.string.copy_clipboard,
                Toast.LENGTH_SHORT).show();
    }

    /**
     * 黏贴文本
     *
     * @param editText
     */
    public static String pasteText(EditText editText) {
        String result;
        ClipboardManager clipboard =
                (ClipboardManager) BraneRexApplication
                        .getContext().getSystemService(
                                Context.CLIPBOARD_SERVICE);
        // An empty clipboard returns an empty string and leaves the EditText untouched; otherwise
        // the text is trimmed before it is both written into the field and returned.
        if (!clipboard.hasText()) {
            return "";
        }
        result = clipboard.getText().toString().trim();
        editText.setText(result);
        return result;
    }

    /**
     * 检查SDCARD是否可读写
     *
     * @return true if external storage is mounted and writable
     */
    public static boolean detectSdcard() {
        // 检查sdcard
        String state = Environment.getExternalStorageState();
        boolean mExternalStorageAvailable = false;
        boolean mExternalStorageWriteable = false;
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        } else {
            // Something else is wrong. It may be one of many other states,
            // but all we need
            // to know is we can neither read nor write
            mExternalStorageAvailable = mExternalStorageWriteable = false;
        }
        // Only the MEDIA_MOUNTED state sets both flags, so a read-only card also yields false.
        if (!mExternalStorageAvailable
                || !mExternalStorageWriteable) {
            return false;
        }
        return true;
    }

    /**
     * 在后台线程中删除目录
     *
     * @param directory
     */
    public static void deleteDirectoryAsync(final File directory) {
        // The no-argument Handler binds to the calling thread's Looper, so this method must be
        // called from a thread that has one, such as the main thread, and the result is handled
        // there.
        final Handler handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                Trace.i(CommonUtils.class.getSimpleName(),
                        "deleteDiretory result: " + msg.obj.toString());
            }
        };
        Thread thread = new Thread() {

            @Override
            public void run() {
                boolean result = IOUtils.deleteDiretory(directory);
                // The outcome reaches the caller's thread only as the Boolean obj of a message
                // with what 1, which handleMessage logs; the caller itself returns right after
                // start.
                Message m = handler.obtainMessage(1, Boolean.valueOf(result));
                handler.sendMessage(m);
            }
        };
        thread.start();
    }

    /**
     * Same thread-and-Handler pattern as deleteDirectoryAsync, but it deletes only the directory
     * entries the filter accepts and keeps the directory itself.
     */
    public static void deleteFilesAsync(final File directory, final FilenameFilter filenameFilter) {
        final Handler handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                Trace.i(CommonUtils.class.getSimpleName(),
                        "deleteFiles result: " + msg.obj.toString());
            }
        };
        Thread thread = new Thread() {

            @Override
            public void run() {
                boolean result = IOUtils.deleteFiles(directory, filenameFilter);
                Message m = handler.obtainMessage(1, Boolean.valueOf(result));
                handler.sendMessage(m);
            }
        };
        thread.start();
    }

    public static boolean checkIsOnEmulator() {
        Trace.i("CommonUtils", "Build.MANUFACTURER: " + Build.MANUFACTURER);
        Trace.i("CommonUtils", "Build.PRODUCT: " + Build.PRODUCT);
        // Both conditions must hold, so any other combination of build values gives false.
        boolean result = "unknown".equals(Build.MANUFACTURER) && "google_sdk".equals(Build.PRODUCT);
        Trace.i("CommonUtils", "checkIsOnEmulator: " + result);
        return result;
    }

}
