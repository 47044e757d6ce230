package unnamed;

import com.zenvavel.app.EnterUtrActivity;

/**
 * Submits the UTR screen's amount and UTR in the background (BackgroundTask 1); the result comes
 * back through ActivityUpdateTask 4.
 */
public final class UtrController {
    public final EnterUtrActivity activity;
    public String utr = "";

    public UtrController(EnterUtrActivity activity) {
        this.activity = activity;
    }

    public final void submit(String utr) {
        this.utr = utr;
        activity.setLoading(true);
        activity.executor.execute(new BackgroundTask(1, this));
    }
}
