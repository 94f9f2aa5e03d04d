/*
 * Checks that the launcher intent opens the splash screen. The splash starts the home screen
 * 3000ms later, and home first shows the start label on a blue status area. With no active
 * network, the splash starts home during setup. The delay is bracketed by idling 2900ms, when
 * nothing has started, and then 100ms more.
 */
package com.telbetor.screenshottaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import com.telbetor.screenshottaker.activities.MainActivity;
import com.telbetor.screenshottaker.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensSplashThenHomeAfterThreeSeconds() {
        Application app = RuntimeEnvironment.getApplication();
        // Taken from the manifest's launcher entry, so this checks which screen the launcher
        // opens.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        // peek leaves the queue as it is; a null here proves nothing started before 3000ms.
        assertNull(shadowOf(splash).peekNextStartedActivity());
        // 2900 + 100 reaches the 3000ms mark.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        TextView status = main.findViewById(R.id.tv_start_stop);
        assertEquals(main.getString(R.string.start_capture), status.getText().toString());
        // The cast needs the status area's background to be a plain ColorDrawable.
        assertEquals(main.getColor(R.color.blue), ((ColorDrawable) main.statusLayout.getBackground()).getColor());
    }

    @Test
    public void withoutNetworkSplashGoesOnAtOnce() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // A null active network counts as no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        // No idling follows setup, so the start must happen at once.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
