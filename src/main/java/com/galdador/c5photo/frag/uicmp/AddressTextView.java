/*
 * A recipient entry field that turns typed or picked email addresses into chips: each chip is a
 * SpanContact that draws a bitmap over one character, the first letter of its label, followed by a
 * space. Typing a newline, comma or semicolon sends the text through findContact, which compares
 * the separated tokens with the chips already present and, if one extra token is a valid address,
 * rebuilds the whole text through getSpanedText with a new chip; picking a suggestion does the
 * same through the item click listener. mOriginalSpan mirrors the chips attached to the text and
 * is refilled from the text's spans on each rebuild. Tapping a chip, or pressing delete when a
 * chip ends the text, removes it with its trailing separators. A width change in onLayout
 * re-creates every chip at the new maximum width.
 */
package com.galdador.c5photo.frag.uicmp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.DynamicDrawableSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Patterns;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.Toast;

import com.galdador.c5photo.R;
import com.galdador.c5photo.util.ShareDBManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Pattern;

public class AddressTextView extends MultiAutoCompleteTextView {
    /**
     * Rendering modes for getSpanedText: NEW collapses the label and adds a chip, while PRESS and
     * RELEASE redraw a chip in place.
     */
    public static final int STATUS_NEW = 0;
    public static final int STATUS_PRESS = 1;
    public static final int STATUS_RELEASE = 2;
    private final int DELETE_RANGE = 37;
    private final int CHIP_HEIGHT = 20;
    private final int PADDING = 10;
    /**
     * Widest a chip's ellipsized label may be, in pixels; it stays zero until onLayout sets it to
     * the measured width minus 100, and any change to it triggers a full chip rebuild.
     */
    private int MAX_CHIP_WIDTH = 0;
    private Drawable mChipBackgroundPressed;
    private Drawable mChipBackgroundNormal;
    private Drawable mChipIcon;
    private Drawable mChipIconPress;
    private Drawable mChipDeleteNormal;
    private Drawable mChipDeletePress;
    /**
     * Where the latest edit began, written by the watcher and by findContact; the suggestion click
     * uses it as the place for the new chip.
     */
    private int mTextStart;
    /**
     * Set false by ForwardValidator.fixText and reset to true in performValidation.
     */
    private boolean mIsValid = true;
    private final ForwardValidator mInternalValidator = new ForwardValidator();
    /**
     * Chips of the current text, refilled from the text's own spans in getSpanedText and
     * getCurrentSpanedText; the getters skip entries whose span is no longer attached.
     */
    private ArrayList<SpanContact> mOriginalSpan = new ArrayList<SpanContact>();
    /**
     * Chip under a finger between press and release; getSpanedText points it at the freshly drawn
     * pressed chip.
     */
    private SpanContact mSelectedContact;
    private ArrayList<String> mSelectContacts = new ArrayList<String>();
    private ArrayList<String> mSelectEmails = new ArrayList<String>();

    /**
     * The base class keeps the ForwardValidator installed in the constructor, so a caller's
     * validator is only stored inside it.
     */
    @Override
    public void setValidator(Validator validator) {
        mInternalValidator.setValidator(validator);
    }

    /**
     * Replaces the base validation pass: no validator is consulted here, the flag is reset to
     * valid and markError clears any error.
     */
    @Override
    public void performValidation() {

        mIsValid = true;

        markError(!mIsValid);
    }

    @Override
    protected void replaceText(CharSequence c) {
        super.replaceText(c);
    }

    /**
     * Treats spaces as the only separator between tokens.
     */
    public static class SpaceTokenizer implements MultiAutoCompleteTextView.Tokenizer {

        @Override
        public int findTokenStart(CharSequence text, int cursor) {
            // Example: text "ab cd" with cursor 5 walks back to 3, the index after the space, then
            // skips any spaces before the cursor, returning 3.
            int i = cursor;

            while (i > 0 && text.charAt(i - 1) != ' ') {
                i--;
            }
            while (i < cursor && text.charAt(i) == ' ') {
                i++;
            }

            return i;
        }

        @Override
        public int findTokenEnd(CharSequence text, int cursor) {
            int i = cursor;
            int len = text.length();

            // Returns the index of the first space at or after the cursor, or the text length when
            // none follows.
            while (i < len) {
                if (text.charAt(i) == ' ') {
                    return i;
                } else {
                    i++;
                }
            }
            return len;
        }

        @Override
        public CharSequence terminateToken(CharSequence text) {
            // Counts back over trailing spaces; the check after the loop then never sees a space,
            // so every token comes back with one more space appended.
            int i = text.length();

            while (i > 0 && text.charAt(i - 1) == ' ') {
                i--;
            }

            if (i > 0 && text.charAt(i - 1) == ' ') {
                return text;
            } else {
                // A Spanned input keeps its spans by copying them onto the lengthened string.
                if (text instanceof Spanned) {
                    SpannableString sp = new SpannableString(text + " ");
                    TextUtils.copySpansFrom((Spanned) text, 0, text.length(),
                            Object.class, sp, 0);
                    return sp;
                } else {
                    return text + " ";
                }
            }
        }
    }

    /**
     * Installs the ForwardValidator in the base class, so the setValidator override only swaps the
     * validator it forwards to; the two chip backgrounds loaded here size and paint every chip
     * bitmap.
     */
    public AddressTextView(Context context,
            AttributeSet attrs) {
        super(context, attrs);
        super.setValidator(mInternalValidator);
        this.setLongClickable(false);
        mChipBackgroundNormal = this
                .getResources().getDrawable(R.drawable.btn_contact_tag_n);
        mChipBackgroundPressed = this
                .getResources().getDrawable(R.drawable.btn_contact_tag_p);
        this.setLongClickable(false);
        // Keeps the IME from opening a full-screen extract editor.
        this.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        init();
    }

    /**
     * Attaches the text watcher that triggers chip conversion and the suggestion click handler;
     * called once from the constructor.
     */
    public void init() {
        this.addTextChangedListener(mWatcher);

        this.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // The adapter's items must be this list item type; the cast fails for any other
                // adapter.
                ShareDBManager.RecipientListDBManager.AcerShareListItem info =
                        (ShareDBManager.RecipientListDBManager.AcerShareListItem) parent
                        .getItemAtPosition(position);
                // length is the size of the item's string, taken as the run of text at mTextStart
                // that the chip replaces; the chip shows the name, falling back to the email when
                // the name is null, and stores the email.
                int length = info.toString().length();
                String str = info.email;
                String name = info.name == null ? info.email : info.name;
                SpannableStringBuilder spb = getSpanedText(mTextStart, length,
                        null, name, str, STATUS_NEW);
                setText(spb);
                setSelection(spb.length());

            }
        });
    }

    /**
     * Runs on every layout but only rebuilds when the available chip width, the measured width
     * minus 100, has changed.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
            int bottom) {
        int nowWidth = this.getMeasuredWidth() - 100;

        if (MAX_CHIP_WIDTH != nowWidth) {
            // Counted before the rebuild; spaces are removed first, so only commas, semicolons and
            // other whitespace split tokens here.
            String[] token = (this.getText().toString()).replaceAll(" ", "")
                    .split("[,;\\s]");

            MAX_CHIP_WIDTH = nowWidth;
            // getSelectedContactName returns the chips' email addresses; each is appended and
            // turned back into a chip one by one through updateChip.
            ArrayList<String> list = this.getSelectedContactName();
            this.clear();
            if (list.size() > 0) {
                for (String str : list) {
                    this.append(str);
                    this.updateChip();
                }
            }
            int currentSpanCount = this.getText().getSpans(0,
                    this.getText().length(), SpanContact.class).length;
            // If the old text held one token more than there are chips now, that last token was
            // unconverted typing and is put back after the chips.
            if (token.length == currentSpanCount + 1) {
                this.append(token[token.length - 1]);
            }
        }
    }

    /**
     * start bounds the chip count: only chips before it are counted against the tokens of the
     * whole text.
     */
    private void findContact(int start) {
        String email = "";
        String check = this.getText().toString();
        if (check.length() == 0) {
            return;
        }
        int indexStart = 0;
        int indexEnd = start;
        int currentSpanCount = this.getText().getSpans(0, indexEnd,
                SpanContact.class).length;
        // Splitting on commas, semicolons and whitespace gives one token per chip (its single
        // letter) plus any typed text; consecutive separators produce empty tokens that are
        // counted too.
        String[] token = check.split("[,;\\s]");
        // No typed text left to convert: the text is re-rendered from its chips only, and with no
        // chips getCurrentSpanedText returns null, which setText turns into an empty field.
        if ((token.length == 1 && token[0].isEmpty())
                || token.length == currentSpanCount) {
            mTextStart = indexStart;
            SpannableStringBuilder spb = getCurrentSpanedText(false);
            this.setText(spb);
            this.setSelection(this.getText().length());
            return;
        }

        boolean found = false;

        // Exactly one extra token is taken as the typed address; lastIndexOf locates it, so the
        // last occurrence of that string is used.
        if (token.length == currentSpanCount + 1) {
            found = true;
            email = token[token.length - 1];
            indexStart = check.lastIndexOf(email);
        }

        // An empty string does not match the address pattern, so when no extra token was found the
        // invalid branch below runs.
        boolean isValidEmail = isEmailValid(email);

        if (!email.equals("") && isValidEmail) {
            mTextStart = indexStart;
            SpannableStringBuilder spb = this.getSpanedText(indexStart, 0,
                    null, email, email, STATUS_NEW);
            this.setText(spb);
            this.setSelection(this.getText().length());
        } else if (!isValidEmail) {
            // The typed text stays in the field without its trailing separators, as
            // getCurrentSpanedText(true) renders it; with no chips the field is set to the extra
            // token (empty when there was none), and a toast reports the bad address.
            SpannableStringBuilder spb = getCurrentSpanedText(true);
            if (spb != null) {
                this.setText(spb);
                this.setSelection(this.getText().length());
            } else {
                this.setText(email);
                this.setSelection(this.getText().length());
            }
            Toast.makeText(this.getContext(),
                    this.getContext().getString(R.string.message_email_invalid),
                    Toast.LENGTH_SHORT).show();
        } else if (!found) {
            this.setText("");
        }
    }
    
    /**
     * Forwards isValid to the caller's validator, treating every text as valid when none is set;
     * fixText leaves the text unchanged and only records the failure in mIsValid.
     */
    private class ForwardValidator implements 
            android.widget.AutoCompleteTextView.Validator {

        private Validator mValidator = null;

        @Override
        public boolean isValid(CharSequence text) {
            if (mValidator != null) {
                return mValidator.isValid(text);
            }
            return true;
        }

        @Override
        public CharSequence fixText(CharSequence invalidText) {
            mIsValid = false; // override validator test.
            return invalidText;
        }

        public void setValidator(Validator v) {
            mValidator = v;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean doSuper = true;

        // Enter converts pending text through updateChip and is consumed without calling super, so
        // no newline is inserted.
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            updateChip();
            return doSuper;
        } else if (keyCode == KeyEvent.KEYCODE_DEL) {
            // Delete inspects the last character of the text, not the cursor. Example: text "b "
            // with a chip over index 0 gives l = 1, putOffsetInRange returns 1, and findChip(1)
            // matches since 0 < 1 <= 1.
            String s = this.getText().toString();
            int l = s.length() - 1;
            // SpannableString sticks to the last character
            // The offset always goes to the character before this
            int offset = putOffsetInRange(l);
            SpanContact currentChip = findChip(offset);
            // If offset is somewhere where we can find a chip, burst it
            // Otherwise, do the normal delete action
            if (currentChip != null) {
                Editable text = this.getText();
                int chipStart = text.getSpanStart(currentChip);
                int chipEnd = text.getSpanEnd(currentChip);
                mOriginalSpan.remove(currentChip);
                text.removeSpan(currentChip);
                // Deletes the chip's character together with the spaces and commas after it, so no
                // separator is left behind; the key is consumed.
                while (chipEnd >= 0 && chipEnd < text.length()
                        && (text.charAt(chipEnd) == ' ' || text.charAt(chipEnd) == ',')) {
                    chipEnd++;
                }
                text.delete(chipStart, chipEnd);
                mSelectedContact = null;
                return doSuper;
            }
        }
        // Without a chip at the end, the base class performs the normal delete.
        doSuper = super.onKeyDown(keyCode, event);
        return doSuper;
    }

    /**
     * The base class always sees the event first; only when focused is the touch mapped to a text
     * offset and checked against the chips.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean doSuper = true;
        if (!isFocused()) {
            doSuper = super.onTouchEvent(event);
        } else {
            doSuper = super.onTouchEvent(event);
            final int action = event.getActionMasked();
            float x = event.getX();
            float y = event.getY();
            int offset = putOffsetInRange(this.getOffsetForPosition(x, y));

            SpanContact currentChip = findChip(offset);
            if (currentChip != null) {
                // Lifting a finger on a chip removes it the same way the delete key does.
                if (action == MotionEvent.ACTION_UP) {
                    Editable text = this.getText();
                    int chipStart = text.getSpanStart(currentChip);
                    int chipEnd = text.getSpanEnd(currentChip);
                    mOriginalSpan.remove(currentChip);
                    text.removeSpan(currentChip);
                    while (chipEnd >= 0 && chipEnd < text.length()
                            && (text.charAt(chipEnd) == ' ' || text.charAt(chipEnd) == ',')) {
                        chipEnd++;
                    }
                    text.delete(chipStart, chipEnd);
                    mSelectedContact = null;
                } else if (action == MotionEvent.ACTION_DOWN) {
                    // setSpanContactPress replaces the span with a pressed copy, after which
                    // mSelectedContact refers to that new chip.
                    mSelectedContact = currentChip;
                    setSpanContactPress(true);
                } else if (action == MotionEvent.ACTION_CANCEL) {
                    // Cancel redraws the chip released and drops the selection.
                    mSelectedContact = currentChip;
                    setSpanContactPress(false);
                    mSelectedContact = null;
                }
                // Touches on a chip always report handled.
                doSuper = true;
            } else if (action == MotionEvent.ACTION_CANCEL) {
                setSpanContactPress(false);
                mSelectedContact = null;
            }
        }
        return doSuper;
    }

    /**
     * Detaches the selected chip and rebuilds the whole text with a replacement chip at the same
     * start, drawn pressed or released; chipEnd 0 means no text is replaced. Does nothing when no
     * chip is selected.
     */
    private void setSpanContactPress(boolean pressed) {
        if (mSelectedContact != null) {
            Editable text = this.getText();
            int chipStart = text.getSpanStart(mSelectedContact);
            mOriginalSpan.remove(mSelectedContact);
            text.removeSpan(mSelectedContact);
            if (pressed) {
                this.setText(getSpanedText(chipStart, 0,
                        mSelectedContact.mId, mSelectedContact.mName,
                        mSelectedContact.mEmail, STATUS_PRESS));
            } else {
                this.setText(getSpanedText(chipStart, 0,
                        mSelectedContact.mId, mSelectedContact.mName,
                        mSelectedContact.mEmail, STATUS_RELEASE));
            }
        }
    }

    /**
     * Moves an offset back over spaces until it reaches a non-space character, a chip, or -1;
     * offsets at or past the text length minus trailing spaces come back unchanged. Example: "b c
     * " with chips at 0 and 2 and offset 1: 1 is below the trimmed length 3, index 1 is a space
     * but findChip(1) matches the first chip, so 1 is returned.
     */
    private int putOffsetInRange(int o) {
        int offset = o;
        Editable text = this.getText();
        int realLength = text.length();
        int length = text.length();
        for (int i = length - 1; i >= 0; i--) {
            if (text.charAt(i) == ' ') {
                realLength--;
            } else {
                break;
            }
        }
        if (offset < realLength) {
            Editable editable = this.getText();
            while (offset >= 0 && findText(editable, offset) == -1
                    && findChip(offset) == null) {
                offset--;
            }
        }
        return offset;
    }

    /**
     * Returns the offset when the character there is not a space, else -1; the offset must be an
     * index inside the text.
     */
    private int findText(Editable text, int offset) {
        if (text.charAt(offset) != ' ') {
            return offset;
        } else {
            return -1;
        }
    }

    /**
     * A chip spanning [start, end) matches offsets in (start, end], so an offset just past a
     * chip's character finds that chip while its start index does not.
     */
    private SpanContact findChip(int offset) {
        Iterator<SpanContact> iterator = mOriginalSpan.iterator();
        while (iterator.hasNext()) {
            SpanContact chip = iterator.next();
            int start = this.getText().getSpanStart(chip);
            int end = this.getText().getSpanEnd(chip);
            if (offset > start && offset <= end) {
                return chip;
            }
        }
        return null;
    }

    /**
     * Reports every double tap as handled.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            final float x = e.getX();
            final float y = e.getY();
            return true;
        }
    }

    /**
     * A chip: draws the given drawable over the character it spans and carries the id, label and
     * email that the getters read back.
     */
    private class SpanContact extends DynamicDrawableSpan {
        private Drawable mDrawable;
        private Context mContext;
        private int mResourceId;
        private String mId;
        private String mName;
        private String mEmail;

        public SpanContact(Drawable d, String id, String name,
                String email) {
            super(DynamicDrawableSpan.ALIGN_BASELINE);
            mDrawable = d;
            mId = id;
            mName = name;
            mEmail = email;
        }

        @Override
        public Drawable getDrawable() {
            Drawable d = null;
            if (mDrawable != null) {
                d = mDrawable;
            } else {
                try {
                    d = mContext.getResources().getDrawable(mResourceId);
                    d.setBounds(0, 0, d.getIntrinsicWidth(),
                            d.getIntrinsicHeight());
                } catch (Exception e) {
                }
            }
            return d;
        }
    }

    /**
     * Empties the text and all chip lists; onLayout calls this before re-creating chips.
     */
    public void clear() {
        mOriginalSpan.clear();
        mSelectContacts.clear();
        mSelectEmails.clear();
        this.setText("");
    }

    /**
     * Rebuilds the entire text with one new chip at chipStart. chipEnd is the length of text at
     * chipStart to replace with name first, 0 for none. With STATUS_NEW the label collapses to its
     * first character plus a space, so the chip covers one character; other statuses keep the text
     * and only redraw. Existing chips are re-attached, shifted when they lie after chipStart. name
     * must be non-empty, since its first character is taken below.
     */
    public SpannableStringBuilder getSpanedText(int chipStart, int chipEnd,
            String id, String name, String email, int pressed) {
        Editable oldText = this.getText();
        // Gathers the chips now in the text, so mOriginalSpan matches it before the new chip is
        // added.
        SpanContact[] spans = oldText.getSpans(0, oldText.length() - 1,
                SpanContact.class);
        mOriginalSpan.clear();
        for (int i = 0; i < spans.length; i++) {
            mOriginalSpan.add(spans[i]);
        }
        Drawable d = null;
        // A pressed chip becomes mSelectedContact; otherwise a chip is only created when name is
        // not null.
        if (pressed == STATUS_PRESS) {
            TextPaint tp = this.getPaint();
            Bitmap tmpBitmap = null;
            tmpBitmap = createSelectedChip(name, tp, true);
            d = new BitmapDrawable(AddressTextView.this.getResources(), tmpBitmap);
            d.setBounds(0, 0, tmpBitmap.getWidth(), tmpBitmap.getHeight());
            SpanContact spanContact = new SpanContact(d,
                    id, name, email);
            mSelectedContact = spanContact;
            mOriginalSpan.add(mSelectedContact);
        } else if (name != null) {
            TextPaint tp = this.getPaint();
            Bitmap tmpBitmap = null;
            tmpBitmap = createSelectedChip(name, tp, false);
            d = new BitmapDrawable(AddressTextView.this.getResources(), tmpBitmap);
            d.setBounds(0, 0, tmpBitmap.getWidth(), tmpBitmap.getHeight());
            SpanContact spanContact = new SpanContact(d,
                    id, name, email);
            mOriginalSpan.add(spanContact);
        }
        String originString = this.getText().toString().replace("\n", "");
        // One trailing comma or semicolon, such as the one typed to trigger conversion, is
        // dropped.
        if (originString.length() > 1
                && (originString.charAt(originString.length() - 1) == ',' || originString
                        .charAt(originString.length() - 1) == ';')) {
            originString = originString.substring(0, originString.length() - 1);
        }
        // Splices name in place of the chipEnd characters starting at chipStart.
        if (originString.length() > 1 && chipEnd > 0) {
            originString = originString.subSequence(0, chipStart) + name
                    + originString.subSequence(chipStart + chipEnd,
                            originString.length());
        }
        String sampleName = name.substring(0, 1);
        if (pressed == STATUS_NEW) {
            int stringEnd = chipStart + name.length();
            String postString = "";
            if (originString.length() > 0) {
                if (stringEnd < originString.length()) {
                    String prestring = originString.substring(0, stringEnd);
                    if (stringEnd + 1 < originString.length()) {
                        while (stringEnd + 1 < originString.length()
                                && originString.charAt(stringEnd + 1) == ' ') {
                            stringEnd++;
                        }
                        postString = originString.substring(stringEnd,
                                originString.length() - 1);
                    }
                    prestring = prestring.substring(0, prestring.length()
                            - name.length() + 1);
                    originString = prestring + " " + postString;
                    if (postString.length() > 0) {
                        originString = originString + " ";
                    }
                } else if (stringEnd == originString.length()) {
                    originString = originString.substring(0, originString
                            .length() - name.length()) + sampleName + " ";
                } else {
                    originString = originString + sampleName + " ";
                }
            } else {
                originString = sampleName + " ";
            }
        }
        SpannableStringBuilder spb = new SpannableStringBuilder(originString);
        for (SpanContact chip : mOriginalSpan) {
            int start = -1;
            int end;
            if (oldText == null || oldText.length() == 0) {
                start = -1;
            } else {
                start = oldText.getSpanStart(chip);
            }

            if (start != -1) {
                end = oldText.getSpanEnd(chip);
                // In a non-press rebuild, chips after chipStart first move by name.length() -
                // chipEnd for the splice, then back by name.length() - 1, the characters a
                // collapsed label gives up. Example: a 9-character name, chipEnd 0, old start 12
                // becomes 4.
                if (pressed != STATUS_PRESS) {
                    if (start > chipStart) {
                        if (chipEnd > 0) {
                            int offset = name.length() - chipEnd;
                            start = start + offset;
                            end = end + offset;
                        }
                        start = start - (name.length() - 1);
                        end = end - (name.length() - 1);
                    }
                }
                // Steps a start that lands on a space or comma forward onto the chip's character,
                // keeping its one-character length.
                while (start >= 0 && start < spb.length()
                        && (spb.charAt(start) == ' ' || spb.charAt(start) == ',')) {
                    start++;
                    end++;
                }
                spb.setSpan(chip, start, end, Editable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                // Chips without a position in the old text, such as the new one, cover the
                // sampleName character at chipStart.
                spb.setSpan(chip, chipStart, chipStart + sampleName.length(),
                        Editable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return spb;
    }

    /**
     * Draws a chip bitmap as tall as the normal background, with the label ellipsized to
     * MAX_CHIP_WIDTH minus the background's intrinsic width. The width is the text width plus that
     * background width plus 10 padding, but at least four background widths. Text is drawn at x =
     * 10 in the item colour, which stays set on the view's paint passed in; if either background
     * is missing, the bitmap is left blank.
     */
    private Bitmap createSelectedChip(String name, TextPaint tp, boolean pressed) {
        int maxChipWidth = MAX_CHIP_WIDTH;
        int lDeleteWidth = mChipBackgroundNormal.getIntrinsicWidth();
        int lHeight = mChipBackgroundNormal.getIntrinsicHeight();
        final int padding = CHIP_HEIGHT / 2;
        CharSequence text = ellipsizeText(name, tp, maxChipWidth - lDeleteWidth);
        Bitmap tmpBitmap = null;
        int selectedWidth = Math.max(lDeleteWidth * 4,
                (int) Math.floor(tp.measureText(text, 0, text.length()))
                        + lDeleteWidth + padding);

        tmpBitmap = Bitmap.createBitmap(selectedWidth, lHeight,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(tmpBitmap);
        if (mChipBackgroundPressed != null && mChipBackgroundNormal != null) {
            mChipBackgroundPressed.setBounds(0, 0, selectedWidth, lHeight);
            mChipBackgroundNormal.setBounds(0, 0, selectedWidth, lHeight);
            if (pressed) {
                mChipBackgroundPressed.draw(canvas);
                tp.setColor(getResources().getColor(R.color.share_contact_item));
                Rect paddingRect = new Rect();
                canvas.drawText(text.toString(), padding, getTextYOffset((String) text,
                        tp, lHeight), tp);
                mChipBackgroundPressed.getPadding(paddingRect);
            } else {
                mChipBackgroundNormal.draw(canvas);
                tp.setColor(getResources().getColor(R.color.share_contact_item));
                Rect paddingRect = new Rect();
                canvas.drawText(text.toString(), padding, getTextYOffset((String) text,
                        tp, lHeight), tp);
                mChipBackgroundNormal.getPadding(paddingRect);
            }
        }
        return tmpBitmap;
    }

    /**
     * Ellipsize the text so that it fits.
     */
    private CharSequence ellipsizeText(CharSequence text, TextPaint paint,
            float maxWidth) {
        return TextUtils.ellipsize(text, paint, maxWidth, TextUtils.TruncateAt.END);
    }

    /**
     * Get the bottom position of the text so that it will be vertically aligned
     * with the chip.
     *
     * @param text - String to draw
     * @param textPaint - Paint to draw the text
     * @param h - Height of the chip
     * @return the y position of where the text should be drawn to the canvas
     */
    private float getTextYOffset(String text, TextPaint textPaint, int h) {
        // Align the text to the vertical center of the chip.
        Rect rect = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), rect);
        int textHeight = rect.bottom - rect.top - (int) textPaint.descent();
        // Example: h 40 and textHeight 20 give (40 - 20) / 2 + 1 = 11, so the baseline is at 29;
        // the division is on ints, so odd differences round down.
        final float y = h - ((h - textHeight) / 2 + 1);
        return y;
    }

    /**
     * Both branches clear the error, so no error indicator is shown from here.
     */
    private void markError(boolean error) {
        if (error) {
            this.setError(null);
        } else {
            this.setError(null);
        }
    }

    /**
     * Emails of chips still attached, with duplicates removed; the order follows the HashMap, not
     * the text.
     */
    public ArrayList<String> getSelectedContactEmail() {
        ArrayList<String> list = new ArrayList<String>();
        HashMap<String, Boolean> map = new HashMap<String, Boolean>();

        for (SpanContact chip : mOriginalSpan) {
            if (this.getText().getSpanStart(chip) > -1) {
                if (!map.containsKey(chip.mEmail)) {
                    map.put(chip.mEmail, true);
                }
            }
        }

        list.addAll(map.keySet());
        return list;
    }

    /**
     * Returns each attached chip's email, not its name, in list order with duplicates kept;
     * onLayout rebuilds chips from this.
     */
    public ArrayList<String> getSelectedContactName() {
        ArrayList<String> list = new ArrayList<String>();
        for (SpanContact chip : mOriginalSpan) {
            if (this.getText().getSpanStart(chip) > -1) {
                list.add(chip.mEmail);
            }
        }
        return list;
    }

    /**
     * Ids of attached chips; chips made inside this class get a null id, so those entries are
     * null.
     */
    public String[] getSelectedContactId() {
        ArrayList<String> list = new ArrayList<String>();
        for (SpanContact chip : mOriginalSpan) {
            if (this.getText().getSpanStart(chip) > -1) {
                list.add(chip.mId);
            }
        }
        String[] array = new String[list.size()];
        return list.toArray(array);
    }

    /**
     * Converts any pending typed text at the end into a chip via findContact; does nothing on
     * empty text.
     */
    public void updateChip() {
        String s = this.getText().toString();
        if (s.length() > 0)
            findContact(s.length() - 1);
    }

    /**
     * Re-renders the current text around its existing chips without adding one, and returns null
     * when there are no chips. A trailing comma run becomes one space, and with deleteLastToken
     * all trailing commas, semicolons and spaces are stripped. Example: "b foo," with a chip at 0
     * becomes "b foo " and then "b foo".
     */
    private SpannableStringBuilder getCurrentSpanedText(boolean deleteLastToken) {
        Editable oldText = this.getText();
        SpanContact[] spans = oldText.getSpans(0, oldText.length() - 1,
                SpanContact.class);

        SpannableStringBuilder spb = null;
        if (spans.length == 0) {

        } else {

            mOriginalSpan.clear();
            for (int i = 0; i < spans.length; i++) {
                mOriginalSpan.add(spans[i]);
            }

            String originString = this.getText().toString().replace("\n", "");
            originString = cleanUpEndChar(originString);

            if (deleteLastToken) {
                originString = removeLastToken(originString);
            }

            spb = new SpannableStringBuilder(originString);

            for (SpanContact chip : mOriginalSpan) {
                int start = -1;
                int end;
                if (oldText == null || oldText.length() == 0) {
                    start = -1;
                } else {
                    start = oldText.getSpanStart(chip);
                }

                if (start != -1) {
                    end = oldText.getSpanEnd(chip);
                    while (start >= 0 && start < spb.length()
                            && (spb.charAt(start) == ' ' || spb.charAt(start) == ',')) {
                        start++;
                        end++;
                    }
                    spb.setSpan(chip, start, end,
                            Editable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        return spb;

    }

    private String cleanUpEndChar(String text) {
        // Example: "b c,;, " becomes "b c "; text whose end is not a comma run stays unchanged.
        String ret = text.replaceAll(",([,; ])*$", " ");
        return ret;
    }

    /**
     * Full match against Android's Patterns.EMAIL_ADDRESS; null or empty input is invalid.
     */
    private boolean isEmailValid(String email) {
        boolean isValid = false;
        if (null != email) {
            final Pattern EMAIL_ADDRESS_PATTERN = Patterns.EMAIL_ADDRESS;
            if (!EMAIL_ADDRESS_PATTERN.matcher(email).matches())
                isValid = false;
            else
                isValid = true;
        }
        return isValid;
    }

    public boolean isEmailValid() {
        boolean isValid = false;
        String check = this.getText().toString();
        String[] token = check.split("[,;\\s]");
        if (token.length == 0) {
            return false;
        } else {
            int currentSpanCount = this.getText().getSpans(0, check.length(),
                    SpanContact.class).length;
            if (token.length > currentSpanCount) {
                String email = token[token.length - 1];
                isValid = isEmailValid(email);
            } else if (token.length == currentSpanCount) {
                isValid = true;
            } else {
                isValid = false;
            }
        }
        return isValid;
    }

    private String removeLastToken(String text) {
        // Strips only the trailing run of commas, semicolons and spaces; the typed text before it
        // stays.
        String ret = text.replaceAll("([,; ])*$", "");
        return ret;
    }

    /**
     * Logs every change and records where it began in mTextStart.
     */
    private final TextWatcher mWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int before,
                int count) {
            Log.d("TextWatcher", "beforeTextChanged str:" + s + ", start:"
                    + start + ", before:" + before + ", after:" + count);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
            Log.d("TextWatcher", "onTextChanged str:" + s + ", start:" + start
                    + ", before:" + before + ", Count:" + count);

            mTextStart = start;
            // Converts when the first character of the change is a newline, comma or semicolon and
            // the text has more than one character.
            if (s.length() > 1 && start < s.length()
                    && (s.charAt(start) == '\n' || s.charAt(start) == ','
                            || s.charAt(start) == ';')) {
                findContact(start);
            }

        }

        @Override
        public void afterTextChanged(Editable s) {
            Log.d("TextWatcher", "afterTextChanged str:" + s + ",");
        }
    };
}
