/*
 * Stand-in for the card library (cardslib), which no registry serves: a card with a list of rows,
 * with the names the app calls. Written from the app's calls; see the README.
 */
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/** A card whose body is one row per child. */
public abstract class a_2 extends p9.a_2 {
    /** A child: one row of the card. */
    public interface d_2 {
        e_2 getOnItemClickListener();
    }

    /** Told of a tap on a row. */
    public interface e_2 {
        void a(LinearListView parent, View view, int position, d_2 card);
    }

    /** A plain child of a card. */
    public static class b_2 implements d_2 {
        private e_2 listener;

        /** A child of parentCard. */
        public b_2(p9.a_2 parentCard) {
        }

        /** Sets the listener for a tap on this child's row. */
        public void b(e_2 listener) {
            this.listener = listener;
        }

        @Override
        public e_2 getOnItemClickListener() {
            return listener;
        }
    }

    private List<d_2> children;

    public a_2(Context context) {
        super(context);
    }

    /** Builds the card: its header, its own setup, then its children. */
    public void L() {
        header = N();
        M();
        children = O();
    }

    public List<d_2> getChildren() {
        return children;
    }

    /** The layout of each row. */
    public abstract int E();

    public abstract p9.d_2 N();

    public abstract void M();

    public abstract List<d_2> O();

    /** Fills the row view of child i. */
    public abstract View V(int i, d_2 card, View view, ViewGroup parent);
}
