package unnamed;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * OK of a payment's result dialog (mode 0: the UTR screen, 1: the screenshot screen). A success
 * closes the screen with RESULT_OK, which closes the screens before it; an error leaves it open.
 */
public final class ResultDialogListener implements DialogInterface.OnClickListener {
    public final Activity activity;
    public final boolean success;
    public final int mode;

    public ResultDialogListener(Activity activity, boolean success, int mode) {
        this.activity = activity;
        this.success = success;
        this.mode = mode;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (success) {
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
        }
    }
}
