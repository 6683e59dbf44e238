/*
 * Shows the key/value pairs of one ExtStorage row as a list, and each row view is built by an
 * ExtStorageViewPresenter. The compact factory does three things: it sets a flag that limits the
 * list to two entries, it measures one throwaway presenter row to estimate the height of that
 * shortened list, and it removes the dividers and disables the list once the view exists.
 * displayScreen loads the row, trims the map in compact mode, and installs an adapter that looks
 * up values by key in insertion order.
 */
package com.dalnolia.simon.gui.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.dalnolia.R;
import com.dalnolia.app.dao.ExtStorage;
import com.dalnolia.app.dao.ExtStorageTable;
import com.dalnolia.simon.gui.presenters.ExtStorageViewPresenter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class ExtStorageFragmentList extends ListFragment
{
    /**
     * Caps the entries shown in compact mode, and also multiplies the single-row height estimate.
     */
    private static final int MAX_ROWS_IN_COMPACT_DISPLAY = 2;
    private Context mContext = null;
    private boolean mCompactDisplay = false;
    private int mCompactDisplayEstimatedHeight = 0;


    // Factory
    public static ExtStorageFragmentList newCompactInstance(Context context) {
        ExtStorageFragmentList fragment = new ExtStorageFragmentList();
        // The context is stored at creation because the new fragment is not yet attached;
        // displayScreen uses getActivity() only when this is still null.
        fragment.mContext = context;
        fragment.mCompactDisplay = true;
        ExtStorageViewPresenter presPreview = new ExtStorageViewPresenter(true);
        presPreview.loadView(context, null);
        // The compact presenter is inflated with no parent only to measure it; for example, an
        // estimated row height of 40 gives 40*2 = 80.
        fragment.mCompactDisplayEstimatedHeight = presPreview.getEstimatedHeight()*MAX_ROWS_IN_COMPACT_DISPLAY;
        return fragment;
    }

    /**
     * Stays 0 for instances that were not created through newCompactInstance.
     */
    public int getCompactDisplayEstimatedHeight() {
        return mCompactDisplayEstimatedHeight;
    }

    // List implementation
    public void displayScreen(ExtStorageTable entity, long en_id){
        // Get data to display
        ExtStorage extStorage = ExtStorage.getRow(entity, en_id);
        LinkedHashMap<String, String> storageData = extStorage.getUIMaData();
        // Trims only when the map has more entries than the cap: 5 entries keep the first 2, while
        // 2 or fewer leave the original map in use.
        if (mCompactDisplay==true && storageData.size()>MAX_ROWS_IN_COMPACT_DISPLAY){
            // Reduce to the first records for the compact display
            LinkedHashMap<String, String> reducedStorageData = new LinkedHashMap<String, String>(MAX_ROWS_IN_COMPACT_DISPLAY);
            int i = 0;
            for (Map.Entry<String, String> e : storageData.entrySet()){ // Linked data, so iterates in insertion order
                reducedStorageData.put(e.getKey(), e.getValue());
                // The pre-increment makes the loop break right after the second put, so exactly
                // MAX_ROWS_IN_COMPACT_DISPLAY entries are copied.
                if (++i >= MAX_ROWS_IN_COMPACT_DISPLAY){
                    break;
                }
            }
            storageData = reducedStorageData;
        }
        if (mContext == null) {
            mContext = getActivity();
        }
        // Create adapter for List
        ArrayAdapter<String> adapter = new ExtStorageListAdapter(mContext, R.layout.ext_storage_list, storageData);
        setListAdapter(adapter);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // The divider is zeroed and removed, and the list is disabled, so the compact preview
        // reads as plain stacked rows.
        if (mCompactDisplay == true) {
            // In CompactDisplay-mode, remove any styling.
            getListView().setDividerHeight(0);
            getListView().setDivider(null);
            getListView().setEnabled(false);
        }

    }


    /**
     * An inner class, so getView reads the enclosing fragment's mCompactDisplay; items are keys
     * only, and values are fetched from the map at bind time.
     */
    class ExtStorageListAdapter extends ArrayAdapter<String> {
        private ArrayList<String> mStorageKeys;
        private LinkedHashMap<String, String> mStorageData;

        public ExtStorageListAdapter(Context context, int resource, LinkedHashMap<String, String> data) {
            // The superclass and mStorageKeys each get their own key list in the map's order, so
            // position pos maps to the same key in both.
            super(context, resource, new ArrayList(data.keySet()));
            mStorageKeys = new ArrayList(data.keySet());
            mStorageData = data;
        }

        // Only view implementation
        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            View view = convertView;
            ExtStorageViewPresenter presenter;
            if (mStorageKeys != null && mStorageKeys.size() > 0) {
                // A new row stores its presenter as the view tag; a recycled convertView reuses
                // that tag, which relies on every row view being created by this branch.
                if (convertView == null) {
                    presenter = new ExtStorageViewPresenter(mCompactDisplay);
                    view = presenter.loadView(getContext(), null);
                    view.setTag(presenter);
                } else {
                    presenter = (ExtStorageViewPresenter)convertView.getTag();
                }
                // Setup key/values to display
                String key = mStorageKeys.get(pos);
                String value = mStorageData.get(key);
                presenter.dataBind(key, value);
            }
            return view;
        }
    }

}
