/*
 * Robolectric tests for the screenshot gallery. save() writes real 6×6 PNG files with chosen
 * modification times into the Screenshot Capture folder, and the gallery is then built over that
 * folder. Tests click grid items and feed the share screen's result back to the gallery. Items
 * must be picture files only, newest first. A RESULT_OK from the share screen must drop the shared
 * picture from the list, also when the gallery has been recreated in between.
 */
package com.telbetor.screenshottaker;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.telbetor.screenshottaker.activities.MainActivity;
import com.telbetor.screenshottaker.activities.MyCreationsActivity;
import com.telbetor.screenshottaker.activities.MyShareActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Job 8: My Creations, from the home screen's card to the share screen and back. */
@RunWith(RobolectricTestRunner.class)
public class CreationsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final File folder = new File(Environment.getExternalStorageDirectory(), "Screenshot Capture");

    /**
     * Writes PNG bytes whatever the extension, so the .jpg file decodes too; setLastModified sets
     * the sort key, in milliseconds.
     */
    private File save(String name, long modified) throws IOException {
        folder.mkdirs();
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(6, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        file.setLastModified(modified);
        return file;
    }

    @Test
    public void creationsCardBouncesThenOpensTheGallery() {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Setup may already have started activities, so the queue is emptied to see only what the
        // click starts.
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.img_btn_creations).performClick();
        // The gallery opens only once the looper runs the work that follows the bounce.
        assertNull(shadowOf(main).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MyCreationsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void listsPicturesNewestFirstAndDropsTheOneDeletedFromTheShareScreen() throws Exception {
        File older = save("a.png", 1_000_000);
        File newer = save("b.jpg", 2_000_000);
        // A .txt file newer than both pictures still has to be left out, leaving 2 items.
        save("notes.txt", 3_000_000);
        MyCreationsActivity creations = Robolectric.buildActivity(MyCreationsActivity.class).setup().get();
        GridView grid = creations.findViewById(R.id.gif_gridview);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(2, grid.getAdapter().getCount());

        // Glide decodes the .jpg and the .png on its own threads and sets them on the main one.
        for (int child = 0; child < 2; child++) {
            ImageView thumbnail = grid.getChildAt(child).findViewById(R.id.imageView1_gif);
            // Polls up to 500 times, 10 ms apart (about 5 s), running main-looper work after each
            // sleep so that the decoded image can be set.
            for (int i = 0; i < 500 && thumbnail.getDrawable() == null; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertNotNull(thumbnail.getDrawable());
        }

        // Position 0 must be b.jpg, the newest picture.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        IntentForResult share = shadowOf(creations).getNextStartedActivityForResult();
        assertEquals(545, share.requestCode);
        assertEquals(MyShareActivity.class.getName(), share.intent.getComponent().getClassName());
        assertEquals(newer.getAbsolutePath(), share.intent.getStringExtra("share_path"));
        assertTrue(share.intent.getBooleanExtra("isFrom", false));

        // After RESULT_OK one item remains, and position 0 is now a.png; performItemClick with a
        // null view still reaches the click listener.
        shadowOf(creations).receiveResult(share.intent, Activity.RESULT_OK, new Intent());
        assertEquals(1, grid.getAdapter().getCount());
        grid.performItemClick(null, 0, 0);
        assertEquals(older.getAbsolutePath(), shadowOf(creations).getNextStartedActivityForResult().intent.getStringExtra("share_path"));
    }

    @Test
    public void aGalleryRecreatedOnReturnFromTheShareScreenTakesItsResult() throws Exception {
        File older = save("a.png", 1_000_000);
        File newer = save("b.png", 2_000_000);
        ActivityController<MyCreationsActivity> controller = Robolectric.buildActivity(MyCreationsActivity.class).setup();
        GridView grid = controller.get().findViewById(R.id.gif_gridview);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        IntentForResult share = shadowOf(controller.get()).getNextStartedActivityForResult();

        // The file is deleted and the activity recreated before the result arrives, so the new
        // instance builds its list from disk and must still take the old request's result.
        newer.delete();
        controller.recreate();
        shadowOf(controller.get()).receiveResult(share.intent, Activity.RESULT_OK, new Intent());
        grid = controller.get().findViewById(R.id.gif_gridview);
        assertEquals(1, grid.getAdapter().getCount());
        grid.performItemClick(null, 0, 0);
        assertEquals(older.getAbsolutePath(), shadowOf(controller.get()).getNextStartedActivityForResult().intent.getStringExtra("share_path"));
    }

    @Test
    public void emptyFolderHidesTheGridAndToasts() {
        // Nothing is saved in this test, so the folder holds no screenshots.
        MyCreationsActivity creations = Robolectric.buildActivity(MyCreationsActivity.class).setup().get();
        assertEquals(View.INVISIBLE, creations.findViewById(R.id.gif_gridview).getVisibility());
        assertEquals("No Screenshots Available", ShadowToast.getTextOfLatestToast());
    }
}
