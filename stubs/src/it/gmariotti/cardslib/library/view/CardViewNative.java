/*
 * Stand-in for the card library's CardViewNative (stubs/): draws a card's header and, for a card
 * with a list, one row per item; a tap on a row reaches that row's listener.
 */
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import it.gmariotti.cardslib.library.prototypes.LinearListView;

import java.util.List;

/**
 * A LinearLayout here, where cardslib's CardViewNative is a CardView.
 */
public class CardViewNative extends LinearLayout {

    private i.a.a.a.e.a_2 card;

    public CardViewNative(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public i.a.a.a.e.a_2 getCard() {
        return card;
    }

    public void setCard(i.a.a.a.e.a_2 card) {
        this.card = card;
        render();
    }

    /** Replaces the card shown. */
    public void m(i.a.a.a.e.a_2 card) {
        setCard(card);
    }

    private void render() {
        removeAllViews();
        // A card without a list shows nothing here, unlike cardslib, which draws any card.
        if (!(card instanceof i.a.a.a.f.a_2)) {
            return;
        }
        final i.a.a.a.f.a_2 listCard = (i.a.a.a.f.a_2) card;
        LayoutInflater inflater = LayoutInflater.from(getContext());
        i.a.a.a.e.d_2 header = listCard.getHeader();
        if (header != null) {
            View headerView = inflater.inflate(header.getLayoutResId(), this, false);
            header.m(this, headerView);
            addView(headerView);
        }
        final LinearListView list = new LinearListView(getContext());
        List<i.a.a.a.f.a_2.d_2> rows = listCard.getRows();
        for (int i = 0; i < rows.size(); i++) {
            final int position = i;
            final i.a.a.a.f.a_2.d_2 row = rows.get(i);
            final View rowView = listCard.V(i, row, inflater.inflate(listCard.E(), list, false), list);
            rowView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (row.getOnItemClickListener() != null) {
                        row.getOnItemClickListener().a(list, rowView, position, row);
                    }
                }
            });
            list.addView(rowView);
        }
        addView(list);
    }
}
