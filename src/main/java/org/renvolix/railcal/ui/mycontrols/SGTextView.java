/*
 * Every text set on the view is rebuilt by format into spans: the first field bold, the second
 * beside it, and the remaining non-empty fields joined on a smaller grey line below. The search
 * words in the static sPtn are shared by all rows. They are matched case-insensitively in the
 * final shown text, so a match can fall in any of the three parts.
 */
package org.renvolix.railcal.ui.mycontrols;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.regex.Pattern;

/**
 * A suggestion row. Its text arrives as "Text1:Text2:Text3:SGText" (code or number, name, then display text);
 * the row shows Text1 in bold and Text2 on the first line and the rest below, "<x>" markers shown as x, with the
 * words typed in the search field (set through setPtn before the rows are bound) highlighted where a word starts.
 */
public class SGTextView extends TextView {
    /**
     * Shared by every row. Null turns highlighting off.
     */
    private static String sPtn = null;
    private static final Pattern sPtnMark = Pattern.compile("<(.+?)>");
    private static final Pattern sPtnCol = Pattern.compile(":");

    public SGTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static void setPtn(String ptn) {
        sPtn = ptn;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Every setText goes through format and is stored as spannable, including text set from
        // XML or an adapter.
        super.setText(text == null ? null : format(text.toString()), BufferType.SPANNABLE);
    }

    static CharSequence format(String value) {
        // A limit of -1 keeps empty fields, so field positions stay fixed even when some are
        // blank.
        String[] toks = sPtnCol.split(value, -1);
        SpannableStringBuilder sb = new SpannableStringBuilder();
        sb.append(strip(toks[0]));
        if (sb.length() > 0) {
            sb.setSpan(new StyleSpan(Typeface.BOLD), 0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (toks.length > 1 && !toks[1].isEmpty()) {
            sb.append(sb.length() > 0 ? "  " : "").append(strip(toks[1]));
        }
        StringBuilder rest = new StringBuilder();
        for (int i = 2; i < toks.length; i++) {
            String s = strip(toks[i]).trim();
            if (!s.isEmpty()) {
                rest.append(rest.length() > 0 ? "  " : "").append(s);
            }
        }
        if (rest.length() > 0) {
            // start skips the newline, so the smaller size and grey cover only the second line.
            int start = sb.length() + 1;
            sb.append('\n').append(rest);
            sb.setSpan(new RelativeSizeSpan(0.85f), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.setSpan(new ForegroundColorSpan(0xFF707070), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (sPtn != null) {
            String shown = sb.toString();
            // Runs of spaces give empty words, which the loop condition skips.
            for (String word : sPtn.trim().split(" ")) {
                for (int i = 0; !word.isEmpty() && i + word.length() <= shown.length(); i++) {
                    // A match counts only at the start of the text or after a character that is
                    // neither letter nor digit. For "NDLS  New Delhi\nDelhi Jn", the word "del" is
                    // marked twice, after the space and after the newline, but never inside a
                    // word.
                    if ((i == 0 || !Character.isLetterOrDigit(shown.charAt(i - 1)))
                            && shown.regionMatches(true, i, word, 0, word.length())) {
                        sb.setSpan(new StyleSpan(Typeface.BOLD), i, i + word.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        sb.setSpan(new ForegroundColorSpan(0xFFD60505), i, i + word.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
        }
        return sb;
    }

    private static String strip(String s) {
        // Replaces each "<x>" with x, so "<Delhi> Jn" shows as "Delhi Jn".
        return sPtnMark.matcher(s).replaceAll("$1");
    }
}
