/*
 * Robolectric tests that reach WithdrawActivity through the More screen's withdraw button and wait
 * for its settings to load. They check the limits text, the closed-window state and the refusal
 * messages for bad amounts. They also check the static time helpers.
 */
package com.zenvavel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;

import org.junit.Test;

public class WithdrawTest extends AppTest {

    /** The withdraw screen, opened from the More menu, with its settings loaded. */
    private WithdrawActivity withdraw() {
        MoreActivity more = open(MoreActivity.class, intent(MoreActivity.class));
        click(more, R.id.btnWithdraw);
        WithdrawActivity withdraw = open(WithdrawActivity.class, next(more));
        // The screen's fields are read only after the progress view hides, once its settings have
        // loaded.
        await(() -> withdraw.loadingProgress.getVisibility() == View.GONE);
        return withdraw;
    }

    private String submit(WithdrawActivity withdraw, String amount) {
        // Clearing the error first keeps an earlier submit's error from being read as this one's
        // result.
        withdraw.amountInput.setError(null);
        type(withdraw, R.id.etAmount, amount);
        click(withdraw, R.id.btnSubmit);
        // A field error means the screen refused the amount itself; otherwise the result is the
        // message of the dialog shown.
        return withdraw.amountInput.getError() == null ? dialogMessage() : withdraw.amountInput.getError().toString();
    }

    @Test
    public void aWithdrawalInsideTheWindowGoesThrough() {
        logIn();
        WithdrawActivity withdraw = withdraw();
        assertEquals("न्यूनतम ₹200 — अधिकतम ₹20000", withdraw.limitsText.getText().toString());
        assertEquals(View.VISIBLE, withdraw.inputLayout.getVisibility());
        // The refusal test shows a balance of 5000, so withdrawing 1000 leaves 4000.
        assertEquals("Withdrawal of ₹1000 requested, balance ₹4000", submit(withdraw, "1000"));
        ok();
        assertEquals("", withdraw.amountInput.getText().toString());
    }

    @Test
    public void outsideTheWindowTheScreenSaysWhenItOpens() {
        // Equal start and end times leave no open minute, so the screen shows closed whatever the
        // clock reads.
        stub.settings.put("withdrawl_start_time", "16:00:00");
        stub.settings.put("withdrawl_end_time", "16:00:00");
        WithdrawActivity withdraw = withdraw();
        assertEquals(View.VISIBLE, withdraw.closedLayout.getVisibility());
        assertEquals(View.GONE, withdraw.inputLayout.getVisibility());
        assertFalse(withdraw.submitButton.isEnabled());
        assertEquals("निकासी का समय सुबह 4:00 से शाम 4:00 तक है।", withdraw.closedMessageText.getText().toString());
        await(() -> withdraw.closedImage.getVisibility() == View.VISIBLE);
    }

    @Test
    public void amountsOutsideTheLimitsOrTheBalanceAreRefused() {
        logIn();
        WithdrawActivity withdraw = withdraw();
        assertEquals("Enter amount", submit(withdraw, ""));
        assertEquals("Enter amount between ₹200 - ₹20000", submit(withdraw, "199"));
        assertEquals("Enter amount between ₹200 - ₹20000", submit(withdraw, "20001"));
        // 99999999999 is past the int range and must still give the range message rather than
        // fail.
        assertEquals("Enter amount between ₹200 - ₹20000", submit(withdraw, "99999999999"));
        assertEquals("Insufficient balance: ₹5000", submit(withdraw, "6000"));
    }

    @Test
    public void timesAreFormattedAndParsed() {
        // Hour 16 shows as 4 and hour 00 as 12, on a 12-hour clock; text that is not a time passes
        // through unchanged.
        assertEquals("4:00", WithdrawActivity.formatTime("16:00:00"));
        assertEquals("12:30", WithdrawActivity.formatTime("00:30:00"));
        assertEquals("soon", WithdrawActivity.formatTime("soon"));
        // 7 × 60 + 30 gives 450; text that cannot be parsed gives 0.
        assertEquals(450, WithdrawActivity.parseMinutes("07:30:00"));
        assertEquals(0, WithdrawActivity.parseMinutes("later"));
    }
}
