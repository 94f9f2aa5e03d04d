/*
 * Builds the plain share screen on a 320x470dp screen with native graphics, so text is measured
 * with a real font. It then checks that the home, delete and picture views and the six target rows
 * all lie wholly on screen, and that each target row is wide enough to touch and keeps its label
 * on one line.
 */
package com.telbetor.screenshottaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telbetor.screenshottaker.activities.MyShareActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Jobs 9 and 10: the share screens' one layout, its text measured with a real font as on a device. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareLayoutTest {

    @Test
    @Config(qualifiers = "w320dp-h470dp")
    public void everyTargetShowsItsWordOnOneLineOnASmallScreen() {
        // A path that is not .png/.jpg: the screen decodes no picture.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyShareActivity.class)
                .putExtra("share_path", "/none").putExtra("isFrom", true);
        // setup() takes the screen through create, start and resume and lays it out, so the sizes
        // read below are real.
        MyShareActivity share = Robolectric.buildActivity(MyShareActivity.class, intent).setup().get();
        View root = share.getWindow().getDecorView();
        // The window's full area; contains() passes only when the shown rectangle lies entirely
        // inside it.
        Rect screen = new Rect(0, 0, root.getWidth(), root.getHeight());
        // 48dp in pixels, e.g. 96px at density 2.
        float touchTarget = 48 * share.getResources().getDisplayMetrics().density;
        for (int id : new int[]{R.id.home, R.id.delete, R.id.share_imageview, R.id.twitter_layout,
                R.id.instagram_layout, R.id.whatsapp_layout, R.id.facebook_layout, R.id.mail_layout, R.id.more_layout}) {
            View view = share.findViewById(id);
            Rect shown = new Rect();
            // getGlobalVisibleRect is false for a view that is hidden or clipped away, and &&
            // skips the contains check in that case.
            assertTrue(view.getGlobalVisibleRect(shown) && screen.contains(shown));
            // Views that are LinearLayouts are taken as target rows whose first child is a
            // TextView label; the cast fails otherwise.
            if (view instanceof LinearLayout) {
                assertTrue(view.getWidth() >= touchTarget);
                // One line means the label did not wrap at this width.
                assertEquals(1, ((TextView) ((LinearLayout) view).getChildAt(0)).getLineCount());
            }
        }
    }
}
