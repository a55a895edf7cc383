/*
 * Stand-in for the card library's card with a list of rows (stubs/). L() builds it: N() the
 * header, O() the rows, M() the children; E() is the row layout and V() binds one row.
 */
package i.a.a.a.f;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import it.gmariotti.cardslib.library.prototypes.LinearListView;

import java.util.ArrayList;
import java.util.List;

public abstract class a_2 extends i.a.a.a.e.a_2 {

    private i.a.a.a.e.d_2 header;
    private List<d_2> rows = new ArrayList<>();

    public a_2(Context context) {
        super(context);
    }

    public abstract int E();

    public abstract i.a.a.a.e.d_2 N();

    public abstract void M();

    public abstract List<d_2> O();

    public abstract View V(int position, d_2 row, View convertView, ViewGroup parent);

    /** Builds the header and the rows. */
    public void L() {
        header = N();
        List<d_2> built = O();
        rows = built != null ? built : new ArrayList<d_2>();
        M();
    }

    public i.a.a.a.e.d_2 getHeader() {
        return header;
    }

    public List<d_2> getRows() {
        return rows;
    }

    /** One row of the card. */
    public interface d_2 {
        e getOnItemClickListener();
    }

    /** A row with a click listener. */
    public static class b_2 implements d_2 {

        private final i.a.a.a.e.a_2 parentCard;
        private e listener;

        public b_2(i.a.a.a.e.a_2 parentCard) {
            this.parentCard = parentCard;
        }

        /** Sets the click listener. */
        public void b(e listener) {
            this.listener = listener;
        }

        @Override
        public e getOnItemClickListener() {
            return listener;
        }

        public i.a.a.a.e.a_2 getParentCard() {
            return parentCard;
        }
    }

    /** Row click listener. */
    public interface e {
        void a(LinearListView parent, View view, int position, d_2 row);
    }
}
