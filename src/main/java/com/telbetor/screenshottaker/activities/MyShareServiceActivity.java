package com.telbetor.screenshottaker.activities;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.telbetor.screenshottaker.R;

import java.io.File;
import java.io.IOException;

/**
 * Preview and share screen for one file, whose path comes in the "share_path" extra. The delete
 * button is shown only when "isFrom" is true.
 */
public class MyShareServiceActivity extends AppCompatActivity {

  private String sharePath;
  /**
   * Each share button sets this just before dispatchShare: 1 Twitter, 2 Instagram, 3 WhatsApp, 4
   * generic chooser, 5 email, 7 Facebook.
   */
  int shareTarget = 0;

  /**
   * 25 means go home and 26 means ask to delete. Home and delete share one bounce animation, so
   * this records which button started it for onAnimationEnd.
   */
  private int pendingAction;
  private Animation bounceAnimation;


  /**
   * Sends the file to the app picked by shareTarget; any other value returns and does nothing.
   * Toast length 1 is long and 0 is short: a missing app gets a long toast, a failed launch a
   * short one.
   */
  private void dispatchShare() {
    int i = shareTarget;
    String str = "Internal Error";
    Context context;
    String str2;
    Toast makeText;
    if (i != 1) {
      if (i != 2) {
        if (i != 3) {
          // Generic chooser with an empty text extra.
          if (i == 4) {
            shareContent("image/*", "");
            return;
          }
          if (i != 5) {
            if (i != 7) {
              return;
            }
            if (isPackageInstalled("com.facebook.katana")) {
              try {
                // If this lookup or the launch throws, the user sees "Facebook Not Updated"
                // instead of a crash.
                getPackageManager().getPackageInfo("com.facebook.katana", 0);
                Intent putExtra = new Intent("android.intent.action.SEND").putExtra("android.intent.extra.STREAM", getShareUri());
                putExtra.setType("image/*");
                putExtra.setPackage("com.facebook.katana");
                startActivity(putExtra);
                return;
              } catch (Exception unused) {
                context = getApplicationContext();
                str2 = "Facebook Not Updated";
              }
              makeText = Toast.makeText(context, str2, 0);
            } else {
              context = getApplicationContext();
              str2 = "Facebook is not currently installed on your phone";
              makeText = Toast.makeText(context, str2, 1);
            }
          } else {
            try {
              Intent intent = new Intent("android.intent.action.SEND");
              intent.setType("plain/text");
              // 1 grants read access to the content URI to the app picked in the chooser only.
              intent.addFlags(1);
              // getShareUri returns null once the file is gone, and the chooser then opens without
              // an attachment.
              if (getShareUri() != null) {
                intent.putExtra("android.intent.extra.STREAM", getShareUri());
              }
              startActivity(Intent.createChooser(intent, "Sending email..."));
              return;
            } catch (Throwable th) {
              // Catches Throwable rather than Exception, so any failure here ends in a toast that
              // shows its text.
              makeText = Toast.makeText(getApplicationContext(), "Request failed try again: " + th.toString(), 1);
            }
          }
        } else if (isPackageInstalled("com.whatsapp")) {
          try {
            Intent intent2 = new Intent();
            intent2.setAction("android.intent.action.SEND");
            intent2.setPackage("com.whatsapp");
            intent2.putExtra("android.intent.extra.STREAM", getShareUri());
            intent2.setType("image/*");
            // 1 grants WhatsApp read access to the content URI.
            intent2.addFlags(1);
            startActivity(intent2);
            return;
          } catch (Exception unused2) {
            context = getApplicationContext();
            str2 = str;
          }
          makeText = Toast.makeText(context, str2, 0);
        } else {
          context = getApplicationContext();
          str2 = "WhatsApp is not currently installed on your phone";
          makeText = Toast.makeText(context, str2, 1);
        }
      } else if (isPackageInstalled("com.instagram.android")) {
        try {
          Intent intent3 = new Intent("android.intent.action.SEND");
          intent3.setType("image/*");
          intent3.putExtra("android.intent.extra.STREAM", getShareUri());
          intent3.setPackage("com.instagram.android");
          startActivity(intent3);
          return;
        } catch (Exception unused3) {
          context = getApplicationContext();
          str2 = str;
        }
        makeText = Toast.makeText(context, str2, 0);
      } else {
        context = getApplicationContext();
        str2 = "Instagram is not currently installed on your phone";
        makeText = Toast.makeText(context, str2, 1);
      }
    } else if (isPackageInstalled("com.twitter.android")) {
      try {
        Intent intent4 = new Intent("android.intent.action.SEND");
        intent4.putExtra("android.intent.extra.STREAM", getShareUri());
        intent4.setType("image/*");
        intent4.setPackage("com.twitter.android");
        // Goes through a chooser even though the package is fixed.
        startActivity(Intent.createChooser(intent4, "Share Image"));
        return;
      } catch (Exception unused4) {
        context = getApplicationContext();
        str2 = str;
      }
      makeText = Toast.makeText(context, str2, 0);
    } else {
      context = getApplicationContext();
      str2 = "Twitter is not currently installed on your phone";
      makeText = Toast.makeText(context, str2, 1);
    }
    makeText.show();
  }

  /**
   * Flag 1 is GET_ACTIVITIES. Only NameNotFoundException counts as not installed.
   */
  private boolean isPackageInstalled(String str) {
    PackageManager packageManager = getPackageManager();
    try {
      packageManager.getPackageInfo(str, 1);
      return true;
    } catch (PackageManager.NameNotFoundException unused) {
      return false;
    }
  }

  /**
   * Set to true after a delete and never reset in this class.
   */
  public static boolean deleted = false;
  /**
   * Removes the MediaStore row whose _data matches the file. It tries the canonical path first. If
   * that removed no rows and the absolute path differs, it retries with the absolute path.
   */
  public static void deleteFromMediaStore(ContentResolver contentResolver, File file) {
    String absolutePath;
    try {
      absolutePath = file.getCanonicalPath();
    } catch (IOException unused) {
      absolutePath = file.getAbsolutePath();
    }
    Uri contentUri = MediaStore.Files.getContentUri("external");
    if (contentResolver.delete(contentUri, "_data=?", new String[]{absolutePath}) == 0) {
      String absolutePath2 = file.getAbsolutePath();
      if (!absolutePath2.equals(absolutePath)) {
        contentResolver.delete(contentUri, "_data=?", new String[]{absolutePath2});
      }
    }
  }

  /**
   * A missing file is skipped, and a thrown exception is only printed.
   */
  private void deleteFileAtPath(String str) {
    File file = new File(str);
    if (file.exists()) {
      try {
        file.delete();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  private Dialog deleteDialog;
  /**
   * Delete confirmation. Cancel only dismisses the dialog.
   */
  private void showDeleteDialog() {
    deleteDialog = new Dialog(MyShareServiceActivity.this, R.style.CustomDialog);
    deleteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    deleteDialog.setContentView(R.layout.deletornot);
    ColorDrawable drawable = new ColorDrawable(ContextCompat.getColor(MyShareServiceActivity.this, R.color.transparentDeep));
    deleteDialog.getWindow().setBackgroundDrawable(drawable);
    LinearLayout linearLayout = (LinearLayout) deleteDialog.findViewById(R.id.cardviewlayout);
    TextView textView = (TextView) deleteDialog.findViewById(R.id.textview_dialog);
    Button button = (Button) deleteDialog.findViewById(R.id.cancel);
    Button button2 = (Button) deleteDialog.findViewById(R.id.delete);

    //dialog button cancel///
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (deleteDialog.isShowing()) {
          deleteDialog.dismiss();
        }
      }
    });
    //dialog button delete///
    button2.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // If the file has already gone, nothing happens and the dialog stays open.
        File file=new File(sharePath);
        if(!file.exists()) return;
        deleteFileAtPath(sharePath);
        // A file that could not be deleted keeps its row and reports nothing as deleted.
        if (file.exists()) return;
        // The result is set before finish, so the caller receives RESULT_OK with "deleted_path".
        Intent intent=getIntent();
        intent.putExtra("deleted_path",sharePath);
        setResult(RESULT_OK,intent);
        // The MediaStore row is removed after the file, so galleries stop listing it.
        deleteFromMediaStore(getContentResolver(),file);
        deleted=true;
        if (deleteDialog.isShowing()) {
          deleteDialog.dismiss();
        }
        finish();
      }
    });

    deleteDialog.show();

  }


  /**
   * Returns null when the file no longer exists. The authority comes from R.string.provider and
   * must match this app's FileProvider.
   */
  private Uri getShareUri() {
    File file = new File(sharePath);
    if (file.exists()) {
      return FileProvider.getUriForFile(this, getString(R.string.provider), file);
    }
    return null;
  }

  /**
   * str is the MIME type and str2 the extra text. The stream extra may be null.
   */
  public void shareContent(String str, String str2) {
    Intent intent = new Intent("android.intent.action.SEND");
    intent.setType(str);
    intent.putExtra("android.intent.extra.STREAM", getShareUri());
    intent.putExtra("android.intent.extra.TEXT", str2);
    startActivity(Intent.createChooser(intent, "Share to"));
  }

  @Override
  protected void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
    setContentView(R.layout.activity_my_share);

    System.out.println("111111    bbbbbbb");

    bounceAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.btn_bounce);

    // The extras bundle and "share_path" must both be present. A null path fails at new File
    // below.
    sharePath = getIntent().getExtras().getString("share_path");
    boolean isFrom = getIntent().getExtras().getBoolean("isFrom", false);
    final ImageView imageView = (ImageView) findViewById(R.id.share_imageview);

    File file = new File(sharePath);
    // The suffix check is case-sensitive, so ".PNG" gets no preview.
    if (sharePath.endsWith(".png") || sharePath.endsWith(".jpg") || sharePath.endsWith(".jpeg")) {
      imageView.setImageBitmap(BitmapFactory.decodeFile(sharePath));
    }

    Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up);

    final ImageView deleteImageView = (ImageView) findViewById(R.id.delete);
    if (isFrom) {
      deleteImageView.setVisibility(View.VISIBLE);
    } else {
      deleteImageView.setVisibility(View.GONE);
    }

    deleteImageView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        pendingAction = 26;
        deleteImageView.startAnimation(bounceAnimation);
      }
    });

    // Scanning gives the file a MediaStore row, which deleteFromMediaStore can later remove. The
    // callback does nothing.
    MediaScannerConnection.scanFile(this, new String[]{file.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
      @Override
      public void onScanCompleted(String s, Uri uri) {

      }
    });
    final ImageView goToMain = (ImageView) findViewById(R.id.home);

    goToMain.setVisibility(View.VISIBLE);
    goToMain.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        pendingAction = 25;
        goToMain.startAnimation(bounceAnimation);
      }
    });

    bounceAnimation.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {

      }

      @Override
      public void onAnimationEnd(Animation animation) {
        switch (pendingAction) {

          case 25:
            System.out.println("cdjbjds   11111111");
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            // Clears the task, so MainActivity starts fresh and Back does not return here.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
              Intent.FLAG_ACTIVITY_CLEAR_TOP |
              Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
            break;

          case 26:
            showDeleteDialog();
            break;

        }
      }

      @Override
      public void onAnimationRepeat(Animation animation) {

      }
    });

    // One animation instance is shared by all six share layouts, so they bounce together.
    Animation bounceAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bounce1);
    LinearLayout linearLayoutTwitter = (LinearLayout) findViewById(R.id.booooooootom);
    LinearLayout twitterlayout = (LinearLayout) findViewById(R.id.twitter_layout);
    LinearLayout instaLayout = (LinearLayout) findViewById(R.id.instagram_layout);
    LinearLayout whatsAppLayout = (LinearLayout) findViewById(R.id.whatsapp_layout);
    LinearLayout emailLayout = (LinearLayout) findViewById(R.id.mail_layout);
    LinearLayout facebookLayout = (LinearLayout) findViewById(R.id.facebook_layout);
    LinearLayout moreLayout = (LinearLayout) findViewById(R.id.more_layout);

    twitterlayout.startAnimation(bounceAnim);
    instaLayout.startAnimation(bounceAnim);
    whatsAppLayout.startAnimation(bounceAnim);
    emailLayout.startAnimation(bounceAnim);
    facebookLayout.startAnimation(bounceAnim);
    moreLayout.startAnimation(bounceAnim);

    twitterlayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        shareTarget = 1;
        dispatchShare();
      }
    });
    instaLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        shareTarget = 2;
        dispatchShare();
      }
    });
    whatsAppLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        shareTarget = 3;
        dispatchShare();
      }
    });

    emailLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        shareTarget = 5;
        dispatchShare();
      }
    });
    facebookLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        shareTarget = 7;
        dispatchShare();
      }
    });
    moreLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        shareTarget = 4;
        dispatchShare();
      }
    });


  }

  @Override
  protected void onPause() {
    super.onPause();
  }
}
