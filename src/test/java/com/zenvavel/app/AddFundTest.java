/*
 * Robolectric tests that drive the add-fund payment flow against the stub server: the add-fund
 * screen with its limits and announcement, the QR screen, then payment either by a typed UTR or by
 * an uploaded screenshot. Helpers open each screen from the intent the previous one started and
 * use await for background loads. After OK on the result dialog, RESULT_OK is delivered by hand to
 * each parent so the whole chain of screens finishes. Logging in first gives the submissions the
 * session cookie.
 */
package com.zenvavel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import unnamed.ActivityUpdateTask;

public class AddFundTest extends AppTest {

    /** The add-fund screen, opened from the More menu, with its settings loaded. */
    private AddFundActivity addFund() {
        // Going through the More menu means the add-fund intent is the one More really starts,
        // with the site URL extra it carries.
        MoreActivity more = open(MoreActivity.class, intent(MoreActivity.class));
        click(more, R.id.btnAddFund);
        AddFundActivity addFund = open(AddFundActivity.class, next(more));
        // Proceed turns enabled once the settings request has ended, even when it failed (see the
        // failed-load test), so callers can read the limit and announcement texts right after.
        await(() -> addFund.btnProceed.isEnabled());
        return addFund;
    }

    /** AddFund -> amount 500 -> the QR screen, loaded. */
    private DownloadQrActivity qrFor500(AddFundActivity addFund) {
        click(addFund, R.id.btn500);
        click(addFund, R.id.btnProceed);
        Intent next = next(addFund);
        assertEquals(DownloadQrActivity.class.getName(), next.getComponent().getClassName());
        // The preset 500 button fills the amount, which reaches the QR screen as the int extra
        // extra_amount.
        assertEquals(500, next.getIntExtra("extra_amount", 0));
        DownloadQrActivity qr = open(DownloadQrActivity.class, next);
        // The content view turns visible only when the QR data has loaded; that is the signal to
        // wait for.
        await(() -> qr.contentView.getVisibility() == View.VISIBLE);
        return qr;
    }

    /** OK on the result dialog, then the result goes back to the screen that opened this one. */
    private static void okAndReturn(Activity screen, Activity parent) {
        ok();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Robolectric does not deliver onActivityResult by itself, so receiveResult feeds
        // RESULT_OK to the parent, with the child's own intent as the request, and the parent must
        // then finish too.
        shadowOf(parent).receiveResult(screen.getIntent(), Activity.RESULT_OK, null);
        assertTrue(parent.isFinishing());
    }

    @Test
    public void aUserPaysByUtr() {
        logIn();
        AddFundActivity addFund = addFund();
        // The minimum 100 and maximum 50000 come from the stub's settings; the failed-load test
        // shows the hint used without them.
        assertEquals("न्यूनतम ₹100 — अधिकतम ₹50000", addFund.tvLimits.getText().toString());
        assertEquals("Deposits are added within 10 minutes.", addFund.tvAnnouncement.getText().toString());
        await(() -> addFund.ivAnnouncement.getVisibility() == View.VISIBLE);

        DownloadQrActivity qr = qrFor500(addFund);
        assertEquals("stand-in@upi", qr.upiText.getText().toString());
        // The QR image URL is the site URL plus /img/qr.png, with the amount as a query parameter.
        assertEquals(stub.url + "/img/qr.png?amount=500", qr.qrImageUrl);
        click(qr, R.id.btnEnterUtr);
        Intent opened = next(qr);
        assertEquals(EnterUtrActivity.class.getName(), opened.getComponent().getClassName());

        EnterUtrActivity utr = open(EnterUtrActivity.class, opened);
        type(utr, R.id.etUtr, "UTR500A");
        click(utr, R.id.btnSubmit);
        // The dialog echoes both the amount 500 and the typed UTR, so the amount survived two
        // screen hops.
        assertEquals("Deposit of ₹500 with UTR UTR500A is under review", dialogMessage());
        okAndReturn(utr, qr);
        // Third level of the chain: the add-fund screen also finishes once the QR screen returns
        // OK.
        shadowOf(addFund).receiveResult(qr.getIntent(), Activity.RESULT_OK, null);
        assertTrue(addFund.isFinishing());
    }

    @Test
    public void aUserPaysByScreenshot() throws Exception {
        logIn();
        DownloadQrActivity qr = qrFor500(addFund());
        click(qr, R.id.btnUploadScreenshot);
        // Upload does not open the next screen directly; it first starts a content picker for a
        // result.
        Intent pick = shadowOf(qr).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File image = File.createTempFile("paid", ".png");
        // A real PNG is copied to a temp file so the upload has bytes to send; its length appears
        // in the dialog message.
        Files.copy(Paths.get("stubs", "placeholder.png"), image.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Returning the file Uri as the picker's result makes the QR screen open the upload screen
        // with that Uri as a string extra.
        shadowOf(qr).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        Intent opened = next(qr);
        assertEquals(UploadScreenshotActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(Uri.fromFile(image).toString(), opened.getStringExtra("screenshot_uri"));

        UploadScreenshotActivity upload = open(UploadScreenshotActivity.class, opened);
        click(upload, R.id.btnSubmit);
        assertEquals("Screenshot for ₹500 received (" + image.length() + " bytes)", dialogMessage());
        okAndReturn(upload, qr);
    }

    @Test
    public void amountsAreCheckedAgainstTheLimits() {
        AddFundActivity addFund = addFund();
        // Each case of the amount check in order: empty gives a toast, 99 is under the minimum,
        // 50001 is over the maximum and opens nothing, an 11-digit value too big for an int still
        // gets the range error, and 100, the minimum itself, is accepted.
        click(addFund, R.id.btnProceed);
        assertEquals("Please enter amount", ShadowToast.getTextOfLatestToast());
        type(addFund, R.id.etAmount, "99");
        click(addFund, R.id.btnProceed);
        assertEquals("Enter amount between ₹100 - ₹50000", addFund.etAmount.getError().toString());
        type(addFund, R.id.etAmount, "50001");
        click(addFund, R.id.btnProceed);
        assertNull(next(addFund));
        type(addFund, R.id.etAmount, "99999999999");
        click(addFund, R.id.btnProceed);
        assertEquals("Enter amount between ₹100 - ₹50000", addFund.etAmount.getError().toString());
        type(addFund, R.id.etAmount, "100");
        click(addFund, R.id.btnProceed);
        assertEquals(100, next(addFund).getIntExtra("extra_amount", 0));
    }

    @Test
    public void aFailedSettingsLoadShowsTheGenericHint() {
        // The /down path makes the settings request fail, and proceed is still enabled afterwards.
        AddFundActivity addFund = open(AddFundActivity.class, intent(AddFundActivity.class).putExtra("extra_site_url", stub.url + "/down"));
        await(() -> addFund.btnProceed.isEnabled());
        assertEquals("Amount दर्ज करें", addFund.tvLimits.getText().toString());
    }

    @Test
    public void aPngAnnouncementShowsAndAMissingOneHides() {
        stub.settings.put("amn_image_url", stub.url + "/img/announcement.png");
        AddFundActivity shown = addFund();
        await(() -> shown.ivAnnouncement.getVisibility() == View.VISIBLE);
        // A second settings reply whose image URL does not exist is run through ActivityUpdateTask
        // case 1 by hand, so its failed load hides the announcement.
        new ActivityUpdateTask(shown, 1, new String[]{"ok", "{\"status\":\"success\",\"amn_image_url\":\"" + stub.url + "/missing.png\"}"}).run();
        await(() -> shown.ivAnnouncement.getVisibility() == View.GONE);
    }

    @Test
    public void theQrScreenShowsErrorsAndCopiesTheUpiIdOnceLoaded() {
        // An amount of 10 is below the minimum, so the QR request ends in the error view; before
        // any answer the UPI id is not loaded, so copy only toasts.
        DownloadQrActivity qr = open(DownloadQrActivity.class, intent(DownloadQrActivity.class).putExtra("extra_amount", 10));
        click(qr, R.id.btnCopyUpi);
        assertEquals("UPI ID not loaded yet", ShadowToast.getTextOfLatestToast());
        await(() -> qr.errorView.getVisibility() == View.VISIBLE);
        assertEquals("Amount must be between ₹100 and ₹50000", qr.errorText.getText().toString());

        // Retry on the same screen with a valid amount shows the loading view first, then the
        // content.
        qr.amount = 250;
        click(qr, R.id.btnRetry);
        assertEquals(View.VISIBLE, qr.loadingView.getVisibility());
        await(() -> qr.contentView.getVisibility() == View.VISIBLE);
        // A pull-to-refresh reload keeps the content visible while it runs and ends by clearing
        // the refreshing state.
        qr.swipeRefresh.setRefreshing(true);
        qr.loadQrData();
        assertEquals(View.VISIBLE, qr.contentView.getVisibility());
        await(() -> !qr.swipeRefresh.isRefreshing());
        click(qr, R.id.btnCopyUpi);
        ClipboardManager clipboard = (ClipboardManager) qr.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("stand-in@upi", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void theUtrFieldKeepsLettersAndDigitsAndMustNotBeEmpty() {
        EnterUtrActivity utr = open(EnterUtrActivity.class, intent(EnterUtrActivity.class).putExtra("extra_amount", 300));
        EditText field = utr.findViewById(R.id.etUtr);
        click(utr, R.id.btnSubmit);
        assertEquals("Enter UTR number", field.getError().toString());
        field.setText("ab-12 #C3");
        // The filter drops the dash, spaces and hash and keeps letters and digits in order: ab-12
        // #C3 becomes ab12C3.
        assertEquals("ab12C3", field.getText().toString());
        assertEquals("₹ 300", ((TextView) utr.findViewById(R.id.tvAmount)).getText().toString());
    }

    @Test
    public void aRefusedUtrKeepsTheScreenOpen() {
        logIn();
        // The same UTR is sent twice: the first is accepted and closes the screen after OK, the
        // second is refused and the screen stays open.
        for (String expected : new String[]{"Deposit of ₹300 with UTR SAME1 is under review", "UTR SAME1 has already been used"}) {
            EnterUtrActivity utr = open(EnterUtrActivity.class, intent(EnterUtrActivity.class).putExtra("extra_amount", 300));
            type(utr, R.id.etUtr, "SAME1");
            click(utr, R.id.btnSubmit);
            // Submit is disabled while the request runs, so it cannot be sent twice.
            assertFalse(utr.findViewById(R.id.btnSubmit).isEnabled());
            assertEquals(expected, dialogMessage());
            ok();
            assertEquals(expected.startsWith("Deposit"), utr.isFinishing());
        }
    }
}
