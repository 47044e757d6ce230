package unnamed;

import android.view.View;

import com.zenvavel.app.WithdrawActivity;

/**
 * Runs when a withdraw screen image loads or fails: 0 shows the closed image, 1 hides it, 2 hides
 * the banner.
 */
public final class WithdrawCallback implements Runnable {
    public final WithdrawActivity activity;
    public final int action;

    public WithdrawCallback(WithdrawActivity activity, int action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public void run() {
        if (action == 2) {
            activity.bannerImage.setVisibility(View.GONE);
        } else {
            activity.closedImage.setVisibility(action == 0 ? View.VISIBLE : View.GONE);
        }
    }
}
