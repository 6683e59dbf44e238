package com.dalnolia.app.dao;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.MediaStore;

import com.dalnolia.AppStart;
import com.dalnolia.BehindLicense;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.common.CacheStore;
import com.dalnolia.app.tasks.SyncDataTask;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.FileOutputStream;

import stubs.backoffice.BackOffice;

import static org.robolectric.Shadows.shadowOf;

/** Survey tests begin behind the license, with the back office's rows synced and Anna logged in. */
public final class SurveySetup {
    private SurveySetup() { }

    public static BackOffice begin() throws Exception {
        BackOffice bo = BehindLicense.begin();
        BehindLicense.startUp();
        SyncDataTask.executeTask();
        long end = System.currentTimeMillis() + 60000;
        do {
            settle(100);
        } while (CacheStore.getWeak(SyncDataTask.class.getName(), null) != null && System.currentTimeMillis() < end);
        AppPreferences.setLoggedInUserId(1);
        return bo;
    }

    /** Lets posted work of the main looper run. */
    public static void settle(long millis) throws InterruptedException {
        AppStart.settle(millis);
    }

    /** Stores the chosen possible answer (with its text, if any) as the survey screens do. */
    public static void choose(long resultId, int answer, String text) {
        SurveyResultOp.RowData row = SurveyResultOp.getRow(resultId);
        InfoReqOp.AnswerData option = row.getOriginalInfoReqData().getPossibleAnswers().get(answer);
        InfoReqOp.AnswerUserData given = new InfoReqOp.AnswerUserData();
        given.setOriginalText(option.getText());
        given.setOriginalExtKey(option.getExtKey());
        if (text != null) given.setUserData(new String[] { text });
        InfoReqOp.AnswerGiven answerGiven = new InfoReqOp.AnswerGiven(1);
        answerGiven.putAnswer(0, given);
        row.setInformationProvided(answerGiven.toXmlString(row.getOriginalInfoReqData().getQType()));
        if (!row.saveData(true)) throw new AssertionError("not saved");
    }

    /** A camera app, and external storage holding the app's public folders, as on a device. */
    public static void installCamera() throws Exception {
        // FileProvider keeps the roots of an earlier test's storage
        java.lang.reflect.Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory("Simon").getParentFile().toPath());
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = camera.activityInfo.name = "camera";
        pm.addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    /** The camera that the screen started writes a picture to the file the app named, and returns. */
    public static void takePicture(Activity screen) throws Exception {
        Intent capture = shadowOf(screen).getNextStartedActivityForResult().intent;
        if (!MediaStore.ACTION_IMAGE_CAPTURE.equals(capture.getAction())) throw new AssertionError(capture);
        try (FileOutputStream out = new FileOutputStream((String) CacheStore.get("com.dalnolia.simon.gui.activities.SurveyAnswerPictureListFragment.MediaFile"))) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, new Intent());
    }
}
