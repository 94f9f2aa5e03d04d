package app.common.util;

import android.content.Context;
import android.os.Environment;
import android.preference.PreferenceManager;

/**
 * The user's ad consent and the base folder that the screenshots live under.
 */
public class AdConsentChecker {

    /**
     * True unless the user's consent, "ad_consent" in the default preferences, is false.
     */
    public static boolean shouldShowAds(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("ad_consent", true);
    }

    public static void appendBaseDirectory(StringBuilder builder) {
        builder.append(Environment.getExternalStorageDirectory().getAbsolutePath());
    }
}
