package com.example.fanglala.Utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ScrollView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * App-wide settings and state shared between screens, and small helpers.
 */
public class ConstUtils {
    /** The backend's one endpoint: the system property fanglala.api, or the production address. */
    public static String apiUrl = System.getProperty("fanglala.api", "https://api.housing.example/api/app/user/api.php");

    /** False once the splash is skipped or left, so a late splash picture is not drawn. */
    public static boolean showWelcomePic = true;

    /** The tab MainActivity shows: 0 home, 1 hall, 2 house resources, 3 mine. */
    public static int currentTabIndex = 0;

    /** 1 when the next WeChat authorization binds WeChat to the account instead of logging in. */
    public static int wxLoginType = 0;

    /** The picture paths PreviewGalleryActivity keeps after an edit, comma-separated. */
    public static String galleryPaths = "";
    /** The trade number of the WeChat Pay recharge under way, which PaymentResultActivity checks. */
    public static String outTradeNo = "";

    /** The amount (yuan) of the recharge under way, which PaymentResultActivity shows. */
    public static String payAmount = "";

    /** A value one screen leaves for the next; WithdrawCashActivity clears it on open. */
    public static String tempValue = "";
    /** What WXEntryActivity does with the next WeChat auth code: 0 log in, 1 bind to the logged-in account. */
    public static int wxAuthMode = 0;

    /**
     * The MD5 hash of text, in hex; a non-null salt is appended to the text first.
     */
    public static String encode(String text, String salt) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // The text is encoded as UTF-8 whatever the device's default charset, so the same text
            // always gives the same hash.
            byte[] bytes = digest.digest((salt == null ? text : text + salt).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : bytes) {
                // %02x keeps the leading zero, so the result is always 32 lowercase hex
                // characters: byte 0x0a gives "0a", not "a".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected to be reached.
            throw new IllegalStateException(e);
        }
    }

    /** The size of a file in KB. */
    public static double getFileSize(File file) {
        // Divides by 1024.0 so the fraction is kept: 1536 bytes gives 1.5.
        return file.length() / 1024.0;
    }

    /** Copies a file to the path; true when it was copied. */
    public static boolean copyFile(File source, String targetPath) {
        // An existing target file is overwritten, and both streams are closed even when copying
        // fails.
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(targetPath)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /** The bitmap as PNG bytes (a WeChat thumbnail); the bitmap is recycled when asked. */
    public static byte[] bitmapToByteArray(Bitmap bitmap, boolean needRecycle) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The quality of 100 is ignored for PNG, which is lossless.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        // Recycling comes after compress, which still needs the pixels; with needRecycle the
        // caller must not use the bitmap afterwards.
        if (needRecycle) {
            bitmap.recycle();
        }
        return out.toByteArray();
    }

    /** A picture of the whole content of a scroll view, the part scrolled out of sight included. */
    public static Bitmap getScrollViewBitmap(ScrollView scrollView) {
        int height = 0;
        // The children's heights are summed rather than the view's own height, so the content
        // scrolled out of sight is drawn too.
        for (int i = 0; i < scrollView.getChildCount(); i++) {
            height += scrollView.getChildAt(i).getHeight();
        }
        // Math.max(..., 1) is needed because createBitmap throws on a zero size, which a view not
        // yet laid out has.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(scrollView.getWidth(), 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
        scrollView.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** A picture of a view as it is laid out. */
    public static Bitmap getBitmapFromView(View view) {
        // At least 1 by 1, since createBitmap throws on a zero size.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Saves the bitmap as a JPEG in the app's cache and gives the file, or null when it can't. */
    public static File saveBitmapToFile(Bitmap bitmap) {
        // The name is the current time in milliseconds, so each save gets a new file unless two
        // fall in the same millisecond.
        File file = new File(App.getContext().getExternalCacheDir(), System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            // JPEG keeps no transparency.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** The house labels HouseTagPickerView confirmed, comma-joined; the screen reads it once, then empties it. */
    public static String houseLabel = "";

    /** The contract period ContractTimeSettingView set, as second timestamps; read once, then emptied. */
    public static String contractStartTime = "";
    public static String contractEndTime = "";

    /** All bytes of a stream, read to its end. */
    public static byte[] readStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        // Reads until -1; the stream is left open for the caller to close.
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** True when the file at path decodes as a picture. */
    public static boolean isValidImage(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the bounds are read, so no pixels are allocated; outWidth and outHeight stay -1
        // when the file is missing or not a picture.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options.outWidth > 0 && options.outHeight > 0;
    }
    /** The coin game's slots (dp from the game area's top left): 6 near the top, 14 below them. */
    public static int[] firstGroupX = {20, 80, 140, 200, 260, 310};
    public static int[] firstGroupY = {10, 40, 10, 40, 10, 40};
    public static int[] secondGroupX = {20, 70, 120, 170, 220, 270, 320, 20, 70, 120, 170, 220, 270, 320};
    public static int[] secondGroupY = {90, 120, 90, 120, 90, 120, 90, 160, 190, 160, 190, 160, 190, 160};

    /** count distinct random indexes below bound (all of them, shuffled, when count exceeds bound). */
    public static int[] randomIndexes(int count, int bound) {
        // Shuffles every index below bound and takes the first ones, so no index repeats: count 3
        // with bound 6 could give {4, 0, 5}. A bound of 0 gives an empty array.
        java.util.List<Integer> all = new java.util.ArrayList<>();
        for (int i = 0; i < bound; i++) {
            all.add(i);
        }
        java.util.Collections.shuffle(all);
        int[] out = new int[Math.min(count, bound)];
        for (int i = 0; i < out.length; i++) {
            out[i] = all.get(i);
        }
        return out;
    }

    public enum AnimationState {STATE_SHOW, STATE_HIDDEN}

    /** Fades the view in (shown) or out (then gone) over the given milliseconds. */
    public static void animateView(final View view, AnimationState state, int duration) {
        final boolean show = state == AnimationState.STATE_SHOW;
        // Made visible before the animation starts, so a fade in can be seen.
        view.setVisibility(View.VISIBLE);
        // The start alpha is set explicitly, so a view caught mid-fade jumps to the start value.
        view.setAlpha(show ? 0f : 1f);
        view.animate().alpha(show ? 1f : 0f).setDuration(duration).withEndAction(new Runnable() {
            @Override
            public void run() {
                // Gone only at the end, so the fade out is seen. withEndAction runs only when the
                // animation ends, not when it is cancelled.
                view.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }
}
