/*
 * Static helper that turns a module name into title text; it holds no state.
 */
package app.feeditem.helper;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;

import com.bassim.all2017.R;

public final class TitleFormatter {

    private TitleFormatter() {
    }

    /** A module name as a title: entities decoded, trimmed; the app name when it is empty. */
    public static String format(Context context, String name) {
        if (TextUtils.isEmpty(name)) {
            return context.getString(R.string.app_name);
        }
        // Tags in the name are dropped as well as entities decoded; a name of only spaces trims to
        // empty, not to the app name.
        return Html.fromHtml(name).toString().trim();
    }
}
