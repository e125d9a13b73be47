/*
 * Initializes Fresco at process start, so later drawee controller builders find it ready.
 */
package com.dorvalor.cocwiki.plans;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;

public class PlansApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Fresco.initialize(this);
    }
}
