/*
 * Robolectric tests for the home screen's start and stop flow. home() sets storage permission and
 * overlay ability before the activity is built, then each test clicks the options card and feeds
 * permission or activity results back by hand. requestCodes drains the queue of activities started
 * for a result, so one call discards what setup started and later calls see only new ones. Running
 * state is read back from the ScreenCapture preferences and from the status bar's colour and text.
 */
package com.telbetor.screenshottaker;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.telbetor.screenshottaker.activities.MainActivity;
import com.telbetor.screenshottaker.screenShot.CaptureScreenApplication;
import com.telbetor.screenshottaker.services.ScreenCaptureBubbleService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Jobs 2 to 4: the home screen's permissions, starting and stopping capture. */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest {

    /**
     * The order matters because the permission request is compared to this exact array.
     */
    private static final String[] STORAGE = {WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE};
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Both conditions are set before setup(), because the activity already acts on them while it
     * is being built.
     */
    private MainActivity home(boolean storage, boolean overlay) {
        if (storage) {
            shadowOf(app).grantPermissions(STORAGE);
        }
        ShadowSettings.setCanDrawOverlays(overlay);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The request codes of the activities started for a result since the last call. */
    private List<Integer> requestCodes(MainActivity main) {
        List<Integer> codes = new ArrayList<>();
        // Each getNextStartedActivityForResult call removes the entry it returns, so the loop
        // stops once the queue is empty.
        for (IntentForResult started; (started = shadowOf(main).getNextStartedActivityForResult()) != null; ) {
            codes.add(started.requestCode);
        }
        return codes;
    }

    private boolean storedRunning() {
        return app.getSharedPreferences("ScreenCapture", 0).getBoolean("serviceRunning", false);
    }

    private void assertStatus(MainActivity main, int color, int text) {
        // The status background must be a ColorDrawable, or the cast fails.
        assertEquals(app.getColor(color), ((ColorDrawable) main.statusLayout.getBackground()).getColor());
        assertEquals(app.getString(text), main.statusText.getText().toString());
    }

    @Test
    public void storageResultCreatesFolderAndRunsThePendingActionOrToasts() {
        MainActivity main = home(false, true);
        // Without storage access, building the activity already asks for both permissions with
        // request code 1000.
        PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(1000, asked.requestCode);
        assertArrayEquals(STORAGE, asked.requestedPermissions);
        requestCodes(main);
        File folder = new File(Environment.getExternalStorageDirectory(), "Screenshot Capture");
        assertFalse(folder.exists());

        // Without access the click starts nothing. The grant then creates the folder and runs the
        // waiting click, which asks for consent with code 100.
        main.optionsCard.performClick();
        assertEquals(Collections.emptyList(), requestCodes(main));
        main.onRequestPermissionsResult(1000, STORAGE, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
        assertTrue(folder.isDirectory());
        assertEquals(Collections.singletonList(100), requestCodes(main));

        // A creations click that waited on the grant runs its bounce animation once access is
        // granted.
        main.findViewById(R.id.img_btn_creations).performClick();
        main.onRequestPermissionsResult(1000, STORAGE, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
        assertNotNull(main.findViewById(R.id.img_btn_creations).getAnimation());

        // One denied entry out of two is enough to get the toast.
        main.onRequestPermissionsResult(1000, STORAGE, new int[]{PERMISSION_GRANTED, PERMISSION_DENIED});
        assertEquals("Please allow the permission", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void grantedConsentStartsAndBindsTheBubbleService() {
        MainActivity main = home(true, true);
        main.optionsCard.performClick();
        IntentForResult consent = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(100, consent.requestCode);

        // The extra only lets the test recognise the same data after it has passed through the
        // application.
        Intent data = new Intent().putExtra("projection", 7);
        shadowOf(main).receiveResult(consent.intent, Activity.RESULT_OK, data);
        // A RESULT_OK consent stores running and turns the status red with the stop text. It also
        // keeps code and data on the application, starts and binds the service once, and moves the
        // task to the back.
        assertTrue(storedRunning());
        assertStatus(main, R.color.red, R.string.stop_capture);
        CaptureScreenApplication application = (CaptureScreenApplication) app;
        assertEquals(Activity.RESULT_OK, application.getResultCode());
        assertEquals(7, application.getResultData().getIntExtra("projection", 0));
        assertEquals(ScreenCaptureBubbleService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        assertTrue(shadowOf(main).isTaskMovedToBack());
    }

    @Test
    public void cancelledConsentLeavesCaptureStopped() {
        MainActivity main = home(true, true);
        main.optionsCard.performClick();
        // RESULT_CANCELED with a null intent has to leave capture stopped, with no service
        // started.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertFalse(storedRunning());
        assertStatus(main, R.color.blue, R.string.start_capture);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void overlaySettingsComeFirstThenConsentAfterOneSecond() {
        MainActivity main = home(true, false);
        // Without overlay ability, the settings screen is also opened during creation, as a plain
        // start, not for a result.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(main).getNextStartedActivity().getAction());
        requestCodes(main);
        main.optionsCard.performClick();
        IntentForResult overlay = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1234, overlay.requestCode);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.intent.getAction());

        // Returning without the ability toasts, and even 2 s later no consent has been requested.
        main.onActivityResult(1234, Activity.RESULT_CANCELED, null);
        assertEquals("Please accept overlay permission", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Collections.emptyList(), requestCodes(main));

        // Once the ability is there, the consent request (code 100) comes 1 s after the result:
        // none at 900 ms and one at 1000 ms.
        ShadowSettings.setCanDrawOverlays(true);
        main.onActivityResult(1234, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertEquals(Collections.emptyList(), requestCodes(main));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(Collections.singletonList(100), requestCodes(main));
    }

    @Test
    public void clickWhileRunningUnbindsAndStopsTheService() {
        // A live service that bindService will hand out, listed as running so that the activity
        // starts with capture on.
        ScreenCaptureBubbleService service = Robolectric.buildService(ScreenCaptureBubbleService.class).create().get();
        ComponentName name = new ComponentName(app, ScreenCaptureBubbleService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(null));
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = name;
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));

        MainActivity main = home(true, true);
        // Idling delivers the service connection, after which the activity is bound and registered
        // as the service's listener.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.bound);
        assertSame(main, service.listener);
        assertTrue(storedRunning());
        assertStatus(main, R.color.red, R.string.stop_capture);

        // A click while running unbinds, clears the listener and stops the service, then sets the
        // stored flag and the status back to stopped.
        main.optionsCard.performClick();
        assertFalse(main.bound);
        assertNull(service.listener);
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertEquals(name, shadowOf(app).getNextStoppedService().getComponent());
        assertFalse(storedRunning());
        assertStatus(main, R.color.blue, R.string.start_capture);
    }

    @Test
    public void resumeOverwritesTheStoredFlagWithTheRealService() {
        // The stored flag is true, but no service is listed as running, so resuming must overwrite
        // it with false.
        app.getSharedPreferences("ScreenCapture", 0).edit().putBoolean("serviceRunning", true).commit();
        MainActivity main = home(true, true);
        assertFalse(storedRunning());
        assertStatus(main, R.color.blue, R.string.start_capture);
    }
}
