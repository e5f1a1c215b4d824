/*
 * Application object that keeps a static reference to itself, so static helpers can reach
 * resources, the content resolver and string settings without a Context. On create it sets up ACRA
 * crash reporting in notification mode, takes the form key from resources and sends reports
 * through HockeySender. It also builds one shared analytics tracker on first use and offers unit
 * conversions and a tablet check.
 */
package cz.ixvovo.android;

import android.content.ContentResolver;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.support.multidex.MultiDexApplication;
import android.util.TypedValue;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(
        formKey = "",
        mode = ReportingInteractionMode.NOTIFICATION,
        resNotifTickerText = R.string.crash_notif_ticker_text,
        resNotifTitle = R.string.crash_notif_title,
        resNotifText = R.string.crash_notif_text,
        resNotifIcon = android.R.drawable.stat_notify_error,
        resDialogText = R.string.crash_dialog_text,
        resDialogIcon = android.R.drawable.ic_dialog_info,
        resDialogTitle = R.string.crash_dialog_title,
        resDialogCommentPrompt = R.string.crash_dialog_comment_prompt,
        resDialogOkToast = R.string.crash_dialog_ok_toast
)

public class KJPda extends MultiDexApplication {
    private static KJPda application;
    private Tracker mTracker;

    /**
     * The static field is set in the constructor, so it exists before onCreate and before any
     * component runs; every static helper here depends on it.
     */
    public KJPda() {
        application = this;
    }

    public static KJPda getApplication() {
        return application;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ACRA.init(this);
        // Replaces the annotation's form key at run time with the string resource.
        ACRA.getConfig().setFormKey(getResources().getString(R.string.formKey));
        ACRA.getErrorReporter().setReportSender(new HockeySender());
    }

    public static ContentResolver getResolver() {
        return application.getContentResolver();
    }

    /**
     * Only the size bits of screenLayout are compared: small and normal give false, while large,
     * xlarge and an undefined size fall to default and give true.
     */
    public static boolean isTablet() {
        switch (application.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                return false;
            default:
                return true;
        }
    }

    @SuppressWarnings("unused")
    public static int convertToDp(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getApplication().getResources().getDisplayMetrics());
    }

    public static int dpToPx(int dp) {
        // Rounds instead of truncating: 3 dp at density 1.5 gives 4.5, which becomes 5.
        return Math.round(dp * getApplication().getResources().getDisplayMetrics().density);
    }

    public static int convertToSp(float sp) {
        // The sp conversion also applies the user's font scale from the display metrics.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getApplication().getResources().getDisplayMetrics());
    }

    public static String getProvideAuthority() {
        return getApplication().getString(R.string.authority);
    }

    public static String getServerAddress() {
        return getApplication().getString(R.string.webService);
    }

    public static int getThemeAtributte(Resources.Theme theme, int themeResId) {
        // Gives the resource id the theme attribute refers to, or 0 when it holds none; finally
        // always recycles the array, even when reading throws.
        TypedArray a = theme.obtainStyledAttributes(new int[]{themeResId});
        try {
            return a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }
    }

    /**
     * Synchronized, so concurrent first calls create only one tracker.
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(getResources().getString(R.string.gaTrackerID));
        }
        return mTracker;
    }
}
