/*
 * Holds the display settings of one grid column: source table and column names, a label, width,
 * visibility, search, sort and title flags, a position, and a ColumnType. The names and type are
 * fixed at construction, while the other fields have setters. GridSettings builds these from
 * defaults or from saved JSON and writes every field back.
 */
package com.dalnolia.app.gui.helper;

public class GridColumn {

    private String mTableName;
    private String mColumnName;
    private String mUiColumnName;
    /**
     * Width in pixels. When GridSettings builds default columns, it replaces a zero width with a
     * dimension resource.
     */
    private int mWidth;
    private boolean mVisible;
    private boolean mSearchable;
    private boolean mSortable;
    private boolean mTitleVisible;
    /**
     * Key for the ascending order in GridSettings.orderGridColumns. Default columns get their list
     * index, and external schema columns get their index plus 50.
     */
    private int mSortOrder;
    private ColumnType mColumnType;

    public String getTableName() {
        return mTableName;
    }

    public String getColumnName() {
        return mColumnName;
    }

    public String getUiColumnName() {
        return mUiColumnName;
    }

    public int getWidth() {
        return mWidth;
    }

    public void setWidth(int width) {
        this.mWidth = width;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void setVisible(boolean visible) {
        this.mVisible = visible;
    }

    public boolean isSearchable() {
        return mSearchable;
    }

    public void setSearchable(boolean searchable) {
        this.mSearchable = searchable;
    }

    public boolean isSortable() {
        return mSortable;
    }

    public void setSortable(boolean sortable) {
        this.mSortable = sortable;
    }

    public boolean isTitleVisible() {
        return mTitleVisible;
    }

    public void setTitleVisible(boolean titleVisible) {
        this.mTitleVisible = titleVisible;
    }

    public int getSortOrder() {
        return mSortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.mSortOrder = sortOrder;
    }

    public ColumnType getColumnType() {
        return mColumnType;
    }

    public GridColumn(String tableName,
                      String columnName,
                      String uiColumnName,
                      int width,
                      boolean isVisible,
                      boolean isSearchable,
                      boolean isSortable,
                      boolean isTitleVisible,
                      int sortOrder,
                      ColumnType columnType) {
        this.mTableName = tableName;
        this.mColumnName = columnName;
        this.mUiColumnName = uiColumnName;
        this.mWidth = width;
        this.mVisible = isVisible;
        this.mSearchable = isSearchable;
        this.mSortable = isSortable;
        this.mTitleVisible = isTitleVisible;
        this.mSortOrder = sortOrder;
        this.mColumnType = columnType;
    }

    /**
     * Names are saved as strings and read back with valueOf, so renaming a constant makes
     * previously saved settings fail to load.
     */
    public enum ColumnType {
        TextView,
        TextViewNumeric,
        EditText,
        DateTime,
        ImageView,
        Delete,
        SmallDateTime,
        SmallTextView,
        DropDown
    }

    /**
     * A default column spec is hidden only when its fourth dot-separated part equals Hide,
     * ignoring case.
     */
    public enum Visibility {
        Show,
        Hide
    }
}
