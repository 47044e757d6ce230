package unnamed;

import android.content.DialogInterface;

import com.zenvavel.app.WithdrawActivity;

/**
 * OK of the withdrawal result dialog (mode 2): clears the amount field.
 */
public final class DialogClickHandler implements DialogInterface.OnClickListener {
    public final WithdrawActivity activity;
    public final int mode;

    public DialogClickHandler(WithdrawActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.amountInput.setText("");
    }
}
