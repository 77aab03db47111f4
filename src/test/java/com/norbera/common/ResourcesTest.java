/*
 * Inflates three layouts against a plain Application. It checks that each id or tag the screens
 * look up resolves to a view of the class they cast it to. A renamed id or a changed widget type
 * then fails here rather than at a cast inside a screen.
 */
package com.norbera.common;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The layouts hold the views, of the types, that the screens look up and cast. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesTest {

    /**
     * Inflates with a null parent, so the returned view is the layout's own root and no
     * container's layout params are applied.
     */
    private View inflate(int layout) {
        return LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(layout, null);
    }

    @Test
    public void filterDrawerAndRowsHoldTheirViews() {
        View drawer = inflate(R.layout.activity_filter_drawer);
        assertTrue(drawer.findViewById(R.id.drawer) instanceof DrawerLayout);
        assertTrue(drawer.findViewById(R.id.drawer_list_view) instanceof ExpandableListView);
        assertTrue(drawer.findViewById(R.id.filter_clear) instanceof TextView);
        assertTrue(drawer.findViewById(R.id.content) instanceof FrameLayout);

        View row = inflate(R.layout.drawer_filter_item);
        // The track view is checked through its background rather than its class: the background
        // must be a GradientDrawable.
        assertTrue(row.findViewById(R.id.track).getBackground() instanceof GradientDrawable);
        assertTrue(row.findViewById(R.id.carrot) instanceof ImageView);

        View scan = inflate(R.layout.scan_contact_code);
        // The scan layout's views are looked up by tag rather than by id.
        assertTrue(scan.findViewWithTag("frameLayout") instanceof FrameLayout);
        assertTrue(scan.findViewWithTag("accessoryImageView") instanceof ImageView);
    }
}
