package com.norbera.common.Manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Bundle;

import com.norbera.common.SessionDetailActivity;
import com.norbera.host.Host;
import com.norbera.host.StandInServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/**
 * Alarms of the managers (EPManager): set through a manager, they fire into that manager as the
 * receiver the app's manifest registers. No app code sets one yet, so the alarms are set here.
 */
@RunWith(RobolectricTestRunner.class)
public class EPManagerTest {
    @Rule
    public final StandInServer server = new StandInServer();

    private static Bundle bundle(String key, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        return bundle;
    }

    @Test
    public void alarmsFireIntoTheirRegisteredManagerAndAreRemoved() {
        Host host = new Host(null);
        host.start(host.launcherIntent());
        host.run(12000);
        AlarmManager am = (AlarmManager) host.context().getSystemService(Context.ALARM_SERVICE);
        // The test sets the alarms itself; each one fires back into this manager.
        MessageNotificationMgr mgr = new MessageNotificationMgr();

        // a session's reminder: at its time the manager opens the session
        mgr.createSingleAlarm("id:agenda:S101", 600000, bundle("urn", "urn:norbera:all:agenda:id:S101"));
        ScheduledAlarm reminder = shadowOf(am).peekNextScheduledAlarm();
        assertTrue(reminder.triggerAtTime >= System.currentTimeMillis() + 590000);
        // Firing hands the bundle's urn back to the manager, which opens the session.
        shadowOf(am).fireAlarm(reminder);
        host.run(1000);
        assertEquals(SessionDetailActivity.class, host.top().getClass());
        assertEquals("S101", host.top().getIntent().getStringExtra("uid"));

        // a repeating check is set with its interval
        mgr.createRepeatingAlarm("id:clear", 60000, bundle("action", "ClearNotifications"));
        // The interval is the 60000 ms (1 min) passed in.
        assertEquals(60000, shadowOf(am).peekNextScheduledAlarm().interval);
        mgr.removeAlarm("id:clear");
        // Removing "id:clear" leaves no alarms, so the fired reminder is gone as well.
        assertEquals(0, shadowOf(am).getScheduledAlarms().size());
    }
}
