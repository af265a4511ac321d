/*
 * Checks which optional push-channel integrations are present at runtime and whether each reports
 * itself usable, without any compile-time dependency on them. Each check method loads a class
 * whose name comes from the decoded string table and passes it to checkAvailable. checkAvailable
 * instantiates that class reflectively and calls its one-argument Context method, which must
 * return a Boolean. Every failure along that path is logged and treated as "not available".
 * isChannelSupported consults a single class; detectChannel tries four others in a fixed priority
 * order and returns a byte code for the first that answers true. Both need the static string
 * table, which is filled when the class loads.
 */
package cn.jpush.im.android.message;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 提供消息通道的检测
 */
public final class ChannelDetector {

    /**
     * Table of decoded strings filled once by the static initializer: class names, the reflected
     * method name, and log tag and message text. Every method below indexes into it, so the order
     * of entries is fixed by the initializer.
     */
    private static final String[] STRINGS;

    // 类加载时对字符串表逐个进行异或解码
    static {
        // Holds nine entries, indices 0 to 8; the initializer writes them in ascending order and
        // publishes the array only after the last one.
        String[] decoded = new String[9];
        String encoded = "";
        int state = -1;
        int index = 0;
        // Each pass of the outer loop turns one encoded string into one table entry; the loop
        // exits through the labelled break once the final entry is stored.
        outer: while (true) {
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos;
            int decoding;
            if (length <= 1) {
                pos = 0;
                decoding = 1;
            } else {
                pos = 0;
                decoding = 0;
            }
            while (true) {
                if (decoding != 0) {
                    int keyIndex = pos;
                    while (true) {
                        char ch = chars[pos];
                        int key;
                        // The key depends only on a character's position modulo 5, so the same
                        // five keys repeat every five characters; XOR is its own inverse, so
                        // applying a key once restores that character.
                        switch (keyIndex % 5) {
                            case 0:
                                key = 8;
                                break;
                            case 1:
                                key = 80;
                                break;
                            case 2:
                                key = 76;
                                break;
                            case 3:
                                key = 90;
                                break;
                            default:
                                key = 30;
                                break;
                        }
                        chars[pos] = (char) (ch ^ key);
                        keyIndex++;
                        if (length != 0) {
                            break;
                        }
                        pos = length;
                    }
                    pos = keyIndex;
                    decoding = 0;
                    continue;
                }
                if (length <= pos) {
                    String value = new String(chars).intern();
                    // The state tells which slot comes next: state -1 (the default branch) writes
                    // index 0, state 0 writes index 1, and so on up to state 7, which writes index
                    // 8.
                    switch (state) {
                        case 0:
                            decoded[index] = value;
                            encoded = "";
                            state = 1;
                            index = 2;
                            break;
                        case 1:
                            decoded[index] = value;
                            encoded = "";
                            index = 3;
                            state = 2;
                            break;
                        case 2:
                            decoded[index] = value;
                            encoded = "";
                            state = 3;
                            index = 4;
                            break;
                        case 3:
                            decoded[index] = value;
                            encoded = "";
                            state = 4;
                            index = 5;
                            break;
                        case 4:
                            decoded[index] = value;
                            encoded = "";
                            index = 6;
                            state = 5;
                            break;
                        case 5:
                            decoded[index] = value;
                            encoded = "";
                            state = 6;
                            index = 7;
                            break;
                        case 6:
                            decoded[index] = value;
                            encoded = "";
                            state = 7;
                            index = 8;
                            break;
                        case 7:
                            decoded[index] = value;
                            // The array is assigned only after all nine slots are written, so no
                            // method ever sees a partly filled table.
                            STRINGS = decoded;
                            break outer;
                        default:
                            decoded[index] = value;
                            encoded = "";
                            state = 0;
                            index = 1;
                            break;
                    }
                    break;
                }
                decoding = 1;
            }
        }
    }

    /**
     * 判断是否支持消息通道。
     *
     * @param context
     *            上下文
     * @return 是否支持
     */
    public static boolean isChannelSupported(Context context) {
        // With a null context no reflected check can run, so the method logs a warning and reports
        // the channel as unsupported.
        if (context == null) {
            Logger.warn(STRINGS[1], STRINGS[3]);
            return false;
        }
        // Any reflection failure inside the check is turned into false, so this call does not
        // throw.
        return checkFirstPlatform(context);
    }

    /**
     * 探测当前支持的通道类型。
     *
     * @param context
     *            上下文
     * @return 通道，未找到时为0
     */
    public static byte detectChannel(Context context) {
        if (context == null) {
            Logger.warn(STRINGS[1], STRINGS[3]);
            return 0;
        }

        // Checks run in this fixed order and the first match wins; for example, if both the class
        // tried second and the class tried fourth report true, the result is 2, not 4. 0 means
        // none of them did.
        byte channel = 0;
        if (checkThirdPlatform(context)) {
            channel = 1;
        } else if (checkFourthPlatform(context)) {
            channel = 2;
        } else if (checkSecondPlatform(context)) {
            channel = 3;
        } else if (checkFifthPlatform(context)) {
            channel = 4;
        }

        Logger.info(STRINGS[1], STRINGS[4] + channel);

        return channel;
    }

    /**
     * The check methods differ only in which table entry names the class; a different entry is
     * used by each one.
     */
    private static boolean checkFirstPlatform(Context context) {
        try {
            Class<?> clazz = Class.forName(STRINGS[7]);
            return checkAvailable(clazz, context);
        } catch (Throwable e) {
            Logger.error(STRINGS[1], e.getMessage());
            return false;
        }
    }

    private static boolean checkSecondPlatform(Context context) {
        try {
            Class<?> clazz = Class.forName(STRINGS[6]);
            return checkAvailable(clazz, context);
        } catch (Throwable e) {
            Logger.error(STRINGS[1], e.getMessage());
            return false;
        }
    }

    private static boolean checkFifthPlatform(Context context) {
        try {
            Class<?> clazz = Class.forName(STRINGS[0]);
            return checkAvailable(clazz, context);
        } catch (Throwable e) {
            Logger.error(STRINGS[1], e.getMessage());
            return false;
        }
    }

    private static boolean checkThirdPlatform(Context context) {
        try {
            Class<?> clazz = Class.forName(STRINGS[5]);
            return checkAvailable(clazz, context);
        } catch (Throwable e) {
            Logger.error(STRINGS[1], e.getMessage());
            return false;
        }
    }

    private static boolean checkFourthPlatform(Context context) {
        try {
            Class<?> clazz = Class.forName(STRINGS[2]);
            return checkAvailable(clazz, context);
        } catch (Throwable e) {
            Logger.error(STRINGS[1], e.getMessage());
            return false;
        }
    }

    // 通过反射创建实例并调用其检测方法
    private static boolean checkAvailable(Class<?> clazz, Context context)
            throws IllegalAccessException, InstantiationException,
            NoSuchMethodException, InvocationTargetException {
        // Only a method declared directly on the class is found; one inherited from a superclass
        // makes getDeclaredMethod throw NoSuchMethodException.
        Method method = clazz.getDeclaredMethod(STRINGS[8],
                new Class[] { Context.class });
        // newInstance requires an accessible no-argument constructor; otherwise it throws, and the
        // caller turns that into false.
        Object object = clazz.newInstance();
        // The invoked method must return a Boolean; a null return makes the unboxing throw
        // NullPointerException, which the caller's Throwable handler turns into false.
        boolean result = (Boolean) method.invoke(object,
                new Object[] { context });
        return result;
    }

}
