package com.belbelix.sdk.nativead;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.annotation.VisibleForTesting;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import com.belbelix.sdk.logger.Logger;

/**
 * A {@link BaseAdapter} that merges an in-line content {@link BaseAdapter}
 * with an {@link NativeAdView} placed {@link View}s collection at certain positions.
 */
public abstract class PlacedBaseAdapter extends BaseAdapter
        implements PlacedBaseAdapterDelegate {

    @NonNull
    private final Adapter adapter;

    @Nullable
    private View stubView;

    /**
     * Constructs a new instance for the given content adapter.
     * <p>
     * <b>Note!</b> This should be only called from the UI Thread.
     *
     * @param adapter the content adapter.
     */
    @UiThread
    public PlacedBaseAdapter(@NonNull BaseAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Registers data set observers on the content adapter and on the placed items,
     * and syncs the original count.
     * <p>
     * <b>Note!</b> This should be only called from the UI Thread.
     */
    @CallSuper
    protected void init() {

        // Keeps the stored original count in step with the content adapter before passing on the
        // change, so adjusted positions use the new count.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                setOriginalCount(adapter.getCount());

                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                // Invalidation means the content is gone, so the original count becomes zero.
                setOriginalCount(0);

                notifyDataSetInvalidated();
            }
        });

        setOriginalCount(adapter.getCount());

        registerPlacedDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }
        });

    }

    /**
     * Adjusted count of items.
     *
     * @return total number of items in this adapter.
     */
    @Override
    public int getCount() {
        return getAdjustedCount();
    }

    /**
     * Straight mapping to the underlying original adapter.
     *
     * @return true if this adapter doesn't contain any data.
     */
    @Override
    public boolean isEmpty() {
        return adapter.isEmpty();
    }

    /**
     * Adjusted mapping of items.
     *
     * @return the data item at the specified position.
     */
    @Nullable
    @Override
    public Object getItem(int position) {
        if (isPlacedPosition(position)) {
            return getPlacedItem(position);
        }

        return adapter.getItem(getOriginalPosition(position));
    }

    /**
     * Adjusted mapping of item ids.
     *
     * @return the item id at the specified position.
     */
    @Override
    public long getItemId(int position) {
        if (isPlacedPosition(position)) {
            return getPlacedItemId(position);
        }

        return adapter.getItemId(getOriginalPosition(position));
    }

    /**
     * {@inheritDoc}
     * <p>
     * <b>Note!</b> This should be only called from the UI Thread.
     */
    @Nullable
    @Override
    @UiThread
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // A convertView created for a placed item is offered only to the placed view path and
        // never to the content adapter, so view types stay apart.
        final boolean isPlaced = isViewInstantiated(convertView);

        final View placedView =
                getPlacedView(position, isPlaced ? convertView : null, parent);

        View view = placedView != null
                ? placedView
                : getOriginalAdapterView(position, isPlaced ? null : convertView, parent);

        if (view != null) {
            onBindView(view, position);
        } else {
            // When neither path gives a view, a blank stub is returned, since getView must
            // not yield null to the list.
            view = getStubView(parent.getContext());
        }

        return view;
    }

    /**
     * Adjusted view types count.
     */
    @Override
    public int getViewTypeCount() {
        return getPlacedViewTypeCount()
                + adapter.getViewTypeCount();
    }

    /**
     * Adjusted view type.
     */
    @Override
    public int getItemViewType(int position) {

        // Placed types come after the content types. With 3 content types, placed type 1 maps to 1
        // + 3 - 1 = 3, so placed types must start at 1 to avoid overlap with content types 0 to 2.
        if (isPlacedPosition(position)) {
            return getPlacedItemViewType(position)
                    + adapter.getViewTypeCount()
                    - 1;
        }

        return adapter.getItemViewType(getOriginalPosition(position));
    }

    /**
     * Straight mapping to the underlying original adapter.
     *
     * @see ListAdapter#areAllItemsEnabled()
     */
    @Override
    public boolean areAllItemsEnabled() {
        // Adapters that are not ListAdapters are treated as having disabled items.
        return (adapter instanceof ListAdapter)
                ? ((ListAdapter) adapter).areAllItemsEnabled()
                : false;
    }

    /**
     * Adjusted mapping to the underlying original adapter.
     *
     * @see ListAdapter#isEnabled(int)
     */
    @Override
    public boolean isEnabled(int position) {
        if (isPlacedPosition(position)) {
            // Placed ad items are always enabled so they can be clicked.
            return true;
        }

        return (adapter instanceof ListAdapter)
                ? ((ListAdapter) adapter).isEnabled(getOriginalPosition(position))
                : false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasStableIds() {
        return adapter.hasStableIds();
    }

    /**
     * Returns the original adapter's view for the given adjusted position,
     * or null if the original adapter has unsynchronized updates.
     * <p>
     * <b>Note!</b> This should be only called from the UI Thread.
     */
    @Nullable
    @UiThread
    @VisibleForTesting
    /*package*/ View getOriginalAdapterView(int position,
                                            @Nullable View convertView,
                                            @NonNull ViewGroup parent) {

        final int originalPosition = getOriginalPosition(position);
        final int originalCount = adapter.getCount();
        // The content adapter may have changed without a change notice, so its current count is
        // checked again; a position past the end returns null and getView falls back to the stub.
        if (originalPosition >= originalCount) {
            Logger.error("Adapter content has unsynchronized updates: " +
                            "unable to clarify original view to return for position = "
                            + originalPosition + ", with total adapter content size = " + originalCount,
                    new String[0]);
            return null;
        }

        return adapter.getView(originalPosition, convertView, parent);
    }

    @NonNull
    @UiThread
    @VisibleForTesting
    /*package*/ View getStubView(@NonNull Context context) {
        // The stub is reused for missing views only while it has no parent; otherwise a new one is built.
        if (stubView == null || stubView.getParent() != null) {
            stubView = buildStubView(context);
        }

        return stubView;
    }

    /**
     * Builds the transparent stub {@link View} returned when no other view is available.
     *
     * @return the stub {@link View}.
     */
    @NonNull
    @VisibleForTesting
    /*package*/ static View buildStubView(@NonNull Context context) {
        final View view = new View(context);
        view.setBackgroundResource(android.R.color.transparent);

        return view;
    }
}
