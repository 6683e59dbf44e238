package com.dalnolia.app.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.text.TextUtils;

import com.dalnolia.app.common.LogHelper;
import com.dalnolia.util.XmlHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class SurveyResultOp {


    /**
     * The cache key for the current row data.
     */
    public static  final String CACHE_STORE_CURRENT_SURVEY_RESULT_KEY = "com.dalnolia.app.dao.SurveyResultOp.CurrentRowData";

    /**
     * Gets the list of all active result rows for the given work order survey, ordered by sort order.
     * A list of RowIdData objects is returned.
     * @param workOrderSurveyId Survey id to be fetched.
     */
    public static List<RowIdOp.RowData> getRowIdList (long workOrderSurveyId) {
        // Only rows whose DeletionDate equals the empty date count as active. The result is never
        // null: it is empty when nothing matches or the query fails, and every element is a
        // RowIdData. Sorting by RowId after OriginalSortOrder fixes the order of rows that share a
        // sort order.
        List<RowIdOp.RowData> rowIds = new ArrayList<RowIdOp.RowData>();
        Cursor cursor = null;
        try {
            // Build Query
            String surveyResultSurveyBodyId = SurveyResultColumns.SurveyBodyId.getQualifiedName();
            String surveyBodyId = SurveyBodyOp.SurveyBodyColumns.RowId.getQualifiedName();
            SQLiteQueryBuilder query = new SQLiteQueryBuilder();
            // The outer join keeps results whose survey body is missing. Their Completion is null,
            // so they read as neither mandatory nor conditional.
            query.setTables(
                    "SurveyResult LEFT OUTER JOIN SurveyBody ON " +
                            surveyResultSurveyBodyId + " = " + surveyBodyId);

            // Run Query
            cursor = query.query(SQLiteDatabaseAdapter.getDatabase(), RowIdData.CURSOR_COLUMNS,
                    SurveyResultColumns.WorkOrderSurveyId.getQualifiedName() + " = " + workOrderSurveyId + " AND " +
                            SurveyResultColumns.DeletionDate.getQualifiedName() + " = '" + DateOp.toDbString(DateOp.EMPTY_DATE) + "' ",
                    null, null, null,
                    SurveyResultColumns.OriginalSortOrder.getQualifiedName() + " ASC " + ", " +
                            SurveyResultColumns.RowId.getQualifiedName() + " ASC ");

            // Build Rows
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    RowIdData data = new RowIdData();
                    data.readData(cursor);
                    rowIds.add(data);
                } while (cursor.moveToNext());
            }
        }
        catch (Exception ex) {
            LogHelper.LogError("SurveyResultOp.getRowIdList exception", ex);
        }
        finally {
            if (cursor!=null) {
                cursor.close();
            }
        }
        return rowIds;
    }


    /**
     * Gets the requested row data.
     * @param rowId Row ID of the requested row data.
     */
    public static RowData getRow (long rowId) {
        return getRow (rowId, "");
    }

    /**
     * Gets the requested row data.
     * @param rowId Row ID of the requested row data.
     * @param extKey Ext Key of the requested row data.
     */
    public static RowData getRow (long rowId, String extKey) {
        // The result is never null. When no row matches or the query fails, the returned object
        // has row id 0, so getIsNew and getIsEmpty report true.
        Cursor cursor = null;
        RowData data = new RowData();
        try {
            // Build Query
            String surveyResultSurveyBodyId = SurveyResultColumns.SurveyBodyId.getQualifiedName();
            String surveyBodyId = SurveyBodyOp.SurveyBodyColumns.RowId.getQualifiedName();
            SQLiteQueryBuilder query = new SQLiteQueryBuilder();
            query.setTables(
                    "SurveyResult LEFT OUTER JOIN SurveyBody ON " +
                            surveyResultSurveyBodyId + " = " + surveyBodyId);

            // Run Query
            String qualifiedRowId = SurveyResultColumns.RowId.getQualifiedName();
            String where = qualifiedRowId + " = " + Long.toString(rowId);
            String[] whereArgs = null;
            // An empty extKey skips the ext key filter. A non-empty one is bound as an argument
            // rather than spliced into the SQL. A null extKey throws here and is caught, which
            // returns the empty row.
            if (!extKey.isEmpty()) {
                String qualifiedExtKey = SurveyResultColumns.ExtKey.getQualifiedName();
                where += " AND " + qualifiedExtKey + " = ?";
                whereArgs = new String[]{extKey};
            }
            cursor = query.query(SQLiteDatabaseAdapter.getDatabase(), RowData.SELECT_COLUMNS,
                    where, whereArgs, null, null, null);

            // Build Row
            if (cursor != null && cursor.moveToFirst()) {
                data.readData(cursor);
            }
        }
        catch (Exception ex) {
            LogHelper.LogError("SurveyResultOp.getRow exception.", ex);
        }
        finally {
            if (cursor!=null) {
                cursor.close();
            }
        }
        return data;
    }

    /**
     * Loads all the root level survey bodies as immediate questions.  Note that this will only load
     * depth level 1 bodies as immediate.  Deeper levels are loaded as follow up questions.
     * @param surveyId Survey whose bodies are loaded.
     * @param workOrderSurveyId Work order survey the results belong to.
     * @return  True   - if the question load was successful.
     *          False  - otherwise
     */
    public static boolean loadSurveyBodies(long surveyId, long workOrderSurveyId) {

        // Root rows are written with ParentRowId 0. Sort orders advance by 10000 only for bodies
        // that are loaded, so three eligible bodies get 10000, 20000 and 30000 whatever is skipped
        // between them. An empty body list returns true, and any exception returns false.
        boolean load=false;
        boolean status=true;

        String nonDate = DateOp.toDbString(DateOp.EMPTY_DATE);

        // Get Survey Bodies For Survey.
        List<SurveyBodyOp.RowData> surveyBodies = SurveyBodyOp.getRows(surveyId);

        try {
            long currentSortOrder = 0;
            verifyOrLoad:
            for (SurveyBodyOp.RowData surveyBody : surveyBodies) {
                // New, invalid and conditional bodies are never loaded as root rows.
                if (surveyBody.getIsNew() || !surveyBody.getIsValid() || surveyBody.getIsConditional()) {
                    continue verifyOrLoad;
                }

                // Update Current Sort Order
                currentSortOrder += 10000;

                // Check if already loaded
                long resultRowId = isSurveyBodyLoaded(workOrderSurveyId, surveyBody.getRowId(), 0);
                // An existing row keeps its answer and only receives the new sort order.
                if (resultRowId > -1) {
                    // Already Loaded, update needed fields
                    load = SQLiteDatabaseAdapter.updateRow("SurveyResult", resultRowId,
                            new String[] {
                                    SurveyResultColumns.OriginalSortOrder.toString()
                            },
                            new String[] {
                                    Long.toString(currentSortOrder)
                            });
                    // A failed update also fails the overall result, but later bodies are still
                    // processed and their updates still run.
                    status = (status && load);
                    continue verifyOrLoad;
                }

                // Inserting is skipped once a previous load has failed.
                status = (status && (SQLiteDatabaseAdapter.insertRow("SurveyResult",
                        new String[]{
                                SurveyResultColumns.ExtKey.toString(),
                                SurveyResultColumns.DeletionDate.toString(),
                                SurveyResultColumns.MutationDate.toString(),
                                SurveyResultColumns.WorkOrderSurveyId.toString(),
                                SurveyResultColumns.Date.toString(),
                                SurveyResultColumns.SurveyBodyId.toString(),
                                SurveyResultColumns.ParentRowId.toString(),
                                SurveyResultColumns.InformationProvided.toString(),
                                SurveyResultColumns.OriginalExtKey.toString(),
                                SurveyResultColumns.OriginalInformationRequest.toString(),
                                SurveyResultColumns.OriginalSortOrder.toString()},
                        new String[]{
                                "''",
                                nonDate,
                                nonDate,
                                Long.toString(workOrderSurveyId),
                                nonDate,
                                Long.toString(surveyBody.getRowId()),
                                Long.toString(0),
                                "''",
                                surveyBody.getExtKey(),
                                surveyBody.getInformationRequest(),
                                Long.toString(currentSortOrder)
                        }) != -1));

            }

            return status;
        }
        catch (Exception ex){
            LogHelper.LogError("SurveyResultOp.LoadSurvey exception.", ex);
            return false;
        }
    }

    /**
     * Returns the row id of the first result matching work order survey, survey body and parent.
     * Returns -1 when none exists or the query fails. DeletionDate is not checked, so deleted rows
     * also match.
     */
    private static long isSurveyBodyLoaded(long workOrderSurveyId, long surveyBodyId, long parentResultRowId) {
        // Check if work order survey body combination already exists
        // as a result.
        long result=-1;
        Cursor cursor=null;
        try {

            String columnsWorkOrderSurveyId = SurveyResultColumns.WorkOrderSurveyId.toString();
            String columnsSurveyBodyId = SurveyResultColumns.SurveyBodyId.toString();
            String columnsSurveyBodyIdValue = Long.toString(surveyBodyId);
            String columnsParentRowId = SurveyResultColumns.ParentRowId.toString();
            String columnsParentRowIdValue = Long.toString(parentResultRowId);

            cursor = SQLiteDatabaseAdapter.getDatabase().query("SurveyResult",
                    new String[]{
                            SurveyResultColumns.RowId.toString()
                    },
                    columnsWorkOrderSurveyId + " = " + workOrderSurveyId + " AND " +
                            columnsSurveyBodyId + " = " + columnsSurveyBodyIdValue + " AND " +
                            columnsParentRowId + " = " + columnsParentRowIdValue,
                    null, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                result = cursor.getLong(cursor.getColumnIndex(
                        SurveyResultColumns.RowId.toString()));
            }
        }
        catch (Exception ex){
            LogHelper.LogError("SurveyResultOp.isLoaded exception.", ex);
            result = -1;
        }
        finally {
            if(cursor!=null){
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Checks if the list of mandatory or conditional questions have been answered.
     * @param workOrderSurveyId Work order survey to check.
     * @return  True    - if all mandatory and conditional questions have been answered
     *          False   - otherwise
     */
    public static boolean areMandatoryQuestionsAnswered (long workOrderSurveyId) {

        // Load current work order survey data
        List<RowIdOp.RowData> rowIds = getRowIdList(workOrderSurveyId);

        // If there are no rows, then it defaults to False to make sure the program
        // does NOT proceed because something bad has already happened.
        if (rowIds.size() == 0) {
            return false;
        }
        // The flag stays true only while every mandatory or conditional row is completed. Optional
        // rows leave it untouched, and the loop stops at the first incomplete row. Example:
        // mandatory completed, optional not completed, conditional not completed gives false at
        // the third row.
        boolean allMandatoryComplete = true;
        for (RowIdOp.RowData data : rowIds) {
            // The cast holds because getRowIdList adds only RowIdData objects.
            RowIdData answer = (RowIdData) data;
            if ((allMandatoryComplete && answer.getIsCompleted()) && (answer.getIsMandatory() || answer.getIsConditional())) {
                allMandatoryComplete = true;
            } else if (answer.getIsMandatory() || answer.getIsConditional()) {
                // This makes sure that only mandatory/conditional questions set the complete flag.
                allMandatoryComplete = false;
            }
            if (!allMandatoryComplete) break;
        }
        return allMandatoryComplete;
    }


    /**
     * Checks if the list of optional questions have been answered.
     * @param workOrderSurveyId Work order survey to check.
     * @return  True    - if all optional questions have been answered
     *          False   - otherwise
     */
    public static boolean areOptionalQuestionsAnswered (long workOrderSurveyId) {

        // Load current work order survey data
        List<RowIdOp.RowData> rowIds = getRowIdList(workOrderSurveyId);

        // If there are no rows, then it defaults to False to make sure the program
        // does NOT proceed because something bad has already happened.
        if (rowIds.size() == 0) {
            return false;
        }
        // Here a row counts as optional when its Completion names neither mandatory nor
        // conditional. This includes rows whose survey body is missing.
        boolean allOptionalComplete = true;
        for (RowIdOp.RowData data : rowIds) {
            RowIdData answer = (RowIdData) data;
            if ((allOptionalComplete && answer.getIsCompleted()) && !(answer.getIsMandatory() || answer.getIsConditional())) {
                allOptionalComplete = true;
            } else if (!(answer.getIsMandatory() || answer.getIsConditional())) {
                // This makes sure that only optional questions set the complete flag.
                allOptionalComplete = false;
            }
            if (!allOptionalComplete) break;
        }
        return allOptionalComplete;
    }


    /**
     * Delete survey result for the specified work order survey.
     * @param workOrderSurveyId Work Order Survey ID.
     */
    public static boolean deleteSurveyResults(long workOrderSurveyId) {
        boolean success = false;
        try {
            // Mark records in survey results as deleted for the specified work order survey
            String currentDate = DateOp.toDbString(new Date());
            String DeletionDate = String.valueOf(SurveyResultColumns.DeletionDate);
            String WorkOrderSurveyId = SurveyResultColumns.WorkOrderSurveyId.toString();

            // Only rows whose DeletionDate falls before the cutoff receive the current date, so
            // earlier deletion dates are kept. Any exception returns false without logging.
            String sql2 =
                    " UPDATE SurveyResult SET " + DeletionDate + " = '" + currentDate + "'" +
                            "  WHERE " + WorkOrderSurveyId + " = " + workOrderSurveyId + " AND " +
                            "DATETIME(DeletionDate) < DATETIME('1925-01-01T00:00:00.000')";
            SQLiteDatabaseAdapter.getDatabase().execSQL(sql2);
            success = true;
        } catch (Exception ex) {
        }
        return success;
    }


    /**
     * Cleans up orphans that are no longer used in the survey results table by marking them as
     * deleted.
     * @param counter Watch that stops the clean up once it is finished.
     * @return False if the orphans could not be fetched, true otherwise.
     */
    public static synchronized boolean cleanUpOrphans(CountdownWatch counter) {

        // An orphan is an active row whose survey body or work order survey no longer exists. The
        // method is synchronized so two clean-ups do not walk the table at once.
        List<RowIdOp.RowData> rowIds = new ArrayList<RowIdOp.RowData>();
        try {
            // Select active rows that are orphaned
            rowIds = RowIdOp.getRowList("SurveyResult",
                    "DATETIME(DeletionDate) < DATETIME('1925-01-01T00:00:00.000') AND (" +
                            SurveyResultColumns.SurveyBodyId.toString() + " not in (select _id from SurveyBody) " +
                            " OR " + SurveyResultColumns.WorkOrderSurveyId.toString() + " not in " +
                            "(select _id from WorkOrderSurvey))");
            }
        catch (Exception ex) {
            LogHelper.LogError("Error thrown at SurveyOp.cleanUpOrphans", ex);
            return false;
        }

        for (RowIdOp.RowData data : rowIds) {
            // The watch is checked before each row, so an early stop leaves the remaining rows
            // active for a later call. True is returned either way.
            if (counter.getIsFinished())
                break;

            // Mark orphaned rows as deleted
            String sql =
                    "UPDATE SurveyResult SET DeletionDate=DATETIME('now','localtime') WHERE _id = " +
                            data.getRowId();
            SQLiteDatabaseAdapter.getDatabase().execSQL(sql);
        }

        return true;
    }


    ///////////////////////////////  SUPPORTING CLASSES ///////////////////////////////////////////
    public static enum SurveyResultColumns {
        /**
         * RowId maps to the "_id" column. Every other constant's name is its column name.
         */
        RowId () {
            @Override
            public String toString() {
                return "_id";
            }
        },
        ExtKey,
        DeletionDate,
        MutationDate,
        WorkOrderSurveyId,
        SurveyBodyId,
        ParentRowId,
        Date,
        InformationProvided,
        OriginalExtKey,
        OriginalInformationRequest,
        OriginalSortOrder;

        /**
         * Qualified names keep columns resolved to SurveyResult when it is joined with SurveyBody.
         * Example: RowId gives "SurveyResult._id".
         */
        public String getQualifiedName() {
            StringBuffer sb = new StringBuffer();
            sb.append("SurveyResult");
            sb.append(".");
            sb.append(this.toString());
            return sb.toString();
        }
    }

    /**
     * Data Access Object for use with getRowIdList()
     **/
    public static class RowIdData extends RowIdOp.RowData {
        private final static String[] CURSOR_COLUMNS = {
                SurveyResultColumns.RowId.getQualifiedName(),
                SurveyResultColumns.MutationDate.getQualifiedName(),
                SurveyResultColumns.Date.toString(),
                SurveyBodyOp.SurveyBodyColumns.Completion.getQualifiedName()
        };

        private Date mDate;
        boolean mMandatory, mConditional;

        /**
         * Gets the mandatory field indicator for the question.
         */
        public boolean getIsMandatory() {
            return mMandatory;
        }


        /**
         * Gets the conditional field indicator for the question.
         */
        public boolean getIsConditional() {
            return mConditional;
        }


        /* setDate
               Purpose: sets the date.
               Returns: <none>
        */
        private void setDate(Date date) {
            // A null date is stored as the empty date, so getIsCompleted reports false.
            mDate = ((date == null) ? DateOp.EMPTY_DATE : date);

        }

        /**
         * Gets the completion indicator for the set of questions
         */
        public boolean getIsCompleted() {
            // Answer is considered completed if and only if the date is a none null value
            // that is greater than the most negative date used to represent empty dates.
            return ((mDate != null) && (mDate.compareTo(DateOp.EMPTY_DATE) > 0));
        }


        @Override
        protected void readData(Cursor cursor) {
            super.readData(cursor);

            // Set Date
            int columnIndex;
            columnIndex = cursor.getColumnIndex(
                    SurveyResultColumns.Date.toString());
            if (columnIndex != -1) {
                String value = cursor.getString(columnIndex);
                if (StringUtils.isNotEmpty(value) && !"''".equals(value)) {
                    setDate(DateOp.getDateValue(value));
                } else {
                    setDate(DateOp.EMPTY_DATE);
                }
            }

            // Set Mandatory, Conditional (boolean)
            columnIndex = cursor.getColumnIndex(
                    SurveyBodyOp.SurveyBodyColumns.Completion.toString());
            // Matching is a case-insensitive substring test, so one Completion value can set both
            // flags, and a null value clears both. When the column is absent, the previous values
            // stay.
            if (columnIndex != -1) {
                if (cursor.getString(columnIndex) != null) {
                    mMandatory = StringUtils.containsIgnoreCase(cursor.getString(columnIndex), "mandatory");
                    mConditional = StringUtils.containsIgnoreCase(cursor.getString(columnIndex), "conditional");
                } else {
                    mMandatory = false;
                    mConditional = false;
                }
            }
        }

        public void setValue() {
            setChanged();
            notifyObservers();
        }
    }


    /**
     * Data Access Object for use with .getRow()
     **/
    public static class RowData {

        public final static String[] SELECT_COLUMNS = {
                SurveyResultColumns.RowId.getQualifiedName(),
                SurveyResultColumns.ExtKey.getQualifiedName(),
                SurveyResultColumns.WorkOrderSurveyId.getQualifiedName(),
                SurveyResultColumns.DeletionDate.getQualifiedName(),
                SurveyResultColumns.Date.getQualifiedName(),
                SurveyResultColumns.SurveyBodyId.getQualifiedName(),
                SurveyResultColumns.ParentRowId.getQualifiedName(),
                SurveyResultColumns.InformationProvided.getQualifiedName(),
                SurveyResultColumns.OriginalInformationRequest.getQualifiedName(),
                SurveyResultColumns.OriginalExtKey.getQualifiedName(),
                SurveyResultColumns.OriginalSortOrder.getQualifiedName(),
                SurveyBodyOp.SurveyBodyColumns.Completion.getQualifiedName()
        };

        long mRowId;
        String mExtKey;
        long mWorkOrderSurveyId;
        Date mDeletionDate;
        Date mDate;
        long mSurveyBodyId;
        long mParentRowId;
        String mInformationProvided;
        String mOriginalInformationRequest;
        private String mOriginalExtKey;
        private long mOriginalSortOrder;
        private InfoReqOp.InfoReqData mOriginalInfoReqData;
        boolean mMandatory, mOptional, mConditional;

        /**
         * Creates a new instance of RowData.
         */
        private RowData() {
            mRowId = 0;
            mExtKey = "";
            mOriginalInfoReqData = null;
        }

        /**
         * Gets the row id of the data.
         */
        public long getRowId() {
            return mRowId;
        }

        /**
         * Ext Key for the data row.
         */
        public String getExtKey() {
            return mExtKey;
        }

        /**
         * Row id of the corresponding work order survey.
         */
        public long getWorkOrderSurveyId() {
            return mWorkOrderSurveyId;
        }

        /**
         * Deletion date of the data.
         */
        public Date getDeletionDate() {
            return mDeletionDate;
        }

        /**
         * Answer date of the survey body question.
         */
        public Date getDate() {
            return mDate;
        }


        /* setDate
               Purpose: sets the date.
               Returns: <none>
        */
        private void setDate(Date date) {
            mDate = ((date == null) ? DateOp.EMPTY_DATE : date);

        }

        /**
         * Row id of the corresponding survey body.
         */
        public long getSurveyBodyId() {
            return mSurveyBodyId;
        }


        /**
         * Row id of the corresponding parent row.
         */
        public long getParentRowId() {
            return mParentRowId;
        }

        /**
         * The information provided for the survey body question.
         */
        public String getInformationProvided() {
            return mInformationProvided;
        }

        /**
         Sets the information provided for the survey body question.
         */
        public void setInformationProvided(String value) {
            mInformationProvided = value;
        }

        /**
         * The original information request earlier provided for the survey body question.
         */
        public String getOriginalInformationRequest() {
            return mOriginalInformationRequest;
        }

        /**
         * Gets the information request of the survey body question as an object.
         */
        public InfoReqOp.InfoReqData getOriginalInfoReqData() {
            // The request is parsed once and cached. The result stays null while the request text
            // is null.
            if (mOriginalInfoReqData == null && mOriginalInformationRequest != null) {
                mOriginalInfoReqData = InfoReqOp.loadInfoRequest(
                        XmlHelper.parseXml(getOriginalInformationRequest()).getDocumentElement());
            }
            return mOriginalInfoReqData;
        }


        /**
         * The original ext key for the survey body question.
         */
        public String getOriginalExtKey() {
            return mOriginalExtKey;
        }

        /**
         * The original sort order for the survey body question.
         */
        public long getOriginalSortOrder() { return mOriginalSortOrder; }

        /**
         * Gets the mandatory field indicator for the question.
         */
        public boolean getIsMandatory() {
            return mMandatory;
        }

        /**
         * Gets the optional field indicator.
         */
        public boolean getIsOptional() {
            return mOptional;
        }

        /**
         * Gets the conditional field indicator.
         */
        public boolean getIsConditional() {
            return mConditional;
        }

        /**
         * Gets the completion indicator.
         */
        public boolean getIsCompleted() {
            // Answer is considered completed if and only if the date is a none null value
            // that is greater than the most negative date used to represent empty dates.
            return ((mDate != null) && (mDate.compareTo(DateOp.EMPTY_DATE) > 0));
        }


        /**
         * Gets the answer provided indicator (true or false) requested response to the question.
         */
        public boolean getIsAnswerProvided() {
            // Answer is provided if and only if the information provided is not empty and is not
            // equal to the empty answer
            return !(StringUtils.isEmpty(getInformationProvided()) ||
                    (getInformationProvided().equalsIgnoreCase(InfoReqOp.AnswerGiven.getXmlEmptyAnswer())));
        }


        /**
         * Gets the new indicator (true or false) for the data row.
         */
        public boolean getIsNew() {
            return (mRowId == 0);
        }


        /**
         * Gets the empty indicator for the data row.
         */
        public boolean getIsEmpty() {
            // Because equality uses only the row id, this is true exactly when the row id is 0,
            // the same as getIsNew.
            RowData empty = new RowData();
            return (this.equals(empty));
        }


        @Override
        public boolean equals(Object obj) {
            //check for null
            if (obj == null) {
                return false;
            }
            //check for same reference
            if (obj == this) {
                return true;
            }
            //check for same type
            if (obj.getClass() != getClass()) {
                return false;
            }

            // Check for equality
            RowData rhs = (RowData) obj;
            // Equality and hash use only the row id, so any two unsaved rows are equal.
            return new EqualsBuilder().
                    append(this.getRowId(), rhs.getRowId()).
                    isEquals();
        }


        @Override
        public int hashCode() {
            return new HashCodeBuilder().
                    append(this.getRowId()).
                    toHashCode();
        }


        /* readData
               Purpose: Reads data from the cursor.
               Returns: <none>
        */
        private void readData(Cursor cursor) {
            // A column missing from the cursor leaves its field unchanged, so a partial column
            // list keeps the constructor defaults.
            int columnIndex;

            // Row Id
            columnIndex = cursor.getColumnIndex(
                    SurveyResultColumns.RowId.toString());
            if (columnIndex != -1) {
                mRowId = cursor.getLong(columnIndex);
            }

            // External Key
            columnIndex = cursor.getColumnIndex(
                    SurveyResultColumns.ExtKey.toString());
            if (columnIndex != -1) {
                mExtKey = cursor.getString(columnIndex);
            }

            // Work Order Survey Id
            columnIndex = cursor.getColumnIndex(
                    SurveyResultColumns.WorkOrderSurveyId.toString());
            if (columnIndex != -1) {
                mWorkOrderSurveyId = cursor.getLong(columnIndex);
            }

            // Deletion Date
            columnIndex = cursor.getColumnIndex(
                    SurveyResultColumns.DeletionDate.toString());
            if (columnIndex != -1) {
                mDeletionDate = DateOp.getDateValue(cursor.getString(columnIndex));
            }

            // Date
            columnIndex = cursor.getColumnIndex(
                    SurveyResultColumns.Date.toString());
            if (columnIndex != -1) {
                String value = cursor.getString(columnIndex);
                if (StringUtils.isNotEmpty(value) && !"''".equals(value)) {
                    setDate(DateOp.getDateValue(value));
                } else {
                    setDate(DateOp.EMPTY_DATE);
                }
            }

            // Survey Body Id
            columnIndex = cursor.getColumnIndex(
                    SurveyResultColumns.SurveyBodyId.toString());
            if (columnIndex != -1) {
                mSurveyBodyId = cursor.getLong(columnIndex);
            }

            // Parent Row Id
            columnIndex = cursor.getColumnIndex(
                    SurveyResultColumns.ParentRowId.toString());
            if (columnIndex != -1) {
                mParentRowId = cursor.getLong(columnIndex);
            }

            // Information Provided
            columnIndex = cursor.getColumnIndex(
                    SurveyResultColumns.InformationProvided.toString());
            if (columnIndex != -1) {
                String infoProvided = cursor.getString(columnIndex);

                // Set default value if not provided
                if ((infoProvided == null) || (infoProvided.length() <= 0) ||
                        (infoProvided.equals("''"))) {
                    infoProvided = InfoReqOp.AnswerGiven.getXmlEmptyAnswer();
                }

                mInformationProvided = infoProvided;
            }

            // Original Information Request
            columnIndex = cursor.getColumnIndex(
                    SurveyResultColumns.OriginalInformationRequest.toString());
            if (columnIndex != -1) {
                mOriginalInformationRequest = cursor.getString(columnIndex);
            }

            // OriginalExt Key
            columnIndex = cursor.getColumnIndex(
                    SurveyResultColumns.OriginalExtKey.toString());
            if (columnIndex != -1) {
                mOriginalExtKey = cursor.getString(columnIndex);
            }

            // Original Sort Order
            columnIndex = cursor.getColumnIndex(
                    SurveyResultColumns.OriginalSortOrder.toString());
            if (columnIndex != -1) {
                mOriginalSortOrder = cursor.getLong(columnIndex);
            }

            // Set Mandatory, Optional, Conditional (boolean)
            columnIndex = cursor.getColumnIndex(
                    SurveyBodyOp.SurveyBodyColumns.Completion.toString());
            if (columnIndex != -1) {
                String value = cursor.getString(columnIndex);
                // The same case-insensitive substring test as above, so several flags can be set
                // at once. A null value clears all three.
                if (value != null) {
                    mMandatory =  StringUtils.containsIgnoreCase(value,"mandatory");
                    mConditional = StringUtils.containsIgnoreCase(value,"conditional");
                    mOptional = StringUtils.containsIgnoreCase(value,"optional");
                }
                else {
                    mMandatory = false;
                    mConditional = false;
                    mOptional = false;
                }
            }
        }


        /**
         * Saves the data.
         * @param      completed   Is the answer completed?
         * @return      true if the save was successful.
         */
        public boolean saveData(boolean completed) {
            // New or empty rows have no database row to update, so nothing is written.
            if ((this.getIsEmpty()) || this.getIsNew()) {
                return false;
            }
            boolean success;
            // On every save the row's ExtKey is overwritten with the ext key returned for its work
            // order survey.
            String workTicketExtKey = SurveyOp.getRow(mWorkOrderSurveyId).getExtKey();
            // Nothing is saved when the answer is empty. readData replaces a blank answer with the
            // XML empty answer, so a row read from the database normally passes this check.
            if (!StringUtils.isEmpty(this.getInformationProvided())) {
                try {
                    String fieldName [] = {SurveyResultColumns.ExtKey.toString(),
                                           SurveyResultColumns.InformationProvided.toString(),
                                           SurveyResultColumns.Date.toString()};
                    // Saving as completed stamps the current time. Saving as not completed writes
                    // the empty date, which makes getIsCompleted false when the row is read again.
                    String columnData [] = (completed) ?
                                           new String []{workTicketExtKey,
                                                         this.getInformationProvided(),
                                                         DateOp.toDbString(new Date())} :
                                           new String []{workTicketExtKey,
                                                         this.getInformationProvided(),
                                                         DateOp.toDbString(DateOp.EMPTY_DATE)};
                    success = SQLiteDatabaseAdapter.updateRow("SurveyResult",
                                                              this.getRowId(), fieldName, columnData);
                    // Follow-ups depend on the stored answer, so they are loaded only after the
                    // update succeeds.
                    if (success) {
                        // Load follow ups.
                        loadFollowUps();
                    }
                }
                catch (Exception ex) {
                    success = false;
                    LogHelper.LogError("SurveyResultOp.saveData exception.", ex);
                }
                return success;
            }
            return false;
        }

        /**
         * Deletes the data.
         * @param      deletionDate  Date the record is being logically deleted.
         * @return      true if the deletion was successful.
         */
        public boolean deleteData(Date deletionDate) {
            if ((this.getIsEmpty()) || this.getIsNew()) {
                return false;
            }
            // This is a logical delete: the row stays, DeletionDate takes the given date and
            // MutationDate the current time. Unsaved rows and exceptions return false.
            try {
                return SQLiteDatabaseAdapter.updateRow("SurveyResult",
                        this.getRowId(),
                        new String[]{
                                SurveyResultColumns.DeletionDate.toString(),
                                SurveyResultColumns.MutationDate.toString()},
                        new String[]{
                                DateOp.toDbString(deletionDate),
                                DateOp.toDbString(new Date())});
            } catch (Exception e) {
                return false;
            }
        }


        /* loadFollowUps
               Purpose: Loads the follow up questions.
               Returns: <none>
        */
        private void loadFollowUps() {
            // Brings the follow-up rows in line with the current answer. It first drops follow-ups
            // the answer no longer calls for, then renumbers all active rows, then inserts or
            // re-sorts the follow-ups right after their parent. Any exception is logged and leaves
            // the rows as far as they got. This includes a null original information request,
            // which makes getOriginalInfoReqData return null.
            long workOrderSurveyId = getWorkOrderSurveyId();
            long parentRowId = getRowId();
            try {
                // Clean existing follow up question not needed anymore
                InfoReqOp.AnswerGiven answerGiven =
                        InfoReqOp.AnswerGiven.fromXmlString(
                                getOriginalInfoReqData(), getInformationProvided());
                List<Long> followUpIds = getOriginalInfoReqData().getFollowUps(answerGiven);

                // Cleaning runs before renumbering so that removed follow-ups do not take up a
                // 10000 step.
                cleanFollowUps(getRowId(), followUpIds);

                // When this answer yields no follow-ups, nothing is renumbered or inserted. The
                // cleanup above has already deleted every child of this row.
                if (followUpIds.size() > 0) {
                    // Refresh all sort orders in steps of 10000.
                    List<RowIdOp.RowData> currentSurveyResults = SurveyResultOp.getRowIdList(workOrderSurveyId);
                    long currentSortOrder = 0;
                    // Follow ups are placed right after the parent row's sort order.
                    long followUpSortOrder = 0;
                    // Renumbering in the list's order (OriginalSortOrder, then RowId) keeps the
                    // relative order and leaves a gap of 10000 after every row. Example: roots at
                    // 10000, 20000 and 30000. Answering the second root yields follow-ups at 20010
                    // and 20020, still before 30000. Up to 999 follow-ups fit in one gap.
                    for (RowIdOp.RowData resultData : currentSurveyResults) {
                        // Update sort order
                        currentSortOrder += 10000;
                        SQLiteDatabaseAdapter.updateRow("SurveyResult",
                                resultData.getRowId(),
                                new String[]{
                                        SurveyResultColumns.OriginalSortOrder.toString()},
                                new String[]{
                                        Long.toString(currentSortOrder)});
                        // If the parent is not among the active rows, followUpSortOrder stays 0
                        // and the follow-ups sort ahead of every root.
                        if (resultData.getRowId() == parentRowId) {
                            followUpSortOrder = currentSortOrder;
                        }
                    }

                    // Empty date value for new rows.
                    String nonDate = DateOp.toDbString(DateOp.EMPTY_DATE);

                    // Load the followup questions.
                    for (long followUpId : followUpIds) {
                        // Get follow up survey body question.
                        SurveyBodyOp.RowData followUpSurveyBody = SurveyBodyOp.getRow(followUpId);

                        // Follow-up ids without a stored survey body are skipped and use no
                        // sort-order step.
                        if ((followUpSurveyBody == null) || followUpSurveyBody.getIsNew()) {
                            continue;
                        }
                        // Update Current Sort Order (Indent & Same Factor)
                        followUpSortOrder += 10;

                        // Check if work order survey body combination exists already
                        // as a result.
                        long resultRowId = SurveyResultOp.isSurveyBodyLoaded(workOrderSurveyId,
                                followUpSurveyBody.getRowId(),
                                parentRowId);

                        // Load
                        if (resultRowId > -1) {
                            // The lookup is keyed by parent row as well, so the same survey body
                            // under two different parents gives two separate result rows. An
                            // existing row only gets its new sort order and keeps its answer.
                            SQLiteDatabaseAdapter.updateRow("SurveyResult",
                                    resultRowId,
                                    new String[]{
                                            SurveyResultColumns.OriginalSortOrder.toString()},
                                    new String[]{
                                            Long.toString(followUpSortOrder)});
                        } else {
                            // Follow up question has not been loaded for current user.
                            SQLiteDatabaseAdapter.insertRow("SurveyResult",
                                    new String[]{
                                            SurveyResultColumns.ExtKey.toString(),
                                            SurveyResultColumns.DeletionDate.toString(),
                                            SurveyResultColumns.MutationDate.toString(),
                                            SurveyResultColumns.WorkOrderSurveyId.toString(),
                                            SurveyResultColumns.Date.toString(),
                                            SurveyResultColumns.SurveyBodyId.toString(),
                                            SurveyResultColumns.ParentRowId.toString(),
                                            SurveyResultColumns.InformationProvided.toString(),
                                            SurveyResultColumns.OriginalExtKey.toString(),
                                            SurveyResultColumns.OriginalInformationRequest.toString(),
                                            SurveyResultColumns.OriginalSortOrder.toString()},
                                    new String[]{
                                            "''",
                                            nonDate,
                                            nonDate,
                                            Long.toString(workOrderSurveyId),
                                            nonDate,
                                            Long.toString(followUpSurveyBody.getRowId()),
                                            Long.toString(parentRowId),
                                            "''",
                                            followUpSurveyBody.getExtKey(),
                                            followUpSurveyBody.getInformationRequest(),
                                            Long.toString(followUpSortOrder)});
                        }
                    }
                }
            }
            catch (Exception ex) {
                LogHelper.LogError("SurveyResultOp.loadFollowUpQuestions exception.", ex);
            }
        }

        /**
         * Removes follow-up rows under parentRowId that are no longer valid, deepest levels first.
         * A child whose survey body is in followUpIds survives, and its own children are checked
         * against the follow-ups its own answer now yields. Any other child loses its whole
         * subtree. Passing null or an empty list deletes every child of the parent. Unlike the
         * date-based deletes elsewhere in this class, these rows are removed outright.
         */
        private void cleanFollowUps(long parentRowId, List<Long> followUpIds) {
            // Root questions carry ParentRowId 0, so a zero parent would match and delete every
            // root result of the work order survey. Returning here keeps them.
            if (parentRowId == 0) {
                return;
            }

            Cursor cursor = null;
            List<Long> childRowIds = new ArrayList<Long>();
            try {
                // The inner try logs a failed query and the outer finally closes the cursor in
                // every case. childRowIds then holds whatever rows were read before the failure.
                try {

                    // Get the child rows that have children of their own
                    cursor = SQLiteDatabaseAdapter.getDatabase().query("SurveyResult",
                            new String[]{SurveyResultColumns.RowId.toString()},

                            SurveyResultColumns.WorkOrderSurveyId.getQualifiedName() + " = " +
                                getWorkOrderSurveyId() + " AND " +
                                SurveyResultColumns.ParentRowId.getQualifiedName() + " = " +
                                Long.toString(parentRowId) +

                                " AND EXISTS" +
                                "(SELECT * FROM SurveyResult AS child" +
                                " WHERE" +
                                " child." + SurveyResultColumns.ParentRowId.toString() +
                                " = " + SurveyResultColumns.RowId.getQualifiedName() +
                                " AND" +
                                " child." + SurveyResultColumns.WorkOrderSurveyId.toString() +
                                " = " + getWorkOrderSurveyId() + ") ",

                            null, null, null, null);

                    // Only children that have children of their own are collected. Leaf children
                    // need no recursion and are handled by the single DELETE at this level.
                    if (cursor != null && cursor.moveToFirst()) {
                        do {
                            childRowIds.add(cursor.getLong(0));
                        } while (cursor.moveToNext());
                    }
                }
                catch (Exception ex) {
                    LogHelper.LogError("SurveyResultOp.cleanFollowUps exception while fetching child records to be cleaned.", ex);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            // Clean up any orphan grandchildren or deeper level rows
            for (Long childRowId : childRowIds) {
                SurveyResultOp.RowData childRowData = SurveyResultOp.getRow(childRowId);

                // Without valid follow ups every child is orphaned.
                boolean isOrphaned = true;
                if (followUpIds != null) {
                    for (Long validFollowUpSurveyBodyId : followUpIds) {
                        // The Long from the list is unboxed, so this compares id values, not
                        // references.
                        if (validFollowUpSurveyBodyId == childRowData.getSurveyBodyId()) {
                            isOrphaned = false;
                            break;
                        }
                    }
                }

                // Recursing with null clears everything below an orphaned child, before this
                // level's DELETE removes the child itself.
                if (isOrphaned) {
                    cleanFollowUps(childRowId, null);
                } else {
                    InfoReqOp.AnswerGiven answerGiven =
                            InfoReqOp.AnswerGiven.fromXmlString(
                                    childRowData.getOriginalInfoReqData(),
                                    childRowData.getInformationProvided());
                    // The child stays, so its own answer decides which grandchildren are still
                    // valid.
                    List<Long> validGrandChildFollowUpIds = childRowData.getOriginalInfoReqData().getFollowUps(answerGiven);
                    cleanFollowUps(childRowId, validGrandChildFollowUpIds);
                }
            }

            // Delete the current level's orphans
            try {
                StringBuilder sb = new StringBuilder();
                sb.append(" DELETE FROM ");
                sb.append("SurveyResult");
                sb.append(" WHERE ");
                sb.append(SurveyResultColumns.ParentRowId.toString());
                sb.append(" = ");
                sb.append(parentRowId);
                sb.append(" AND ");
                sb.append(SurveyResultColumns.WorkOrderSurveyId.toString());
                sb.append(" = ");
                sb.append(getWorkOrderSurveyId());

                // Example: followUpIds [12, 15] appends "AND SurveyBodyId NOT IN (12, 15)", which
                // keeps those two follow-ups. With no list, every child of parentRowId in this
                // work order survey is deleted.
                if (followUpIds != null && followUpIds.size() > 0) {
                    sb.append(" AND ");
                    sb.append(SurveyResultColumns.SurveyBodyId.toString());
                    sb.append(" NOT IN (");
                    sb.append(TextUtils.join(", ", followUpIds));
                    sb.append(") ");
                }

                SQLiteDatabaseAdapter.getDatabase().execSQL(sb.toString());
            } catch (Exception ex) {
                LogHelper.LogError("SurveyResultOp.cleanFollowUps exception while deleting child records.");
            }
        }
    }
}
