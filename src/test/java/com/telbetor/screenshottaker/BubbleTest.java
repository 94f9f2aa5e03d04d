/*
 * Robolectric tests for the floating bubble service. Each test builds a fresh service whose
 * listener records its callbacks in calls, then drives the bubble with synthetic touches and
 * advances the main looper's clock. Results are checked through window views, preferences, media
 * player state, saved files and started activities. Two shadows replace device parts: DeviceReader
 * returns a fixed frame from the image reader, and KeptResultProjection records the consent intent
 * instead of returning a projection. saveFrame pushes that frame through onImageAvailable and
 * returns the single file written under the Screenshot Capture folder.
 */
package com.telbetor.screenshottaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaPlayer;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.telbetor.screenshottaker.activities.MyShareActivity;
import com.telbetor.screenshottaker.activities.MyShareServiceActivity;
import com.telbetor.screenshottaker.screenShot.CaptureScreenApplication;
import com.telbetor.screenshottaker.services.ScreenCaptureBubbleService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Jobs 5 to 7: the bubble, the screenshot it takes and the preview's actions. */
@RunWith(RobolectricTestRunner.class)
// Instrumented, the service reads the host's clock, so a drag lasts as long as the test idles.
@Config(shadows = {BubbleTest.DeviceReader.class, BubbleTest.KeptResultProjection.class},
        instrumentedPackages = "com.telbetor.screenshottaker.services")
public class BubbleTest {

    /** The device's part: the frame that the mirrored screen would put into the reader. */
    @Implements(ImageReader.class)
    public static class DeviceReader extends ShadowImageReader {
        /**
         * Static because each reader gets its own shadow instance; a test sets it before calling
         * onImageAvailable, and null gives a reader with no image.
         */
        static Image frame;

        @Implementation
        protected Image acquireLatestImage() {
            return frame;
        }
    }

    /** Records the result that the projection is asked for; the host has no projection to give. */
    @Implements(MediaProjectionManager.class)
    public static class KeptResultProjection {
        static Intent data;

        @Implementation
        protected MediaProjection getMediaProjection(int resultCode, Intent resultData) {
            // Keeping the intent only for RESULT_OK lets a test tell a call not yet made (null)
            // from a call made with the kept result (the same instance).
            data = resultCode == Activity.RESULT_OK ? resultData : null;
            return null;
        }
    }

    /** An RGBA frame 8 pixels wide with 2 pixels of row padding; columns 2 to 5 are opaque. */
    static class Frame extends Image {
        /**
         * 10 pixels per row (8 visible plus 2 padding), 4 bytes each, 4 rows: 160 bytes. The
         * buffer starts all zero, so every pixel outside columns 2 to 5 is fully transparent.
         */
        final ByteBuffer pixels = ByteBuffer.allocate(10 * 4 * 4);
        boolean closed;

        Frame() {
            for (int y = 0; y < 4; y++) {
                for (int x = 2; x <= 5; x++) {
                    // Sets red at byte offset (y*10+x)*4 and alpha three bytes later; for y = 1, x
                    // = 2 that is offsets 48 and 51.
                    pixels.put((y * 10 + x) * 4, (byte) 0xFF).put((y * 10 + x) * 4 + 3, (byte) 0xFF);
                }
            }
        }

        @Override public int getFormat() { return PixelFormat.RGBA_8888; }
        @Override public int getWidth() { return 8; }
        @Override public int getHeight() { return 4; }
        @Override public long getTimestamp() { return 0; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        /**
         * Lets saveFrame assert that the service closed the image it acquired.
         */
        @Override public void close() { closed = true; }

        @Override
        public Plane[] getPlanes() {
            return new Plane[]{new Plane() {
                // 40 bytes per row is 10 pixels of 4 bytes, so a reader has to skip 8 padding
                // bytes after the 32 bytes of visible pixels in each row.
                @Override public int getRowStride() { return 40; }
                @Override public int getPixelStride() { return 4; }
                @Override public ByteBuffer getBuffer() { return pixels; }
            }};
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    // Callback names in the order the service invoked them; empty means neither listener method
    // ran.
    private final List<String> calls = new ArrayList<>();
    private ScreenCaptureBubbleService service;

    @Before
    public void createService() {
        // Cleared because the field is static and would otherwise carry a previous test's intent.
        KeptResultProjection.data = null;
        // Gives every media source a 200 ms duration and no preparation delay, so the shadow media
        // player can be prepared and started.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        // Only onCreate runs; the tests call the service's methods and fields directly rather than
        // binding or sending start commands.
        service = Robolectric.buildService(ScreenCaptureBubbleService.class).create().get();
        service.setListener(new ScreenCaptureBubbleService.CaptureListener() {
            @Override public void unbindCaptureService() { calls.add("unbindCaptureService"); }
            @Override public void onRelease() { calls.add("onRelease"); }
        });
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Each event goes straight to floatView, bypassing the window manager, with its down time
        // and event time both set to the current uptime.
        service.floatView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        // Robolectric's animation runner casts the parent of a window's root view (a ViewRootImpl)
        // to a View: the bubble's own bounce is cancelled before it runs.
        service.bounceAnimation.cancel();
    }

    // Advances the main looper's clock and runs everything posted up to then, which is how tests
    // reach delayed captures, snaps and timeouts.
    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    // Needs an empty capture folder beforehand; a second file in the same test would fail the
    // count.
    private File saveFrame() {
        Frame frame = new Frame();
        DeviceReader.frame = frame;
        // The reader's own size and buffers don't matter here, because the shadow returns the
        // Frame whatever the reader holds.
        service.onImageAvailable(ImageReader.newInstance(8, 4, PixelFormat.RGBA_8888, 2));
        assertTrue(frame.closed);
        // listFiles returns null when the folder is missing, so a service that saved nothing fails
        // here with a NullPointerException rather than at the count.
        File[] saved = new File(Environment.getExternalStorageDirectory(), "Screenshot Capture").listFiles();
        assertEquals(1, saved.length);
        return saved[0];
    }

    @Test
    public void runsInTheForegroundWithBubbleRemoveTargetAndPreview() {
        assertEquals(1337, shadowOf(service).getLastForegroundNotificationId());
        ShadowWindowManagerImpl windows = Shadow.extract(service.windowManager);
        // The list comparison is order-sensitive: the bubble must be added first, the remove
        // target second and the preview last.
        assertEquals(Arrays.asList(service.floatView, service.removeLayoutView, service.previewView), windows.getViews());
        assertEquals(View.INVISIBLE, service.previewView.getVisibility());
    }

    @Test
    public void dragMovesTheBubbleAndReleaseSnapsItToTheNearestEdge() {
        touch(MotionEvent.ACTION_DOWN, 20, 20);
        // The 300 ms hold before moving is what this test relies on to get drag handling; the tap
        // tests neither move nor idle between down and up.
        idle(300);
        touch(MotionEvent.ACTION_MOVE, service.displayWidth - 30, 200);
        int width = service.floatView.getMeasuredWidth();
        // The bubble is centred on the finger: a 1080-wide display and a 100-wide bubble give 1080
        // - 30 - 50 = 1000.
        assertEquals(service.displayWidth - 30 - width / 2, service.floatParams.x);
        // y is centred the same way and also loses the status bar height: a finger at 200, a
        // 100-high bubble and a 60-pixel bar give 200 - 50 - 60 = 90.
        assertEquals(200 - service.floatView.getMeasuredHeight() / 2 - service.statusBarHeight, service.floatParams.y);
        assertEquals(View.VISIBLE, service.removeLayoutView.getVisibility());

        touch(MotionEvent.ACTION_UP, service.displayWidth - 30, 200);
        idle(200);
        // Released 30 px from the right edge, the bubble snaps right, flush with the edge at
        // displayWidth minus its width, once the 200 ms idle has run the snap.
        assertEquals(service.displayWidth - width, service.floatParams.x);
        assertEquals(View.INVISIBLE, service.removeLayoutView.getVisibility());
        // A drop outside the remove area must not stop the service, call the listener or start the
        // shutter sound.
        assertFalse(shadowOf(service).isStoppedBySelf());
        assertEquals(Collections.emptyList(), calls);
        assertNotEquals(ShadowMediaPlayer.State.STARTED, shadowOf(service.mediaPlayer).getState());
    }

    @Test
    public void dropOnTheRemoveAreaStopsTheService() {
        // Set first so that the test can see the drop clear it.
        service.preferencesEditor.putBoolean("serviceRunning", true).commit();
        // The finger that puts the bubble's corner in the middle third of the lowest fifth.
        float x = service.displayWidth / 2f + service.floatView.getMeasuredWidth() / 2f;
        // On a 1920-high display with a 100-high bubble and a 60-pixel bar, y = 1728 + 50 + 60 =
        // 1838, and the service subtracts 50 and 60 again, leaving the corner at 1728, 90% down.
        float y = service.displayHeight * 0.9f + service.floatView.getMeasuredHeight() / 2f + service.statusBarHeight;
        touch(MotionEvent.ACTION_DOWN, 20, 20);
        idle(300);
        touch(MotionEvent.ACTION_MOVE, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        // onRelease has to come before unbindCaptureService.
        assertEquals(Arrays.asList("onRelease", "unbindCaptureService"), calls);
        assertFalse(app.getSharedPreferences("ScreenCapture", 0).getBoolean("serviceRunning", true));
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Under Robolectric stopSelf only sets a flag, so onDestroy is called by hand to check
        // that it removes all three views.
        service.onDestroy();
        assertEquals(Collections.emptyList(), ((ShadowWindowManagerImpl) Shadow.extract(service.windowManager)).getViews());
    }

    @Test
    public void shortTapPlaysTheShutterThenCapturesFromTheKeptResult() {
        // The consent result is read from the application, where the home screen keeps it, not
        // from anything sent to the service.
        Intent kept = new Intent();
        ((CaptureScreenApplication) app).setResultCode(Activity.RESULT_OK);
        ((CaptureScreenApplication) app).setResultData(kept);
        touch(MotionEvent.ACTION_DOWN, 20, 20);
        touch(MotionEvent.ACTION_UP, 20, 20);
        // The shutter starts as soon as the finger lifts, before any capture.
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(service.mediaPlayer).getState());

        // Capture waits exactly 800 ms after the tap: at 799 ms no projection has been requested,
        // and at 800 ms it has, with the very intent kept above.
        idle(799);
        assertEquals(null, KeptResultProjection.data);
        idle(1);
        assertSame(kept, KeptResultProjection.data);
        // imageReader is private, so it is read by reflection; its size must be the full display.
        ImageReader reader = ReflectionHelpers.getField(service, "imageReader");
        assertEquals(service.displayWidth, reader.getWidth());
        assertEquals(service.displayHeight, reader.getHeight());
    }

    @Test
    public void tapWithTheSoundOffPlaysNothing() {
        // player_condition false in the default preferences silences the shutter; when it is
        // absent, the tests above expect sound.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("player_condition", false).commit();
        touch(MotionEvent.ACTION_DOWN, 20, 20);
        touch(MotionEvent.ACTION_UP, 20, 20);
        assertNotEquals(ShadowMediaPlayer.State.STARTED, shadowOf(service.mediaPlayer).getState());
    }

    @Test
    public void frameIsTrimmedSavedAndPreviewedForFourSeconds() {
        File saved = saveFrame();
        assertTrue(saved.getName().matches("Screen_Capture_Img_\\d+\\.png"));
        Bitmap bitmap = BitmapFactory.decodeFile(saved.getPath());
        // The 8×4 frame comes out 4×4: transparent columns 0, 1, 6 and 7 and the row padding are
        // dropped, leaving the opaque columns.
        assertEquals(4, bitmap.getWidth());
        assertEquals(4, bitmap.getHeight());
        assertEquals(View.VISIBLE, service.previewView.getVisibility());
        // The preview is still shown at 3990 ms and hidden at 4000 ms.
        idle(3990);
        assertEquals(View.VISIBLE, service.previewView.getVisibility());
        idle(10);
        assertEquals(View.INVISIBLE, service.previewView.getVisibility());
    }

    @Test
    public void aNewScreenshotReplacesNoEarlierOne() throws IOException {
        File folder = new File(Environment.getExternalStorageDirectory(), "Screenshot Capture");
        folder.mkdirs();
        // Names 0 to 9999 already exist, so the only new name the test accepts is
        // Screen_Capture_Img_10000.png.
        for (int i = 0; i < 10000; i++) {
            new File(folder, "Screen_Capture_Img_" + i + ".png").createNewFile();
        }
        DeviceReader.frame = new Frame();
        service.onImageAvailable(ImageReader.newInstance(8, 4, PixelFormat.RGBA_8888, 2));
        File[] saved = folder.listFiles();
        assertEquals(10001, saved.length);
        for (File file : saved) {
            // Only the new file has content; every pre-made empty file keeps length 0, which shows
            // that none was overwritten.
            assertEquals(file.getName().equals("Screen_Capture_Img_10000.png"), file.length() > 0);
        }
    }

    @Test
    public void missingFrameToasts() {
        // A reader that yields no image must lead to a toast instead of a file.
        DeviceReader.frame = null;
        service.onImageAvailable(ImageReader.newInstance(8, 4, PixelFormat.RGBA_8888, 2));
        assertEquals("Oops! no image created.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void previewOpensTheShareScreenAndItsDeleteButtonDeletesTheFile() {
        File saved = saveFrame();
        // This test leaves the shadow's process list as it is; the last test empties it to reach
        // the background branch.
        service.previewView.findViewById(R.id.final_preview_img_view).performClick();
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(MyShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(saved.getPath(), share.getStringExtra("share_path"));
        assertTrue(share.getBooleanExtra("check_app_pos", false));
        // check_app_back only has to be present; its value is not checked.
        assertTrue(share.hasExtra("check_app_back"));
        service.previewView.findViewById(R.id.img_btn_share).performClick();
        assertEquals(MyShareActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Delete acts on the same file the preview shows.
        service.previewView.findViewById(R.id.img_btn_delete).performClick();
        assertFalse(saved.exists());
    }

    @Test
    public void previewOfAnAppInTheBackgroundOpensTheServiceShareScreen() {
        // With no running processes, the app can't be found in the foreground, so sharing has to
        // go through MyShareServiceActivity instead.
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.emptyList());
        File saved = saveFrame();
        service.previewView.findViewById(R.id.img_btn_share).performClick();
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(MyShareServiceActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(saved.getPath(), share.getStringExtra("share_path"));
    }
}
