/*
 * Shows a saved capture and lets the user send it to another app, delete it, or go back to the
 * main screen. onCreate reads the file path from the launching intent's "share_path" extra into
 * sharePath, and every later step uses it: getShareUri turns it into a FileProvider content URI
 * for the share intents, and the delete dialog removes the file and its MediaStore row. Each share
 * layout's click stores a code in shareTarget and calls dispatchShare, which picks the target app
 * from that code. The home and delete icons store a code in pendingAction and start the shared
 * bounce animation, and the chosen action runs only when that animation ends.
 */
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
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.telbetor.screenshottaker.R;

import java.io.File;
import java.io.IOException;

public class MyShareServiceActivity extends AppCompatActivity {

  private String sharePath;
  /**
   * Share target code, set by the click listeners in onCreate just before dispatchShare reads it:
   * 1 for the twitter layout, 2 for instagram, 3 for whatsapp, 4 for more, 5 for mail and 7 for
   * facebook. It stays 0 until a layout is clicked, and any unmapped value makes dispatchShare
   * return without doing anything.
   */
  int shareTarget = 0;

  /**
   * Holds the action the bounce animation's end runs: 25 opens MainActivity and 26 shows the
   * delete dialog. It is written on click and read in onAnimationEnd, so if both icons are tapped
   * before the animation ends, the last tap decides.
   */
  private int pendingAction;
  /**
   * One animation object is shared by the home and delete icons, and its single listener reads
   * pendingAction to tell which icon started it.
   */
  private Animation bounceAnimation;


  /**
   * Sends the file to the app picked by shareTarget; any other value returns and does nothing.
   * A missing app gets a long toast, a failed launch a short one.
   */
  private void dispatchShare() {
    String internalError = "Internal Error";
    Context context;
    String message;
    Toast toast;
    // The nested negated checks act as a switch on shareTarget. Each branch either launches an
    // activity and returns, or assigns toast, which is shown once at the end.
    if (shareTarget != 1) {
      if (shareTarget != 2) {
        if (shareTarget != 3) {
          if (shareTarget == 4) {
            shareContent("image/*", "");
            return;
          }
          if (shareTarget != 5) {
            if (shareTarget != 7) {
              return;
            }
            if (isPackageInstalled("com.facebook.katana")) {
              try {
                // Any exception from this second lookup or from startActivity lands in the catch,
                // which sets the short "Facebook Not Updated" toast.
                getPackageManager().getPackageInfo("com.facebook.katana", 0);
                Intent intent = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, getShareUri());
                intent.setType("image/*");
                intent.setPackage("com.facebook.katana");
                startActivity(intent);
                return;
              } catch (Exception unused) {
                context = getApplicationContext();
                message = "Facebook Not Updated";
              }
              toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
            } else {
              context = getApplicationContext();
              message = "Facebook is not currently installed on your phone";
              toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
            }
          } else {
            try {
              Intent intent = new Intent(Intent.ACTION_SEND);
              intent.setType("plain/text");
              // Read access to the content URI goes to the app picked in the chooser only.
              intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
              // getShareUri returns null once the file is gone, and the chooser then opens with no
              // attachment.
              if (getShareUri() != null) {
                intent.putExtra(Intent.EXTRA_STREAM, getShareUri());
              }
              startActivity(Intent.createChooser(intent, "Sending email..."));
              return;
            } catch (Throwable th) {
              // Throwable is caught here rather than Exception, so errors also reach the toast,
              // with their text appended to the message.
              toast = Toast.makeText(getApplicationContext(), "Request failed try again: " + th.toString(), Toast.LENGTH_LONG);
            }
          }
        } else if (isPackageInstalled("com.whatsapp")) {
          try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.setPackage("com.whatsapp");
            intent.putExtra(Intent.EXTRA_STREAM, getShareUri());
            intent.setType("image/*");
            // Grants WhatsApp read access to the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
            return;
          } catch (Exception unused) {
            context = getApplicationContext();
            message = internalError;
          }
          toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        } else {
          context = getApplicationContext();
          message = "WhatsApp is not currently installed on your phone";
          toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
        }
      } else if (isPackageInstalled("com.instagram.android")) {
        try {
          Intent intent = new Intent(Intent.ACTION_SEND);
          intent.setType("image/*");
          intent.putExtra(Intent.EXTRA_STREAM, getShareUri());
          intent.setPackage("com.instagram.android");
          startActivity(intent);
          return;
        } catch (Exception unused) {
          context = getApplicationContext();
          message = internalError;
        }
        toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
      } else {
        context = getApplicationContext();
        message = "Instagram is not currently installed on your phone";
        toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
      }
    } else if (isPackageInstalled("com.twitter.android")) {
      try {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, getShareUri());
        intent.setType("image/*");
        intent.setPackage("com.twitter.android");
        // Unlike the other app-bound targets, this intent is wrapped in a chooser even though its
        // package is already set.
        startActivity(Intent.createChooser(intent, "Share Image"));
        return;
      } catch (Exception unused) {
        context = getApplicationContext();
        message = internalError;
      }
      toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
    } else {
      context = getApplicationContext();
      message = "Twitter is not currently installed on your phone";
      toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
    }
    // This line is reached only on the failure paths, because every successful launch returns
    // before it.
    toast.show();
  }

  /**
   * Only NameNotFoundException counts as not installed.
   */
  private boolean isPackageInstalled(String packageName) {
    PackageManager packageManager = getPackageManager();
    try {
      // GET_ACTIVITIES adds activity data to the lookup, but only whether the call throws matters
      // here.
      packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
      return true;
    } catch (PackageManager.NameNotFoundException unused) {
      return false;
    }
  }

  /**
   * Set to true after a delete in this activity succeeds, and nothing in this class sets it back
   * to false. Because it is static, it keeps its value after the activity finishes.
   */
  public static boolean deleted = false;
  /**
   * Removes the MediaStore row whose _data column matches the file, trying the canonical path
   * first. For example, if the file is reached through a symlinked directory, the canonical and
   * absolute paths differ, so when the canonical delete matches 0 rows, the absolute path is
   * tried. When the two paths are equal, the retry is skipped because it could match nothing new.
   * The file on disk is not touched.
   */
  public static void deleteFromMediaStore(ContentResolver contentResolver, File file) {
    String canonicalPath;
    try {
      canonicalPath = file.getCanonicalPath();
    } catch (IOException unused) {
      // If resolving the canonical path fails, the absolute path stands in for it, and the later
      // retry is then skipped because both paths are equal.
      canonicalPath = file.getAbsolutePath();
    }
    Uri contentUri = MediaStore.Files.getContentUri("external");
    if (contentResolver.delete(contentUri, "_data=?", new String[]{canonicalPath}) == 0) {
      String absolutePath = file.getAbsolutePath();
      if (!absolutePath.equals(canonicalPath)) {
        contentResolver.delete(contentUri, "_data=?", new String[]{absolutePath});
      }
    }
  }

  /**
   * Deletes the file only if it exists. The boolean from delete() is not checked here, so callers
   * test existence afterwards.
   */
  private void deleteFileAtPath(String filePath) {
    File file = new File(filePath);
    if (file.exists()) {
      try {
        file.delete();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Kept in a field so both button listeners can dismiss it. Each call to showDeleteDialog
   * replaces it with a new dialog.
   */
  private Dialog deleteDialog;
  /**
   * Asks the user to confirm before deleting the file at sharePath. On delete, it returns the path
   * to the caller as the activity result and finishes.
   */
  private void showDeleteDialog() {
    deleteDialog = new Dialog(MyShareServiceActivity.this, R.style.CustomDialog);
    deleteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    deleteDialog.setContentView(R.layout.deletornot);
    ColorDrawable drawable = new ColorDrawable(ContextCompat.getColor(MyShareServiceActivity.this, R.color.transparentDeep));
    deleteDialog.getWindow().setBackgroundDrawable(drawable);
    Button cancel = deleteDialog.findViewById(R.id.cancel);
    Button delete = deleteDialog.findViewById(R.id.delete);

    //dialog button cancel///
    cancel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (deleteDialog.isShowing()) {
          deleteDialog.dismiss();
        }
      }
    });
    //dialog button delete///
    delete.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        File file=new File(sharePath);
        // If the file is already gone, the dialog stays open and no result is set.
        if(!file.exists()) return;
        deleteFileAtPath(sharePath);
        // A file that could not be deleted keeps its row and reports nothing as deleted.
        if (file.exists()) return;
        // The launching intent is reused as the result data, so the caller gets back its own
        // extras plus "deleted_path".
        Intent intent=getIntent();
        intent.putExtra("deleted_path",sharePath);
        setResult(RESULT_OK,intent);
        // Runs only after the file is confirmed gone, so the media index no longer lists a missing
        // image.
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
   * Builds a content URI using the authority in R.string.provider. That authority must name a
   * FileProvider whose paths cover the file, or getUriForFile throws. Returns null when the file
   * no longer exists, for example after a delete.
   */
  private Uri getShareUri() {
    File file = new File(sharePath);
    if (file.exists()) {
      return FileProvider.getUriForFile(this, getString(R.string.provider), file);
    }
    return null;
  }

  /**
   * The stream extra may be null.
   */
  public void shareContent(String mimeType, String message) {
    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setType(mimeType);
    intent.putExtra(Intent.EXTRA_STREAM, getShareUri());
    intent.putExtra(Intent.EXTRA_TEXT, message);
    startActivity(Intent.createChooser(intent, "Share to"));
  }

  @Override
  protected void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
    setContentView(R.layout.activity_my_share);

    System.out.println("111111    bbbbbbb");

    bounceAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.btn_bounce);

    // Requires extras containing "share_path". Every share and delete action later reads this
    // path.
    sharePath = getIntent().getExtras().getString("share_path");
    // When true, the delete icon is shown. Otherwise it is GONE and the delete flow cannot be
    // reached from this screen.
    boolean isFrom = getIntent().getExtras().getBoolean("isFrom", false);
    final ImageView imageView = findViewById(R.id.share_imageview);

    File file = new File(sharePath);
    // Only these extensions get a preview, and any other file leaves the image view as the layout
    // defines it. The match is case-sensitive, so a name ending in ".PNG" gets no preview.
    if (sharePath.endsWith(".png") || sharePath.endsWith(".jpg") || sharePath.endsWith(".jpeg")) {
      imageView.setImageBitmap(BitmapFactory.decodeFile(sharePath));
    }

    final ImageView deleteImageView = findViewById(R.id.delete);
    if (isFrom) {
      deleteImageView.setVisibility(View.VISIBLE);
    } else {
      deleteImageView.setVisibility(View.GONE);
    }

    // The click only records the action; onAnimationEnd runs it once the bounce finishes.
    deleteImageView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        pendingAction = 26;
        deleteImageView.startAnimation(bounceAnimation);
      }
    });

    // Asks the media scanner to index the file so that gallery apps can list it. The completion
    // callback does nothing.
    MediaScannerConnection.scanFile(this, new String[]{file.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
      @Override
      public void onScanCompleted(String s, Uri uri) {

      }
    });
    final ImageView goToMain = findViewById(R.id.home);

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
        // For example, tapping home sets 25, so the animation end clears the task and opens
        // MainActivity, while tapping delete sets 26 and opens the dialog. Before either tap,
        // pendingAction is 0 and no case runs.
        switch (pendingAction) {

          case 25:
            System.out.println("cdjbjds   11111111");
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            // NEW_TASK combined with CLEAR_TASK starts MainActivity in a fresh task, which removes
            // this screen and every activity below it.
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

    // A second animation, shared by the six share layouts so they bounce in together.
    Animation bounceAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bounce1);
    LinearLayout twitterLayout = findViewById(R.id.twitter_layout);
    LinearLayout instaLayout = findViewById(R.id.instagram_layout);
    LinearLayout whatsAppLayout = findViewById(R.id.whatsapp_layout);
    LinearLayout emailLayout = findViewById(R.id.mail_layout);
    LinearLayout facebookLayout = findViewById(R.id.facebook_layout);
    LinearLayout moreLayout = findViewById(R.id.more_layout);

    twitterLayout.startAnimation(bounceAnim);
    instaLayout.startAnimation(bounceAnim);
    whatsAppLayout.startAnimation(bounceAnim);
    emailLayout.startAnimation(bounceAnim);
    facebookLayout.startAnimation(bounceAnim);
    moreLayout.startAnimation(bounceAnim);

    // Each share layout only sets its code and dispatches; the mapping from code to app lives in
    // dispatchShare.
    twitterLayout.setOnClickListener(new View.OnClickListener() {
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
