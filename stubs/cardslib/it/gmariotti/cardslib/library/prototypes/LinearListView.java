/*
 * Stand-in for the card library (cardslib), which no registry serves: the vertical list that holds
 * a card's rows. Written from the app's calls; see the README.
 */
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.widget.LinearLayout;

public class LinearListView extends LinearLayout {
    public LinearListView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }
}
