/*
 * Walks the chain from the main screen through settings, the donate screen and the payment screen,
 * and back. Each screen is built from the start its caller recorded, and results are handed back
 * one step at a time. openDonate keeps the main and settings screens in fields so that
 * finishDonate can pass the donate result up both steps. paymentResult skips the payment screen
 * and feeds the donate screen a chosen result code and data directly.
 */
package com.aldalix.readtome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;

import com.paypal.android.MEP.PayPalActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The donate screen, its amount check and each payment result. */
public class DonateActivityTest extends HostTest {

    private ReadToMeActivity main;
    private ConfigActivity config;

    /** Opens settings with Menu, then the donate screen, and waits for its checkout button. */
    private DonateActivity openDonate() throws Exception {
        main = startApp();
        speechReady();
        main.onKeyUp(KeyEvent.KEYCODE_MENU, null);
        config = startedBy(main, ConfigActivity.class);
        config.findViewById(R.id.btnDonate).performClick();
        DonateActivity donate = startedBy(config, DonateActivity.class);
        // The layout holding the checkout button is not there as soon as the screen is set up, so
        // the main looper is run until it appears.
        waitFor(() -> donate.findViewById(R.id.layoutPaypal) != null);
        return donate;
    }

    private static void checkout(DonateActivity donate, String amount) {
        ((EditText) donate.findViewById(R.id.editAmount)).setText(amount);
        ((ViewGroup) donate.findViewById(R.id.layoutPaypal)).getChildAt(0).performClick();
    }

    /** Hands the donate screen's result back through settings to the main screen. */
    private void finishDonate(DonateActivity donate) {
        returnTo(config, donate);
        returnTo(main, config);
    }

    @Test
    public void checkoutAnswersUnpaidAndTheMessageReachesTheMainScreen() throws Exception {
        DonateActivity donate = openDonate();
        checkout(donate, "5.10");
        // peek leaves the start pending, so startedBy below can still take it.
        Intent paypal = shadowOf(donate).peekNextStartedActivityForResult().intent;
        // The typed "5.10" reaches the payment screen as a value whose text is "5.1", so the
        // trailing zero is not kept.
        assertEquals("5.1", paypal.getSerializableExtra("subtotal").toString());
        returnTo(donate, startedBy(donate, PayPalActivity.class));
        finishDonate(donate);
        assertEquals("Your transaction has been canceled", shown(main));
        assertEquals("Your transaction has been canceled", spoken());
    }

    @Test
    public void amountMustBeAboveZero() throws Exception {
        DonateActivity donate = openDonate();
        checkout(donate, "");
        assertEquals("Amount must be > 0", ShadowToast.getTextOfLatestToast());
        checkout(donate, "0");
        // Both an empty and a zero amount raise the toast, and neither starts a payment screen.
        assertEquals(2, ShadowToast.shownToastCount());
        assertNull(shadowOf(donate).getNextStartedActivityForResult());
    }

    /** Checks out, hands the donate screen the payment result and returns its message. */
    private String paymentResult(int resultCode, Intent data) throws Exception {
        DonateActivity donate = openDonate();
        checkout(donate, "5");
        shadowOf(donate).receiveResult(shadowOf(donate).getNextStartedActivityForResult().intent, resultCode, data);
        // The donate screen finishes with RESULT_OK whatever the payment did; the outcome travels
        // only in the "message" extra.
        assertEquals(Activity.RESULT_OK, shadowOf(donate).getResultCode());
        return shadowOf(donate).getResultIntent().getStringExtra("message");
    }

    @Test
    public void eachPaymentResultHasItsMessage() throws Exception {
        assertEquals("Thank you for your donation!", paymentResult(Activity.RESULT_OK, new Intent()));
        assertEquals("Your transaction has failed: card declined",
                paymentResult(2, new Intent().putExtra("com.paypal.android.ERROR_MESSAGE", "card declined")));
        // Without result data, the failure still gets a message, with "unknown error" in place of
        // the error text.
        assertEquals("Your transaction has failed: unknown error", paymentResult(2, null));
    }

    @Test
    public void cancelAndBackLeaveWithAMessage() throws Exception {
        DonateActivity donate = openDonate();
        donate.findViewById(R.id.buttonCancel).performClick();
        finishDonate(donate);
        assertEquals("Your transaction has been canceled", shown(main));

        donate = openDonate();
        donate.onBackPressed();
        finishDonate(donate);
        // Back gives a different message from the cancel button.
        assertEquals("Donation cancelled", shown(main));
    }
}
