/*
 * Stand-in for the card library's card header (stubs/): a layout that CardViewNative inflates,
 * a title in f_4, and m(parent, view) to fill the inflated view.
 */
package i.a.a.a.e;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class d_2 {

    public String f_4;
    private final Context context;
    private final int layoutResId;

    public d_2(Context context, int layoutResId) {
        this.context = context;
        this.layoutResId = layoutResId;
    }

    /** Sets the title. */
    public void h(String title) {
        f_4 = title;
    }

    public int getLayoutResId() {
        return layoutResId;
    }

    public Context getContext() {
        return context;
    }

    /** Fills the header view after it is inflated. */
    public void m(ViewGroup parent, View view) {
    }
}
