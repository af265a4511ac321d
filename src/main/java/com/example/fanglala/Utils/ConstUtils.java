package com.example.fanglala.Utils;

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

    /**
     * The MD5 hash of text, in hex; a non-null salt is appended to the text first.
     */
    public static String encode(String text, String salt) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest((salt == null ? text : text + salt).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : bytes) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
