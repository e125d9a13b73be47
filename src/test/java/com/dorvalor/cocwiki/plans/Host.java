package com.dorvalor.cocwiki.plans;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.soloader.SoLoader;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Callable;

import plansite.PlansServer;

/**
 * Does what the device does before the app runs, where Robolectric, the host here, does not: no
 * native libraries can load on a JVM, so SoLoader is put in test mode before PlansApplication
 * starts, and Fresco then decodes with the platform's decoders.
 */
final class Host {
    /** The plans website stand-in, started afresh from its seed for each launch. */
    static PlansServer server;

    private Host() {
    }

    /** Starts the website stand-in and the app, and launches MainActivity, as the launcher does. */
    static ActivityController<MainActivity> launch() throws IOException {
        prepare();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Starts the website stand-in and the app, without an activity. */
    static Application prepare() throws IOException {
        if (server != null) server.stop();
        server = new PlansServer().start();
        SoLoader.setInTestMode();
        Application app = RuntimeEnvironment.getApplication();
        Fresco.shutDown();
        Fresco.initialize(app, ImagePipelineConfig.newBuilder(app).experiment().setNativeCodeDisabled(true).build());
        return app;
    }

    /** Runs the main looper at least once, and until the condition holds, for at most ten seconds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        do {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        } while (!condition.call());
    }

    /** Gives background work a moment, then runs what it posted to the main looper. */
    static void settle() throws InterruptedException {
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }
}
