package com.dalnolia.app.gui.helper;

import android.util.Base64;

import com.dalnolia.R;
import com.dalnolia.app.AppContext;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.common.LogHelper;
import com.dalnolia.app.dao.ExtSchema;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores grid column layouts in the app preferences as Base64-encoded JSON arrays, keyed by grid
 * name with spaces removed.
 */
public class GridSettings {
    /**
     * This function loads the saved user grid settings and if not exist returns a default settings
     * @param gridName parameter to define the grid name and used also as key in the app preferences
     * @param columns defines the column parameters to be loaded into the grid
     */
    public static ArrayList<GridColumn> loadGridSettings(String gridName, String[] columns, int version){
        //Define a list of columns to be loaded to the grid
        ArrayList<GridColumn> gridColumns = new ArrayList<>();

        if (!gridColumns.isEmpty())
            return gridColumns;

        //Get the grid definitions from the app preferences
        String gridDefinitions;
        // A missing preference reads as an empty string. Bad Base64 is caught and treated the same
        // way, so either case falls through to building defaults.
        try {
            String encodedDefinitions = AppPreferences.sharedPreferences().getString("GridSettings" + gridName.replace(" ", ""), "");
            byte[] decodedBytes = Base64.decode(encodedDefinitions.getBytes(), Base64.DEFAULT);
            gridDefinitions = new String(decodedBytes);
        }
        catch (Exception e){
            LogHelper.LogError(e.getMessage(), e.getCause());
            gridDefinitions = "";
        }
        //If there's an existing grid settings version file validates the new version with the saved version
        int gridSettingsVersion = AppPreferences.sharedPreferences().getInt("GridSettings" + gridName.replace(" ", "") + "Version", 0);

        //If there's a saved version and is the same or new, it's possible to load them from the app preferences
        // if it's the first time or a new version the grid definitions will be reloaded
        if (!gridDefinitions.isEmpty() && version <= gridSettingsVersion) {
            // Saved settings are used only when present and at least as new as the requested
            // version. A higher version drops user edits and rebuilds from the column specs. If
            // the specs are null or empty, an empty list is returned.
            try {
                final JSONArray jEntities = new JSONArray(gridDefinitions);
                for (int count = 0; count < jEntities.length(); count++) {
                    final JSONObject jEntity = jEntities.getJSONObject(count);
                    // A missing key or an unknown ColumnType name throws here. The catch below
                    // then returns the columns read before the failure, unsorted.
                    gridColumns.add(new GridColumn(
                            jEntity.getString("TableName"),
                            jEntity.getString("ColumnName"),
                            jEntity.getString("UiColumnName"),
                            jEntity.getInt("Width"),
                            jEntity.getBoolean("IsVisible"),
                            jEntity.getBoolean("IsSearchable"),
                            jEntity.getBoolean("IsSortable"),
                            jEntity.getBoolean("IsTitleVisible"),
                            jEntity.getInt("SortOrder"),
                            GridColumn.ColumnType.valueOf(jEntity.getString("ColumnType"))
                    ));
                }
                //Order the results on the list based on the sort order
                gridColumns = orderGridColumns(gridColumns);
            } catch (Exception e) {
                LogHelper.LogError(e.getMessage(), e.getCause());
            }
        } else
            if (columns != null && columns.length > 0) {
                //Setup a default set of settings for all columns
                for (int i = 0; i < columns.length; i++) {
                    String tableName = "";
                    String columnName = "";
                    GridColumn.ColumnType columnType = GridColumn.ColumnType.TextView;
                    // A spec is "Table.Column[.ColumnType[.Show|Hide[.Width]]]" split on literal
                    // dots. For example, "Orders.Status.DropDown.Show.120" gives a visible
                    // DropDown column 120 wide. An unknown type name or a non-numeric width throws
                    // out of this method.
                    String[] columnParts = columns[i].split("\\.");
                    boolean isVisible;
                    boolean isSearchable;
                    boolean isSortable;
                    boolean isTitleVisible;
                    int width;
                    if (columnParts.length > 0)
                        tableName = columnParts[0];
                    if (columnParts.length > 1)
                        columnName = columnParts[1];
                    if (columnParts.length > 2)
                        columnType = GridColumn.ColumnType.valueOf(columnParts[2]);
                    //Columns are visible unless explicitly marked as hidden
                    isVisible = columnParts.length <= 3 || !columnParts[3].equalsIgnoreCase(GridColumn.Visibility.Hide.toString());
                    // A width of 0 or an omitted width means the per-type default dimension below
                    // applies.
                    width = columnParts.length > 4 ? Integer.valueOf(columnParts[4]) : 0;
                    switch (columnType) {
                        // Icon-style columns get no search, no sort and no header title, plus a
                        // small width.
                        case Delete:
                        case ImageView:
                            isSearchable = false;
                            isSortable = false;
                            isTitleVisible = false;
                            if (width == 0)
                                width = (int) AppContext.getContext().getResources().getDimension(R.dimen.app_grid_default_column_width_small);
                            break;
                        case DropDown:
                            isSearchable = false;
                            isSortable = true;
                            isTitleVisible = true;
                            if (width == 0)
                                width = (int) AppContext.getContext().getResources().getDimension(R.dimen.app_grid_default_column_width);
                            break;
                        case SmallDateTime:
                            isSearchable = true;
                            isSortable = true;
                            isTitleVisible = true;
                            if (width == 0)
                                width = (int) AppContext.getContext().getResources().getDimension(R.dimen.app_grid_default_column_width_small);
                            break;
                        case SmallTextView:
                            isSearchable = false;
                            isSortable = false;
                            isTitleVisible = true;
                            if (width == 0)
                                width = (int) AppContext.getContext().getResources().getDimension(R.dimen.app_grid_default_column_width_small);
                            break;
                        default:
                            isSearchable = true;
                            isSortable = true;
                            isTitleVisible = true;
                            if (width == 0)
                                width = (int) AppContext.getContext().getResources().getDimension(R.dimen.app_grid_default_column_width);
                            break;
                    }
                    // The UI name starts as the raw column name. The sort order is the spec index,
                    // so the defaults keep the array order.
                    gridColumns.add(new GridColumn(
                            tableName,
                            columnName,
                            columnName,
                            width,
                            isVisible,
                            isSearchable,
                            isSortable,
                            isTitleVisible,
                            i,
                            columnType
                    ));
                }
                //Save the user grid settings to the app preferences if it's not empty
                if (!gridColumns.isEmpty()) {
                    // Settings and version are written together, so a later call with the same
                    // version reads the saved copy instead of rebuilding it.
                    saveGridSettings(gridName, gridColumns);
                    saveGridSettingsVersion(gridName, version);
                }
            }

        return gridColumns;
    }

    /**
     * This function loads the saved user grid settings and if not exist returns a default settings
     * @param gridName parameter to define the grid name and used also as key in the app preferences
     * @param extSchema defines the external schema table attributions
     */
    public static ArrayList<GridColumn> loadExtStorageGridSettings(String gridName, List<ExtSchema> extSchema,int version){
        ArrayList<GridColumn> gridColumns = new ArrayList<>();
        if (extSchema == null || extSchema.size() == 0)
            return gridColumns;
        // This prefix keeps external-schema settings apart from a regular grid of the same name.
        // saveExtSchemaGridSettings adds it again itself, so it is passed the unprefixed name.
        String extGridName = "ExtStorage_" + gridName;
        //Get the grid definitions from the app preferences
        String gridDefinitions;
        try {
            String encodedDefinitions = AppPreferences.sharedPreferences().getString("GridSettings" + extGridName.replace(" ", ""), "");
            byte[] decodedBytes = Base64.decode(encodedDefinitions.getBytes(), Base64.DEFAULT);
            gridDefinitions = new String(decodedBytes);
        }
        catch (Exception e){
            LogHelper.LogError(e.getMessage(), e.getCause());
            gridDefinitions = "";
        }
        //Verify that a existing saved version exists, and if the same or more no need to reload the grid settings from the app preferences
        int gridSettingsVersion = AppPreferences.sharedPreferences().getInt("ExtGridSettings" + gridName.replace(" ", "") + "Version", 0);
        //If the grid settings are not available in the app preferences of the version is previous we need to reload and save the grid settings to allow the user to edit them
        if (gridDefinitions.isEmpty() || version > gridSettingsVersion) {
            boolean isSearchable;
            boolean isSortable;
            boolean isTitleVisible = true;
            int width;
            int sortOrder;
            GridColumn.ColumnType columnType;
            for (int i = 0; i < extSchema.size(); i++) {
                ExtSchema extSchemaRow = extSchema.get(i);
                //Verify that we do not create a sortable or filtrable lookup fields
                if (extSchemaRow.dbColName.startsWith("L")) {
                    isSearchable = false;
                    isSortable = false;
                } else {
                    isSearchable = true;
                    isSortable = true;
                }

                width = (int) AppContext.getContext().getResources().getDimension(R.dimen.app_grid_default_column_width);
                // Sort orders start at 50, so the third schema row gets 52.
                sortOrder = i + 50;
                // Matches the exact text of dbDataType.toString(). Unlisted types fall back to
                // TextView.
                switch (extSchemaRow.dbDataType.toString()) {
                    case "Number(2)":
                    case "Number":
                        columnType = GridColumn.ColumnType.TextViewNumeric;
                        break;
                    case "String50":
                    case "String(MAX)":
                        columnType = GridColumn.ColumnType.TextView;
                        break;
                    case "Date":
                    case "DateTime":
                        columnType = GridColumn.ColumnType.DateTime;
                        break;

                    default:
                        columnType = GridColumn.ColumnType.TextView;
                        break;
                }
                // Always visible. The header label comes from the schema's UI label rather than
                // the column name.
                gridColumns.add(new GridColumn(
                        extSchemaRow.dbStorageTableName,
                        extSchemaRow.dbColName,
                        extSchemaRow.uiColLabel,
                        width,
                        true,
                        isSearchable,
                        isSortable,
                        isTitleVisible, sortOrder,
                        columnType));
            }
            //Save the user grid settings to the app preferences
            if (!gridColumns.isEmpty()) {
                saveExtSchemaGridSettings(gridName, gridColumns);
                AppPreferences.updateSharedPreferences("ExtGridSettings" + gridName.replace(" ", "") + "Version", version);
            }
        } else {
            try {
                final JSONArray jEntities = new JSONArray(gridDefinitions);
                for (int count = 0; count < jEntities.length(); count++) {
                    final JSONObject jEntity = jEntities.getJSONObject(count);
                    gridColumns.add(new GridColumn(
                            jEntity.getString("TableName"),
                            jEntity.getString("ColumnName"),
                            jEntity.getString("UiColumnName"),
                            jEntity.getInt("Width"),
                            jEntity.getBoolean("IsVisible"),
                            jEntity.getBoolean("IsSearchable"),
                            jEntity.getBoolean("IsSortable"),
                            jEntity.getBoolean("IsTitleVisible"),
                            jEntity.getInt("SortOrder"),
                            GridColumn.ColumnType.valueOf(jEntity.getString("ColumnType"))
                    ));
                }
                gridColumns = orderGridColumns(gridColumns);
            } catch (Exception e) {
                LogHelper.LogError(e.getMessage(), e.getCause());
            }
        }
        return gridColumns;
    }

    /**
     * This function saves the grid definitions to the app preferences
     * using the "GridSettings" as key identifier
     */
    public static void saveGridSettings(String gridName, ArrayList<GridColumn> gridColumns) {
        // The key is "GridSettings" plus the grid name with spaces removed, the same key
        // loadGridSettings reads, so "My Grid" and "MyGrid" share one entry. This method does not
        // write the version.
        JSONArray jDefinitions = new JSONArray();
        JSONObject jDefinition;

        try {
            for (GridColumn gridColumn : gridColumns) {
                jDefinition = new JSONObject();
                jDefinition.put("ColumnName", gridColumn.getColumnName());
                jDefinition.put("UiColumnName", gridColumn.getUiColumnName());
                jDefinition.put("TableName", gridColumn.getTableName());
                jDefinition.put("SortOrder", gridColumn.getSortOrder());
                jDefinition.put("Width", gridColumn.getWidth());
                jDefinition.put("ColumnType", gridColumn.getColumnType().toString());
                jDefinition.put("IsVisible", gridColumn.isVisible());
                jDefinition.put("IsSearchable", gridColumn.isSearchable());
                jDefinition.put("IsSortable", gridColumn.isSortable());
                jDefinition.put("IsTitleVisible", gridColumn.isTitleVisible());
                jDefinitions.put(jDefinition);
            }
        } catch (JSONException e) {
            LogHelper.LogError(e.getMessage(), e.getCause());
        }
        //Encode de JSON string using Base64
        String encodedDefinitions = Base64.encodeToString(jDefinitions.toString().getBytes(), Base64.DEFAULT);
        // If a JSONException stopped the loop, the columns serialized before it are still saved.
        // Base64.DEFAULT adds line breaks, and the loaders decode with the same flag.
        AppPreferences.updateSharedPreferences("GridSettings" + gridName.replace(" ", ""), encodedDefinitions);
    }

    /**
     * This function saves a grid settings version setting to the app preferences
     * using the "GridSettings" as key identifier
     */
    private static void saveGridSettingsVersion(String gridName, int version) {
        // The key must stay "GridSettings<name>Version" to match the read in loadGridSettings.
        AppPreferences.updateSharedPreferences("GridSettings" + gridName.replace(" ", "") + "Version", version);
    }


    /**
     * This function saves the grid definitions from external schemas to the app preferences
     * using the "GridSettings" as key identifier
     */
    public static void saveExtSchemaGridSettings(String gridName, ArrayList<GridColumn> gridColumns) {
        // Same prefix as loadExtStorageGridSettings, so callers pass the name without it.
        gridName = "ExtStorage_" + gridName;
        JSONArray jDefinitions = new JSONArray();
        JSONObject jDefinition;

        try {
            for (GridColumn gridColumn : gridColumns) {
                jDefinition = new JSONObject();
                jDefinition.put("ColumnName", gridColumn.getColumnName());
                jDefinition.put("UiColumnName", gridColumn.getUiColumnName());
                jDefinition.put("TableName", gridColumn.getTableName());
                jDefinition.put("SortOrder", gridColumn.getSortOrder());
                jDefinition.put("Width", gridColumn.getWidth());
                jDefinition.put("ColumnType", gridColumn.getColumnType().toString());
                jDefinition.put("IsVisible", gridColumn.isVisible());
                jDefinition.put("IsSearchable", gridColumn.isSearchable());
                jDefinition.put("IsSortable", gridColumn.isSortable());
                jDefinition.put("IsTitleVisible", gridColumn.isTitleVisible());
                jDefinitions.put(jDefinition);
            }
        } catch (JSONException e) {
            LogHelper.LogError(e.getMessage(), e.getCause());
        }
        //Encode de JSON string using Base64
        String encodedJson = Base64.encodeToString(jDefinitions.toString().getBytes(), Base64.DEFAULT);
        AppPreferences.updateSharedPreferences("GridSettings" + gridName.replace(" ", ""), encodedJson);
    }

    /**
     * This function reorganize the columns inside a list according to a sort order
     */
    public static ArrayList<GridColumn> orderGridColumns(ArrayList<GridColumn> gridColumns) {
        // Sorts in place and returns the same list. Collections.sort is stable, so columns with
        // equal sort orders keep their current order.
        Collections.sort(gridColumns, new Comparator<GridColumn>() {
            @Override
            public int compare(GridColumn o1, GridColumn o2) {
                // Compares the values instead of subtracting them, so very large or negative sort
                // orders cannot overflow.
                return Integer.valueOf(o1.getSortOrder()).compareTo(o2.getSortOrder());
            }
        });
        return gridColumns;
    }
}
