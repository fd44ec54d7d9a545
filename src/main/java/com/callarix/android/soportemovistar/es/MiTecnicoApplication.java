/*
 * Process-wide application object that logs startup and then initializes the shared test manager
 * once per process.
 */
package com.callarix.android.soportemovistar.es;

import android.app.Application;

import com.backelite.bkdroid.util.BkLog;
import com.callarix.android.soportemovistar.es.managers.TestManager;

public class MiTecnicoApplication extends Application {
    private static final String TAG = "MiTecnicoApplication";

    @Override
    public void onCreate() {
        super.onCreate();
        BkLog.d(TAG, "--------------------- MiTecnico APP STARTED ----------------------");
        // Runs after super.onCreate, so the singleton receives a fully created application
        // context.
        TestManager.getInstance().init(this);
    }
}
