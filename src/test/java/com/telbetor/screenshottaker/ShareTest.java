/*
 * Runs every test twice, once for each share screen, each opened on a 4x4 PNG saved in external
 * storage before the test. The tests cover the picture being shown, sending to four apps when they
 * are installed and a toast when they are not, the mail and more choosers, the flags on the home
 * intent, and the delete dialog. Grants records the packages a uri is granted to, and MediaRows
 * records the media-store delete. Both Grants.apps and FileProvider's root cache are static and
 * last for the process, so they are cleared before use.
 */
package com.telbetor.screenshottaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.telbetor.screenshottaker.activities.MainActivity;
import com.telbetor.screenshottaker.activities.MyShareActivity;
import com.telbetor.screenshottaker.activities.MyShareServiceActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Jobs 9 and 10: the two share screens, each through its own code. */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = ShareTest.Grants.class)
public class ShareTest {

    /**
     * The runner passes each row to the constructor as its arguments; {0} puts the screen class in
     * each test's name.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][]{{MyShareActivity.class}, {MyShareServiceActivity.class}});
    }

    /**
     * Each row holds the view id name that click() resolves, the package expected on the sent
     * intent, and the name expected in the toast text.
     */
    private static final String[][] APPS = {
            {"twitter_layout", "com.twitter.android", "Twitter"},
            {"instagram_layout", "com.instagram.android", "Instagram"},
            {"whatsapp_layout", "com.whatsapp", "WhatsApp"},
            {"facebook_layout", "com.facebook.katana", "Facebook"}};

    /** The device's media store, standing in here to record the delete it is asked for. */
    static class MediaRows extends ContentProvider {
        /**
         * The fields keep the arguments of the last delete, so the test can read them after the
         * dialog acts.
         */
        Uri deleted;
        String selection;
        String[] selectionArgs;

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            deleted = uri;
            this.selection = selection;
            this.selectionArgs = selectionArgs;
            // Reports one row removed.
            return 1;
        }

        /**
         * Returning true lets the provider count as created; the other methods are never reached
         * by these tests.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The device's part: records the apps that a uri is granted to. */
    @Implements(className = "android.app.ContextImpl")
    public static class Grants extends ShadowContextImpl {
        /**
         * Static because the shadow is created by the test framework and not by this test, so it
         * has no instance the test could reach; nothing clears it between tests.
         */
        static final List<String> apps = new ArrayList<>();

        @Implementation
        protected void grantUriPermission(String toPackage, Uri uri, int modeFlags) {
            // No super call, so the grant is only recorded and never made.
            apps.add(toPackage);
        }
    }

    private final Class<? extends AppCompatActivity> screen;
    private final Application app = RuntimeEnvironment.getApplication();
    private File picture;

    public ShareTest(Class<? extends AppCompatActivity> screen) {
        this.screen = screen;
    }

    @Before
    public void savePicture() throws IOException {
        // FileProvider keeps its roots for the process; each test here has its own storage folder.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        File folder = new File(Environment.getExternalStorageDirectory(), "Screenshot Capture");
        // The result is ignored, since the folder may already exist.
        folder.mkdirs();
        picture = new File(folder, "Screen_Capture_Img_7.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // Quality 100 is ignored for lossless PNG; the file is a real image, so the screen can
            // decode it into its ImageView.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private AppCompatActivity open(Intent extras) {
        // Caller extras are added after share_path, so an extra with the same key would replace
        // it.
        Intent intent = new Intent(app, screen).putExtra("share_path", picture.getPath()).putExtras(extras);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private void click(Activity activity, String id) {
        // getIdentifier returns 0 for an unknown name, and findViewById then gives null, so the
        // click throws.
        activity.findViewById(activity.getResources().getIdentifier(id, "id", app.getPackageName())).performClick();
    }

    private Uri pictureUri() {
        // Builds the uri the screens are expected to send, through the provider authority in
        // R.string.provider.
        return FileProvider.getUriForFile(app, app.getString(R.string.provider), picture);
    }

    private Intent started(Activity activity) {
        // The next call does not return this intent again, so each click is read once; the result
        // is null if nothing was started.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void showsThePictureAndSendsItToEachInstalledApp() {
        AppCompatActivity share = open(new Intent());
        assertNotNull(((ImageView) share.findViewById(R.id.share_imageview)).getDrawable());
        assertEquals(View.GONE, share.findViewById(R.id.delete).getVisibility());
        for (String[] app : APPS) {
            PackageInfo installed = new PackageInfo();
            installed.packageName = app[1];
            // Installing the package before the click makes the screen take its installed branch.
            shadowOf(this.app.getPackageManager()).installPackage(installed);
            click(share, app[0]);
            Intent sent = started(share);
            // A screen may wrap the send in a chooser; the inner intent is the one checked.
            if (Intent.ACTION_CHOOSER.equals(sent.getAction())) {
                sent = sent.getParcelableExtra(Intent.EXTRA_INTENT);
            }
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            assertEquals(app[1], sent.getPackage());
            assertEquals(pictureUri(), sent.getParcelableExtra(Intent.EXTRA_STREAM));
        }
    }

    @Test
    public void toastsForEachAppThatIsNotInstalled() {
        AppCompatActivity share = open(new Intent());
        for (String[] app : APPS) {
            click(share, app[0]);
            // No app is installed in this test, so every click should end in the not-installed
            // toast.
            assertEquals(app[2] + " is not currently installed on your phone", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void mailAndMoreOpenChoosersWithThePicture() {
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "com.example.mail";
        // Makes a plain/text SEND intent resolve to one app.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("plain/text"), mailApp);
        Grants.apps.clear();
        AppCompatActivity share = open(new Intent());
        for (String id : new String[]{"mail_layout", "more_layout"}) {
            click(share, id);
            Intent chooser = started(share);
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(pictureUri(), sent.getParcelableExtra(Intent.EXTRA_STREAM));
            if (id.equals("mail_layout")) {
                // Only the app picked in the chooser may read the picture; no app may write it.
                assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, sent.getFlags()
                        & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
            }
        }
        // Neither click led to any grantUriPermission call.
        assertEquals(new ArrayList<String>(), Grants.apps);
    }

    @Test
    public void homeGoesToMainWithTheFlagsItsCallerCalledFor() {
        // The exact set expected: any extra or missing flag fails the equality below.
        int clear = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        AppCompatActivity share = open(new Intent().putExtra("check_app_back", true));
        click(share, "home");
        // Runs work the click posted to the main looper before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent home = started(share);
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(clear, home.getFlags());
        assertTrue(share.isFinishing());

        share = open(new Intent());
        click(share, "home");
        shadowOf(Looper.getMainLooper()).idle();
        int separateTask = Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY
                | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS;
        // Without check_app_back, only the plain screen opens home in a separate task that keeps
        // no history and is left out of recents; the service screen uses the same clearing flags
        // either way.
        assertEquals(screen == MyShareActivity.class ? separateTask : clear, started(share).getFlags());
    }

    @Test
    public void deleteAsksThenRemovesFileAndMediaStoreRow() throws IOException {
        // isFrom is what makes the delete button visible.
        AppCompatActivity share = open(new Intent().putExtra("isFrom", true));
        assertEquals(View.VISIBLE, share.findViewById(R.id.delete).getVisibility());
        click(share, "delete");
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.cancel).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(picture.exists());

        MediaRows media = new MediaRows();
        // Registered only after cancel, so resolver deletes under the media authority reach
        // MediaRows.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, media);
        click(share, "delete");
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog's confirm button shares the id R.id.delete with the screen's button, but is
        // looked up in the dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
        assertFalse(picture.exists());
        assertEquals(Activity.RESULT_OK, shadowOf(share).getResultCode());
        assertEquals(picture.getPath(), shadowOf(share).getResultIntent().getStringExtra("deleted_path"));
        assertTrue(share.isFinishing());
        assertEquals(MediaStore.Files.getContentUri("external"), media.deleted);
        assertEquals(MediaStore.Files.FileColumns.DATA + "=?", media.selection);
        // The expected value is the canonical path, which can differ from getPath() when the path
        // holds links or relative parts.
        assertEquals(picture.getCanonicalPath(), media.selectionArgs[0]);
    }
}
