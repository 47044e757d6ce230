/*
 * Handles taps in the More menu, with action selecting the destination. Some actions start
 * AddFundActivity or WithdrawActivity with the site URL in extra_site_url, or return to
 * MainActivity. Others call sendAction with "url:" plus the site URL and a page path, or with a
 * refresh keyword, leaving the handling to MoreActivity. Action 0 only closes the menu.
 */
package unnamed;

import android.content.Intent;
import android.view.View;

import com.zenvavel.app.AddFundActivity;
import com.zenvavel.app.MainActivity;
import com.zenvavel.app.MoreActivity;
import com.zenvavel.app.WithdrawActivity;

public final class MoreMenuClickListener implements View.OnClickListener {
    public final int action;
    public final MoreActivity activity;

    public MoreMenuClickListener(MoreActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        // Any action not listed, including negatives and values above 12, opens AddFundActivity;
        // only that default and action 1 reach the startActivity call at the end.
        switch (this.action) {
        default:
            intent = new Intent(this.activity, AddFundActivity.class);
            intent.putExtra("extra_site_url", this.activity.siteUrl);
            break;
        case 0:
            this.activity.finish();
            return;
        case 1:
            intent = new Intent(this.activity, WithdrawActivity.class);
            intent.putExtra("extra_site_url", this.activity.siteUrl);
            break;
        case 2:
            intent = new Intent(this.activity, MainActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity in the task and removes
            // activities above it rather than stacking a new copy; the menu then finishes itself.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            this.activity.startActivity(intent);
            this.activity.finish();
            return;
        case 3:
            // With siteUrl "S" this sends "url:S/wallet.php"; the cases below differ only in the
            // page path.
            this.activity.sendAction(new StringBuilder().append("url:").append(this.activity.siteUrl).append("/wallet.php").toString());
            return;
        case 4:
            this.activity.sendAction(new StringBuilder().append("url:").append(this.activity.siteUrl).append("/profile.php").toString());
            return;
        case 5:
            this.activity.sendAction(new StringBuilder().append("url:").append(this.activity.siteUrl).append("/delhi_betting_history_load_more.php").toString());
            return;
        case 6:
            this.activity.sendAction(new StringBuilder().append("url:").append(this.activity.siteUrl).append("/mumbai_betting_history_load_more.php").toString());
            return;
        case 7:
            this.activity.sendAction(new StringBuilder().append("url:").append(this.activity.siteUrl).append("/winning_history.php").toString());
            return;
        case 8:
            this.activity.sendAction(new StringBuilder().append("url:").append(this.activity.siteUrl).append("/commission_history.php").toString());
            return;
        case 9:
            this.activity.sendAction(new StringBuilder().append("url:").append(this.activity.siteUrl).append("/delhi_result_history_list.php").toString());
            return;
        case 10:
            this.activity.sendAction(new StringBuilder().append("url:").append(this.activity.siteUrl).append("/mumbai_result_history_list.php").toString());
            return;
        case 11:
            this.activity.sendAction("refresh");
            return;
        case 12:
            this.activity.sendAction("full_refresh");
            return;
        }
        this.activity.startActivity(intent);
    }
}
