/*
 * Stand-in for the card library's card (stubs/: the library is not served under these names).
 * A card knows the context it was made with; CardViewNative draws it.
 */
package i.a.a.a.e;

import android.content.Context;

public class a_2 {

    private final Context context;

    public a_2(Context context) {
        this.context = context;
    }

    /** The card's context. */
    public Context q() {
        return context;
    }
}
