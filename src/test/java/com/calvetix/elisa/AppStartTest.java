/*
 * Launches each screen through Robolectric, lets Host deliver the service intents the screen
 * started, then reads the toolbar title, every list row and the player controls into one block of
 * text that is printed. show() returns the row count: the test expects three rows for Audio280655
 * and two for Audio280661. The Host is built before the activity so the service bindings it
 * registers are in place when the screen starts.
 */
package com.calvetix.elisa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts each launcher screen as the system does and prints what it shows; this is also the
 * README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void bothScreensStartAndListTheirTracks() {
        assertEquals(3, show(Audio280655.class));
        assertEquals(2, show(Audio280661.class));
    }

    private int show(Class<? extends Activity> screen) {
        Host host = new Host();
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        // the playlist manager loads, expands and saves the list in the background
        host.runServices();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // The recycler's first child is used as the view group that holds every row, and the loop
        // below reads the rows from it.
        ViewGroup rows = (ViewGroup) recycler.getChildAt(0);
        StringBuilder screenText = new StringBuilder("== " + toolbar.getTitle() + "\n");
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            // An activated row is prefixed with " > " and any other row with three spaces, so the
            // printed list shows which track is current.
            screenText.append(row.isActivated() ? " > " : "   ")
                    .append(((TextView) row.findViewById(R.id.row_title)).getText()).append(" - ")
                    .append(((TextView) row.findViewById(R.id.row_description)).getText()).append('\n');
        }
        screenText.append("   [").append(((TextView) activity.findViewById(R.id.track_title)).getText())
                .append("] play ").append(state(activity, R.id.play))
                .append(", pause ").append(state(activity, R.id.pause))
                .append(", seek bar ").append(activity.findViewById(R.id.seekbar).isEnabled() ? "enabled" : "disabled")
                .append(", time ").append(((TextView) activity.findViewById(R.id.time_current)).getText())
                .append(" / ").append(((TextView) activity.findViewById(R.id.time_total)).getText());
        System.out.println(screenText);
        assertTrue(toolbar.getTitle().length() > 0);
        // The count comes from the same view group the text was built from, so a screen listing
        // three tracks returns 3.
        return rows.getChildCount();
    }

    /**
     * Only VISIBLE prints as shown; INVISIBLE and GONE both print as hidden.
     */
    private static String state(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }
}
