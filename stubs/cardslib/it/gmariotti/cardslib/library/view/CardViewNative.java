/*
 * Stand-in for the card library (cardslib), which no registry serves: the view that shows a card,
 * with the names the app calls. Written from the app's calls; see the README.
 */
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import java.util.List;

import it.gmariotti.cardslib.library.prototypes.LinearListView;
import it.gmariotti.cardslib.library.prototypes.a_2;
import p9.d_2;

/** Shows a card: its header from the header's layout, then one row per child. */
public class CardViewNative extends LinearLayout {
    private p9.a_2 card;

    public CardViewNative(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public p9.a_2 getCard() {
        return card;
    }

    public void setCard(p9.a_2 card) {
        this.card = card;
        removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        d_2 header = card.getHeader();
        if (header != null) {
            View view = inflater.inflate(header.getLayoutRes(), this, false);
            header.m(this, view);
            addView(view);
        }
        if (card instanceof a_2) {
            a_2 listCard = (a_2) card;
            final LinearListView list = new LinearListView(getContext());
            List<a_2.d_2> children = listCard.getChildren();
            for (int i = 0; children != null && i < children.size(); i++) {
                final a_2.d_2 child = children.get(i);
                final int position = i;
                View row = listCard.V(i, child, inflater.inflate(listCard.E(), list, false), list);
                row.setOnClickListener(v -> {
                    if (child.getOnItemClickListener() != null)
                        child.getOnItemClickListener().a(list, v, position, child);
                });
                list.addView(row);
            }
            addView(list);
        }
    }

    /** Replaces the card shown. */
    public void m(p9.a_2 card) {
        setCard(card);
    }
}
