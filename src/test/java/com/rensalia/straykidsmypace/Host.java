/*
 * Stands in for the Android system in Robolectric tests of the app's screens. The constructor
 * fixes every media source at one minute and wires bindService for AudioService to the binder of a
 * real instance; launch builds an activity, and settle repeats draining the main looper,
 * IntentService loopers and started-service intents, then waits for queued AsyncTasks. One map of
 * service controllers keyed by class is shared by service, start and finishIntentServices, so each
 * class keeps one instance until an IntentService stops itself. screenshot and texts inspect a
 * launched window; ManagedDialogs shadows Activity's managed-dialog calls.
 */
package com.rensalia.straykidsmypace;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The Android host's part, under Robolectric: launches a screen, hands each service intent the
 * app starts to the real service (its onStartCommand, and an IntentService's work run on its own
 * thread), connects bindService to the real AudioService's onBind binder, and gives the media
 * player media info for any data source, as a device's decoder would.
 */
public final class Host {
    /**
     * Length in milliseconds that every data source reports, so a track lasts one minute of fake
     * clock time.
     */
    public static final int TRACK_MS = 60000;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class: service fills it on first use, start reuses it for every
     * intent, and finishIntentServices drops an entry once its IntentService stops itself, so the
     * next intent creates a fresh instance.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Shared by all services and raised before each use, so start ids begin at 1 and never repeat.
     */
    private int startId;

    public Host() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        Intent bind = new Intent("com.rensalia.straykidsmypace.audio.action.START", null, app, AudioService.class);
        // The bind goes to the same instance that start intents reach, so a bound activity and its
        // started commands share one AudioService; it is registered here, before any activity can
        // bind.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class, bind).onBind(bind));
    }

    /** Creates, starts, resumes and shows the activity, then runs what it set going. */
    public <A extends Activity> ActivityController<A> launch(Class<A> activityClass, Intent intent) {
        // setup runs create, start, post-create, resume and visible; settle then handles the
        // services and tasks those callbacks set going.
        ActivityController<A> controller = Robolectric.buildActivity(activityClass, intent).setup();
        settle();
        return controller;
    }

    /** The running instance of a service, created on first use as Android would. */
    @SuppressWarnings("unchecked")
    public <S extends Service> S service(Class<S> serviceClass, Intent intent) {
        ServiceController<? extends Service> controller = services.get(serviceClass);
        if (controller == null) {
            // Only create runs here; onStartCommand comes from start and onBind from the
            // constructor.
            controller = Robolectric.buildService(serviceClass, intent).create();
            services.put(serviceClass, controller);
        }
        return (S) controller.get();
    }

    /** Delivers started services, AsyncTasks and main-thread work until nothing is left to do. */
    public void settle() {
        // Each pass drains the main looper, lets IntentServices finish and post their results,
        // drains again, then starts the services queued meanwhile; the loop ends on the first pass
        // that started none.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            finishIntentServices();
            shadowOf(Looper.getMainLooper()).idle();
        } while (start());
        // AsyncTasks run one at a time: once one queued now has run, those before it have too.
        try {
            // get blocks until the empty task has run; a timeout or failure is rethrown unchecked
            // so the test fails instead of hanging.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... none) {
                    return null;
                }
            }.execute().get(20, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // Finished tasks post onPostExecute to the main looper, so it is idled once more to
        // deliver those results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Hands each service the app started its intent; an IntentService's work runs meanwhile on its
     * own thread, as on a device, until settle() waits for it. False when there was none.
     */
    public boolean start() {
        boolean started = false;
        // getNextStartedService removes and returns the next queued intent, so the loop drains the
        // queue; the update clause sets started after each intent handled.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; started = true) {
            try {
                // The intent's component class picks the entry in the services map, creating the
                // service on its first intent.
                service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent)
                        .onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return started;
    }

    /** Waits for the IntentServices' work, then ends those that stopped themselves, as Android would. */
    private void finishIntentServices() {
        for (Iterator<ServiceController<? extends Service>> i = services.values().iterator(); i.hasNext(); ) {
            ServiceController<? extends Service> controller = i.next();
            if (controller.get() instanceof IntentService) {
                // Idling the IntentService's own looper waits until it has handled every intent
                // queued on it.
                shadowOf(serviceLooper((IntentService) controller.get())).idle();
                // IntentService stops itself once it has handled its last start id, so a service
                // with no work left is destroyed and removed from the map.
                if (shadowOf(controller.get()).isStoppedBySelf()) {
                    controller.destroy();
                    i.remove();
                }
            }
        }
    }

    private static Looper serviceLooper(IntentService service) {
        try {
            // IntentService keeps its looper in a private field, so it is read by reflection; a
            // missing field becomes an IllegalStateException.
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            return (Looper) field.get(service);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static void screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so the activity must have been laid out
        // first; a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The texts that the shown views hold, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A view that is not VISIBLE ends the walk for its whole subtree; INVISIBLE and GONE count
        // the same.
        if (view.getVisibility() != View.VISIBLE) return texts;
        // Empty texts are left out, so a blank label adds no entry.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Each child's whole subtree is collected before the next child's, so the list
                // follows child order depth first.
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /**
     * Android's managed dialogs: Robolectric's ShadowActivity prepares a dialog only when it creates
     * it and keeps its dialogs out of the saved state; this lets Activity's own code run, which
     * prepares the dialog on every showDialog and restores it after a rotation, as a device does.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @RealObject
        private Activity activity;

        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            // The reflector's @Direct call reaches Activity's real showDialog past this shadow, so
            // Activity's own managed-dialog records are used instead of ShadowActivity's.
            return reflector(Real.class, activity).showDialog(id, args);
        }

        @Implementation
        @Override
        protected void dismissDialog(int id) {
            // Dismiss and remove also reach the real code, so they act on the same records that
            // showDialog filled.
            reflector(Real.class, activity).dismissDialog(id);
        }

        @Implementation
        @Override
        protected void removeDialog(int id) {
            reflector(Real.class, activity).removeDialog(id);
        }

        @ForType(Activity.class)
        interface Real {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void dismissDialog(int id);

            @Direct
            void removeDialog(int id);
        }
    }
}
