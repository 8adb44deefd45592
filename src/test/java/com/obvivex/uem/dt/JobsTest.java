/*
 * Checks the notification app from end to end through Example's helpers. Receive and cancel
 * broadcasts change the shown notifications and the per-id counts in BadgeCountStore, the sum of
 * those counts goes to the launcher as a badge broadcast, and startup sends zero. MainActivity
 * hands off to another package's launcher activity and clears notifications. launcher() installs
 * the badge receiver before each test, and the assertions assume the counts and broadcast list
 * start empty.
 */
package com.obvivex.uem.dt;

import static com.obvivex.uem.dt.Example.app;
import static com.obvivex.uem.dt.Example.badge;
import static com.obvivex.uem.dt.Example.broadcast;
import static com.obvivex.uem.dt.Example.send;
import static com.obvivex.uem.dt.Example.shown;
import static com.obvivex.uem.dt.NotificationService.ACTION_APP_STARTUP;
import static com.obvivex.uem.dt.NotificationService.ACTION_CANCEL_NOTIFICATION;
import static com.obvivex.uem.dt.NotificationService.ACTION_RECEIVE_NOTIFICATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class JobsTest
{
    /**
     * getBadgeCount gives 0 for an id with no stored count, as the cancel test expects.
     */
    private final BadgeCountStore store = BadgeCountStore.getInstance(app());

    @Before
    public void launcher()
    {
        Example.installLauncher();
    }

    @Test
    public void receiveShowsTheNotificationAndSendsTheTotalAsBadge()
    {
        // Id 9 has the "[2条]" prefix and counts 2; id 1 has plain text and counts 1, so the badge
        // is 2+1=3.
        send(broadcast(ACTION_RECEIVE_NOTIFICATION, 9, "张三", "[2条]开会"));
        send(broadcast(ACTION_RECEIVE_NOTIFICATION, 1, "李四", "你好"));

        assertEquals(2, shown().length);
        // Index 1 is the second notification posted.
        Notification n = shown()[1].getNotification();
        assertEquals("李四", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("你好", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The tap target is checked through the saved intent, without sending it.
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(1, store.getBadgeCount(1));
        assertEquals(Integer.valueOf(3), badge(0));
    }

    @Test
    public void cancelRemovesThatNotificationAndItsCount()
    {
        send(broadcast(ACTION_RECEIVE_NOTIFICATION, 1, "a", "x"));
        send(broadcast(ACTION_RECEIVE_NOTIFICATION, 2, "b", "y"));
        // Cancel needs only the id; id 1's notification and count go, while id 2 keeps its count
        // of 1.
        send(new Intent(ACTION_CANCEL_NOTIFICATION).putExtra("id", 1));

        assertEquals(1, shown().length);
        assertEquals(2, shown()[0].getId());
        assertEquals(0, store.getBadgeCount(1));
        assertEquals(1, store.getBadgeCount(2));
    }

    @Test
    public void startupSendsBadgeZeroAndClearsTheCounts()
    {
        send(broadcast(ACTION_RECEIVE_NOTIFICATION, 1, "a", "[5条]x"));
        // Taken after the receive, so the badge of 5 it sent is not counted by badge(before).
        int before = shadowOf(app()).getBroadcastIntents().size();
        send(new Intent(ACTION_APP_STARTUP));

        assertEquals(Integer.valueOf(0), badge(before));
        assertEquals(0, store.getTotalCount());
    }

    @Test
    public void mainActivityLaunchesTheManagedAppAndClearsNotificationsWhenTapped() throws Exception
    {
        // Built with no intent, as a launcher start; MainActivity starts an activity by action,
        // names a package in an extra, and finishes itself.
        MainActivity fromLauncher = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent started = shadowOf(fromLauncher).getNextStartedActivity();
        assertEquals("com.obvivex.emmsdk.UemAppLauncherActivity", started.getAction());
        assertEquals("com.alibaba.android.rimet", started.getStringExtra("uem_app_launcher_activity_pkg"));
        assertTrue(fromLauncher.isFinishing());

        send(broadcast(ACTION_RECEIVE_NOTIFICATION, 1, "a", "x"));
        PendingIntent tap = shown()[0].getNotification().contentIntent;
        tap.send();
        // Building MainActivity from the tap's recorded start is what clears the notifications.
        Robolectric.buildActivity(MainActivity.class, shadowOf(app()).getNextStartedActivity()).setup();
        assertEquals(0, shown().length);
    }

    @Test
    public void startupActivityFinishes()
    {
        assertTrue(Robolectric.buildActivity(StartupActivity.class).setup().get().isFinishing());
    }

    @Test
    public void repeatWithoutCountAddsOne()
    {
        // Neither text carries a count, so each receive adds one to id 4: 1+1=2.
        send(broadcast(ACTION_RECEIVE_NOTIFICATION, 4, "a", "x"));
        send(broadcast(ACTION_RECEIVE_NOTIFICATION, 4, "a", "y"));

        assertEquals(2, store.getBadgeCount(4));
        assertEquals(Integer.valueOf(2), badge(0));
    }

    @Test
    public void eachCountFormSetsTheCount()
    {
        // Each form sets the count outright: "[3条]" at the start gives 3, the Chinese, English and
        // Japanese sentences give 4, 5 and 6, and "[7条]" after other text counts as plain, giving
        // 1. The total is 3+4+5+6+1=19.
        send(broadcast(ACTION_RECEIVE_NOTIFICATION, 1, "a", "[3条]x"));
        send(broadcast(ACTION_RECEIVE_NOTIFICATION, 2, "a", "你收到4条新消息"));
        send(broadcast(ACTION_RECEIVE_NOTIFICATION, 3, "a", "You have received 5 messages"));
        send(broadcast(ACTION_RECEIVE_NOTIFICATION, 4, "a", "6件の新しいメッセージ"));
        send(broadcast(ACTION_RECEIVE_NOTIFICATION, 5, "a", "x[7条]"));

        assertEquals(3, store.getBadgeCount(1));
        assertEquals(4, store.getBadgeCount(2));
        assertEquals(5, store.getBadgeCount(3));
        assertEquals(6, store.getBadgeCount(4));
        assertEquals(1, store.getBadgeCount(5));
        assertEquals(Integer.valueOf(19), badge(0));
    }

    @Test
    public void onXiaomiTheCountGoesWithTheNotificationAndNoBadgeIsSent()
    {
        // With this manufacturer the count is still stored, but no badge broadcast is sent at any
        // point, even on startup, so badge(0) stays null for the whole test.
        ShadowBuild.setManufacturer("Xiaomi");
        send(broadcast(ACTION_RECEIVE_NOTIFICATION, 1, "a", "[3条]x"));
        assertEquals(1, shown().length);
        assertEquals(3, store.getBadgeCount(1));

        send(new Intent(ACTION_APP_STARTUP));
        assertEquals(0, store.getTotalCount());
        assertNull(badge(0));
    }

    @Test
    public void receiveOrCancelWithoutExtrasStartsNothing()
    {
        // These are sent without send so that nothing drains the service queue; an empty queue
        // shows the receiver started no service for intents lacking extras.
        app().sendBroadcast(new Intent(ACTION_RECEIVE_NOTIFICATION));
        app().sendBroadcast(new Intent(ACTION_CANCEL_NOTIFICATION));
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void mainActivityToastsWhenNoAppTakesTheLauncherActionAndStillFinishes()
    {
        // With checkActivities on, startActivity throws when no activity resolves the intent, so
        // the handoff fails, MainActivity shows its toast and still finishes.
        shadowOf(app()).checkActivities(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("应用启动失败", ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
    }
}
