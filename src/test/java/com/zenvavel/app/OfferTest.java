/*
 * Robolectric tests that feed MyFirebaseMessagingService a RemoteMessage built from string pairs
 * and read back what it posts through the shadow NotificationManager. One test follows the posted
 * notification's content intent into MainActivity and checks the offer dialog. The others check
 * which messages are dropped, how the shown text is chosen and cleaned, the dialog's empty cases,
 * and that SerialExecutor runs tasks one at a time.
 */
package com.zenvavel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import unnamed.SerialExecutor;

public class OfferTest extends AppTest {

    /** Delivers a message as the messaging library does; returns the notification it shows, if any. */
    private static Notification deliver(String... keysAndValues) {
        Bundle bundle = new Bundle();
        // Arguments alternate key and value, so ("type", "offer") gives a bundle with type=offer;
        // an odd count throws on the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        // A fresh service instance is created on each call, and onMessageReceived runs directly on
        // the test thread, bypassing the manifest route.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(bundle));
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        // Only the first notification posted so far is returned, or null when the service posted
        // none.
        return shown.isEmpty() ? null : shown.get(0);
    }

    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void anOfferMessageEndsInTheOfferDialogOnHome() {
        // deliver skips this route, so this step checks that the manifest sends the messaging
        // action to the service.
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(MyFirebaseMessagingService.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveService(event, 0).serviceInfo.name);
        // The assertions below expect HTML tags stripped, so "<b>Win</b> big today" is shown as
        // "Win big today".
        Notification notification = deliver("type", "offer", "app_id", "49", "body", "<b>Win</b> big today",
                "offer_text", "<b>50%</b> bonus", "image_url", stub.url + "/img/offer.png");
        assertEquals("Win big today", text(notification));
        // The intent wrapped by the PendingIntent is launched below, as a tap on the notification
        // would launch it.
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());

        Robolectric.buildActivity(MainActivity.class, opened).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("50% bonus", ((TextView) dialog.findViewById(R.id.offerMessage)).getText().toString());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.offerImage).getVisibility());
        dialog.findViewById(R.id.okButton).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void offersForOtherAppsAreDroppedAndMessagesFallBack() {
        // app_id 50 does not match, so nothing is posted; the messages that follow carry no app_id
        // and are still shown.
        assertEquals(null, deliver("type", "offer", "app_id", "50", "body", "Not ours"));
        // With no body, offer_text becomes the text, with its HTML entities decoded.
        assertEquals("Tom & Jerry !", text(deliver("type", "offer", "offer_text", "Tom &amp; Jerry&nbsp;!")));
        // Next comes gcm.n.body, but only with gcm.n.e set; with no text at all, the fixed default
        // below is shown.
        assertEquals("From the notification", text(deliver("type", "offer", "gcm.n.e", "1", "gcm.n.body", "From the notification")));
        assertEquals("Check out our latest offer", text(deliver("type", "offer")));
        deliver("type", "offer", "offer_text", "First");
        // deliver reads the first notification posted, so this passes only if that notification's
        // intent carries the later message's offer_text.
        Notification second = deliver("type", "offer", "offer_text", "Second");
        assertEquals("Second", shadowOf(second.contentIntent).getSavedIntent().getStringExtra("offer_text"));
    }

    @Test
    public void aPlainNotificationIsShownAndTokenRefreshFailsQuietly() {
        Notification notification = deliver("gcm.n.e", "1", "gcm.n.title", "Results", "gcm.n.body", "Results are out");
        assertEquals("Results", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Results are out", text(notification));
        // There is no assertion, so the test fails only if onNewToken throws.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("token");
    }

    @Test
    public void theOfferDialogHidesAnEmptyMessageAndANullImage() {
        // The image URL is the four-letter string "null", not a null reference, and the message is
        // empty; the test expects both views gone.
        OfferDialog.show(RuntimeEnvironment.getApplication(), "Offer", "", "null");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, dialog.findViewById(R.id.offerMessage).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.offerImage).getVisibility());
        dialog.findViewById(R.id.closeButton).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void serialExecutorRunsTasksOneAtATimeInOrderPastAFailure() throws Exception {
        // With four threads, tasks could overlap if SerialExecutor did not hold them back, and
        // most would then record more than 1.
        ExecutorService pool = Executors.newFixedThreadPool(4);
        SerialExecutor serial = new SerialExecutor(pool);
        List<Integer> ran = Collections.synchronizedList(new ArrayList<>());
        AtomicInteger running = new AtomicInteger();
        AtomicInteger most = new AtomicInteger();
        CountDownLatch done = new CountDownLatch(6);
        for (int i = 0; i < 6; i++) {
            int task = i;
            serial.execute(() -> {
                most.accumulateAndGet(running.incrementAndGet(), Math::max);
                try {
                    // The pause widens the window in which a second task could start alongside
                    // this one.
                    Thread.sleep(5);
                    ran.add(task);
                    // Task 2 throws after it is recorded, and tasks 3 to 5 must still run after
                    // it.
                    if (task == 2) throw new IllegalStateException("task 2 fails");
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                } finally {
                    // These steps sit in finally so that task 2's exception still counts down;
                    // otherwise the latch would stop at 1 and await would time out.
                    running.decrementAndGet();
                    done.countDown();
                }
            });
        }
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // The order 0 to 5 shows tasks run in submission order, and a peak of 1 shows that no two
        // tasks ever overlapped.
        assertEquals(List.of(0, 1, 2, 3, 4, 5), ran);
        assertEquals(1, most.get());
        pool.shutdown();
    }
}
