/*
 * Stand-in for the card library (cardslib), which no registry serves: a card, with the names the
 * app calls. Written from the app's calls; see the README.
 */
package p9;

import android.content.Context;

/** A card: its context and its header. */
public class a_2 {
    private final Context context;
    protected d_2 header;

    public a_2(Context context) {
        this.context = context;
    }

    /** The card's context. */
    public Context q() {
        return context;
    }

    public d_2 getHeader() {
        return header;
    }
}
