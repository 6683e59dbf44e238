package com.dalnolia.app.gui.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalnolia.R;
import com.dalnolia.app.AppContext;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.gui.helper.GridColumn;

import java.util.ArrayList;

/**
 * Class GridHeaderController
 * Class used to manage the behavior of the grid header
 */
public class GridHeaderController
{
    private GridHeaderListener mListener = null;
    private ArrayList<GridColumn> mGridColumns = new ArrayList<>();
    /**
     * 0 shows the down arrow and 2 the up arrow; any other value, including the starting 1, shows
     * the double arrow. Clicks only ever set 0 or 2.
     */
    private int mSortDirection = 1;
    /**
     * Holds the "table.column" tag of the sorted column; empty means no sort yet, and
     * refreshGridHeader does nothing then.
     */
    private String mSortOn = "";

    public int getSortDirection() { return mSortDirection; }

    public String getSortOn() { return mSortOn; }

    public static GridHeaderController newInstance(ArrayList<GridColumn> columns, GridHeaderListener listener)
    {
        //Save the given parameters to define the behavior of the grid header
        GridHeaderController gridHeaderController = new GridHeaderController();
        // The caller's list is kept as given, so later changes to it affect the next
        // createGridHeader call.
        gridHeaderController.mGridColumns = columns;
        gridHeaderController.mListener = listener;
        return gridHeaderController;
    }

    /**
     * Function used to create the grid header displayed on the top of the related container
     * @param inflater (LayoutInflater) the layout inflater used to add the grid header to the parent view
     * @param container (ViewGroup) the parent view which will include the grid header
     * @return (LinearLayout) the LinearLayout object referencing the grid header created by this function
     */
    public LinearLayout createGridHeader(LayoutInflater inflater, ViewGroup container)
    {
        LinearLayout rootView = new LinearLayout(AppContext.getContext());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int)AppContext.getContext().getResources().getDimension(R.dimen.app_grid_row_height));
        rootView.setLayoutParams(layoutParams);

        //Process all grid columns specified in the settings
        for (final GridColumn gridColumn : mGridColumns)
        {
            //The column is not visible so ignore it
            if (!gridColumn.isVisible())
                continue;

            //Inflate the layout file defining the structure of the column header
            View columnView = inflater.inflate(R.layout.app_grid_header_item, container, false);

            //Each grid header has a tag defining its behavior
            columnView.setTag(gridColumn.getTableName() + "." + gridColumn.getColumnName());
            // The column width comes from the column settings, in pixels; the height matches the
            // grid row height.
            LinearLayout.LayoutParams columnLayoutParams = new LinearLayout.LayoutParams(gridColumn.getWidth(), (int)AppContext.getContext().getResources().getDimension(R.dimen.app_grid_row_height));
            columnView.setLayoutParams(columnLayoutParams);

            //Get the column name TextView element and set the column title if set in the column settings
            TextView tvColumnTitle = (TextView)columnView.findViewById(R.id.columnName);
            // Hidden titles use INVISIBLE so the column keeps its space. For other tables the
            // translation key drops spaces, so table "Work Order" and column "Due Date" give
            // "App_GridHeaderWorkOrder_DueDate", falling back to the UI column name when no
            // translation exists.
            if (gridColumn.isTitleVisible())
            {
                //External storage columns keep their own name, the others are taken from the translations
                if (gridColumn.getTableName().contains("ExtStorage"))
                    tvColumnTitle.setText(gridColumn.getUiColumnName());
                else
                    tvColumnTitle.setText(AppPreferences.getTranslation("App_GridHeader" + gridColumn.getTableName().replace(" ", "") + "_" + gridColumn.getColumnName().replace(" ", ""), gridColumn.getUiColumnName()));
                tvColumnTitle.setVisibility(View.VISIBLE);
            }
            else
                tvColumnTitle.setVisibility(View.INVISIBLE);

            //Get the both arrows sort image in the column header and manage its visibility
            ImageView ivSortBoth = (ImageView)columnView.findViewById(R.id.ic_sort_both);
            if (gridColumn.isSortable()) {
                ivSortBoth.setVisibility(View.VISIBLE);

                //Configure the behavior of the column click listener to reload the data with a new sort order
                columnView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(final View v)
                    {
                        // The tag set above, in the same "table.column" form as mSortOn.
                        String sortColumn = (String) v.getTag();
                        //The same column was clicked again so toggle the sort direction
                        if (mSortOn.equals(sortColumn))
                        {
                            // A newly clicked column always starts at 0; clicking it again toggles
                            // between 0 and 2.
                            if (mSortDirection == 0)
                                mSortDirection = 2;
                            else
                                mSortDirection = 0;
                        }
                        else
                        {
                            mSortDirection = 0;
                            mSortOn = sortColumn;
                        }

                        // Without a listener the sort state still changes, but the header is not
                        // redrawn and no reload is requested.
                        if (mListener != null)
                        {
                            // The arrows are updated before the data reload is requested.
                            refreshGridHeader();
                            mListener.onColumnSort();
                        }
                    }
                });
            }
            else
                ivSortBoth.setVisibility(View.GONE);

            //Add the final column header view to the root container
            rootView.addView(columnView);
        }
        return rootView;
    }

    /**
     * Function used to refresh the status of the grid header depending on the sort order
     */
    public void refreshGridHeader()
    {
        //Update the grid header display based on the current sort order
        if (mSortOn.isEmpty())
            return;

        if (mListener == null)
            return;

        final View parentView = mListener.getView();
        if (parentView == null)
            return;

        final LinearLayout gridHeader = (LinearLayout)parentView.findViewById(R.id.gridHeaderBar);

        //There is normally only one child defining the column list
        if (gridHeader == null)
            return;

        // Expects the view returned by createGridHeader to be the first child of gridHeaderBar.
        final LinearLayout gridHeaderColumns = (LinearLayout)gridHeader.getChildAt(0);

        //Process all available columns in the grid header
        for (int i = 0; i < gridHeaderColumns.getChildCount(); ++i)
        {
            final View viewColumn = gridHeaderColumns.getChildAt(i);

            //Manage the visibility of the three types of sort images
            final ImageView ivSortDown = (ImageView)viewColumn.findViewById(R.id.ic_sort_down);
            final ImageView ivSortBoth = (ImageView)viewColumn.findViewById(R.id.ic_sort_both);
            final ImageView ivSortUp = (ImageView)viewColumn.findViewById(R.id.ic_sort_up);

            //The current column is not sortable so no need to change its status
            if (ivSortDown.getVisibility() == View.GONE && ivSortBoth.getVisibility() == View.GONE && ivSortUp.getVisibility() == View.GONE)
                continue;

            //The current column is the sorted column so it should change its appearance
            //For other cases, it should at least be changed to remove the appearance for the previously sorted column
            if (viewColumn.getTag() == null || !viewColumn.getTag().equals(mSortOn))
            {
                //Hide all arrows except for the "both" one
                ivSortDown.setVisibility(View.GONE);
                // Any column other than the sorted one, including the one sorted before, goes back
                // to the double arrow.
                ivSortBoth.setVisibility(View.VISIBLE);
                ivSortUp.setVisibility(View.GONE);
            }
            else
            {
                //Manage the sort arrows visibility
                if (mSortDirection == 0)
                {
                    ivSortDown.setVisibility(View.VISIBLE);
                    ivSortBoth.setVisibility(View.GONE);
                    ivSortUp.setVisibility(View.GONE);
                }
                else if (mSortDirection == 2)
                {
                    ivSortDown.setVisibility(View.GONE);
                    ivSortBoth.setVisibility(View.GONE);
                    ivSortUp.setVisibility(View.VISIBLE);
                }
                else
                {
                    ivSortDown.setVisibility(View.GONE);
                    ivSortBoth.setVisibility(View.VISIBLE);
                    ivSortUp.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Class GridHeaderListener
     * The custom listener used to control the behavior of the GridHeaderController class to handle the sort order
     */
    public abstract static class GridHeaderListener
    {
        public abstract void onColumnSort();
        /**
         * Must return the view that contains gridHeaderBar; a null result skips the refresh.
         */
        public abstract View getView();
    }
}
