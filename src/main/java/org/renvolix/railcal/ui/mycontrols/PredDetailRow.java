/*
 * Builds one styled text row from a prediction JSON object: a bold, coloured status word, then
 * user and time, then the note on a new line. Each part is separated only when something came
 * before it, so absent parts leave no stray spaces or bars. A changed prediction also gets a light
 * background and bold text for the whole row.
 */
package org.renvolix.railcal.ui.mycontrols;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.widget.TextView;

import org.json.JSONObject;
import org.renvolix.railcal.utilities.MyISTTime;

/**
 * One prediction of a PNR: what it predicts (status 1 Waitlist, 2 RAC, 3 Confirmed), who predicted it and when
 * (updatedOnNum, seconds), and the note. A prediction that changed since the last fetch (predChanged 1) is
 * highlighted. Missing keys are left out.
 */
public class PredDetailRow extends TextView {
    static final String[] sStatus = {"", "Waitlist", "RAC", "Confirmed"};
    /**
     * Index-aligned with sStatus, so status must stay within 0 to 3 for both lookups.
     */
    static final int[] sColors = {0xFF000000, 0xFFD60505, 0xFFF9570C, 0xFF007F00};

    public PredDetailRow(Context ctx, JSONObject pred) {
        super(ctx);
        float density = getResources().getDisplayMetrics().density;
        // 8 dp sides and 4 dp top and bottom: on a density-2 screen that is 16 and 8 pixels.
        int pad = (int) (8 * density);
        setPadding(pad, pad / 2, pad, pad / 2);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        setTextColor(0xFF000000);

        int status = pred.optInt("status", 0);
        SpannableStringBuilder sb = new SpannableStringBuilder(sStatus[status]);
        if (sb.length() > 0) {
            sb.setSpan(new StyleSpan(Typeface.BOLD), 0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.setSpan(new ForegroundColorSpan(sColors[status]), 0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        String user = str(pred, "user");
        String when = MyISTTime.fmt(pred.optLong("updatedOnNum", 0));
        // " | " is added only when both parts are present. A user with no time gives just the
        // user; status 2 with a time only gives "RAC  " plus the time.
        String by = user + (user.isEmpty() || when.isEmpty() ? "" : " | ") + when;
        if (!by.isEmpty()) {
            sb.append(sb.length() > 0 ? "  " : "").append(by);
        }
        String note = str(pred, "note");
        if (!note.isEmpty()) {
            sb.append(sb.length() > 0 ? "\n" : "").append(note);
        }
        setText(sb);
        if (pred.optInt("predChanged", 0) == 1) {
            setBackgroundColor(0xFFFFE8D8);
            setTypeface(null, Typeface.BOLD);
        }
    }

    private static String str(JSONObject pred, String key) {
        // JSON null becomes "" rather than the text "null" that optString returns for it.
        return pred.isNull(key) ? "" : pred.optString(key, "").trim();
    }
}
