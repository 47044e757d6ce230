/*
 * Writes a fixed preset amount into the add-funds amount field when clicked, as the decimal text
 * of the stored int.
 */
package unnamed;

import android.view.View;

import com.zenvavel.app.AddFundActivity;

public final class AmountPresetClickListener implements View.OnClickListener {
    public final AddFundActivity activity;
    public final int amount;

    public AmountPresetClickListener(AddFundActivity activity, int amount) {
        this.activity = activity;
        this.amount = amount;
    }

    @Override
    public void onClick(View view) {
        this.activity.etAmount.setText(String.valueOf(this.amount));
    }
}
