/*
 * Robolectric tests of the app shell as the Dart side sees it. Each test builds MainActivity
 * through DartSide, sends method calls on the app channel, and checks the replies along with the
 * activity's recorded starts, results and files. They cover application start with the analytics
 * SDK, handing shared text to Dart, returning evaluation data, the APK update path with its
 * install-permission round trip, and the crash log left by an uncaught exception. External storage
 * is mounted before every test because several of these paths live there.
 */
package com.jy.eval;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Environment;
import android.provider.Settings;

import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPIEmptyImplementation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AppShellTest {
    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void appStartRunsWholeAndMainActivityAnswersOnItsChannel() {
        DartSide dart = new DartSide();
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        // The analytics singleton must not be the SDK's SensorsDataAPIEmptyImplementation, meaning
        // application start initialised the SDK.
        assertFalse(SensorsDataAPI.sharedInstance() instanceof SensorsDataAPIEmptyImplementation);
        // With no shared text in the launch Intent, requestJyEval replies with null.
        DartSide.Reply reply = dart.call("requestJyEval", null);
        assertTrue(reply.replied);
        assertNull(reply.value);
    }

    @Test
    public void sharedTextIsHandedToFlutterOnce() {
        // Text under EXTRA_TEXT in the launch Intent is returned by the first requestJyEval and
        // null by the second, so it is handed over only once.
        Intent intent = new Intent("com.jy.flutter.test").putExtra(Intent.EXTRA_TEXT, "{\"claim\":1}");
        DartSide dart = new DartSide(Robolectric.buildActivity(MainActivity.class, intent).setup().get());
        assertEquals("{\"claim\":1}", dart.call("requestJyEval", null).value);
        assertNull(dart.call("requestJyEval", null).value);
    }

    @Test
    public void backEvalDataReturnsTheDataAndFinishes() {
        DartSide dart = new DartSide();
        // backEvalData replies true, sets RESULT_OK with the data under CLAIMEVAL_DATA, and also
        // starts an Intent with the back action that carries the same data before finishing.
        assertEquals(true, dart.call("backEvalData", DartSide.args("backData", "result-json")).value);
        assertEquals(Activity.RESULT_OK, shadowOf(dart.activity).getResultCode());
        assertEquals("result-json", shadowOf(dart.activity).getResultIntent().getStringExtra("CLAIMEVAL_DATA"));
        Intent back = shadowOf(dart.activity).getNextStartedActivity();
        assertEquals("com.jy.flutter.back", back.getAction());
        assertEquals("result-json", back.getStringExtra("CLAIMEVAL_DATA"));
        assertTrue(dart.activity.isFinishing());
    }

    @Test
    public void apkUpdateAsksInstallPermissionThenOpensTheApkThroughTheProvider() throws Exception {
        DartSide dart = new DartSide();
        // The APK path is fixed under jyds/elp on external storage.
        String path = (String) dart.call("getApkFilePath", null).value;
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath() + "/jyds/elp/elp.apk", path);
        File apk = new File(path);
        apk.getParentFile().mkdirs();
        // An empty file is placed at that path, and asking for the path again must delete it.
        new FileOutputStream(apk).close();
        dart.call("getApkFilePath", null);
        assertFalse("an old apk is deleted", apk.exists());

        new FileOutputStream(apk).close();
        // A fake installer activity that accepts ACTION_VIEW for the APK MIME type is registered,
        // so the view Intent can resolve.
        ComponentName installer = new ComponentName("com.android.packageinstaller", "InstallActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("application/vnd.android.package-archive");
        shadowOf(dart.activity.getPackageManager()).addActivityIfNotPresent(installer);
        shadowOf(dart.activity.getPackageManager()).addIntentFilterForActivity(installer, filter);

        dart.call("installApk", DartSide.args("filePath", path));
        // Without install permission, the call opens the unknown-sources settings screen for a
        // result; that start appears in both the for-result list and the plain started list.
        Intent ask = shadowOf(dart.activity).getNextStartedActivityForResult().intent;
        assertEquals(ask, shadowOf(dart.activity).getNextStartedActivity());
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ask.getAction());
        // Granting permission and then returning RESULT_OK makes the activity go on to open the
        // APK.
        shadowOf(dart.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(dart.activity).receiveResult(ask, Activity.RESULT_OK, null);

        Intent view = shadowOf(dart.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The file is exposed through the app's content provider under an external path root, not
        // as a file URI.
        assertEquals("content://com.jy.eval.provider/external/jyds/elp/elp.apk", view.getData().toString());
        assertEquals("application/vnd.android.package-archive", view.getType());

        // This time the request comes back cancelled, but permission has been granted by then and
        // the APK still opens, so the granted permission decides rather than the result code.
        shadowOf(dart.activity.getPackageManager()).setCanRequestPackageInstalls(false);
        dart.call("installApk", DartSide.args("filePath", path));
        ask = shadowOf(dart.activity).getNextStartedActivityForResult().intent;
        // Drops the same settings Intent from the plain started list, so the next read sees the
        // view Intent.
        shadowOf(dart.activity).getNextStartedActivity();
        shadowOf(dart.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(dart.activity).receiveResult(ask, Activity.RESULT_CANCELED, null);
        assertEquals("granted, then back", Intent.ACTION_VIEW, shadowOf(dart.activity).getNextStartedActivity().getAction());
    }

    @Test
    public void uncaughtExceptionLeavesItsLogInTheCacheDir() throws Exception {
        DartSide dart = new DartSide();
        // The crash log is expected in the directory that getCacheDir replies with.
        File crashDir = new File((String) dart.call("getCacheDir", null).value);
        // An exception thrown on a new thread goes to the default handler, which runs on that
        // thread; join therefore waits for the handler as well before the directory is read.
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("boom in worker");
        }, "worker");
        thread.start();
        thread.join();
        File[] logs = crashDir.listFiles();
        // Exactly one log file must exist, naming the thread and the exception class with its
        // message.
        assertEquals(1, logs.length);
        String log = new String(Files.readAllBytes(logs[0].toPath()), "UTF-8");
        assertTrue(log.contains("thread worker"));
        assertTrue(log.contains("IllegalStateException: boom in worker"));
    }
}
