/*
 * Each instance handles one action on the UTR screen. Action 0 checks the typed UTR and hands it
 * to the activity's controller. The other actions start a MainActivity or MoreActivity intent and
 * then finish the UTR screen.
 */
package unnamed;

import android.content.Intent;
import android.view.View;

import com.zenvavel.app.EnterUtrActivity;
import com.zenvavel.app.MainActivity;
import com.zenvavel.app.MoreActivity;

/**
 * Clicks on the UTR screen: 0 submits the UTR, 1 goes home, 2 to the wallet, 3 to More, 4 to the
 * profile.
 */
public final class EnterUtrClickListener implements View.OnClickListener {
    public final EnterUtrActivity activity;
    public final int action;

    public EnterUtrClickListener(EnterUtrActivity activity, int action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public void onClick(View view) {
        // MainActivity is the default target, so an action without a case, such as 1, opens it
        // with no more_action and it keeps its current page.
        Intent intent = new Intent(activity, MainActivity.class);
        switch (action) {
            case 0:
                // A null text counts as empty.
                String utr = activity.utrInput.getText() != null ? activity.utrInput.getText().toString().trim() : "";
                if (utr.isEmpty()) {
                    activity.utrInput.setError("Enter UTR number");
                } else {
                    activity.controller.submit(utr);
                }
                // Returning here skips the navigation below, so the screen stays open while the
                // UTR is sent.
                return;
            case 2:
                // MainActivity loads this full URL, or keeps it pending until its site is known.
                intent.putExtra(MoreActivity.EXTRA_MORE_ACTION, "url:" + activity.siteUrl + "/wallet.php");
                break;
            case 3:
                intent = new Intent(activity, MoreActivity.class);
                intent.putExtra(MoreActivity.EXTRA_SITE_URL, activity.siteUrl);
                break;
            case 4:
                intent.putExtra(MoreActivity.EXTRA_MORE_ACTION, "url:" + activity.siteUrl + "/profile.php");
                break;
            default:
                break;
        }
        // With CLEAR_TOP and SINGLE_TOP, a matching activity already in the task is brought back
        // through onNewIntent instead of a new copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
        activity.finish();
    }
}
