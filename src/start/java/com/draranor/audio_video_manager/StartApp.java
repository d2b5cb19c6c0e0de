/*
 * The start launcher: Robolectric plays the Android host. It gives the device an id and mounted
 * storage, grants the storage permission, registers the media store (filled from -Dmedia=FOLDER, if given) and the
 * image loader's provider, starts the promo-server stand-in (its file is target/promo-server.json,
 * or -Dpromo=FILE) and points the app at it, runs the services the app starts, starts the app's launcher activity
 * as the launcher intent would, follows each screen it opens (stopping the one it leaves) and saves a PNG of every screen it
 * reaches under target/screens/. -Dtaps=a,b,... taps views by their id name, or else by the text
 * they show (an underscore for a space), in a dialog when one shows (button1 is its positive
 * button), one after another, each waiting up to 20 s for its view to show.
 * Run with: mvn -q test -Dtest=StartApp [-Dmedia=/folder/with/media] [-Dtaps=ids] [-Dpromo=FILE]
 */
package com.draranor.audio_video_manager;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;

import com.android.providers.media.MediaStoreProvider;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import promoserver.PromoServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w411dp-h891dp")
public class StartApp {
    private final File screens = new File("target/screens");
    private int step;
    private final java.util.Map<Activity, ActivityController<? extends Activity>> controllers = new java.util.HashMap<>();

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        Robolectric.setupContentProvider(PicassoProvider.class, app.getPackageName() + ".com.squareup.picasso");
        PromoServer promo = new PromoServer(new File(System.getProperty("promo", "target/promo-server.json")).getAbsoluteFile());
        System.setProperty("promolab.api", promo.getApiUrl());
        if (System.getProperty("media") != null) MediaStoreProvider.scan(app, new File(System.getProperty("media")));
        screens.mkdirs();
        for (File old : screens.listFiles()) old.delete();

        Activity screen = follow(open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())));
        String taps = System.getProperty("taps", "");
        for (String name : taps.isEmpty() ? new String[0] : taps.split(",")) {
            int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
            if (id == 0) id = app.getResources().getIdentifier(name, "id", "android");
            View view = null;
            for (int wait = 0; view == null && wait < 10; wait++) {
                if (wait > 0) settle();
                Dialog dialog = ShadowDialog.getLatestDialog();
                View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : screen.getWindow().getDecorView();
                view = root.findViewById(id);
                if (view == null) view = byText(root, name.replace('_', ' '));
            }
            if (view == null) throw new IllegalStateException("No view " + name + " on " + screen.getClass().getSimpleName());
            view.performClick();
            settle();
            save(screen, "tap-" + name);
            screen = follow(screen);
        }
    }

    /**
     * The first clickable view that shows the text or holds a view that does (a tab, a list row).
     */
    private static View byText(View root, String text) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            for (View at = view; at != null; at = at.getParent() instanceof View ? (View) at.getParent() : null) {
                if (at.isClickable()) return at;
            }
        }
        return null;
    }

    /**
     * The screen that the given one opened, if any, else the given one.
     */
    private Activity follow(Activity screen) throws Exception {
        for (Intent next; (next = shadowOf(screen).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null) controllers.get(screen).pause().stop();
            Activity opened = open(next);
            if (opened != null) screen = opened;
        }
        return screen;
    }

    private Activity open(Intent intent) throws Exception {
        if (intent.getComponent() == null) {
            System.out.println("intent for another app: " + intent);
            return null;
        }
        Class<?> screen = Class.forName(intent.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        ActivityController<? extends Activity> controller = Robolectric.buildActivity((Class<? extends Activity>) screen, intent).setup();
        Activity activity = controller.get();
        controllers.put(activity, controller);
        settle();
        save(activity, screen.getSimpleName());
        return activity;
    }

    /**
     * Lets the screen and its background work (ffmpeg runs) go on for a while.
     */
    private void settle() throws Exception {
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
            for (Intent service; (service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                @SuppressWarnings("unchecked")
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(service.getComponent().getClassName());
                Robolectric.buildService(type, service).create().startCommand(0, 1);
            }
        }
    }

    private void save(Activity activity, String name) throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File(screens, String.format("%02d-%s.png", ++step, name));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen " + file.getName() + ": " + activity.getClass().getName());
    }
}
