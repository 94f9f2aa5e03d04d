/*
 * Shows the image whose path arrives in the launching intent, with buttons to share it, delete it,
 * or go home, plus a banner ad and an interstitial ad. onCreate reads the extras, previews the
 * image, asks the media scanner to index the file and wires every button. Share buttons set
 * shareTarget and call shareByTarget, which sends a FileProvider uri from getShareUri to the
 * chosen app. Home and delete clicks only set pendingAction and start one shared bounce animation;
 * the animation's end listener then reads pendingAction and acts. Interstitial state (ad, count,
 * timer) is static state on SplashActivity that this class reads and updates.
 */
package com.telbetor.screenshottaker.activities;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import app.common.util.AdConsentChecker;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.telbetor.screenshottaker.R;

import java.io.File;
import java.io.IOException;

public class MyShareActivity extends AppCompatActivity {

    /**
     * Path from the "share_path" extra. It is read by the preview, the media scan, getShareUri and
     * the delete dialog, so all of them act on the same file.
     */
    private String sharePath;
    private Dialog deleteDialog;
    private Animation bounceAnimation;
    /**
     * Set to 25 by the home click or 26 by the delete click just before the shared bounce
     * animation starts. onAnimationEnd switches on it, so whichever click set it last before the
     * animation ended decides what runs.
     */
    private int pendingAction;
    /**
     * Filled from the "check_app_pos" extra; with checkAppBack, choosing the home navigation
     * branch when either is true.
     */
    private boolean checkAppPos;
    private boolean checkAppBack;
    /**
     * Static, so it outlives this activity and can be read elsewhere after finish(). It is set
     * true only after a successful delete and nothing here sets it back to false.
     */
    public static boolean fileDeleted;

    /**
     * Code written by the share click listeners: 1 Twitter, 2 Instagram, 3 WhatsApp, 4 More, 5
     * Mail, 7 Facebook. A value with no case, such as the initial 0, passes through the switch and
     * does nothing.
     */
    int shareTarget = 0;

    /**
     * Each app case checks that the package is installed and then sends ACTION_SEND with the image
     * uri pinned to that package. Success returns at once; an exception shows a toast and falls to
     * break, and a missing app shows a "not installed" toast instead.
     */
    private void shareByTarget()
    {
        switch (shareTarget)
        {
            case 1:             //    = Twitter
                if(isPackageInstalled("com.twitter.android"))
                {
                    try {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        // getShareUri returns null once the file is gone, in which case the intent
                        // carries a null stream.
                        intent.putExtra(Intent.EXTRA_STREAM, getShareUri());
                        intent.setType("image/*");
                        intent.setPackage("com.twitter.android");
                        // Wrapped in a chooser even though the package is set, so the chooser only
                        // offers targets inside that one app.
                        startActivity(Intent.createChooser(intent, "Share Image"));
                        return;
                    } catch (Exception ex) {
                        Toast.makeText(getApplicationContext(), "Internal Error", Toast.LENGTH_SHORT).show();
                    }
                }
                else
                {
                    Toast.makeText(getApplicationContext(), "Twitter is not currently installed on your phone", Toast.LENGTH_LONG).show();
                }
                break;
            case 2:             //    = Instagram
                if (isPackageInstalled("com.instagram.android"))
                {
                    try {
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("image/*");
                        shareIntent.putExtra(Intent.EXTRA_STREAM, getShareUri());
                        shareIntent.setPackage("com.instagram.android");
                        startActivity(shareIntent);
                        return;
                    } catch (Exception ex) {
                        Toast.makeText(getApplicationContext(), "Internal Error", Toast.LENGTH_SHORT).show();
                    }
                }
                else
                {
                    Toast.makeText(getApplicationContext(), "Instagram is not currently installed on your phone", Toast.LENGTH_LONG).show();
                }
                break;
            case 3:             //    = WhatsApp
                if(isPackageInstalled("com.whatsapp"))
                {
                    try {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND);
                        intent.setPackage("com.whatsapp");
                        intent.putExtra(Intent.EXTRA_STREAM, getShareUri());
                        intent.setType("image/*");
                        // Grants the receiving app read access to the content uri handed out by
                        // the FileProvider.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(intent);
                        return;
                    } catch (Exception ex) {
                        Toast.makeText(getApplicationContext(), "Internal Error", Toast.LENGTH_SHORT).show();
                    }
                }
                else
                {
                    Toast.makeText(getApplicationContext(), "WhatsApp is not currently installed on your phone", Toast.LENGTH_LONG).show();
                }
                break;
            case 4:             //    = More
                shareWithType("image/*", "");
                break;
            case 5:             //    = Mail
                try {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("plain/text");
                    // Read access to the uri goes only to the app picked in the chooser.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // getShareUri rechecks the file each call, so the attachment is added only
                    // while the file exists; without it the mail intent goes out with no stream.
                    if(getShareUri() != null)
                        intent.putExtra(Intent.EXTRA_STREAM, getShareUri());
                    startActivity(Intent.createChooser(intent, "Sending email..."));
                    return;
                }
                catch(Throwable throwable)
                {
                    // Catches Throwable, so errors and exceptions both end in a toast showing
                    // their text.
                    Toast.makeText(getApplicationContext(), "Request failed try again: " + throwable.toString(), Toast.LENGTH_LONG).show();
                }
                break;
            case 7:           //        = Facebook
                if (isPackageInstalled("com.facebook.katana"))
                {
                    try {
                        // Repeats the installed check; a NameNotFoundException thrown here lands
                        // in the catch below and shows the "Facebook Not Updated" toast.
                        getPackageManager().getPackageInfo("com.facebook.katana", 0);
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_STREAM, getShareUri());
                        intent.setType("image/*");
                        intent.setPackage("com.facebook.katana");
                        startActivity(intent);
                        return;
                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), "Facebook Not Updated", Toast.LENGTH_SHORT).show();
                    }
                }
                else
                {
                    Toast.makeText(getApplicationContext(), "Facebook is not currently installed on your phone", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * Returns true when PackageManager has info for the name; NameNotFoundException is the only
     * outcome mapped to false, and other exceptions propagate.
     */
    private boolean isPackageInstalled(String packagename)
    {
        PackageManager pm = getPackageManager();
        boolean app_installed = false;
        try
        {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            app_installed = false;
        }
        return app_installed ;
    }

    /**
     * Deletes the MediaStore Files row whose DATA column equals the file's canonical path, using
     * the absolute path when canonicalisation fails. If no row matched and the absolute path
     * differs, as when the file was reached through a symbolic link, it retries with the absolute
     * path. Only the rows are touched; the file itself is not.
     */
    public static void removeFromMediaStore(ContentResolver resolver, File file) {
        String canPath;
        try {
            canPath = file.getCanonicalPath();
        }
        catch (IOException e) {
            canPath = file.getAbsolutePath();
        }
        // The "external" Files uri spans all media types on the external volume, so images and
        // other files match alike.
        Uri uri = MediaStore.Files.getContentUri("external");
        int result = resolver.delete(uri,
                MediaStore.Files.FileColumns.DATA + "=?", new String[]{canPath});
        if (result == 0) {
            String absPath = file.getAbsolutePath();
            if (!absPath.equals(canPath)) {
                resolver.delete(uri,
                        MediaStore.Files.FileColumns.DATA + "=?", new String[]{absPath});
            }
        }
    }

    /**
     * Missing files are skipped silently. The boolean from delete() is ignored, so a caller learns
     * the outcome only by checking exists() afterwards.
     */
    private void deleteFileAtPath(String filePath) {
        File file = new File(filePath);
        if (!file.exists()) {
            return;
        } else {
            try {
                file.delete();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a new Dialog on every call and stores it in deleteDialog, which both button listeners
     * read to dismiss it.
     */
    private void showDeleteDialog() {
        deleteDialog = new Dialog(this, R.style.CustomDialog);
        deleteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        deleteDialog.setContentView(R.layout.deletornot);
        ColorDrawable colorDrawable = new ColorDrawable(ContextCompat.getColor(this, R.color.transparentDeep));
        deleteDialog.getWindow().setBackgroundDrawable(colorDrawable);
        Button cancel = deleteDialog.findViewById(R.id.cancel);
        Button ok = deleteDialog.findViewById(R.id.delete);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (deleteDialog.isShowing()) {
                    deleteDialog.dismiss();
                }
            }
        });
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the file is already gone the click does nothing and the dialog stays open.
                File file = new File(sharePath);
                if (!file.exists()) {
                    return;
                }
                deleteFileAtPath(sharePath);
                // A file that could not be deleted keeps its row and reports nothing as deleted.
                if (file.exists()) {
                    return;
                }
                // Reuses the launching intent as the result, so the caller gets its original
                // extras back plus "deleted_path".
                Intent intent = getIntent();
                intent.putExtra("deleted_path", sharePath);
                setResult(RESULT_OK, intent);
                // The MediaStore row is removed only after the file is confirmed gone, so gallery
                // listings never lose an entry for a file that still exists.
                removeFromMediaStore(getContentResolver(), file);
                fileDeleted = true;
                if (deleteDialog.isShowing()) {
                    deleteDialog.dismiss();
                }
                finish();
            }
        });
        deleteDialog.show();
    }

    /**
     * Builds a content uri through the FileProvider whose authority is the string resource
     * R.string.provider; returns null when the file no longer exists. getUriForFile throws
     * IllegalArgumentException for a file outside the provider's configured paths.
     */
    private Uri getShareUri() {
        File file = new File(sharePath);
        if (file.exists()) {
            return FileProvider.getUriForFile(this, getString(R.string.provider), file);
        }
        return null;
    }

    public void shareWithType(String mimeType, String message) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType(mimeType);
        shareIntent.putExtra(Intent.EXTRA_STREAM, getShareUri());
        shareIntent.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(Intent.createChooser(shareIntent, "Share to"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the status bar; set before setContentView so the layout is created fullscreen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_my_share);
        System.out.println("111111    aaaaaaa");
        bounceAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.btn_bounce);
        // getBoolean returns false when a key is absent, so the two check flags and isFrom default
        // to false.
        Bundle bundle = getIntent().getExtras();
        sharePath = bundle.getString("share_path");
        checkAppPos = getIntent().getExtras().getBoolean("check_app_pos");
        checkAppBack = getIntent().getExtras().getBoolean("check_app_back");
        ImageView shareImageView = findViewById(R.id.share_imageview);
        // The extension test is case-sensitive, so ".PNG" gets no preview. decodeFile returns null
        // for an unreadable file, which leaves the image view empty.
        if ((sharePath.endsWith(".png") || sharePath.endsWith(".jpg") || sharePath.endsWith(".jpeg"))) {
            Bitmap screenshot = BitmapFactory.decodeFile(sharePath);
            shareImageView.setImageBitmap(screenshot);
        }
        // isFrom only controls visibility; the delete click listener is attached either way.
        boolean isFrom = getIntent().getExtras().getBoolean("isFrom", false);
        ImageView delete = findViewById(R.id.delete);
        if (isFrom) {
            delete.setVisibility(View.VISIBLE);
        }
        else {
                delete.setVisibility(View.GONE);
            }
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pendingAction = 26;
                    delete.startAnimation(bounceAnimation);
                }
            });

        // Asks the media scanner to index the file so galleries and MediaStore list it; the
        // completion callback does nothing.
        MediaScannerConnection.scanFile(this,
                new String[]{new File(sharePath).getAbsolutePath()},
                null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                    }
                });

            ImageView home = findViewById(R.id.home);
            home.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pendingAction = 25;
                    home.startAnimation(bounceAnimation);
                }
            });

        // One listener serves both buttons, so the home or delete action starts only after the
        // bounce finishes playing.
        bounceAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                switch (pendingAction) {
                    case 25 :
                        Intent intent = null;
                        // Both branches combine NEW_TASK with CLEAR_TASK, so MainActivity starts
                        // as the root of a fresh task and the old stack is dropped. NEW_TASK is
                        // required here because the first branch starts from the application
                        // context.
                        if (checkAppPos || checkAppBack) {
                            System.out.println("dsjcvhsdvcsd    2222222");
                            intent = new Intent(getApplicationContext(), MainActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        }
                        else {
                            System.out.println("dsjcvhsdvcsd    11111111");
                            intent = new Intent(MyShareActivity.this, MainActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // NO_HISTORY keeps this MainActivity off the back stack once the user
                            // leaves it, and EXCLUDE_FROM_RECENTS keeps its task out of the recent
                            // apps list.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        }
                        startActivity(intent);
                        // Ends this screen after launching so back does not return to it.
                        finish();
                        break;
                    case 26:
                        // The dialog performs the delete; this branch only opens it.
                        showDeleteDialog();
                        break;
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // Separate entrance animation, one object started on all six share layouts at once.
        Animation myAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bounce1);
        LinearLayout twitterLayout = findViewById(R.id.twitter_layout);
        LinearLayout instaLayout = findViewById(R.id.instagram_layout);
        LinearLayout whatsAppLayout = findViewById(R.id.whatsapp_layout);
        LinearLayout emailLayout = findViewById(R.id.mail_layout);
        LinearLayout fbLayout = findViewById(R.id.facebook_layout);
        LinearLayout moreLayout = findViewById(R.id.more_layout);

        twitterLayout.startAnimation(myAnim);
        instaLayout.startAnimation(myAnim);
        whatsAppLayout.startAnimation(myAnim);
        emailLayout.startAnimation(myAnim);
        fbLayout.startAnimation(myAnim);
        moreLayout.startAnimation(myAnim);

        twitterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareTarget = 1;
                shareByTarget();
            }
        });

        instaLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareTarget = 2;
                shareByTarget();
            }
        });

        whatsAppLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareTarget = 3;
                shareByTarget();
            }
        });

        emailLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareTarget = 5;
                shareByTarget();
            }
        });

        fbLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareTarget = 7;
                shareByTarget();
            }
        });

        moreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareTarget = 4;
                shareByTarget();
            }
        });

        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();

        // The banner loads only when the consent check allows ads; otherwise it is hidden and the
        // interstitial is not tried either.
        if (!AdConsentChecker.shouldShowAds(this)) {
            mAdView.setVisibility(View.GONE);
            System.out.println("dsjcvhsdvcsd    GONE");
        }
        else {
            mAdView.loadAd(adRequest);
            mAdView.setVisibility(View.VISIBLE);
            System.out.println("dsjcvhsdvcsd    VISIBLE");
            showInterstitialAd();
        }
    }

    /**
     * Shows the interstitial held by SplashActivity when it exists and either its timer has
     * finished or no ad has been counted yet. Example: with adCount 0 it shows whatever the timer
     * says; after one close adCount is 1 and the timer restarts, so the next show needs
     * adTimerFinished to be true.
     */
    private void showInterstitialAd() {
        if ((SplashActivity.interstitialAd != null) && (SplashActivity.adTimerFinished || (SplashActivity.adCount == 0))) {
            System.out.println("qqqqqqqqqqqqq    333333333     ");
            SplashActivity.interstitialAd.show();
            SplashActivity.interstitialAd.setAdListener(new AdCloseListener());
        }
    }

    /**
     * Listener attached to the shared interstitial; onAdLoaded only defers to the superclass.
     */
    class AdCloseListener extends AdListener
    {
        @Override
        public void onAdLoaded()
        {
            super.onAdLoaded();
        }

        @Override
        public void onAdClosed()
        {
            // Counting the close and restarting the timer is what makes showInterstitialAd wait
            // for the timer before the next show.
            super.onAdClosed();

            SplashActivity.adCount++;
            SplashActivity.adTimer.start();
            System.out.println("qqqqqqqqqqqqq    timer start...");
        }


    }

    /**
     * Adds nothing beyond the superclass; no ad or dialog state is saved or released here.
     */
    @Override
    protected void onPause() {
        super.onPause();
    }
}
