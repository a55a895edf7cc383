/*
 * Stand-in for the bottom-sheet menu view library (stubs/): g(menuRes, hiddenIds) inflates a
 * menu and shows a row per visible item; a tap on a row calls the listener's onMenuItemClick.
 */
package f.h.a.d;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import java.util.List;

public class d_2 extends LinearLayout {

    /** How the items are laid out. */
    public enum c_2 { LIST }

    /** Called when a row is tapped. */
    public interface d_3 {
        boolean onMenuItemClick(MenuItem item);
    }

    private final d_3 listener;
    private final boolean dark;

    public d_2(Context context, c_2 style, String title, d_3 listener, boolean dark) {
        super(context);
        setOrientation(VERTICAL);
        this.listener = listener;
        this.dark = dark;
        if (title != null) {
            addView(row(title));
        }
    }

    @SuppressLint("RestrictedApi")
    public void g(int menuRes, List<Integer> hiddenIds) {
        MenuBuilder menu = new MenuBuilder(getContext());
        new MenuInflater(getContext()).inflate(menuRes, menu);
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            if (!item.isVisible() || (hiddenIds != null && hiddenIds.contains(item.getItemId()))) {
                continue;
            }
            TextView row = row(String.valueOf(item.getTitle()));
            row.setTag(item.getItemId());
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onMenuItemClick(item);
                }
            });
            addView(row);
        }
    }

    private TextView row(String text) {
        TextView view = new TextView(getContext());
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        view.setPadding(padding, padding, padding, padding);
        view.setTextColor(dark ? Color.WHITE : Color.BLACK);
        view.setText(text);
        return view;
    }
}
