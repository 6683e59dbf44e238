/*
 * Builds a row of filter cells for a grid, one per visible column, and keeps each cell's filter
 * value in mFilterList, keyed by a "table.column.type" tag. createGridSearchBar wires each cell as
 * it is built. Searchable columns get a text field, and date columns fill that field from a date
 * picker. Non-searchable DropDown columns get a spinner filled from the listener. Each change
 * writes to the map; then, when a listener is set, refreshSearchHeader marks cells that hold a
 * filter and onSearch runs, with typing debounced by 750 ms. Build instances through newInstance
 * so the columns, context and listener are all in place before the bar is created.
 */
package com.dalnolia.app.gui.fragments;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalnolia.R;
import com.dalnolia.app.AppContext;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.dao.DateOp;
import com.dalnolia.app.gui.helper.GridColumn;
import com.dalnolia.app.gui.helper.GridSpinnerValue;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class GridSearchController {
    /**
     * Null until newInstance sets it. Every callback checks it before refreshing the header or
     * searching.
     */
    private GridSearchListener mListener = null;
    /**
     * Holds the list passed to newInstance itself, not a copy. Its order decides the order of the
     * cells.
     */
    private ArrayList<GridColumn> mGridColumns = new ArrayList<>();
    /**
     * Maps a cell tag to its filter value: raw text, a database date string, or the chosen spinner
     * item's toString. Clearing a filter stores an empty string and keeps the key.
     */
    private HashMap<String, String> mFilterList = new HashMap<>();
    /**
     * Used for the date picker and the spinner adapter. Layout params come from AppContext
     * instead.
     */
    private Context mContext;

    /**
     * onSearch runs after a filter changes. getView must return the view that contains
     * R.id.gridSearchBar, and its window token is also used to hide the keyboard.
     */
    public abstract static class GridSearchListener
    {
        public abstract void onSearch();
        /**
         * The default null leaves DropDown spinners without an adapter, so they show no items.
         */
        public HashMap<GridColumn, ArrayList<GridSpinnerValue>> getSpinnerValues() { return null; }
        public abstract View getView();
    }

    /**
     * Leaves the column list empty and the listener and context null, so the bar built from it has
     * no cells.
     */
    public GridSearchController(){
    }

    /**
     * Returns the live map, so callers see later filter changes without calling again.
     */
    public HashMap<String, String> getFilterList()
    {
        return mFilterList;
    }

    /**
     * Creates and associates the grid columns with this search controller
     *
     * @param gridColumns ArrayList<GridColumn>
     */
    public static GridSearchController newInstance(ArrayList<GridColumn> gridColumns, Context context, GridSearchListener gridSearchListener){
        GridSearchController gridSearchController = new GridSearchController();
        gridSearchController.mGridColumns = gridColumns;
        gridSearchController.mListener = gridSearchListener;
        gridSearchController.mContext = context;
        return gridSearchController;
    }

    /**
     * Creates and returns the grid search bar when called
     *
     * @return LinearLayout
     */
    public LinearLayout createGridSearchBar(LayoutInflater inflater, ViewGroup parent) {
        // Width wraps the cells; height comes from the grid row height dimension.
        LinearLayout list = new LinearLayout(AppContext.getContext());
        LinearLayout.LayoutParams listLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, (int) AppContext.getContext().getResources().getDimension(R.dimen.app_grid_row_height));
        list.setLayoutParams(listLayoutParams);

        for (GridColumn gridColumn : mGridColumns) {
            // Hidden columns get no cell, so refreshSearchHeader only walks the cells of visible
            // columns.
            if (gridColumn.isVisible()) {
                View view = inflater.inflate(R.layout.app_grid_search_item, parent, false);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(gridColumn.getWidth(), (int) AppContext.getContext().getResources().getDimension(R.dimen.app_grid_row_height));
                view.setLayoutParams(layoutParams);

                // The same tag is set on the cell, its text field, its spinner and its remove
                // button. Any of them can therefore key mFilterList, and refreshSearchHeader can
                // match cells to entries.
                final String tag = gridColumn.getTableName() + "." + gridColumn.getColumnName() + "." + gridColumn.getColumnType();
                view.setTag(tag);

                GridColumn.ColumnType columnType = gridColumn.getColumnType();
                final EditText etSearch = (EditText) view.findViewById(R.id.etSearchField);
                final Spinner sSearch = (Spinner) view.findViewById(R.id.sSearchField);

                switch (columnType) {
                    // Turns the text field off for typing, so no keyboard appears and a click
                    // opens the date picker instead.
                    case DateTime:
                        etSearch.setClickable(true);
                        etSearch.setCursorVisible(false);
                        etSearch.setFocusable(false);
                        etSearch.setFocusableInTouchMode(false);

                        // One calendar per cell. It starts at the current time and keeps the last
                        // picked date, so the picker reopens on it.
                        final Calendar calendar = Calendar.getInstance();

                        final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int month, int day) {
                                calendar.set(Calendar.YEAR, year);
                                calendar.set(Calendar.MONTH, month);
                                calendar.set(Calendar.DAY_OF_MONTH, day);
                                // Zeroes the time fields, so the filter is the start of the chosen
                                // day, at 00:00:00.000.
                                calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMinimum(Calendar.HOUR_OF_DAY));
                                calendar.set(Calendar.MINUTE, calendar.getActualMinimum(Calendar.MINUTE));
                                calendar.set(Calendar.SECOND, calendar.getActualMinimum(Calendar.SECOND));
                                calendar.set(Calendar.MILLISECOND, calendar.getActualMinimum(Calendar.MILLISECOND));

                                Date dateTime = calendar.getTime();
                                String dateString = DateOp.formatToUILocaleDateTime(dateTime, AppPreferences.AppCultureInfo());

                                // Setting the text fires the TextWatcher below, which parses it
                                // back into a database string for the map. If the column is not
                                // searchable, that watcher is never attached.
                                etSearch.setText(dateString);
                            }
                        };

                        etSearch.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Calendar months are 0-based, which matches what DatePickerDialog
                                // expects, so no conversion is needed.
                                new DatePickerDialog(mContext, date, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
                            }
                        });

                        break;
                    default:
                        break;
                }

                final ImageView ivFilter = (ImageView) view.findViewById(R.id.ivFilter);
                final ImageView ivRemoveFilter = (ImageView) view.findViewById(R.id.ivRemoveFilter);

                ivRemoveFilter.setTag(tag);
                ivRemoveFilter.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Object tag = view.getTag();

                        // When the field is searchable, clearing it also fires the watcher. The
                        // watcher writes the same empty value and schedules a debounced search
                        // after the immediate one below.
                        etSearch.setText("");
                        etSearch.clearFocus();
                        mFilterList.put((String)tag, "");
                        if (mListener != null) {
                            InputMethodManager imm = (InputMethodManager) AppContext.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            // No null check here, so getView must not return null when a listener
                            // is set.
                            imm.hideSoftInputFromWindow(mListener.getView().getWindowToken(), 0);
                            refreshSearchHeader();
                            mListener.onSearch();
                        }
                    }
                });

                // Only searchable columns show the text field. The watcher updates the map and the
                // icons on every change, but searches only through the debounce.
                if (gridColumn.isSearchable()) {
                    etSearch.setVisibility(View.VISIBLE);
                    etSearch.setTag(tag);
                    etSearch.addTextChangedListener(new TextWatcher() {
                        // Created per field on the main looper. workRunnable is the one search
                        // waiting to run.
                        private Handler handler = new Handler(Looper.getMainLooper());
                        private Runnable workRunnable;
                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            String tag = (String) etSearch.getTag();

                            switch (columnType){
                                case DateTime:
                                    // Text that cannot be parsed with the app culture stores an
                                    // empty string, which clears this column's filter.
                                    Date date = DateOp.formatFromUILocaleDateTime(s.toString(), AppPreferences.AppCultureInfo());
                                    String result = (date == null) ? "" : DateOp.toDbString(date);
                                    mFilterList.put(tag, result);
                                    break;
                                default:
                                    mFilterList.put(tag, s.toString());
                                    break;
                            }


                            // Non-empty text shows the remove icon; empty text shows the filter
                            // icon again.
                            if (s.length() > 0) {
                                ivFilter.setVisibility(View.GONE);
                                ivRemoveFilter.setVisibility(View.VISIBLE);
                            } else {
                                ivFilter.setVisibility(View.VISIBLE);
                                ivRemoveFilter.setVisibility(View.GONE);
                            }

                        }
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            //hook for execution
                        }
                        @Override
                        public void afterTextChanged(Editable s) {
                            // Debounce: search only once typing pauses
                            handler.removeCallbacks(workRunnable);
                            workRunnable = new Runnable() {
                                @Override
                                public void run()
                                {
                                    if (mListener != null) {
                                        refreshSearchHeader();
                                        mListener.onSearch();
                                    }
                                }
                            };
                            // Each change cancels the pending run and schedules a new one. Typing
                            // three characters within 750 ms therefore gives a single search, 750
                            // ms after the last one.
                            handler.postDelayed(workRunnable, 750);
                        }
                    });
                } else {
                    //Gone makes the views disappear and when we hide them on the screen they still take up space so hide is confusing
                    etSearch.setVisibility(View.GONE);
                    sSearch.setVisibility(View.GONE);
                    ivFilter.setVisibility(View.GONE);
                    ivRemoveFilter.setVisibility(View.GONE);

                    // Everything starts hidden. Only DropDown shows its spinner, and other
                    // non-searchable types stay an empty cell.
                    switch (columnType){
                        case DropDown:
                            sSearch.setVisibility(View.VISIBLE);
                            sSearch.setTag(tag);

                            if(mListener != null){
                                HashMap<GridColumn, ArrayList<GridSpinnerValue>> spinnerValues = mListener.getSpinnerValues();

                                if (spinnerValues != null && spinnerValues.size() > 0) {
                                    ArrayList<GridSpinnerValue> arrayList = new ArrayList<>();
                                    // A blank first entry lets the spinner start at, and return
                                    // to, no filter.
                                    arrayList.add(new GridSpinnerValue("",""));

                                    for (Map.Entry<GridColumn, ArrayList<GridSpinnerValue>> row : spinnerValues.entrySet()){
                                        // Compares by reference, so getSpinnerValues must key its
                                        // map with the same GridColumn objects held in
                                        // mGridColumns. The first match is used.
                                        if(row.getKey() == gridColumn){
                                            arrayList.addAll(row.getValue());
                                            break;
                                        }
                                    }

                                    // Built only when the listener returns a non-empty map.
                                    // Otherwise the spinner keeps no adapter.
                                    ArrayAdapter spinnerArrayAdapter = new SpinnerAdapter(mContext, R.layout.app_grid_spinner, arrayList);
                                    spinnerArrayAdapter.setDropDownViewResource(R.layout.app_grid_spinner_item);
                                    sSearch.setAdapter(spinnerArrayAdapter);
                                }
                            }

                            sSearch.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                                    String tag = (String) sSearch.getTag();

                                    // The filter stores toString of the selected item, while
                                    // SpinnerAdapter shows getText. The two can differ.
                                    mFilterList.put(tag, sSearch.getSelectedItem().toString());
                                    if (mListener != null) {
                                        refreshSearchHeader();
                                        mListener.onSearch();
                                    }
                                }
                                public void onNothingSelected(AdapterView<?> parent) {
                                    //hook for execution
                                }
                            });

                            break;
                        default:
                            break;
                    }
                }

                list.addView(view);
            }
        }

        return list;
    }

    /**
     * Plain ArrayAdapter labels rows with toString. This adapter shows each value's getText in
     * both the closed spinner and its drop-down.
     */
    private class SpinnerAdapter extends ArrayAdapter<GridSpinnerValue>{
        private Context context;
        private ArrayList<GridSpinnerValue> spinnerValues;

        public SpinnerAdapter(Context context, int textViewResourceId, ArrayList<GridSpinnerValue> values) {
            super(context, textViewResourceId, values);
            this.context = context;
            this.spinnerValues = values;
        }

        @Override
        public int getCount() {
            return spinnerValues.size();
        }

        @Override
        public GridSpinnerValue getItem(int position) {
            return spinnerValues.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Items have no own ids, so the position is used as the id.
            return position;
        }

        @Override
        public View getView(int position, View row, ViewGroup parent) {
            // The cast needs the app_grid_spinner layout's root to be a TextView, as ArrayAdapter
            // requires when no text view id is given.
            TextView view = (TextView) super.getView(position, row, parent);
            view.setText(spinnerValues.get(position).getText());
            return view;
        }

        @Override
        public View getDropDownView(int position, View row, ViewGroup parent) {
            TextView view = (TextView) super.getDropDownView(position, row, parent);
            view.setText(spinnerValues.get(position).getText());
            return view;
        }
    }

    /**
     * Marks each cell as selected when its tag maps to a non-empty filter and unselects it when
     * the value is empty. Cells whose tag has no entry keep their current state.
     */
    private void refreshSearchHeader(){

        // Does nothing before the first filter is stored or when the listener or its view is
        // missing.
        if(mFilterList.size() > 0 && mListener != null && mListener.getView() != null) {
            LinearLayout searchBar = (LinearLayout) mListener.getView().findViewById(R.id.gridSearchBar);
            if (searchBar == null) {return;}

            // Requires the bar returned by createGridSearchBar to be the first child of the
            // gridSearchBar layout.
            LinearLayout list = (LinearLayout) searchBar.getChildAt(0);
            for (int i = 0; i < list.getChildCount(); i++) {
                View view = list.getChildAt(i);
                String tag = (String) view.getTag();

                if(mFilterList.containsKey(tag)) {
                    if (!mFilterList.get(tag).isEmpty()) {
                        view.setSelected(true);
                    } else {
                        view.setSelected(false);
                    }
                }
            }
        }
    }
}
