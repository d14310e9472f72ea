package com.calrotor.extremevibrator;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import org.robolectric.RuntimeEnvironment;

import com.android.billingclient.api.BillingClient;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The host's part, as Android does it on a tap of the launcher icon: the manifest's content
 * providers are created first (FirebaseInitProvider starts FirebaseApp), then Dashboard is
 * launched and the main looper runs. The stand-ins start empty.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {
    @Before
    @SuppressWarnings("unchecked")
    public void createProviders() throws Exception {
        // Both keep static state, which is cleared so no purchase, product or app carries over
        // between tests.
        BillingClient.reset();
        FirebaseApp.clearInstancesForTest();
        Context app = RuntimeEnvironment.getApplication();
        // Every provider in the manifest is created before any activity, as the platform does at
        // process start.
        for (ProviderInfo provider : app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.setupContentProvider((Class<ContentProvider>) Class.forName(provider.name), provider.authority);
        }
    }

    static ActivityController<Dashboard> launch() {
        // setup runs create, start, postCreate, resume and visible. idle then runs the work they
        // posted.
        ActivityController<Dashboard> controller = Robolectric.buildActivity(Dashboard.class).setup();
        idle();
        return controller;
    }

    /** Sets values on the config server, then lets the app fetch and activate them, as an earlier start would have. */
    static void serverConfig(String... keysAndValues) {
        // Arguments are key, value pairs. An odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            FirebaseRemoteConfig.getInstance().setServerValue(keysAndValues[i], keysAndValues[i + 1]);
        }
        // The idle that follows lets the asynchronous fetch and activate finish before the caller
        // goes on.
        new FirebaseRemoteConfigRepository().init(RuntimeEnvironment.getApplication());
        idle();
    }

    /** A web server on this machine that answers one path with a file's bytes. */
    static HttpServer serveFile(String path, String file) throws IOException {
        byte[] body = Files.readAllBytes(Paths.get(file));
        // Port 0 lets the system pick a free port. Callers read it back from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, exchange -> {
            // The length is known up front, so the response is sent with a fixed Content-Length.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    static void idle() {
        // Runs every task queued on the main looper that is due now.
        shadowOf(getMainLooper()).idle();
    }
}
