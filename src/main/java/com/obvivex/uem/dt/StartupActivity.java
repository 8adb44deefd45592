/*
 * Finishes as soon as it is created, showing nothing and doing no work.
 */
package com.obvivex.uem.dt;

import android.app.Activity;
import android.os.Bundle;

public class StartupActivity extends Activity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        finish();
    }
}
