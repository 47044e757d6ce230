package unnamed;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.zenvavel.app.MainActivity;

public final class JsValueCallback implements ValueCallback {
    public final MainActivity activity;
    public final int mode;
    public final WebView webView;

    public JsValueCallback(MainActivity mainActivity, WebView webView, int i) {
        this.activity = mainActivity;
        this.mode = i;
        this.webView = webView;
    }

    @Override
    public final void onReceiveValue(Object obj) {
        // Forwards the script result, cast to String, together with the mode and view given at
        // construction.
        MainActivity.onKogPollResult(this.activity, this.mode, this.webView, (String) obj);
    }
}
