/*
 * Stand-in for the card library (cardslib), which no registry serves: a card header, with the
 * names the app calls. Written from the app's calls; see the README.
 */
package p9;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/** A card header, shown from its own layout. */
public class d_2 {
    private final Context context;
    private final int layoutRes;
    /** The title. */
    protected String f;

    public d_2(Context context, int layoutRes) {
        this.context = context;
        this.layoutRes = layoutRes;
    }

    /** Sets the title. */
    public void h(String title) {
        f = title;
    }

    public int getLayoutRes() {
        return layoutRes;
    }

    /** Fills the header's view, inflated from its layout into parent. */
    public void m(ViewGroup parent, View view) {
    }
}
