/*
 * Settings screen with a sound switch, an update button and ads. The switch mirrors the
 * "player_condition" boolean in the default shared preferences, which reads as true when unset,
 * and writes each change back. Tapping update plays the bounce animation and, when it ends, opens
 * the URI from R.string.update_uri_path. When AdConsentChecker allows ads, the banner is loaded
 * and shown, and the interstitial held in SplashActivity is shown if its shared pacing state
 * permits; otherwise the banner is hidden.
 */
package com.telbetor.screenshottaker.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;

import app.common.util.AdConsentChecker;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.telbetor.screenshottaker.R;

public class SettingActivity extends AppCompatActivity {

  private Animation bounceAnimation;

  /**
   * Listener put on the shared interstitial. Its onAdClosed() counts one more ad and starts
   * SplashActivity.adTimer, which holds off the next show for the timer's 25 s run.
   */
  class AdCloseListener extends AdListener {

    public AdCloseListener() {
      super();
    }

    @Override
    public void onAdClosed() {
      super.onAdClosed();
      // Once adCount is above zero, showAdIfReady waits for adTimerFinished instead of showing at
      // once.
      SplashActivity.adCount++;
      // adTimer is assigned only in SplashActivity.onCreate, so that must have run in this process
      // before an ad closes here.
      SplashActivity.adTimer.start();
      System.out.println("qqqqqqqqqqqqq    timer start...");
    }

    @Override
    public void onAdLoaded() {
      super.onAdLoaded();
    }
  }

  private boolean isSoundEnabled() {
    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(SettingActivity.this);
    return sharedPref.getBoolean("player_condition", true);
  }

  /**
   * Shows the interstitial if one exists and either no ad has been closed yet or the timed wait
   * has run out. For example, on a first visit adCount is 0, so the ad shows at once. After one
   * close, adCount is 1 and adTimerFinished stays false while the timer runs, so nothing shows
   * until onFinish sets it to true.
   */
  private void showAdIfReady() {

    if (SplashActivity.interstitialAd != null &&
      (SplashActivity.adTimerFinished || SplashActivity.adCount == 0)) {

      System.out.println("qqqqqqqqqqqqq    333333333     ");
      SplashActivity.interstitialAd.show();
      // The listener is set after show() and replaces any earlier one. Its onAdClosed is what
      // advances the pacing state.
      SplashActivity.interstitialAd.setAdListener(new AdCloseListener());

    }
  }

  /**
   * apply() writes to disk asynchronously, but the new value is visible to isSoundEnabled at once.
   */
  private void saveSoundSetting(boolean val){

    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(SettingActivity.this);
    SharedPreferences.Editor editor = sharedPref.edit();
    editor.putBoolean("player_condition", val);
    editor.apply();
  }
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
    setContentView(R.layout.activity_setting);
    bounceAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.btn_bounce);

    final Switch soundSwitch = findViewById(R.id.toggle_sound);

    // The initial state is set before the listener is attached, so it is not written back to the
    // preferences.
    if (isSoundEnabled()){
      soundSwitch.setChecked(true);
    }else {
      soundSwitch.setChecked(false);
    }
    soundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        if (soundSwitch.isChecked()){
          saveSoundSetting(true);
        }else {
          saveSoundSetting(false);
        }
      }
    });


    bounceAnimation.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {

      }

      @Override
      public void onAnimationEnd(Animation animation) {

        // The update link comes from resources and opens in whatever app handles ACTION_VIEW for
        // it.
        Uri updateUri = Uri.parse(getString(R.string.update_uri_path));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(updateUri);
        startActivity(intent);
      }

      @Override
      public void onAnimationRepeat(Animation animation) {

      }
    });

    findViewById(R.id.update).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        v.startAnimation(bounceAnimation);
      }
    });

    AdView adView=findViewById(R.id.adView);
    AdRequest adRequest = new AdRequest.Builder().build();

    // Consent decides whether the banner is requested and shown, and whether the interstitial is
    // tried.
    if (AdConsentChecker.shouldShowAds(this)) {

      adView.loadAd(adRequest);
      adView.setVisibility(View.VISIBLE);
      // Tried only when consent allows ads; the pacing check itself lives in showAdIfReady.
      showAdIfReady();

    } else {
      adView.setVisibility(View.GONE);
    }

  }

}
