/*
 * Drives the Android side of the app inside Robolectric tests. Services are created once per Host
 * and cached by class name. Bind intents are answered with the services' binders. Started-service
 * intents are pulled from the shadow application and fed to onStartCommand until none are left.
 * Each start also idles the main looper and the private looper of an IntentService, so the work
 * and the broadcasts it sends land before the test asserts. Static helpers lay out the list screen
 * to reach its rows and context menus, and start the content server once, shared across test
 * classes through its fixed port.
 */
package com.peldarex.laguanak;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does for the tests what Android does for the app: creates the services the app starts or
 * binds, hands them their intents, runs the main looper and gives the media player media info.
 * The content stand-in of stubs/ is started as the README says.
 */
final class Host {
    static final int PORT = 8790;
    /**
     * Held only for the shutdown hook; it stays null when something was already listening on the
     * port.
     */
    private static Process contentServer;

    /**
     * Keyed by class name, so bindable, service and startCommand all reach the same instance for a
     * type until destroyAll clears it.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Pre-incremented before each onStartCommand, so the first start gets id 1.
     */
    private int startId;

    Host() {
        // Every data source reports a 180000 ms (3:00) duration with no preparation delay, so a
        // track prepares at once and completes after 180 s of idled looper time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Makes a service answer the app's bind intent (its action) with its binder, as Android would. */
    <T extends Service> T bindable(Class<T> type, String action) {
        // Created and cached first, so later service(type) and startCommand calls reach the
        // instance whose binder is registered here.
        T service = service(type);
        Intent intent = new Intent(action, null, app(), type);
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app(), type), service.onBind(intent));
        return service;
    }

    /** Binds the player and the cache service the way the list screen asks for them. */
    void bindAppServices() {
        bindable(AudioService.class, "com.peldarex.laguanak.audio.action.START");
        bindable(AudioCacheService.class, "com.peldarex.laguanak.AudioCache.action.START");
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        if (controller == null) {
            // create() runs onCreate once; later calls reuse the instance, so service state
            // persists across starts within one test.
            controller = Robolectric.buildService(type).create();
            services.put(type.getName(), controller);
        }
        return (T) controller.get();
    }

    /** Delivers every intent the app has started, and what those lead to, until all is quiet. */
    void run() throws Exception {
        // Capped at 200 rounds so that a chain of starts always ends. Each round idles the main
        // looper first, so intents posted from handlers are started before the queue is read.
        for (int round = 0; round < 200; round++) {
            ShadowLooper.idleMainLooper();
            Intent intent = shadowOf(app()).getNextStartedService();
            if (intent == null) {
                return;
            }
            startCommand(intent);
        }
    }

    /** Hands one intent to its service; an IntentService's work is done before this returns. */
    void startCommand(Intent intent) throws Exception {
        // The class comes from the explicit component; an intent without one has no component to
        // read here, so only explicit starts can be delivered.
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        Service service = service(type);
        service.onStartCommand(intent, 0, ++startId);
        // An IntentService works on its own looper thread: wait until it is idle again
        waitIdle(service);
        // Idled again so results the worker posted back, such as broadcasts, reach their receivers
        // before this returns.
        ShadowLooper.idleMainLooper();
    }

    private static void waitIdle(Service service) throws Exception {
        // Walks up the superclass chain to find IntentService; a plain Service has no worker
        // looper and is left as it is.
        for (Class<?> c = service.getClass(); c != Object.class; c = c.getSuperclass()) {
            if (c.getName().equals("android.app.IntentService")) {
                // The looper field is private, so it is read by reflection; idling it runs every
                // queued onHandleIntent.
                java.lang.reflect.Field f = c.getDeclaredField("mServiceLooper");
                f.setAccessible(true);
                android.os.Looper looper = (android.os.Looper) f.get(service);
                shadowOf(looper).idle();
                return;
            }
        }
    }

    /** The list screen's row at position, laid out as the window would lay it out. */
    static View row(Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Measuring and laying out at 480 by 2000 px makes the RecyclerView bind holders for the
        // visible rows; without that, findViewHolderForAdapterPosition finds no holder.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The entry of a group in a row's context menu, built as the window builds it on a long press; null when absent. */
    static MenuItem menuItem(Activity activity, int position, int group) {
        // The row's own context-menu creation fills this builder; the first item whose group
        // matches is returned.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(activity, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** Ends the app's services as Android would on exit. */
    void destroyAll() {
        for (ServiceController<? extends Service> c : services.values()) {
            c.destroy();
        }
        services.clear();
    }

    /** Starts the content stand-in of stubs/ unless something already listens on its port. */
    static synchronized void startContentServer() throws Exception {
        // Another test class or JVM may already run the server on this port, and a second server
        // could not bind it.
        if (listening()) {
            return;
        }
        // stderr is merged into stdout, and both go to target/content-server.log.
        contentServer = new ProcessBuilder("python3", "stubs/content/server.py", "--port", String.valueOf(PORT),
                "--dir", "stubs/content/www").redirectErrorStream(true).redirectOutput(new File("target/content-server.log")).start();
        // Ends the process this JVM started when the JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(contentServer::destroy));
        // Polls up to 100 times at 100 ms, about 10 s, for the port to accept a connection, then
        // returns either way.
        for (int i = 0; i < 100 && !listening(); i++) {
            TimeUnit.MILLISECONDS.sleep(100);
        }
    }

    private static boolean listening() {
        // A successful TCP connect counts as listening; any exception, such as a refused
        // connection, counts as not listening.
        try (Socket s = new Socket("127.0.0.1", PORT)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
