/*
 * Start screen that initializes mobile ads, sets up the interstitial and the pacing state that
 * other activities read through public static fields, and then moves on to MainActivity. onCreate
 * creates and loads the interstitial and builds adTimer, a countdown whose finish sets
 * adTimerFinished and requests a fresh ad. SettingActivity starts that timer each time an ad
 * closes. When SplashChecker says to show the splash, MainActivity opens after a delay unless
 * skipRequested is true; otherwise it opens at once.
 */
package com.telbetor.screenshottaker.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import app.common.util.SplashChecker;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.telbetor.screenshottaker.R;

public class SplashActivity extends AppCompatActivity {


    public static InterstitialAd interstitialAd;
    public static AdRequest adRequest;
    /**
     * Length of adTimer's wait in seconds, multiplied by 1000 for the timer, so 25 gives 25000 ms.
     */
    private int timeoutSeconds = 25;
    /**
     * False while adTimer counts down and true after it finishes. It starts false, so until the
     * first finish only adCount being 0 lets an ad show.
     */
    public static boolean adTimerFinished = false;
    /**
     * Counts the interstitials closed so far in this process. While it is 0, the first ad can show
     * without waiting.
     */
    public static int adCount = 0;
    public static CountDownTimer adTimer;

    private Handler handler = new Handler();
    /**
     * Checked when the delayed launch fires; if it is true, MainActivity is not started from here.
     */
    public boolean skipRequested = false;
    public boolean launchingMain = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);

      MobileAds.initialize(this, getString(R.string.admob_app_id));

      interstitialAd = new InterstitialAd(this);
      interstitialAd.setAdUnitId(getString(R.string.interstitial_full_screen));
      adRequest = new AdRequest.Builder().build();
      // The first ad is requested at once; later ones are requested only when adTimer finishes.
      interstitialAd.loadAd(adRequest);

        // Ticks every 50 ms, and each tick sets adTimerFinished back to false, so restarting the
        // timer closes the show window again.
        adTimer = new CountDownTimer(timeoutSeconds * 1000, 50) {
            @Override
            public void onTick(long millisUntilFinished) {

                System.out.println("qqqqqqqqqqqqq    goingon..");
                adTimerFinished = false;
            }

            @Override
            public void onFinish() {
                System.out.println("qqqqqqqqqqqqq    11111111");
                adTimerFinished = true;
                AdRequest adRequest = new AdRequest.Builder().build();
                // Requests a new ad after each wait, so the next allowed show uses a freshly
                // requested ad.
                interstitialAd.loadAd(adRequest);


            }
        };


        if (SplashChecker.shouldShowSplash(getApplicationContext())) {
            // The handler posts to the main thread, and finish() removes the splash so that
            // pressing back does not return to it.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!skipRequested) {
                        launchingMain = true;
                        startActivity(new Intent(getApplicationContext(), MainActivity.class));
                        finish();
                    }

                }
            }, 3000);

        } else {
            startActivity(new Intent(getApplicationContext(), MainActivity.class));
            finish();
        }


    }
}
