/*
 * Builds a bare AddressTextView with a SpaceTokenizer in a fresh activity and checks how appended
 * text becomes the selected emails. Commas and semicolons end a recipient, and a repeat of an
 * address yields it once. A malformed address fails isEmailValid, and a separator after it raises
 * the invalid-email toast with nothing selected.
 */
package com.galdador.c5photo.frag.uicmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.galdador.c5photo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;

/** How the recipient field turns typed text into recipients. */
@RunWith(RobolectricTestRunner.class)
public class AddressTextViewTest {

    private static AddressTextView field() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AddressTextView field = new AddressTextView(activity, null);
        field.setTokenizer(new AddressTextView.SpaceTokenizer());
        activity.setContentView(field);
        // Runs pending main-looper work before any text is appended.
        ShadowLooper.idleMainLooper();
        return field;
    }

    @Test
    public void commasConfirmRecipientsAndRepeatsCountOnce() {
        AddressTextView field = field();
        field.append("bob@example.com");
        field.append(",");
        field.append("carol@example.com");
        field.append(";");
        field.append("bob@example.com");
        assertTrue(field.isEmailValid());
        // The last address has no separator after it, so updateChip is called before the selection
        // is read.
        field.updateChip();

        assertEquals(new HashSet<String>(Arrays.asList("bob@example.com", "carol@example.com")),
                new HashSet<String>(field.getSelectedContactEmail()));
    }

    @Test
    public void malformedOrEmptyRecipientIsRefused() {
        AddressTextView field = field();
        assertFalse(field.isEmailValid());

        // The malformed text already fails isEmailValid before any separator. The comma after it
        // then raises the toast.
        field.append("bob@example");
        assertFalse(field.isEmailValid());
        field.append(",");
        assertEquals(field.getContext().getString(R.string.message_email_invalid), ShadowToast.getTextOfLatestToast());
        assertTrue(field.getSelectedContactEmail().isEmpty());
    }
}
