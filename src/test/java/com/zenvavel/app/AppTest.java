package com.zenvavel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.StubServer;
import unnamed.BackgroundTask;

/** The app against the stand-in server (seeded anew for each test), under Robolectric. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected StubServer stub;

    @Before
    public void startStub() throws Exception {
        stub = StubServer.start();
    }

    /** Runs the main looper until done holds, while the background work goes on (10 s at most). */
    protected static void await(BooleanSupplier done) {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(done.getAsBoolean());
    }

    /** Logs the seeded user in, so CookieManager holds the session for the site. */
    protected void logIn() {
        BackgroundTask.request(stub.url + "/api/login.php", "application/x-www-form-urlencoded",
                "mobile=9000000001&password=demo123".getBytes(StandardCharsets.UTF_8));
    }

    /** Starts the launcher activity that the manifest names. */
    protected static MainActivity launch() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    /** The next screen that activity opened, taken from the list of opened screens. */
    protected static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    protected <T extends Activity> T open(Class<T> screen, Intent intent) {
        if (!intent.hasExtra("extra_site_url")) intent.putExtra("extra_site_url", stub.url);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The message of the result dialog, once it shows. */
    protected static String dialogMessage() {
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** OK on the result dialog. */
    protected static void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.reset();
    }

    protected static Intent intent(Class<?> screen) {
        return new Intent(RuntimeEnvironment.getApplication(), screen);
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }
}
