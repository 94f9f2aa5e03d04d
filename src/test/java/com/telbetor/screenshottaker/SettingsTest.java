/*
 * Robolectric tests for settings, banners, the interstitial gate and the rate prompt. Before each
 * test the splash's static interstitial state is reset, because it is shared by every screen, and
 * storage and overlay access are granted so the home screen doesn't stop to ask for them. open()
 * builds any screen with a share_path extra and empties its queue of started activities, so
 * assertions see only what the test's own clicks start. BannerRequests counts loadAd calls instead
 * of contacting the ad service.
 */
package com.telbetor.screenshottaker;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Switch;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.telbetor.screenshottaker.activities.MainActivity;
import com.telbetor.screenshottaker.activities.MyCreationsActivity;
import com.telbetor.screenshottaker.activities.MyShareActivity;
import com.telbetor.screenshottaker.activities.SettingActivity;
import com.telbetor.screenshottaker.activities.SplashActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowView;

import java.io.File;
import java.time.Duration;

/** Jobs 11 to 13: settings, banners and consent, rating and the interstitial gate. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SettingsTest.BannerRequests.class, instrumentedPackages = "com.google.android.gms.ads")
public class SettingsTest {

    /** The ad service's part: counts the banner requests it gets. */
    @Implements(value = AdView.class, isInAndroidSdk = false)
    public static class BannerRequests extends ShadowView {
        /**
         * Static so the count covers every AdView in a test; it is reset by hand where it is
         * checked.
         */
        static int count;

        @Implementation
        protected void loadAd(AdRequest request) {
            count++;
        }
    }

    /**
     * The store link that both the rate card and the rate dialog must try first.
     */
    private static final String LISTING = "market://details?id=com.telbetor.screenshottaker";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshProcess() {
        // Leftovers from an earlier test would shift the adCount and timer checks.
        SplashActivity.interstitialAd = null;
        SplashActivity.adCount = 0;
        SplashActivity.adTimerFinished = false;
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
        ShadowSettings.setCanDrawOverlays(true);
    }

    private <T extends Activity> T open(Class<T> screen) {
        Intent intent = new Intent(app, screen).putExtra("share_path",
                new File(Environment.getExternalStorageDirectory(), "Screen_Capture_Img_1.png").getPath());
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(activity).clearNextStartedActivities();
        return activity;
    }

    private void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    @Test
    public void settingsCardBouncesThenOpensSettings() {
        MainActivity main = open(MainActivity.class);
        main.settingsCard.performClick();
        // Settings opens only after the 1 s bounce has run.
        assertNull(shadowOf(main).getNextStartedActivity());
        idle(Duration.ofSeconds(1));
        assertEquals(SettingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void soundSwitchShowsAndSavesPlayerCondition() {
        Switch sound = open(SettingActivity.class).findViewById(R.id.toggle_sound);
        // The switch starts on; each click flips player_condition, and a newly opened screen shows
        // the stored value.
        assertTrue(sound.isChecked());
        sound.performClick();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("player_condition", true));
        assertFalse(((Switch) open(SettingActivity.class).findViewById(R.id.toggle_sound)).isChecked());
        ((Switch) open(SettingActivity.class).findViewById(R.id.toggle_sound)).performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("player_condition", false));
    }

    @Test
    public void updateBouncesThenOpensTheUpdateLink() {
        SettingActivity settings = open(SettingActivity.class);
        settings.findViewById(R.id.update).performClick();
        // After 1 s, update must start a VIEW intent carrying the update_uri_path resource.
        idle(Duration.ofSeconds(1));
        Intent update = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, update.getAction());
        assertEquals(Uri.parse(app.getString(R.string.update_uri_path)), update.getData());
    }

    @Test
    public void bannersFollowConsentAndOnlyTheAllowedBranchTriesTheInterstitial() {
        // The splash is built first so that the shared interstitial state exists before any screen
        // opens.
        Robolectric.buildActivity(SplashActivity.class).setup();
        Class<?>[] screens = {MainActivity.class, MyCreationsActivity.class, MyShareActivity.class, SettingActivity.class};
        // With consent false, every banner is GONE, no banner request is sent and no interstitial
        // is shown.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("ad_consent", false).commit();
        BannerRequests.count = 0;
        for (Class<?> screen : screens) {
            assertEquals(View.GONE, open((Class<Activity>) screen).findViewById(R.id.adView).getVisibility());
        }
        idle(Duration.ofMillis(10));
        assertEquals(0, SplashActivity.adCount);
        assertEquals(0, BannerRequests.count);

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("ad_consent", true).commit();
        // With consent true, all four banners are visible and each requests once, but the
        // interstitial shows only once for four screens.
        for (Class<?> screen : screens) {
            assertEquals(View.VISIBLE, open((Class<Activity>) screen).findViewById(R.id.adView).getVisibility());
        }
        idle(Duration.ofMillis(10));
        assertEquals(1, SplashActivity.adCount);
        assertEquals(screens.length, BannerRequests.count);
    }

    @Test
    public void interstitialShowsFirstThenOnlyAfterTheTimerEnds() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        open(SettingActivity.class);
        idle(Duration.ofMillis(10));
        // The first screen after the splash shows the interstitial at once.
        assertEquals(1, SplashActivity.adCount);

        // At 24 s the timer has not run out, so the next screen shows nothing.
        idle(Duration.ofSeconds(24));
        open(MyCreationsActivity.class);
        idle(Duration.ofMillis(10));
        assertEquals(1, SplashActivity.adCount);

        // At 25 s adTimerFinished is true; the next screen shows the interstitial and the flag
        // goes false again.
        idle(Duration.ofSeconds(1));
        assertTrue(SplashActivity.adTimerFinished);
        open(MyShareActivity.class);
        idle(Duration.ofMillis(10));
        assertEquals(2, SplashActivity.adCount);
        assertFalse(SplashActivity.adTimerFinished);
    }

    @Test
    public void rateCardOpensTheListingOrItsWebPage() {
        MainActivity main = open(MainActivity.class);
        main.findViewById(R.id.rate_card).performClick();
        idle(Duration.ofSeconds(1));
        assertEquals(Uri.parse(LISTING), shadowOf(main).getNextStartedActivity().getData());

        // The web page is made resolvable and activity checks are turned on, while nothing
        // resolves the market link, so the click has to fall back to the web page.
        Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=com.telbetor.screenshottaker"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
        shadowOf(app).checkActivities(true);
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.rate_card).performClick();
        idle(Duration.ofSeconds(1));
        assertEquals(web.getData(), shadowOf(main).getNextStartedActivity().getData());
    }

    @Test
    public void backOffersRatingOnceTheRateIsRecorded() {
        MainActivity main = open(MainActivity.class);
        // The first back press shows the rate dialog; its rate button opens the listing and
        // records rate in the ScreenCapture preferences, and the activity stays open.
        main.onBackPressed();
        Dialog rate = ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        rate.findViewById(R.id.delete).performClick();
        assertEquals(Uri.parse(LISTING), shadowOf(main).getNextStartedActivity().getData());
        assertTrue(app.getSharedPreferences("ScreenCapture", 0).getBoolean("rate", false));
        assertFalse(main.isFinishing());

        // Once rate is recorded, a later back press shows no new dialog and finishes.
        MainActivity later = open(MainActivity.class);
        later.onBackPressed();
        assertSame(rate, ShadowDialog.getLatestDialog());
        assertTrue(later.isFinishing());
    }

    @Test
    public void cancelOnTheRateDialogFinishes() {
        MainActivity main = open(MainActivity.class);
        main.onBackPressed();
        // Cancel finishes the activity without recording rate.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
        assertTrue(main.isFinishing());
        assertFalse(app.getSharedPreferences("ScreenCapture", 0).getBoolean("rate", false));
    }
}
