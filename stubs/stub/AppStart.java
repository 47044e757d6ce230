/*
 * Stand-in for a device, run by the README's start command (not one of the tests): starts the
 * stand-in server (StubServer) with the config URL setting pointed at it, launches the launcher
 * activity that the manifest names under Robolectric, and prints what the first screen shows, and
 * the screen it opens by itself, if any.
 */
package stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        System.out.println("Stand-in server: " + StubServer.start().url);
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = show(launch);
        WebView webView = find(activity.getWindow().getDecorView(), WebView.class);
        Intent next = null;
        for (int i = 0; i < 300 && next == null && ShadowToast.getLatestToast() == null
                && (webView == null || shadowOf(webView).getLastLoadedUrl() == null); i++) {
            Thread.sleep(50);
            // Robolectric's main looper is paused, so posted main-thread work runs only when
            // idle() is called here, unlike a device, where the looper runs it by itself.
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(activity).getNextStartedActivity();
        }
        print(activity.getWindow().getDecorView(), "  ");
        if (ShadowToast.getLatestToast() != null) System.out.println("  Message: " + ShadowToast.getTextOfLatestToast());
        if (next != null) show(next);
    }

    private static Activity show(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        System.out.println("Screen: " + screen.getSimpleName() + " (" + activity.getTitle() + ")");
        if (intent.getCategories() == null) print(activity.getWindow().getDecorView(), "  ");
        return activity;
    }

    /** Prints the shown texts, hints and web pages under view. */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        // Robolectric's shadow WebView only records the URL passed to it and fetches nothing,
        // unlike a device, so this prints the address, not the page.
        if (view instanceof WebView && shadowOf((WebView) view).getLastLoadedUrl() != null) {
            System.out.println(indent + "Web page: " + shadowOf((WebView) view).getLastLoadedUrl());
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? "\"" + text.getText() + "\"" : "[" + text.getHint() + "]";
            if (!shown.equals("[null]")) System.out.println(indent + view.getClass().getSimpleName() + " " + shown);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent);
        }
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }
}
