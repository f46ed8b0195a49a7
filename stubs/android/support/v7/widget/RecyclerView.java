// Stand-in for the Android support library's android.support.v7.widget.RecyclerView (outside code,
// not part of this app): a framework android.widget.ListView, which lays out, scrolls and recycles
// the rows. Its Adapter is a framework BaseAdapter whose getView creates rows through
// onCreateViewHolder and binds them through onBindViewHolder. Only the members the app calls.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;

public class RecyclerView extends ListView {

    public static final int NO_POSITION = -1;

    public RecyclerView(Context context) {
        super(context);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The adapter given to setAdapter, or null. */
    @Override
    public Adapter getAdapter() {
        return (Adapter) super.getAdapter();
    }

    public void setLayoutManager(LinearLayoutManager layout) {
        layout.list = this;
    }

    /**
     * A layout hint for the library's own layout code. ListView measures its rows itself, so the
     * hint has nothing to act on here.
     */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    /** A row's views, created once by the adapter and bound again whenever the row is reused. */
    public abstract static class ViewHolder {
        public final View itemView;
        int position = NO_POSITION;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        /** The adapter position this holder was last bound to, NO_POSITION before its first bind. */
        public final int getAdapterPosition() {
            return position;
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> extends BaseAdapter {
        // Every holder this adapter created, to find the holder of a row view ListView reuses.
        private final ArrayList<VH> holders = new ArrayList<>();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        @Override
        public int getCount() {
            return getItemCount();
        }

        /** Rows are reached by their position; the position stands for the item. */
        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            VH holder = null;
            if (convertView != null) {
                for (VH candidate : holders) {
                    if (candidate.itemView == convertView) {
                        holder = candidate;
                        break;
                    }
                }
            }
            if (holder == null) {
                holder = onCreateViewHolder(parent, getItemViewType(position));
                holders.add(holder);
            }
            holder.position = position;
            onBindViewHolder(holder, position);
            return holder.itemView;
        }
    }
}
