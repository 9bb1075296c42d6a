/*
 * Reads and writes string values in one app-private preferences file; writes are applied in the
 * background, and a key never written reads back as an empty string.
 */
package cn.solnoria.nanchang12348.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SPUtil {

    private static final String SP_NAME = "nanchang12348";

    public static String getStringFromSP(Context context, String key) {
        return getSP(context).getString(key, "");
    }

    public static void putStringToSP(Context context, String key, String value) {
        getSP(context).edit().putString(key, value).apply();
    }

    private static SharedPreferences getSP(Context context) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }
}
