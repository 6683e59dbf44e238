package com.dalnolia;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.dalnolia.app.common.SimonJsBridge;
import com.dalnolia.app.gui.activities.StartAppActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

import stubs.backoffice.BackOffice;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: the app as Android runs it (Application AppContext, then the
 * manifest's launcher, or -Dstart.activity=CLASS with -Dstart.extras=k=v,...), following each
 * activity it starts, and a PNG of every screen shown under target/screens/.
 * -Dstart.key=KEY types a license key on the sign-up page.
 * -Dstart.backoffice=true points the app at the stand-in back office (stubs/backoffice);
 * -Dstart.licensed=true also stores license data naming it and runs the start-up task, for a try
 * behind the license check.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    private int shot;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BackOffice bo = null;
        if (Boolean.getBoolean("start.licensed")) {
            bo = BehindLicense.begin();
            BehindLicense.startUp();
        } else if (Boolean.getBoolean("start.backoffice")) {
            bo = BackOffice.start(0);
            BehindLicense.oneExternalStorage();
            bo.writeConfigFile(Environment.getExternalStorageDirectory());
        }
        String name = System.getProperty("start.activity");
        Intent intent = name == null || name.isEmpty()
                ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent().setClassName(app, name);
        for (String kv : System.getProperty("start.extras", "").split(",")) {
            if (kv.contains("=")) intent.putExtra(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
        }
        // the screens the app has open, newest first: a finished one hands back to the one below
        Deque<ActivityController<? extends Activity>> open = new ArrayDeque<>();
        for (int hop = 0; hop < 10; hop++) {
            Activity activity;
            if (intent != null) {
                if (!open.isEmpty()) open.peek().pause();
                Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                open.push(Robolectric.buildActivity(cls, intent).setup());
                activity = open.peek().get();
                grantAsked(activity);
                settle(3000);
                if (activity instanceof StartAppActivity && System.getProperty("start.key") != null) {
                    save(activity.getWindow().getDecorView(), cls.getSimpleName());
                    typeKey((StartAppActivity) activity, System.getProperty("start.key"));
                }
            } else if (open.size() > 1 && open.peek().get().isFinishing()) {
                open.pop();
                activity = open.peek().resume().get();
                settle(5000);
            } else {
                break;
            }
            String screen = activity.getClass().getSimpleName();
            save(activity.getWindow().getDecorView(), screen);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) save(dialog.getWindow().getDecorView(), screen + "-dialog");
            if (activity.isFinishing()) System.out.println("closed: " + screen);
            intent = shadowOf(app).getNextStartedActivity();
            if (intent != null && intent.getComponent() == null) intent = null;
        }
        if (bo != null) {
            for (BackOffice.Received r : bo.getReceived()) System.out.println("back office received: " + r.channel + " " + r.type);
            bo.stop();
        }
    }

    /** The user grants what the screen asks for, as on the system's permission dialog. */
    static void grantAsked(Activity activity) {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        if (asked == null) return;
        shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
        int[] granted = new int[asked.requestedPermissions.length];
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
    }

    /** The sign-up page posts the typed key through its JavaScript bridge (Robolectric's WebView runs no script). */
    static void typeKey(StartAppActivity activity, String key) throws Exception {
        Field bridge = StartAppActivity.class.getDeclaredField("mSimonBridge");
        bridge.setAccessible(true);
        ((SimonJsBridge) bridge.get(activity)).postMessage("{\"eventSource\":\"Simon.Signup\",\"eventData\":{\"LicenseKey\":\"" + key + "\"}}");
        settle(5000);
    }

    /** Lets posted work and async tasks of the app finish. */
    public static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            // delayed messages fall due on the looper's clock as time passes
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
    }

    private void save(View view, String name) throws Exception {
        int w = view.getWidth() > 0 ? view.getWidth() : 480, h = view.getHeight() > 0 ? view.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, String.format("%02d-%s.png", ++shot, name));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + file);
    }
}
