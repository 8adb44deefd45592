/*
 * Acts as a pass-through screen. It goes full screen, clears notifications when started with an
 * explicit package, passes a fixed package name to an external activity found by action, and then
 * finishes.
 */
package com.obvivex.uem.dt;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;
import android.widget.Toast;

public class MainActivity extends AppCompatActivity
{
    private void launchApp(String packageName)
    {
        try
        {
            // The intent is resolved by its action alone, and the extra names the package that the
            // receiving activity is asked to start.
            Intent intent = new Intent();
            intent.setAction("com.obvivex.emmsdk.UemAppLauncherActivity");
            intent.putExtra("uem_app_launcher_activity_pkg", packageName);
            startActivity(intent);
        }
        catch (Exception e)
        {
            // When no activity handles the action, startActivity throws; the error is logged and a
            // short toast is shown instead.
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "应用启动失败", Toast.LENGTH_SHORT).show();
        }
        // The activity finishes whether or not the launch succeeded.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Notification taps coming from NotificationService set the package on their intent, so
        // opening the app from one clears all of its notifications; a plain launcher start leaves
        // them.
        if (getIntent().getPackage() != null)
        {
            NotificationManager nm = (NotificationManager) getSystemService(
                    Context.NOTIFICATION_SERVICE);
            nm.cancelAll();
        }

        String packageName = "com.alibaba.android.rimet";

        //直接启动对应的应用
        launchApp(packageName);
    }
}
