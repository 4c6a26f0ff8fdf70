/*
 * Replaces LitePal: the application base class. It keeps the application context, in which
 * org.litepal.crud.DataSupport opens its database.
 */
package org.litepal;

import android.app.Application;
import android.content.Context;

public class LitePalApplication extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    /** 当前应用的Context */
    public static Context getContext() {
        return context;
    }
}
