/*
 * Handles the three actions relayed by NotificationReceiver, one intent at a time, on the
 * IntentService worker thread. A receive posts a notification built from the "title", "text" and
 * "id" extras, updates that id's count in BadgeCountStore and applies a launcher badge through
 * ShortcutBadger. A cancel removes the notification and zeroes its count. A startup resets the
 * badge and clears the store. onCreate sets notificationManager and badgeStore, which every branch
 * relies on.
 */
package com.obvivex.uem.dt;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.leolin.shortcutbadger.ShortcutBadger;

public class NotificationService
        extends IntentService
{
    private NotificationManager notificationManager;




    public NotificationService()
    {
        super("NotificationService");
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void createChannel()
    {
        // The channel id is the package name, which is the same id passed to setChannelId. The
        // platform treats creating an existing channel again as an update, so calling this for
        // every notification is harmless.
        NotificationChannel defaultChannel = new NotificationChannel(getPackageName(),
                getString(R.string.new_message), NotificationManager.IMPORTANCE_DEFAULT);

        Uri defaultRingToneUri = RingtoneManager
                .getActualDefaultRingtoneUri(getApplicationContext(),
                        RingtoneManager.TYPE_NOTIFICATION);


        defaultChannel.setSound(defaultRingToneUri, Notification.AUDIO_ATTRIBUTES_DEFAULT);
        notificationManager.createNotificationChannel(defaultChannel);
    }

    private BadgeCountStore badgeStore;
    @Override
    public void onCreate()
    {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);


        badgeStore = BadgeCountStore.getInstance(getApplicationContext());

    }


    public static final String ACTION_RECEIVE_NOTIFICATION =
            "com.nq.mdm.broadcast.app.receive.notification";
    public static final String ACTION_CANCEL_NOTIFICATION =
            "com.nq.mdm.broadcast.app.cancel.notification";
    public static final String ACTION_APP_STARTUP = "com.nq.mdm.broadcast.app.startup";

    //从通知文本中解析消息数量
    private static final String WECHAT_BADGER_REGEX
            = "(?:^\\[([0-9]+)[\\u4e00-\\u9fa5]?]|^你收到([0-9]+)|You have received ([0-9]+)|^([0-9]+)件の新しいメッセージ)";

    @Override
    protected void onHandleIntent(Intent intent)
    {

        if (ACTION_RECEIVE_NOTIFICATION.equals(intent.getAction()))
        {
            Log.d("NotificationService", "receive notification");
            Bundle extras = intent.getExtras();
            if (null != extras)
            {
                // Tapping the notification opens MainActivity. Setting the package makes
                // getPackage() non-null there, which tells MainActivity to cancel all
                // notifications.
                Intent launchIntent = new Intent();
                launchIntent.setPackage(getPackageName());
                launchIntent.setClassName(getApplicationContext(),
                        getPackageName() + ".MainActivity");
                // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares a single
                // PendingIntent.
                PendingIntent pendingIntent = PendingIntent
                        .getActivity(getApplicationContext(), 0, launchIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT);


                Notification.Builder builder;
                builder = new Notification.Builder(getApplicationContext())
                        .setContentTitle(extras.getCharSequence("title"))
                        .setContentText(extras.getCharSequence("text"))
                        .setContentIntent(pendingIntent)
                        .setSmallIcon(R.mipmap.desktop_launch_icon);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    createChannel();
                    builder.setChannelId(getPackageName());
                }


                // A missing id defaults to 0, so all messages without an id share one notification
                // slot and one count.
                int notificationId = extras.getInt("id", 0);


                //计算角标

                //默认加一个
                int badgerCount = badgeStore.getBadgeCount(notificationId) + 1;

                //正则匹配角标的变化
                String message = extras.getCharSequence("text") + "";
                // Every alternative is a capturing group, and only the group that matched is
                // non-null. The last non-null group of the last match replaces the +1 guess. For
                // example, the text "[5]hi" sets the count to 5, whatever count was stored before.
                // Text that matches nothing keeps the stored count plus one.
                Pattern pattern = Pattern.compile(WECHAT_BADGER_REGEX);
                Matcher matcher = pattern.matcher(message);
                while (matcher.find())
                {
                    for (int i = 1; i <= matcher.groupCount(); i++)
                    {
                        Log.d("NotificationService", "match regex:" + matcher.group(i));
                        if (null != matcher.group(i))
                        {
                            badgerCount = Integer.valueOf(matcher.group(i));
                        }
                    }
                }

                //更新数据
                badgeStore.setBadgeCount(notificationId, badgerCount);

                //计算当前的角标
                int applyCount = badgeStore.getTotalCount();

                Log.d("NotificationService", "applyCount:" + applyCount);
                Notification notification = builder.build();

                //设置通知声音
                Uri defaultRingToneUri = RingtoneManager
                        .getActualDefaultRingtoneUri(getApplicationContext(),
                                RingtoneManager.TYPE_NOTIFICATION);
                // The sound is also set on the notification itself, so it applies where channels
                // do not.
                notification.sound = defaultRingToneUri;

                //单独处理小米
                if (Build.MANUFACTURER.equalsIgnoreCase("Xiaomi"))
                {
                    ShortcutBadger
                            .applyNotification(getApplicationContext(), notification, badgerCount);
                } else
                {
                    ShortcutBadger.applyCount(getApplicationContext(), applyCount);
                }

                notificationManager.notify(notificationId, notification);
            }
        } else if (ACTION_CANCEL_NOTIFICATION.equals(intent.getAction()))
        {
            Log.d("NotificationService", "cancel notification");
            Bundle extras = intent.getExtras();
            if (null != extras)
            {
                Log.d("NotificationService", "notificaitonId:" + extras.getInt
                        ("id"));
                // The count is set to 0 rather than removed, so the key stays and adds nothing to
                // the total.
                notificationManager.cancel(extras.getInt("id"));
                //更新数据
                badgeStore.setBadgeCount(extras.getInt("id"),0);
            }
        } else if (ACTION_APP_STARTUP.equals(intent.getAction()))
        {
            Log.d("NotificationService", "clearCount");

            //小米单独处理
            if (!Build.MANUFACTURER.equalsIgnoreCase("Xiaomi"))
            {
                ShortcutBadger.applyCount(getApplicationContext(), 0);
            }

            //清除角标
            badgeStore.clear();

        }
    }

    @Override
    public void onStart(Intent intent, int startId)
    {
        // Only delegates to IntentService, which queues the intent for onHandleIntent.
        super.onStart(intent, startId);
    }
}
