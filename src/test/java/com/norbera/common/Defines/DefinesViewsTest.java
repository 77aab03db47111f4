/*
 * Builds the app's view pieces directly in plain Robolectric activities, without the launcher,
 * after the bundled event data is initialized. One test assembles a title header with a text and
 * an image button. It then builds the rows the session detail adapter produces for session S101,
 * including the handout row, whose schedule button mirrors and toggles the schedule state. The
 * other test drives a handout row whose buttons take whatever state its handler returns. The
 * recursive texts helper collects visible texts for comparison.
 */
package com.norbera.common.Defines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.norbera.common.Adapter.EPDetailAdapter;
import com.norbera.common.App;
import com.norbera.common.DataSources.SessionDetailDataSource;
import com.norbera.common.SessionDetailActivity;
import com.norbera.common.View.EPItemViews;
import com.norbera.host.StandInServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The views screens are built of, from the bundled event: a title header, list rows, handout buttons. */
@RunWith(RobolectricTestRunner.class)
public class DefinesViewsTest {
    @Rule
    public final StandInServer server = new StandInServer();

    private Activity activity;

    @Before
    public void openEvent() {
        // init must succeed before any view reads event data; a bare activity serves as the
        // context for building views.
        assertTrue(App.data().init());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Walks the view tree depth-first, parent before children, adding each non-empty TextView text
     * to the given list and returning that list, so several calls can fill one list.
     */
    private static List<String> texts(View view, List<String> texts) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        // The instanceof test in the loop condition ends the loop at leaves before any cast is
        // made.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), texts);
        }
        return texts;
    }

    @Test
    public void headerSessionRowsAndHandoutRowShowTheSampleSession() {
        // a title header as the screens set it up: the home button, a text button and an image button
        List<String> taps = new ArrayList<>();
        // The click listener records the tag of whichever header view was tapped.
        DefinesTitleButtonHeaderView header = new DefinesTitleButtonHeaderView(v -> taps.add((String) v.getTag()), false);
        header.SetTitle("Notes");
        header.SetButtonTxt("done", "Done", DefinesTitleButtonHeaderView.BUTTON_RIGHT_1, true);
        header.SetButtonImg("results:filter", "menuab_filter_xml", DefinesTitleButtonHeaderView.BUTTON_RIGHT_2);
        View bar = header.BuildView(activity);
        // Only the title and the text button carry text; the home and filter buttons are images,
        // so the list is exactly Notes then Done.
        assertEquals(List.of("Notes", "Done"), texts(bar, new ArrayList<>()));
        assertEquals("Home", bar.findViewWithTag("HomeButton").getContentDescription());
        ImageView filter = bar.findViewWithTag("results:filter");
        assertNotNull(filter.getDrawable());
        // Selection is set through the header by button slot and shows on the image view found by
        // its tag.
        header.SetImgSelected(DefinesTitleButtonHeaderView.BUTTON_RIGHT_2, true);
        assertTrue(filter.isSelected());
        bar.findViewWithTag("done").performClick();
        assertEquals(List.of("done"), taps);

        // the rows of a session in the schedule, as its detail screen lists them
        SessionDetailActivity.ScheduleSessionAdd("S101");
        Activity screen = Robolectric.buildActivity(SessionDetailActivity.class,
                new Intent(activity, SessionDetailActivity.class).putExtra("uid", "S101")).create().get();
        SessionDetailDataSource source = SessionDetailDataSource.create(screen, "urn:norbera:all:agenda:id:S101", "S101");
        // The anonymous subclass replaces the indicator and toast methods with no-ops, and
        // HashCodeStandardReplace returns true.
        EPDetailAdapter adapter = new EPDetailAdapter(screen, source) {
            public void startActivityIndicator(String msg) {}
            public void stopActivityIndicator() {}
            public void displayToast(String message, View anchor) {}
            public boolean HashCodeStandardReplace(ArrayList<String> orig, ArrayList<String> repl) { return true; }
        };
        List<String> rows = new ArrayList<>();
        View handouts = null;
        // Every child of every group is built with no view to reuse and a fresh FrameLayout
        // parent, and the handout row is picked out by its item type.
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                View row = adapter.getChildView(g, c, false, null, new FrameLayout(activity));
                texts(row, rows);
                if (adapter.getChildEnum(g, c) == EPItemViews.TYPE.SESSION_DETAIL_HANDOUT) {
                    handouts = row;
                }
            }
        }
        assertTrue(rows.toString(), rows.containsAll(List.of("Symposium", "Heart Failure Symposium", "Ben Carter",
                "Chen Li", "Imaging Specialist, University Medical Centre")));
        assertTrue(rows.toString(), rows.toString().contains("Room 201"));
        View schedule = handouts.findViewWithTag("schedule");
        assertTrue(schedule.isActivated());
        assertFalse(handouts.findViewWithTag("like").isActivated());
        assertNotNull(handouts.findViewWithTag("map"));
        // a tap goes to the screen: the session leaves the schedule
        schedule.performClick();
        assertFalse(schedule.isActivated());
        assertFalse(SessionDetailActivity.ScheduleSessionExists("S101"));
    }

    @Test
    public void aHandoutButtonTakesTheStateItsHandlerReturns() {
        List<String> taps = new ArrayList<>();
        // The handler returns 1 - state, so each tap flips the button: schedule goes from 0 to 1
        // and like from 1 to 0.
        DefinesHandoutView row = new DefinesHandoutView((name, state, item) -> {
            taps.add(name + state + item);
            return 1 - state;
        });
        row.AddSchedule(true, 0);
        row.AddLike(true, 1);
        // Added with false, the notes button is expected to be disabled.
        row.AddNotes(false, 0);
        View built = row.BuildView(activity);
        View schedule = built.findViewWithTag("schedule");
        View like = built.findViewWithTag("like");
        schedule.performClick();
        like.performClick();
        // Each entry is the button name followed by the state and item the handler received.
        assertEquals(List.of("schedule00", "like11"), taps);
        assertTrue(schedule.isActivated());
        assertFalse(like.isActivated());
        assertFalse(built.findViewWithTag("notes").isEnabled());
        // No map button was added, so the tag lookup finds nothing.
        assertNull(built.findViewWithTag("map"));
    }
}
