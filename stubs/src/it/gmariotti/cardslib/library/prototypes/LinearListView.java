/*
 * Stand-in for the card library's LinearListView (stubs/): a vertical LinearLayout holding the
 * rows of a card.
 */
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * cardslib's LinearListView also fills itself from an adapter; this one does not.
 */
public class LinearListView extends LinearLayout {

    public LinearListView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }
}
