/*
 * Gives MultiAutoCompleteTextView word bounds split on single spaces and appends a space to a
 * chosen completion.
 */
package com.elvifen;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.MultiAutoCompleteTextView;

/**
 * Splits the text into space-separated words, like Android's CommaTokenizer does on commas. A
 * completed word is followed by a space.
 */
public class SpaceTokenizer implements MultiAutoCompleteTextView.Tokenizer {

    /**
     * Walks back to just after the previous space. For "red wi" with cursor 6, the result is 4, so
     * "wi" is completed.
     */
    public int findTokenStart(CharSequence text, int cursor) {
        int i = cursor;
        while (i > 0 && text.charAt(i - 1) != ' ') {
            i--;
        }
        return i;
    }

    /**
     * Walks forward to the next space or the end of the text.
     */
    public int findTokenEnd(CharSequence text, int cursor) {
        int i = cursor;
        while (i < text.length() && text.charAt(i) != ' ') {
            i++;
        }
        return i;
    }

    public CharSequence terminateToken(CharSequence text) {
        // Text that already ends in a space is returned as is, so no second space is added.
        if (text.length() > 0 && text.charAt(text.length() - 1) == ' ') {
            return text;
        }
        if (text instanceof Spanned) {
            SpannableString sp = new SpannableString(text + " ");
            // Copies the completion's spans, such as styling, onto the lengthened text.
            TextUtils.copySpansFrom((Spanned) text, 0, text.length(), Object.class, sp, 0);
            return sp;
        }
        return text + " ";
    }
}
