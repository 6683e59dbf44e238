/*
 * Reads and writes work orders in the local SQLite database and builds outgoing update messages
 * for them. Column names come from the two enums, whose toString values go straight into the SQL
 * text. getRow joins a Planning row to its WorkOrder in two queries, filling one RowData first
 * through readPlanningData and then through readWorkOrderData. Other lookups return only row ids
 * through RowIdOp, and updates run through SQLiteDatabaseAdapter. cleanUp stamps DeletionDate in
 * batches on old work orders and on the Planning, survey and attachment rows tied to them.
 */
package com.dalnolia.app.dao;

import android.database.Cursor;

import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.common.LogHelper;
import com.dalnolia.app.messages.MASendDAO;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Holds no instance state, and every member is static; the database methods all work on the handle
 * from SQLiteDatabaseAdapter.getDatabase().
 */
public class WorkOrderOp {

	/**
	 * Each constant names one WorkOrder table column. Every constant except RowId uses its own
	 * enum name as its string, so renaming a constant renames the column in every query, cursor
	 * read and message key built here.
	 */
	public enum WorkOrderColumns
    {
		/**
		 * Overrides toString so the key column resolves to the table's _id and not to the constant
		 * name; the code here always goes through toString() for these columns.
		 */
		RowId
        {
           public String toString()
           {
              return "_id";
           }
        },
        MutationDate,
        Identification,
        IdentificationUsedByClient,
        LocationId,
        LocationName,
        LocationIdentification,
        LocationAddress,
        LocationAddress2,
        LocationCity,
        LocationZipCode,
        LocationPhoneNumber,
        LocationRegion,
        ExtraPhoneNumber,
        WorkDescription,
        Priority,
        ReportedFinishedUserId,
        ManualStatus
    }

    /**
     * Column names for the Planning table, used by the getRow query and readPlanningData. RowId is
     * Planning's own key, while WorkOrderId holds the WorkOrder _id that the row points to.
     */
    private enum PlanningColumns
    {
        RowId
         {
           public String toString()
           {
              return "_id";
           }
         },
         MutationDate,
         WorkOrderId,
         PlannedStart,
         PlannedEnd,
         UserId
    }

    /**
     * Loads one RowData from a Planning row id. The first query fills the planning fields and sets
     * mRowId to that row's WorkOrderId, and the second looks up the WorkOrder with that id, so the
     * order of the two cannot change. If no Planning row matches or the first query throws, mRowId
     * stays 0 and the second query searches for _id = 0. Errors are logged and not thrown, so the
     * caller may get a partly filled or empty row.
     */
    public static RowData getRow(long id)
    {
        Cursor workOrderCursor = null;

        // Created before any query, so a row object is returned even when both queries fail.
        RowData currentRow = new RowData();

        // The id is a long, so concatenating it gives a plain number in the clause.
        String whereClause = PlanningColumns.RowId.toString() + " = " + id;

        try
        {
            workOrderCursor = SQLiteDatabaseAdapter.getDatabase().query("Planning",
                                                                  RowData.CURSOR_COLUMNS_PLANNING,
                                                                  whereClause,
                                                                  null,
                                                                  null,
                                                                  null,
                                                                  null);

            // moveToFirst is false on an empty result, which leaves the row at its defaults.
            if (workOrderCursor != null && workOrderCursor.moveToFirst())
            {
                currentRow.readPlanningData(workOrderCursor);
            }
        }
        catch (Exception ex)
        {
            LogHelper.LogError("WorkOrderOp.getRow(id) error.", ex);
        }
        finally
        {
            // Closed here because the same variable is reassigned for the second query; without
            // this the first cursor would stay open.
            if (workOrderCursor != null)
            {
                workOrderCursor.close();
            }
        }

        try
        {
        	// Uses the WorkOrderId copied from Planning, not the id passed in; for Planning id 12
        	// whose WorkOrderId is 40, this becomes _id = 40.
        	whereClause = WorkOrderColumns.RowId.toString() + " = " + currentRow.getRowId();

            workOrderCursor = SQLiteDatabaseAdapter.getDatabase().query("WorkOrder",
                    RowData.CURSOR_COLUMNS_WORKORDER,
                                                                  whereClause,
                                                                  null,
                                                                  null,
                                                                  null,
                                                                  null);

            if (workOrderCursor != null && workOrderCursor.moveToFirst())
            {
                // readWorkOrderData sets mRowId again from WorkOrder._id, which equals the value
                // searched for, and leaves the planning fields already read in place.
                currentRow.readWorkOrderData(workOrderCursor);
            }
        }
        catch (Exception ex)
        {
            LogHelper.LogError("WorkOrderOp.getRow(id) error.", ex);
        }
        finally
        {
            if (workOrderCursor != null)
            {
                workOrderCursor.close();
            }
        }

        return currentRow;
    }

    /**
     * Gives callers a blank row, since the RowData constructor is private; such a row reports
     * getIsEmpty as true.
     */
    public static RowData newRow()
    {
        return new RowData();
    }

    /**
     * Loads only the WorkOrder columns, looked up by WorkOrder _id, so the planning strings stay
     * null and the planning id and user id stay 0. When no row matches, the returned row reports
     * getIsEmpty as true.
     */
    public static RowData getRowWithWorkOrderId(long id)
    {
        Cursor workOrderCursor = null;

        RowData currentRow = new RowData();

        String whereClause = WorkOrderColumns.RowId.toString() + " = " + id;

        try
        {
            workOrderCursor = SQLiteDatabaseAdapter.getDatabase().query("WorkOrder",
            		RowData.CURSOR_COLUMNS_WORKORDER,
                                   whereClause,
                                   null,
                                   null,
                                   null,
                                   null);

            if (workOrderCursor != null && workOrderCursor.moveToFirst())
            {
                currentRow.readWorkOrderData(workOrderCursor);
            }
        }
        catch (Exception ex)
        {
            LogHelper.LogError("WorkOrderOp.getRowWithWorkOrderId(id) error.", ex);
        }
        finally
        {
            if (workOrderCursor != null)
            {
                workOrderCursor.close();
            }
        }

        return currentRow;
    }

    /**
     * Builds a text with one line per memo of the work order, in the order MemoOp returns them:
     * the translated memo key, a colon and the memo value formatted as a date. Memos whose key is
     * the ResetWorkOrder status name are left out. Every line, the last one included, ends with
     * the line separator. When no line is produced, the translated no-actions message is returned
     * instead.
     */
    public static String getMemoActionsText(long workorderId)
    {	
    	// Memos are looked up by owner table WorkOrder, with the id passed as text.
    	List<MemoOp.RowData> memoRowList = MemoOp.getRowList("WorkOrder", Long.toString(workorderId));

    	String actionsText = "";
    	
    	// Falls back to \n when the line.separator property is not set.
    	String lineSeparator = System.getProperty("line.separator","\n");

        for (int i = 0; i < memoRowList.size(); i++)
        {
            MemoOp.RowData currentMemoRow = memoRowList.get(i);

            // The null check skips empty list entries; getMemoKey must return a non-null key,
            // since equals is called on it.
            if (currentMemoRow != null && !currentMemoRow.getMemoKey().equals(PlanningOp.StatusWorkOrder.ResetWorkOrder.name()))
            {
            	// A memo with key Started becomes the translation of Started, then ": ", then its
            	// value in regional date format, then the separator.
            	actionsText+=AppPreferences.getTranslation(currentMemoRow.getMemoKey())+ ": " + DateOp.RegionalSettingsTextFormatter.formatDate(currentMemoRow.getMemoValue())+ lineSeparator;
            }
        }

        // Checked on the built text rather than the list size, so a list that holds only reset
        // memos also gets the no-actions message.
        if (actionsText.length() == 0)
            actionsText = AppPreferences.getTranslation("There are no registered actions.");

        return actionsText;
    }


    /**
     * Returns the LocationId column of one WorkOrder row, or 0 when the row is missing or the
     * query throws; a caller cannot tell these cases apart from a stored 0.
     */
    public static long getLocationId(long workorderId)
    {
    	long returnLocationId = 0;

    	Cursor locationIdCursor = null;

        try
        {
            final String whereClause = WorkOrderColumns.RowId.toString() + " = " + workorderId;

            locationIdCursor = SQLiteDatabaseAdapter.getDatabase().query("WorkOrder",
																	new String[]{WorkOrderColumns.LocationId.toString()},
	                                                                whereClause,
	                                                                null,
	                                                                null,
	                                                                null,
	                                                                null);

            if (locationIdCursor != null && (locationIdCursor.moveToFirst()))
            {
            	// Index 0 is LocationId, the only column requested.
            	returnLocationId = locationIdCursor.getLong(0);
            }
        }
        catch (Exception e)
        {
        	LogHelper.LogError("WorkOrderOp.getLocationId(workOrderId) error.", e);
        }
        finally
        {
        	if (locationIdCursor != null)
        	{
        		locationIdCursor.close();
        	}
        }
        return returnLocationId;
    }

    /**
     * Selects WorkOrder row ids with an IN list built from the given ids.
     */
    public static List<RowIdOp.RowData> getRowIdList(List<Long> workOrderIdList)
    {
    	String workOrderIdsString = "";
    	// Joins the ids with commas and leaves the comma off after the last one, so ids [3, 7, 9]
    	// become 3,7,9 and the clause reads _id IN (3,7,9); an empty list gives _id IN ().
    	for (int i=0; i<workOrderIdList.size();i++)
    	{
    		workOrderIdsString+=String.valueOf(workOrderIdList.get(i));
    		if(i!=workOrderIdList.size()-1)
    		{	
    			workOrderIdsString+=",";
    		}
    	}
    	
    	return RowIdOp.getRowList("WorkOrder", "_id IN ("+workOrderIdsString+")");
    }

    /**
     * Selects the row ids of every work order at one location by exact LocationId match.
     */
    public static List<RowIdOp.RowData> getRowIdList(long locationId)
    {
        return RowIdOp.getRowList("WorkOrder", WorkOrderColumns.LocationId.toString() + " = " + Long.toString(locationId));
    }

    /**
     * Searches open work orders. The clause always starts with ReportedFinishedUserId=0, and each
     * argument that is non-null and non-empty adds one AND-ed LIKE test with wildcards on both
     * sides, so the value may match anywhere in the column. Null or empty arguments add nothing,
     * so with all of them empty every work order that has not been reported finished is returned.
     * For description pump and city Oslo the clause is ReportedFinishedUserId=0 AND
     * WorkDescription LIKE '%pump%' AND LocationCity LIKE '%Oslo%'.
     */
    public static List<RowIdOp.RowData> getRowIdList(String identification, String description, String locationName, String locationAddress, String locationCity)
    {

      StringBuilder whereClauseBuilder = new StringBuilder();

      // This base condition ties the search to updateReportedFinished: once a user id is stored in
      // that column, the work order drops out of these results.
      whereClauseBuilder.append(WorkOrderColumns.ReportedFinishedUserId.toString()).append("=").append("0");

      // Single quotes in the search text are doubled so they stay inside the SQL literal.
      if (description!=null && !description.isEmpty())
	      whereClauseBuilder.append(" AND ").append(WorkOrderColumns.WorkDescription.toString()).append(" LIKE ").append("'%").append(description.replace("'", "''")).append("%'");

      if (locationName!=null && !locationName.isEmpty())
    	  whereClauseBuilder.append(" AND ").append(WorkOrderColumns.LocationName.toString()).append(" LIKE ").append("'%").append(locationName.replace("'", "''")).append("%'");

      if(locationAddress!=null && !locationAddress.isEmpty())
    	  whereClauseBuilder.append(" AND ").append(WorkOrderColumns.LocationAddress.toString()).append(" LIKE ").append("'%").append(locationAddress.replace("'", "''")).append("%'");

      if(locationCity!=null && !locationCity.isEmpty())
    	  whereClauseBuilder.append(" AND ").append(WorkOrderColumns.LocationCity.toString()).append(" LIKE ").append("'%").append(locationCity.replace("'", "''")).append("%'");

      // Identification is appended last; the order of the AND terms does not change which rows
      // match.
      if(identification!=null && !identification.isEmpty())
    	  whereClauseBuilder.append(" AND ").append(WorkOrderColumns.Identification.toString()).append(" LIKE ").append("'%").append(identification.replace("'", "''")).append("%'");

      String whereClause = whereClauseBuilder.toString();

        return RowIdOp.getRowList("WorkOrder", whereClause);
    }

    /**
     * Returns the row ids whose MutationDate is at or after the given value; the value is placed
     * inside quotes, so it is compared as a string literal.
     */
    public static List<RowIdOp.RowData> getUpdatedRowIdList(String lastMutationDate)
    {
        return RowIdOp.getRowList("WorkOrder", "MutationDate >= '" + lastMutationDate + "'");
    }

  /**
   * Stores the user id in ReportedFinishedUserId, which removes the row from the text search
   * above. Failures are only logged, so the caller gets no signal of them.
   */
  public static void updateReportedFinished(long workOrderId, long userId)
  {
  	try
    {
      // updateRow gets parallel name and value arrays; the entries at the same index belong
      // together.
      String[] columnNames = {"ReportedFinishedUserId"};
      String[] columnValues = {String.valueOf(userId)};
      SQLiteDatabaseAdapter.updateRow("WorkOrder", workOrderId, columnNames, columnValues);
    }
    catch (Exception e)
    {
    	LogHelper.LogError("Error thrown when updateReportedFinished", e);
    }
  }

  /**
   * Sets ManualStatus on one local work order. The status is passed as a bound argument, so quotes
   * in it need no escaping, while the numeric id is concatenated. Returns true whenever execSQL
   * does not throw, including when no row has that id, and false after a logged exception.
   */
  public static boolean updateLocalWorkOrderManualStatus(long workorderId, String newStatus)
  {
      try
      {
          String updateStatement = "UPDATE WorkOrder SET " + WorkOrderOp.WorkOrderColumns.ManualStatus.toString() + " = ? WHERE "+ WorkOrderOp.WorkOrderColumns.RowId.toString() + " = " + workorderId;
          SQLiteDatabaseAdapter.getDatabase().execSQL(updateStatement, new Object[]{newStatus});
          return true;
      }
      catch (Exception e)
      {
          LogHelper.LogError("Error thrown at WorkOrderOp.updateLocalWorkOrderManualStatus", e);
          return false;
      }
  }

  /**
   * Builds an update message for the WorkOrder table from a column-to-value map. Identification
   * and description are always included. When locationId is anything but the text "0", only the
   * location id is sent and the other location arguments are ignored; with "0", the name, address,
   * city, zip code and phone are sent instead. locationId must not be null, since equals is called
   * on it.
   */
  public static String composeSingleTableUpdateMessage(String identification, String workDescription, String locationId, String locationName, String locationAddress, String locationCity, String locationZipCode, String locationPhoneNumber, String locationEmailAddress)
  {
      Map<String, String> workOrderColumnValueMap = new HashMap<String, String>();

      workOrderColumnValueMap.put(WorkOrderColumns.Identification.toString(), identification);
      workOrderColumnValueMap.put(WorkOrderColumns.WorkDescription.toString(), workDescription);
      if (!locationId.equals("0")){
          workOrderColumnValueMap.put(WorkOrderColumns.LocationId.toString(), locationId);
      }else{
          workOrderColumnValueMap.put(WorkOrderColumns.LocationName.toString(), locationName);
          workOrderColumnValueMap.put(WorkOrderColumns.LocationAddress.toString(), locationAddress);
          workOrderColumnValueMap.put(WorkOrderColumns.LocationCity.toString(), locationCity);
          workOrderColumnValueMap.put(WorkOrderColumns.LocationZipCode.toString(), locationZipCode);
          workOrderColumnValueMap.put(WorkOrderColumns.LocationPhoneNumber.toString(), locationPhoneNumber);
          // The email is added only when StringUtils.isEmpty finds it non-empty. Its key is
          // Location followed by the LocationOp column name, since WorkOrderColumns has no email
          // constant.
          if (!StringUtils.isEmpty(locationEmailAddress))
            workOrderColumnValueMap.put("Location"+ LocationOp.Columns.EmailAddress.toString(), locationEmailAddress);
      }

      // Passes row id 0L, unlike composeWorkOrderTableUpdateMessageManualStatus, which passes the
      // real work order id.
      return MASendDAO.composeSingleTableUpdateMessage("WorkOrder", 0L, workOrderColumnValueMap);
  }
    /**
     * Builds a one-column update message that carries only ManualStatus for an existing work order
     * id. It does not change the local row; updateLocalWorkOrderManualStatus does that separately.
     */
    public static String composeWorkOrderTableUpdateMessageManualStatus(long workOrderId, String manualStatus)
    {
        Map<String, String> workOrderColumnValueMap = new HashMap<String, String>();

        workOrderColumnValueMap.put(WorkOrderColumns.ManualStatus.toString(), manualStatus);

        return MASendDAO.composeSingleTableUpdateMessage("WorkOrder",
                workOrderId,
                workOrderColumnValueMap);
    }

    /**
     * Holds one work order, optionally with its planning data, as plain fields. The constructor
     * and every setter are private, so rows are created only by the outer class and filled only by
     * readWorkOrderData and readPlanningData, while callers get getters. Fields that are not
     * loaded keep Java defaults: null for strings and 0 for longs.
     */
    public static class RowData implements Serializable
    {
        /**
         * Lists all eighteen WorkOrderColumns. readWorkOrderData finds each column by name with
         * getColumnIndex, so the order here does not matter, but a column read there and dropped
         * here would not be in the cursor.
         */
        private static final String[] CURSOR_COLUMNS_WORKORDER = new String[] {
        	WorkOrderColumns.RowId.toString(),
    		      WorkOrderColumns.MutationDate.toString(),
    		      WorkOrderColumns.Identification.toString(),
    		      WorkOrderColumns.IdentificationUsedByClient.toString(),
            WorkOrderColumns.LocationId.toString(),
    		      WorkOrderColumns.LocationName.toString(),
            WorkOrderColumns.LocationIdentification.toString(),
    		      WorkOrderColumns.LocationAddress.toString(),
            WorkOrderColumns.LocationAddress2.toString(),
    		      WorkOrderColumns.LocationCity.toString(),
    		      WorkOrderColumns.LocationZipCode.toString(),
    		      WorkOrderColumns.LocationPhoneNumber.toString(),
    		      WorkOrderColumns.LocationRegion.toString(),
    		      WorkOrderColumns.ExtraPhoneNumber.toString(),
    		      WorkOrderColumns.WorkDescription.toString(),
    		      WorkOrderColumns.Priority.toString(),
    		      WorkOrderColumns.ReportedFinishedUserId.toString(),
            WorkOrderColumns.ManualStatus.toString()
    	};

        /**
         * Requests five Planning columns, without MutationDate; readPlanningData reads them by
         * name, so their order here does not matter.
         */
        private static final String[] CURSOR_COLUMNS_PLANNING = new String[] {
        	PlanningColumns.RowId.toString(),
            PlanningColumns.PlannedStart.toString(),
            PlanningColumns.WorkOrderId.toString(),
            PlanningColumns.PlannedEnd.toString(),
            PlanningColumns.UserId.toString()
    	};

        /**
         * WorkOrder _id, set from Planning.WorkOrderId or from WorkOrder._id; it is the key for
         * equals, hashCode and the ext storage lookup.
         */
        private long mRowId;
        private String mMutationDate;
        
        private String mIdentification;
        private String mIdentificationUsedByClient;
        
        private long mLocationId;
        private String mLocationName;
				private String mLocationIdentification;
        private String mLocationAddress;
        private String mLocationAddress2;
        private String mLocationCity;
        private String mLocationZipCode;
        private String mLocationPhoneNumber;
        private String mLocationRegion;

        private String mExtraPhoneNumber;
        
        private String mWorkDescription;
        
        private String mPlannedStart;
        private String mPlannedEnd;
        /**
         * Planning _id, set only by readPlanningData; it stays 0 for rows loaded by work order id.
         */
        private long mPlanningId;

        private String mPriority;

        /**
         * Nonzero once updateReportedFinished has stored a user id; 0 keeps the work order in the
         * open search.
         */
        private long mReportedFinishedUserId;
        private String mManualStatus;
        /**
         * UserId from the Planning row, left unchanged when the cursor lacks that column.
         */
        private long mUserId;

        /**
         * Cache for getRowExtStorage; it is not part of equals or hashCode.
         */
        private ExtStorage mRowExtStorage;

        private RowData()
        {
        }

        public long getRowId() {
            return mRowId;
        }

        private void setRowId( long rowId ) {
            mRowId = rowId;
        }

        public String getMutationDate() {
            return mMutationDate;
        }

        private void setMutationDate( String mutationDate ) {
            mMutationDate = mutationDate;
        }

				public String getIdentification()
        {
            return mIdentification;
        }

				private void setIdentification( String identification )
        {
            mIdentification = identification;
        }

        public String getIdentificationUsedByClient()
        {
            return mIdentificationUsedByClient;
        }

        private void setIdentificationUsedByClient( String identificationUsedByClient )
        {
            mIdentificationUsedByClient = identificationUsedByClient;
        }

        public long getLocationId() {
            return mLocationId;
        }

        private void setLocationId( long locationId ) {
            mLocationId = locationId;
        }

        public String getLocationName() {
            return mLocationName;
        }

        private void setLocationName( String locationName ) {
            mLocationName = locationName;
        }

        public String getLocationIdentification()
        {
            return mLocationIdentification;
        }

        private void setLocationIdentification(String identification)
        {
            mLocationIdentification = identification;
        }

        public String getLocationAddress() {
            return mLocationAddress;
        }

        private void setLocationAddress( String locationAddress ) {
            mLocationAddress = locationAddress;
        }

        public String getLocationAddress2() {
            return mLocationAddress2;
        }

        private void setLocationAddress2( String locationAddress2 ) {
            mLocationAddress2 = locationAddress2;
        }

        public String getLocationCity() {
            return mLocationCity;
        }

        private void setLocationCity( String locationCity ) {
            mLocationCity = locationCity;
        }

        public String getLocationZipCode() {
            return mLocationZipCode;
        }

        private void setLocationZipCode( String locationZipCode ) {
            mLocationZipCode = locationZipCode;
        }

        public String getLocationRegion() {
            return mLocationRegion;
        }

        private void setLocationRegion( String locationRegion ) {
            mLocationRegion = locationRegion;
        }

        public String getLocationPhoneNumber() {
            return mLocationPhoneNumber;
        }

        private void setLocationPhoneNumber( String locationPhoneNumber ) {
            mLocationPhoneNumber = locationPhoneNumber;
        }

        public String getExtraPhoneNumber() {
            return mExtraPhoneNumber;
        }

        private void setExtraPhoneNumber( String phoneNumber ) {
            mExtraPhoneNumber = phoneNumber;
        }

        public String getWorkDescription() {
            return mWorkDescription;
        }

        private void setWorkDescription( String workDescription ) {
            mWorkDescription = workDescription;
        }

        public String getPlannedStart() {
            return mPlannedStart;
        }

        private void setPlannedStart( String plannedStart ) {
            mPlannedStart = plannedStart;
        }

        public String getPlannedEnd() {
            return mPlannedEnd;
        }

        private void setPlannedEnd( String plannedEnd ) {
            mPlannedEnd = plannedEnd;
        }

        public long getPlanningId() {
            return mPlanningId;
        }

        private void setPlanningId( long planningId ) {
            mPlanningId = planningId;
        }

        public String getPriority() {
            return mPriority;
        }

        private void setPriority( String priority ) {
            mPriority = priority;
        }

        public long getReportedFinishedUserId(){
          return mReportedFinishedUserId;
        }

        private void setReportedFinishedUserId( long userId ){
          mReportedFinishedUserId = userId;
        }

        public String getManualStatus()
        {
            return mManualStatus;
        }

        private void setManualStatus( String status ){
            mManualStatus = status;
        }

        public long getUserId() {
            return mUserId;
        }

        private void setUserId( long userId ) {
            mUserId = userId;
        }

        /**
         * Loads the extended storage on the first call using the current mRowId and returns the
         * same object afterwards, so the row id has to be set before the first call.
         */
        public ExtStorage getRowExtStorage()
        {
        	if (mRowExtStorage == null)
        	{
        		mRowExtStorage = ExtStorage.getRow( ExtStorageTable.WorkOrderExtStorage, mRowId );
        	}

        	return mRowExtStorage;
        }

        /**
         * True when every field compared by equals still holds its default, meaning nothing was
         * read from WorkOrder and no planning row set mRowId. The planning dates, planning id,
         * user id and mutation date are not compared, so they do not count here.
         */
        public boolean getIsEmpty()
        {
            return this.equals(new RowData());
        }

        /**
         * Compares the row id and the WorkOrder fields except MutationDate; the planning fields
         * and the ext storage cache are ignored. The exact class check keeps an instance of a
         * subclass from comparing equal.
         */
        @Override
        public boolean equals(Object obj)
        {
            if (obj == null) { return false; }
            if (obj == this) { return true; }
            if (obj.getClass() != getClass())
            {
                return false;
            }

            RowData rhs = (RowData) obj;
            return new EqualsBuilder().
                append(this.getRowId(), rhs.getRowId()).
                append(this.getIdentification(), rhs.getIdentification()).
                append(this.getIdentificationUsedByClient(), rhs.getIdentificationUsedByClient()).
                append(this.getLocationId(), rhs.getLocationId()).
                append(this.getLocationName(), rhs.getLocationName()).
                append(this.getLocationIdentification(), rhs.getLocationIdentification()).
                append(this.getLocationAddress(), rhs.getLocationAddress()).
                append(this.getLocationAddress2(), rhs.getLocationAddress2()).
                append(this.getLocationCity(), rhs.getLocationCity()).
                append(this.getLocationZipCode(), rhs.getLocationZipCode()).
                append(this.getLocationPhoneNumber(), rhs.getLocationPhoneNumber()).
                append(this.getLocationRegion(), rhs.getLocationRegion()).
                append(this.getExtraPhoneNumber(), rhs.getExtraPhoneNumber()).
                append(this.getWorkDescription(), rhs.getWorkDescription()).
                append(this.getPriority(), rhs.getPriority()).
                append(this.getReportedFinishedUserId(), rhs.getReportedFinishedUserId()).
                append(this.getManualStatus(), rhs.getManualStatus()).
                isEquals();
        }

        /**
         * Hashes only mRowId, which stays consistent with equals because equal rows always share a
         * row id.
         */
        @Override
        public int hashCode()
        {
            return new HashCodeBuilder().
                    append(this.getRowId()).
                    toHashCode();
        }

        /**
         * Copies the current cursor row into the WorkOrder fields by column name. The cursor must
         * already be on a row and must contain every column read here.
         */
        private void readWorkOrderData(Cursor workOrderCursor)
        {
            setMutationDate( workOrderCursor.getString( workOrderCursor.getColumnIndex(WorkOrderColumns.MutationDate.toString()) ) );

            // Overwrites mRowId, so when this runs after readPlanningData it sets the matching
            // WorkOrder._id in place of the Planning WorkOrderId.
            setRowId( workOrderCursor.getLong( workOrderCursor.getColumnIndex(WorkOrderColumns.RowId.toString()) ) );

            setIdentification(workOrderCursor.getString(workOrderCursor.getColumnIndex(WorkOrderColumns.Identification.toString())));

            setIdentificationUsedByClient( workOrderCursor.getString(workOrderCursor.getColumnIndex(WorkOrderColumns.IdentificationUsedByClient.toString())) );

            setLocationId( workOrderCursor.getLong( workOrderCursor.getColumnIndex(WorkOrderColumns.LocationId.toString()) ) );

            setLocationName(workOrderCursor.getString(workOrderCursor.getColumnIndex(WorkOrderColumns.LocationName.toString())));

            setLocationIdentification(workOrderCursor.getString(workOrderCursor.getColumnIndex(WorkOrderColumns.LocationIdentification.toString())));

						setLocationAddress( workOrderCursor.getString( workOrderCursor.getColumnIndex(WorkOrderColumns.LocationAddress.toString()) ) );

            setLocationAddress2( workOrderCursor.getString( workOrderCursor.getColumnIndex(WorkOrderColumns.LocationAddress2.toString()) ) );

            setLocationCity(workOrderCursor.getString(workOrderCursor.getColumnIndex(WorkOrderColumns.LocationCity.toString())));

            setLocationZipCode(workOrderCursor.getString(workOrderCursor.getColumnIndex(WorkOrderColumns.LocationZipCode.toString())));

            setLocationPhoneNumber(workOrderCursor.getString(workOrderCursor.getColumnIndex(WorkOrderColumns.LocationPhoneNumber.toString())));

            setLocationRegion(workOrderCursor.getString(workOrderCursor.getColumnIndex(WorkOrderColumns.LocationRegion.toString())));

            setExtraPhoneNumber(workOrderCursor.getString(workOrderCursor.getColumnIndex(WorkOrderColumns.ExtraPhoneNumber.toString())));

            setWorkDescription(workOrderCursor.getString(workOrderCursor.getColumnIndex(WorkOrderColumns.WorkDescription.toString())));

            setPriority( workOrderCursor.getString( workOrderCursor.getColumnIndex( WorkOrderColumns.Priority.toString() ) ) );

            setReportedFinishedUserId(workOrderCursor.getLong( workOrderCursor.getColumnIndex( WorkOrderColumns.ReportedFinishedUserId.toString() ) ));

            setManualStatus(workOrderCursor.getString( workOrderCursor.getColumnIndex( WorkOrderColumns.ManualStatus.toString() ) ));
        }

        /**
         * Copies one Planning row: its own _id goes to mPlanningId and its WorkOrderId becomes
         * mRowId, which getRow then uses for the WorkOrder lookup. The two id columns are read
         * without an index check, while the two date columns fall back to N/A when getColumnIndex
         * returns -1.
         */
        private void readPlanningData(Cursor planningCursor)
        {
            setPlanningId(planningCursor.getLong(planningCursor.getColumnIndex(PlanningColumns.RowId.toString())));

            setRowId(planningCursor.getLong(planningCursor.getColumnIndex(PlanningColumns.WorkOrderId.toString())));

            final int plannedStartColumn = planningCursor.getColumnIndex(PlanningColumns.PlannedStart.toString());

            if(plannedStartColumn == -1)
            {
                setPlannedStart("N/A"); // precaution in case the column is missing from the cursor
            }
            else
            {
                setPlannedStart(planningCursor.getString(plannedStartColumn));
            }

            final int plannedEndColumn = planningCursor.getColumnIndex(PlanningColumns.PlannedEnd.toString());

            if(plannedEndColumn == -1)
            {
                setPlannedEnd("N/A"); // precaution in case the column is missing from the cursor
            }
            else
            {
                setPlannedEnd(planningCursor.getString(plannedEndColumn));
            }

            final int userIdColumn = planningCursor.getColumnIndex(PlanningColumns.UserId.toString());

            // A missing UserId column leaves mUserId as it was, which is 0 on a fresh row.
            if(userIdColumn != -1)
            {
                setUserId(planningCursor.getLong(userIdColumn));
            }
        }
    }

    /**
     * Stamps DeletionDate on up to 100 stale work orders per call and on the rows tied to each
     * one. Because the method is static synchronized, only one call runs at a time. Rows that are
     * not handled are selected again by the next call, since the query skips only WorkOrder rows
     * whose DeletionDate has been stamped. Returns false when the list query throws or any step
     * for a row fails; stopping early on the watch still returns true if nothing failed.
     */
    public static synchronized boolean cleanUp(CountdownWatch cleanupWatch)
    {
        // Starts true and turns false on the first failed step, while the loop still goes on with
        // later rows.
        boolean returnValue = true;

        // The cleanup threshold is read from GeneralSettingsOp twice while building, once for
        // PlannedEnd and once for MutationDate, and limit 100 caps the size of each batch.
        StringBuilder whereClause = new StringBuilder();
        // Selects every work order that is not yet marked deleted and whose _id is not in a keep
        // set. A work order is kept when its
        // id is valid and its own DeletionDate is below the fixed cutoff in the query. On top of
        // that, it needs either a valid, not-deleted Planning row with PlannedEnd inside the
        // threshold, or its own MutationDate inside the threshold. Because of the LEFT JOIN, a
        // work order without Planning rows has NULL P columns, so only its MutationDate can keep
        // it. The shared id condition is rewritten by plain text replace of "_id", so it only
        // works while that condition names its column exactly _id. SQLite date() drops the time
        // part. With a 36 hour threshold at 10:00, "now - 36 hours" is 22:00 two days back, and
        // the cutoff becomes midnight of that day.
        whereClause.append( "SELECT [_id], [MutationDate] FROM [WorkOrder] WHERE [_id] NOT IN (")
                   .append( "SELECT W.[_id] " )
                   .append( "FROM [WorkOrder] W " )
                   .append( "LEFT JOIN [Planning] P ON W.[_id] = P.[WorkOrderId] " )
                   .append( " WHERE " )
                   .append( DatabaseUtils.GENERIC_VALID_ID.replace("_id", "W.[_id]") )
                   .append( " AND " + "DATETIME(DeletionDate) < DATETIME('1925-01-01T00:00:00.000')".replace("DeletionDate", "W.[DeletionDate]") )
                   .append( " AND (" )
                   .append( "("  )

                   .append( DatabaseUtils.GENERIC_VALID_ID.replace("_id", "P.[_id]") )
                   .append( " AND " + "DATETIME(DeletionDate) < DATETIME('1925-01-01T00:00:00.000')".replace("DeletionDate", "P.[DeletionDate]")  )
                   .append( " AND P.[PlannedEnd] >= date('now','-" + GeneralSettingsOp.getRow().getWorkorderAndPlanningsCleanupThresholdInHours() + " hours')" )
                   .append( ")" )
                   .append( " OR ")
                   .append("W.[MutationDate] >= date('now','-" + GeneralSettingsOp.getRow().getWorkorderAndPlanningsCleanupThresholdInHours() + " hours')" )
                   .append( ")" )
                   .append( ") AND DATETIME([DeletionDate]) < DATETIME('1925-01-01T00:00:00.000') limit 100 " );

        List<RowIdOp.RowData> workOrdersToCleanUpList = new ArrayList<RowIdOp.RowData>();

        try {
            workOrdersToCleanUpList = RowIdOp.getRowListCustom(whereClause.toString());
        } catch (Exception ex) {
            LogHelper.LogError("WorkOrderOp.cleanUp exception while collecting workorder rowid list", ex);
            // Returns at once, with nothing updated, when the candidate list cannot be read.
            return false;
        }

        for(RowIdOp.RowData currentRow : workOrdersToCleanUpList)
        {
            // The watch is checked only between rows, so once a row has started, all of its steps
            // run even if time runs out in the meantime.
            if(cleanupWatch.getIsFinished())
            {
                break;
            }

            try {
            // Dependent rows are stamped first and the WorkOrder row last, using local time. Each
            // catch moves on to the next work order, so after a failure this work order stays
            // unstamped and the next call picks it up again.
            String updateStmt = "UPDATE Planning SET DeletionDate=DATETIME('now','localtime') WHERE WorkOrderId=" + currentRow.getRowId();
                SQLiteDatabaseAdapter.getDatabase().execSQL(updateStmt);
            } catch (Exception ex) {
                LogHelper.LogError("WorkOrderOp.cleanUp exception setting Planning.DeletionDate", ex);
                returnValue = false;
                continue;
            }

            try {
                String updateStmt = "UPDATE WorkOrderSurvey SET DeletionDate=DATETIME('now','localtime') WHERE WorkOrderId=" + currentRow.getRowId();
                SQLiteDatabaseAdapter.getDatabase().execSQL(updateStmt);
            } catch (Exception ex) {
                LogHelper.LogError("WorkOrderOp.cleanUp exception setting WorkOrderSurvey.DeletionDate", ex);
                returnValue = false;
                continue;
            }

            try {
                String updateStmt = "UPDATE Attachments SET DeletionDate=DATETIME('now','localtime') WHERE (DataOwner='WorkOrder' AND DataRowId=" + currentRow.getRowId() + ")";
                SQLiteDatabaseAdapter.getDatabase().execSQL(updateStmt);
            } catch (Exception ex) {
                LogHelper.LogError("WorkOrderOp.cleanUp exception setting setting Attachments.DeletionDate", ex);
                returnValue = false;
                continue;
            }

            try {
                // The location id comes from getLocationId, which gives 0 for a missing row or a
                // query error; the update then targets DataRowId=0.
                String updateStmt = "UPDATE Attachments SET DeletionDate=DATETIME('now','localtime') WHERE (DataOwner='Location' AND DataRowId=" + getLocationId(currentRow.getRowId()) + ")";
                SQLiteDatabaseAdapter.getDatabase().execSQL(updateStmt);
            } catch (Exception ex) {
                LogHelper.LogError("WorkOrderOp.cleanUp exception setting Attachments.DeletionDate for LocationAttachments", ex);
                returnValue = false;
                continue;
            }

            try {
                // Being last, this stamp is reached only after every earlier step succeeded, and
                // it is what removes the row from the next cleanup query.
                String updateStmt = "UPDATE WorkOrder SET DeletionDate=DATETIME('now','localtime') WHERE " + WorkOrderColumns.RowId.toString() + "=" + currentRow.getRowId();
                SQLiteDatabaseAdapter.getDatabase().execSQL(updateStmt);
            } catch (Exception ex) {
                LogHelper.LogError("WorkOrderOp.cleanUp exception setting WorkOrder.DeletionDate", ex);
                returnValue = false;
                continue;
            }
        }

        return returnValue;
    }
}
