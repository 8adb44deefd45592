/*
 * Drives the app's notification flow from a script under Robolectric. Each non-blank input line
 * becomes a broadcast, and send delivers it and runs every service the receiver started. The run
 * then prints the active notifications and any badge that this line alone produced, because badge
 * only scans broadcasts sent after an index taken before send. After the script ends, either a tap
 * on the last notification or a launcher start opens MainActivity, and the run prints what that
 * activity started. JobsTest reuses these static helpers.
 */
package com.obvivex.uem.dt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The host's part, under Robolectric: it sends the device manager's broadcasts, starts the services
 * that the receiver asked for, takes the badges as a launcher and taps a notification as a user.
 * Run: mvn -q test -Dtest=Example -Dinput=FILE (a line a broadcast: action[|id|title|text]).
 */
@RunWith(RobolectricTestRunner.class)
public class Example
{
    /**
     * The action under which badge counts are broadcast; installLauncher makes it resolve, and
     * badge() picks sent broadcasts by it.
     */
    static final String BADGE = "android.intent.action.BADGE_COUNT_UPDATE";

    /** The launcher side: a receiver for badge counts resolves, so ShortcutBadger sends them. */
    static void installLauncher()
    {
        // The package and class names are never read back in these tests; only the matching entry
        // for the BADGE intent matters.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "launcher";
        info.activityInfo.name = "launcher.BadgeReceiver";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(BADGE), info);
    }

    /** Sends a broadcast, then starts each service that the receiver asked for as Android would. */
    static void send(Intent broadcast)
    {
        app().sendBroadcast(broadcast);
        // The broadcast is queued on the main looper, and idling runs the receiver so its service
        // starts are recorded before the loop polls them.
        shadowOf(Looper.getMainLooper()).idle();
        Intent start;
        // getNextStartedService removes each recorded start, so the loop drains all of them and
        // ends on null; a start made by a running service is also picked up.
        while ((start = shadowOf(app()).getNextStartedService()) != null)
        {
            // onHandleIntent is called directly on this thread, so its notifications and store
            // updates are done when send returns; destroy then runs onDestroy for each instance.
            ServiceController<NotificationService> service =
                    Robolectric.buildService(NotificationService.class, start).create();
            service.get().onHandleIntent(start);
            service.destroy();
        }
    }

    /**
     * Builds a receive-style broadcast carrying all three extras; the cancel and startup intents
     * in JobsTest are built by hand with fewer extras.
     */
    static Intent broadcast(String action, int id, String title, String text)
    {
        return new Intent(action).putExtra("id", id).putExtra("title", title).putExtra("text", text);
    }

    /** The last badge count sent to the launcher from the from-th broadcast on, or null. */
    static Integer badge(int from)
    {
        // The list holds every broadcast since the test began, including the input broadcasts
        // themselves, so from skips those sent before the current step. Scanning backwards returns
        // the newest match: if badges sit at indices 3 and 5 and from is 3, index 5 wins. A badge
        // intent without the extra gives -1.
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= from; i--)
        {
            if (BADGE.equals(sent.get(i).getAction()))
            {
                return sent.get(i).getIntExtra("badge_count", -1);
            }
        }
        return null;
    }

    static StatusBarNotification[] shown()
    {
        // JobsTest indexes this array, so it relies on notifications coming back in the order they
        // were posted.
        return ((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getActiveNotifications();
    }

    static Application app()
    {
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void run() throws Exception
    {
        installLauncher();
        // The path comes from -Dinput; without that property Paths.get gets null and throws
        // NullPointerException.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("input")),
                StandardCharsets.UTF_8))
        {
            if (line.trim().isEmpty())
            {
                continue;
            }
            // The limit of 4 keeps any later '|' inside the text, so "a|1|t|x|y" gives the text
            // "x|y". Only the action and id are trimmed, and a non-numeric id throws
            // NumberFormatException and stops the run.
            String[] f = line.split("\\|", 4);
            Intent intent = new Intent(f[0].trim());
            if (f.length > 1)
            {
                intent.putExtra("id", Integer.parseInt(f[1].trim()));
            }
            if (f.length > 2)
            {
                intent.putExtra("title", f[2]);
            }
            if (f.length > 3)
            {
                intent.putExtra("text", f[3]);
            }
            // Taken before send so that badge() reports only what this line caused.
            int sentBefore = shadowOf(app()).getBroadcastIntents().size();
            send(intent);
            System.out.println("> " + line);
            // Lists every active notification, including those left from earlier lines.
            for (StatusBarNotification n : shown())
            {
                System.out.println("  shown " + n.getId() + ": "
                        + n.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                        + n.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT));
            }
            Integer badge = badge(sentBefore);
            if (badge != null)
            {
                System.out.println("  badge sent: " + badge);
            }
        }
        // Both branches only record an activity start; the activity itself does not run until it
        // is built below.
        StatusBarNotification[] left = shown();
        if (left.length > 0)
        {
            System.out.println("tap notification " + left[left.length - 1].getId());
            left[left.length - 1].getNotification().contentIntent.send();
        }
        else
        {
            System.out.println("open from the launcher");
            app().startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName(app(), MainActivity.class.getName()));
        }
        // Passing the recorded start intent to buildActivity gives MainActivity the same action
        // and extras it would receive; setup runs it through to resume.
        Intent opened = shadowOf(app()).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, opened).setup().get();
        // The run expects MainActivity to start one activity here; if it starts none, started is
        // null and reading its extra throws.
        Intent started = shadowOf(main).getNextStartedActivity();
        System.out.println("MainActivity started " + started + " for "
                + started.getStringExtra("uem_app_launcher_activity_pkg")
                + "; notifications cleared: " + (shown().length == 0));
    }
}
