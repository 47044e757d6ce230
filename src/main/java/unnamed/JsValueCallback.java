/*
 * Receives the string result of evaluated JavaScript and passes it to
 * MainActivity.onLoginPollResult, together with the activity, the mode number and the WebView
 * fixed at construction.
 */
package unnamed;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.zenvavel.app.MainActivity;

public final class JsValueCallback implements ValueCallback<String> {
    public final MainActivity activity;
    public final int mode;
    public final WebView webView;

    public JsValueCallback(MainActivity activity, WebView webView, int mode) {
        this.activity = activity;
        this.mode = mode;
        this.webView = webView;
    }

    @Override
    public final void onReceiveValue(String value) {
        // Forwards the script result together with the mode and view given at
        // construction.
        MainActivity.onLoginPollResult(this.activity, this.mode, this.webView, value);
    }
}
