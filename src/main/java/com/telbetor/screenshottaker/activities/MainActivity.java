/*
 * Runs the main screen, which starts and stops a floating screen-capture service and opens the
 * creations and settings screens. A tap on the status card first checks storage permissions, then
 * toggleCapture either stops the running service or goes through the overlay permission and the
 * media-projection consent screen. onActivityResult stores the consent result on the application
 * object, then starts and binds ScreenCaptureBubbleService. The "serviceRunning" preference and
 * the card's colour and text are kept in step by toggleCapture, onActivityResult, onRelease and
 * onResume, with onResume trusting the live service list over the stored flag. onStart and onStop
 * bind and unbind while the service runs, and a back press offers a rate dialog until the user has
 * rated.
 */
package com.telbetor.screenshottaker.activities;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.telbetor.screenshottaker.R;
import com.telbetor.screenshottaker.screenShot.CaptureScreenApplication;
import com.telbetor.screenshottaker.services.ScreenCaptureBubbleService;

import java.io.File;

import app.common.util.AdConsentChecker;

/**
 * Implements the service's CaptureListener, so onRelease and unbindCaptureService can be called by
 * the service through the listener set in onServiceConnected.
 */
public class MainActivity extends AppCompatActivity implements ScreenCaptureBubbleService.CaptureListener {

    public CardView optionsCard, settingsCard;
    private Animation creationsAnimation, rateAnimation;
    public Animation settingsAnimation;
    private Typeface typeface;
    public LinearLayout statusLayout;
    private CardView creationsCard;
    /**
     * Backed by the "ScreenCapture" preferences file, which holds the "serviceRunning" and "rate"
     * flags read across this class.
     */
    public SharedPreferences prefs;
    public SharedPreferences.Editor prefsEditor;
    public ScreenCaptureBubbleService captureService;
    /**
     * True only between a delivered binder in onServiceConnected and the next
     * unbindCaptureService, so unbinding is attempted at most once per connection.
     */
    public boolean bound = false;
    /**
     * Loaded from "rate" in onCreate; while false, every back press shows the rate dialog instead
     * of leaving.
     */
    private boolean rated;
    private Dialog rateDialog;
    /**
     * Fetched lazily from the application's system services and reused by every consent request.
     */
    public MediaProjectionManager projectionManager;
    /**
     * Re-read from preferences in toggleCapture and onResume before it is used, so it is a
     * snapshot rather than a live value.
     */
    public boolean serviceRunning;
    public TextView statusText;
    /**
     * Must match the check in onRequestPermissionsResult, or the grant result is ignored.
     */
    private int permissionRequestCode = 1000;
    public int pendingAction; // 0 = none, 1 = toggle capture, 3 = view creations

    /**
     * Scans every running service reported by ActivityManager and compares class names. An empty
     * list gives false, which onResume and onStart treat as "not running".
     */
    private boolean isServiceRunning(Class<?> cls) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo serviceInfo : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (cls.getName().equals(serviceInfo.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    // =========================
    //   STORAGE PERMISSION
    // =========================
    private void requestStoragePermissions() {
        // Called once from onCreate and again from the click handlers when hasStoragePermissions
        // fails; the answer arrives in onRequestPermissionsResult under code 1000.
        ActivityCompat.requestPermissions(this,
                new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                },
                permissionRequestCode);
    }

    /**
     * Both write and read must be granted; a single missing permission makes the click handlers
     * ask again instead of acting.
     */
    public boolean hasStoragePermissions() {
        int write = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int read = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
        return write == PackageManager.PERMISSION_GRANTED && read == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The path is whatever AdConsentChecker.appendBaseDirectory writes into the builder, then a
     * separator and "Screenshot Capture". MyCreationsActivity builds the same path to list files,
     * so the two must stay identical. The mkdirs result is not checked.
     */
    public void createScreenshotFolder() {
        StringBuilder stringBuilder = new StringBuilder();
        AdConsentChecker.appendBaseDirectory(stringBuilder);
        stringBuilder.append(File.separator);
        stringBuilder.append("Screenshot Capture");
        File directory = new File(stringBuilder.toString());
        if (!directory.exists()) {
            directory.mkdirs();
        }
    }

    /**
     * Called from the end of creationsAnimation, so the creations screen opens only after the
     * card's bounce finishes.
     */
    public void openCreations() {
        startActivity(new Intent(this, MyCreationsActivity.class));
    }

    public void openSettings() {
        startActivity(new Intent(this, SettingActivity.class));
    }

    // =========================
    //   SCREEN CAPTURE START / STOP
    // =========================
    public void requestScreenCapture() {
        // Any exception, such as a failing consent intent, is only printed, and the card stays in
        // its current state.
        try {
            // From Android 6 the overlay permission is needed first; without it the flow moves to
            // the settings screen and resumes in onActivityResult under code 1234. Below Android 5
            // this method does nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.canDrawOverlays(this)) {
                    if (projectionManager == null) {
                        projectionManager = (MediaProjectionManager) getApplication().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                    }
                    if (projectionManager != null) {
                        // The user's answer returns to onActivityResult under
                        // projectionRequestCode (100).
                        startActivityForResult(
                                projectionManager.createScreenCaptureIntent(),
                                projectionRequestCode);
                    } else {
                        Toast.makeText(this, "Error", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    requestOverlayPermissionForResult();
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (projectionManager == null) {
                    projectionManager = (MediaProjectionManager) getApplication().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                }
                if (projectionManager != null) {
                    startActivityForResult(
                            projectionManager.createScreenCaptureIntent(),
                            projectionRequestCode);
                } else {
                    Toast.makeText(this, "Error", Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared request code for all consent launches: this method, and the delayed launch after the
     * overlay grant.
     */
    public int projectionRequestCode = 100;

    /**
     * The stored flag, not the field, decides the direction. Stopping clears the flag at once;
     * starting only sets it in onActivityResult after consent, so a declined or cancelled consent
     * leaves it false.
     */
    public void toggleCapture() {
        serviceRunning = prefs.getBoolean("serviceRunning", false);
        try {
            if (serviceRunning) {
                prefsEditor.putBoolean("serviceRunning", false);
                prefsEditor.apply();
                // STOP SERVICE
                unbindCaptureService();
                Intent intent = new Intent(MainActivity.this, ScreenCaptureBubbleService.class);
                // Unbinding through unbindCaptureService must come before stopService, because
                // Android keeps a service alive while a client is still bound with
                // BIND_AUTO_CREATE, so stopService alone would not end it.
                stopService(intent);
                statusLayout.setBackgroundColor(getResources().getColor(R.color.blue));
                statusText.setText(getString(R.string.start_capture));
            } else {
                // Check Android version and start screen capture
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Fetched again on every start, so requestScreenCapture's null check only
                    // matters when the system returns null.
                    projectionManager = (MediaProjectionManager) getApplication().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                    requestScreenCapture();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The bounce's end listener opens the creations screen, so calling this is how a creations tap
     * finally navigates.
     */
    public void animateCreations() {
        creationsCard.startAnimation(creationsAnimation);
    }

    /**
     * Used from onCreate without waiting for a result; if the overlay settings screen is missing,
     * the app details screen is tried, and a toast is shown when neither exists.
     */
    public void requestOverlayPermission() {
        if (!Settings.canDrawOverlays(getApplicationContext())) {
            try {
                String packageName = getPackageName();
                Intent in = new Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + packageName));
                startActivity(in);
            } catch (ActivityNotFoundException e) {
                try {
                    String packageName = getPackageName();
                    Intent in = new Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + packageName));
                    startActivity(in);
                } catch (ActivityNotFoundException e1) {
                    Toast.makeText(getApplicationContext(), "Your device doesn't support Go to settings page and take overlay permission", Toast.LENGTH_LONG).show();
                }
                e.printStackTrace();
            }
        }
    }

    /**
     * Same fallback chain as requestOverlayPermission, but with request code 1234 so
     * onActivityResult can continue to the consent screen when the user returns.
     */
    public void requestOverlayPermissionForResult() {
        if (!Settings.canDrawOverlays(getApplicationContext())) {
            try {
                String packageName = getPackageName();
                Intent in = new Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + packageName));
                startActivityForResult(in, 1234);
            } catch (ActivityNotFoundException e) {
                try {
                    String packageName = getPackageName();
                    Intent in = new Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + packageName));
                    startActivityForResult(in, 1234);
                } catch (ActivityNotFoundException e1) {
                    Toast.makeText(getApplicationContext(), "Your device doesn't support Go to settings page and take overlay permission", Toast.LENGTH_LONG).show();
                }
                e.printStackTrace();
            }
        }
    }

    /**
     * Tries the store app's market URI first; if no activity handles it, the exception sends the
     * user to the web listing instead.
     */
    public void openPlayStore() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.telbetor.screenshottaker"));
            startActivity(intent);
        } catch (Exception e) {
            Intent intent1 = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.telbetor.screenshottaker"));
            startActivity(intent1);
        }
    }

    /**
     * Resets only the card; the "serviceRunning" preference is corrected on the next onResume from
     * the live service list.
     */
    @Override
    public void onRelease() {
        statusLayout.setBackgroundColor(getResources().getColor(R.color.blue));
        statusText.setText(getString(R.string.start_capture));
    }

    @Override
    public void unbindCaptureService() {
        // The guard makes repeated calls, for example from both onStop and the stop path of
        // toggleCapture, harmless.
        if (bound) {
            try {
                try {
                    if (captureService != null) {
                        // Clearing the listener before unbinding stops the service from calling
                        // back into this activity after it lets go.
                        captureService.setListener(null);
                    }
                    if (serviceConnection != null) {
                        unbindService(serviceConnection);
                    }
                    bound = false;
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    // Unbinding failed, let the service clean up on its own
                    if (captureService != null) {
                        captureService.stopBubbleService();
                    }
                    bound = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * bound becomes true only after the listener is attached, so unbindCaptureService never
     * unbinds a connection that has not delivered its binder.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                // The cast holds only for a binder from the same process; any failure leaves bound
                // false, so unbindCaptureService will skip the unbind.
                ScreenCaptureBubbleService.LocalBinder binder = (ScreenCaptureBubbleService.LocalBinder) service;
                captureService = binder.getService();
                captureService.setListener(MainActivity.this);
                bound = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // bound and captureService are left unchanged here; only unbindCaptureService resets bound.
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles the projection consent answer: a refusal resets the card and clears the flag,
        // while approval hands the token to the service.
        if (requestCode == projectionRequestCode) {
            try {
                if (resultCode != RESULT_OK) {
                    statusLayout.setBackgroundColor(getResources().getColor(R.color.blue));
                    statusText.setText(getString(R.string.start_capture));
                    prefsEditor.putBoolean("serviceRunning", false);
                    prefsEditor.apply();
                } else {
                    // A null result returns with the card and flag left unchanged.
                    if (data == null)
                        return;
                    // The flag is set before the service starts, so a return to this screen shows
                    // "stop" even if startup is still in progress.
                    prefsEditor.putBoolean("serviceRunning", true);
                    prefsEditor.apply();
                    System.out.println("cdsjcvjscvs    11111");
                    statusLayout.setBackgroundColor(getResources().getColor(R.color.red));
                    statusText.setText(getString(R.string.stop_capture));

                    // Save projection result to Application
                    ((CaptureScreenApplication) getApplication()).setResultCode(resultCode);
                    ((CaptureScreenApplication) getApplication()).setResultData(data);

                    // The service is started as well as bound, so it keeps running after onStop
                    // unbinds it. moveTaskToBack then sends this screen to the background, leaving
                    // what lies beneath it visible.
                    Intent intent = new Intent(getApplicationContext(), ScreenCaptureBubbleService.class);
                    // Start bubble service
                    startService(intent);
                    // Bind to service
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                    moveTaskToBack(true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == 1234) {
            // Returned from overlay permission settings
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Checked again because the user can return from settings without granting.
                if (Settings.canDrawOverlays(this)) {
                    // Overlay permission granted, delay then start capture
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (projectionManager == null) {
                                    projectionManager = (MediaProjectionManager) getApplication().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                                }
                                if (projectionManager != null) {
                                    startActivityForResult(
                                            projectionManager.createScreenCaptureIntent(),
                                            projectionRequestCode);
                                } else {
                                    Toast.makeText(MainActivity.this, "Error", Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }, 1000);
                } else {
                    Toast.makeText(this, "Please accept overlay permission", Toast.LENGTH_SHORT).show();
                }
            }
        } else if (requestCode == 40 && resultCode == RESULT_OK) {
            try {
                finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Shows a fresh dialog on each back press until the user has rated.
        if (!rated) {
            rateDialog = new Dialog(this, R.style.CustomDialog);
            rateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            rateDialog.setContentView(R.layout.rate_dialog);
            ColorDrawable back = new ColorDrawable(ContextCompat.getColor(this, R.color.transparentDeep));
            rateDialog.getWindow().setBackgroundDrawable(back);

            Button cancel = rateDialog.findViewById(R.id.cancel);
            // The rate button is the view with id delete in rate_dialog.
            Button rate = rateDialog.findViewById(R.id.delete);
            // Cancelling closes the activity without storing "rate", so the dialog returns on the
            // next launch.
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (rateDialog.isShowing()) {
                        rateDialog.dismiss();
                    }
                    finish();
                }
            });
            rate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (rateDialog.isShowing()) {
                        rateDialog.dismiss();
                    }
                    openPlayStore();
                    System.gc();
                    Runtime.getRuntime().gc();
                    // commit writes synchronously, so the flag is stored before the next launch
                    // reads it in onCreate; rated is also set, so the next back press leaves
                    // normally.
                    prefsEditor.putBoolean("rate", true);
                    prefsEditor.commit();
                    rated = true;
                }
            });
            rateDialog.show();
        } else {
            System.gc();
            super.onBackPressed();
        }
    }

    /**
     * Storage permission is requested before preferences and views exist; the result callback
     * relies on them, which holds because onCreate finishes before the dialog can answer.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full-screen flags are set before setContentView so the first layout already fills the
        // screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);
        typeface = Typeface.createFromAsset(getAssets(), "aqua.otf");

        // Request storage permission
        requestStoragePermissions();

        // One try block wraps every view lookup; if any fails, later listeners stay unset, but the
        // overlay request and ad setup below still run.
        try {
            prefs = getApplicationContext().getSharedPreferences("ScreenCapture", Context.MODE_PRIVATE);
            prefsEditor = prefs.edit();
            rated = prefs.getBoolean("rate", false);

            optionsCard = findViewById(R.id.main_page_optns_card_view);
            statusLayout = findViewById(R.id.card_layout);
            creationsCard = findViewById(R.id.img_btn_creations);
            settingsCard = findViewById(R.id.img_btn_settings);
            statusText = findViewById(R.id.tv_start_stop);
            statusText.setTypeface(typeface);
            optionsCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The action is recorded before the permission check so
                    // onRequestPermissionsResult can replay it after a grant.
                    pendingAction = 1;
                    if (hasStoragePermissions()) {
                        System.out.println("cjdvsjhcvdshc ");
                        toggleCapture();
                    } else {
                        requestStoragePermissions();
                    }
                }
            });
            creationsAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.btn_bounce);
            settingsAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.btn_bounce);
            rateAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.btn_bounce);
            // The rate card's bounce opens the store only when the animation ends.
            rateAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    openPlayStore();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            CardView rateCard = findViewById(R.id.rate_card);
            rateCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.startAnimation(rateAnimation);
                }
            });
            Animation titleAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up);
            Animation buttonsAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.my_title_animation_2);
            creationsCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same replay pattern as the status card, with action 3 leading to the
                    // creations bounce.
                    pendingAction = 3;
                    if (hasStoragePermissions()) {
                        System.out.println("cjdvsjhcvdshc ");
                        animateCreations();
                    } else {
                        requestStoragePermissions();
                    }
                }
            });
            settingsCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    settingsCard.startAnimation(settingsAnimation);
                }
            });
            // Each card has its own Animation instance, so each end listener leads to exactly one
            // screen.
            creationsAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    openCreations();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            settingsAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    openSettings();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Request overlay permission on Android 6+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestOverlayPermission();
        }

        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        // The ad is requested only with consent; without it the view is hidden.
        if (!AdConsentChecker.shouldShowAds(this)) {
            mAdView.setVisibility(View.GONE);
        } else {
            mAdView.loadAd(adRequest);
            mAdView.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * On first launch pendingAction is still 0, so a grant from the onCreate request only creates
     * the folder; after a status-card tap (1) it goes on to toggleCapture.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results follow the array order in requestStoragePermissions: index 0 is write and index 1
        // is read. An empty array from a cancelled request is ignored.
        if (requestCode == permissionRequestCode) {
            if (grantResults.length > 0) {
                boolean writeGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                boolean readGranted = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                if (writeGranted && readGranted){
                    createScreenshotFolder();
                    // Execute pending action
                    if (pendingAction == 1) {
                        toggleCapture();
                    } else if (pendingAction == 3) {
                        animateCreations();
                    }
                } else {
                    Toast.makeText(MainActivity.this, "Please allow the permission", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * The live service list overrides the stored flag, rewriting "serviceRunning" so later
     * toggleCapture calls go in the right direction.
     */
    @Override
    public void onResume() {
        try {
            serviceRunning = prefs.getBoolean("serviceRunning", false);
            if (isServiceRunning(ScreenCaptureBubbleService.class)) {
                System.out.println("cdsjcvjscvs    2222222");
                statusLayout.setBackgroundColor(getResources().getColor(R.color.red));
                statusText.setText(getString(R.string.stop_capture));
                prefsEditor.putBoolean("serviceRunning", true);
                prefsEditor.apply();
            } else {
                statusLayout.setBackgroundColor(getResources().getColor(R.color.blue));
                statusText.setText(getString(R.string.start_capture));
                System.out.println("cdsjcvjscvs    33333333");
                prefsEditor.putBoolean("serviceRunning", false);
                prefsEditor.apply();
            }
            super.onResume();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Rebinds only when the service is already running, so BIND_AUTO_CREATE never creates it
        // from here. This pairs with onStop, which unbinds through unbindCaptureService.
        if (isServiceRunning(ScreenCaptureBubbleService.class)) {
            System.out.println("AAAA on start");
            Intent intent = new Intent(getApplicationContext(), ScreenCaptureBubbleService.class);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }
    /**
     * Unbinds every time the screen leaves the foreground; the service survives because
     * onActivityResult also started it with startService.
     */
    @Override
    public void onStop() {
        super.onStop();
        unbindCaptureService();
    }
}
