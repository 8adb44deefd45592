/*
 * Keeps one unread count for each notification id in a private preferences file named
 * "badgeCount", under the key "badgeCount_" plus the id, and sums these counts for the launcher
 * badge. getInstance returns one shared instance and rebinds prefs and editor to the given context
 * on every call. It must therefore be called before any other method. Until it is, reads return 0
 * or null and writes are silently dropped.
 */
package com.obvivex.uem.dt;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BadgeCountStore
{
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    private static BadgeCountStore sInstance;
    private static final Object sLock = new Object();

    public static BadgeCountStore getInstance(Context context)
    {
        if(sInstance==null)
        {
            synchronized (sLock)
            {
                sInstance = new BadgeCountStore();
            }
        }

        sInstance.prefs = context.getSharedPreferences("badgeCount",Context.MODE_PRIVATE);
        sInstance.editor = sInstance.prefs.edit();
        return sInstance;
    }

    /**
     * Returns every key in the file, or null when getInstance has not yet bound prefs.
     */
    private synchronized List<String> getKeys()
    {
        if(null==prefs)
        {
            return null;
        }
        List<String> keys = new ArrayList<>();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet())
        {
            keys.add(entry.getKey());
        }
        return keys;
    }

    public int getBadgeCount(int notificationId)
    {
        if(null==prefs)
        {
            return 0;
        }
        // An id that was never stored reads as 0.
        return prefs.getInt("badgeCount_"+notificationId ,0);
    }

    public void clear()
    {
        List<String> keys = getKeys();
        if(editor!=null&&null!=keys)
        {
            for(String key:getKeys())
            {
                // Only keys with the store's prefix are removed, and commit writes them to disk
                // synchronously before returning.
                if(key.startsWith("badgeCount"))
                {
                    editor.remove(key);
                }
            }

            editor.commit();
        }
    }

    public void setBadgeCount(int notificationId,int count)
    {
        if(null==editor)
        {
            return;
        }
        editor.putInt("badgeCount_" + notificationId,count);
        editor.commit();
    }

    public int getTotalCount()
    {
        List<String> keys = getKeys();
        int count = 0;
        if(null!=prefs&&null!=keys)
        {
            for(String key : keys)
            {
                // Every key in the file is summed, so each entry must hold an int; setBadgeCount
                // only ever writes ints. For example, counts 2 and 3 under two ids give 5.
                count += prefs.getInt(key,0);
            }
        }
        return count;
    }

}
