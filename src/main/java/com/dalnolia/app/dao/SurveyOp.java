/*
 * Reads and updates WorkOrderSurvey rows, which link a work order to a survey, for the SQLite
 * database reached through SQLiteDatabaseAdapter. Every read query keeps only rows whose
 * DeletionDate is before the 1925 cutoff; cleanUpOrphans marks a row deleted by stamping
 * DeletionDate with the current local time, which drops it from those reads. List queries return
 * RowIdOp row-id objects, and getRow joins Survey and User into a full RowData.
 * performCompleteSurvey uses getRow and RowData.save, then turns the survey's results into
 * outgoing messages inside one database transaction. The Predefined* classes are plain holders for
 * a survey's preset answers.
 */
package com.dalnolia.app.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;

import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.common.LogHelper;
import com.dalnolia.app.messages.MASendDAO;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class SurveyOp {
    /**
     * Callback for performCompleteSurvey; when one is passed, it replaces the default step that
     * turns each survey result into a message, and it gets the WorkOrderSurvey row id.
     */
    @SuppressWarnings("unused")
    public interface IProcessSurveyRows {
    	public void ProcessSurveyRows(long pSurveyRowId);
    }

    /**
     * Column names of the WorkOrderSurvey table; toString gives the bare column name, and RowId
     * maps to "_id".
     */
    private enum WorkOrderSurveyColumns {
    	RowId {
    		public String toString() { return "_id"; }
    	}, 
    	ExtKey, 
    	WorkOrderId,
    	SurveyId,
    	Completion,
		CompletionDate,
		CompletionUserId, 
		EquipmentId;
    	
		/**
		 * Prefixes the table name so the column stays unambiguous in joins, e.g. Completion gives
		 * "WorkOrderSurvey.Completion".
		 */
		public String getQualifiedName() {
			return new StringBuffer()
				.append("WorkOrderSurvey")
				.append(".")
				.append(this.toString())
				.toString();
		}
    }

    /**
     * Columns read from the Survey and User tables when getRow joins them; each constant knows its
     * table and builds a qualified name and a cursor alias.
     */
    private enum JoinedColumns {
    	SurveyRowId {
    		public String toString() { return "_id"; }
    	}, 
    	SurveyExtKey {
    		public String toString() { return "ExtKey"; }
    	}, 
    	SurveyName {
    		public String toString() { return "Name"; }
    	},
    	UserRowId {
    		public String toString() { return UserOp.Columns.RowId.toString(); }
    	},
    	UserName {
    		public String toString() { return UserOp.Columns.Name.toString(); }
    	};

        JoinedColumns() {
        }

        /**
         * Maps each constant to its source table; the default branch returns an empty string and
         * is not reached by any current constant.
         */
        private String getTableName() {
            switch (this) {
                case UserName:
                case UserRowId:
                    return "User";
                case SurveyRowId:
                case SurveyExtKey:
                case SurveyName:
                    return "Survey";
                default:
                    return "";
            }
        }

        /**
         * Alias under which the joined column appears in the cursor, e.g. SurveyName gives
         * "SurveyName", so Survey.ExtKey does not clash with WorkOrderSurvey.ExtKey.
         */
        public String getCursorName() {
            return new StringBuffer()
                    .append(getTableName())
                    .append(this.toString())
                    .toString();
        }

        /**
         * Table-qualified column, e.g. SurveyRowId gives "Survey._id", used in join conditions.
         */
        public String getQualifiedName() {
            return new StringBuffer()
                    .append(getTableName())
                    .append(".")
                    .append(this.toString())
                    .toString();
        }

        /**
         * Select-list entry that renames the column, e.g. SurveyName gives "Survey.Name AS
         * SurveyName"; RowData.readData looks the column up by that alias.
         */
        public String getSelectName() {
            return new StringBuffer()
                    .append(getQualifiedName())
                    .append(" AS ")
                    .append(getCursorName())
                    .toString();
        }
    }

    /**
     * Soft-deletes live rows whose work order or survey no longer exists. Returns false only when
     * the list query throws; when the countdown runs out the loop stops early and still returns
     * true, so later calls finish the remaining rows. Synchronized, so two cleanups never run at
     * once.
     */
    public static synchronized boolean cleanUpOrphans(CountdownWatch pCountdownWatch) {
    	List<RowIdOp.RowData> vRowList = new ArrayList<RowIdOp.RowData>();
    	try {
        	// The subqueries find rows whose WorkOrderId is missing from WorkOrder or whose
        	// SurveyId is missing from Survey; the DeletionDate test skips rows already marked
        	// deleted.
        	vRowList = RowIdOp.getRowList("WorkOrderSurvey",
        			"DATETIME(DeletionDate) < DATETIME('1925-01-01T00:00:00.000')" +
        			" AND (" + WorkOrderSurveyColumns.WorkOrderId.toString() +
        			" not in (select _id from WorkOrder)" +
        			" OR " + WorkOrderSurveyColumns.SurveyId.toString() +
        			" not in (select _id from Survey))");
		} catch (Exception e) {
    		LogHelper.LogError("Error thrown at SurveyOp.cleanUpOrphans", e);
    		return false;
		}
		for (final RowIdOp.RowData item : vRowList) {
			// Checked before each update, so at most one more row is touched after the time budget
			// ends.
			if (pCountdownWatch.getIsFinished()) break;
			
			// Sets DeletionDate instead of removing the row; the later DeletionDate then fails the
			// cutoff test used by every read here. Exceptions from this update are not caught by
			// the try above and reach the caller.
			String vSQLStmt = "UPDATE WorkOrderSurvey SET DeletionDate=DATETIME('now','localtime') WHERE _id = " + item.getRowId();
			SQLiteDatabaseAdapter.getDatabase().execSQL(vSQLStmt);
		}
    	return true;
    }

    //Row id data extended with the survey completion columns
    @SuppressWarnings("unused")
    public static class RowIdData extends RowIdOp.RowData {
        /**
         * Base row-id columns plus the three columns that readData below needs, so getRowIdList's
         * cursor carries the survey id and completion data.
         */
        private static final String[] CURSOR_COLUMNS = (String[]) ArrayUtils
                .addAll(RowIdOp.RowData.CURSOR_COLUMNS, new String[]{
                        WorkOrderSurveyColumns.CompletionUserId.toString(),
                        WorkOrderSurveyColumns.Completion.toString(),
                		WorkOrderSurveyColumns.SurveyId.toString()
                });

        private long mSurveyId;
        private long mCompletionUserId;
        private String mCompletion;

        public RowIdData() {
            super();
        }

        public long getSurveyId() {
			return mSurveyId;
		}

		private void setSurveyId(long pSurveyId) {
			this.mSurveyId = pSurveyId;
		}

        /**
         * A completing user id above zero marks the survey as done; zero is the "not completed"
         * value that getRowIdList filters on.
         */
        public boolean getIsCompleted() {
        	return mCompletionUserId > 0;
        }

		private void setCompletionUserId(long pCompletionUserId) {
			this.mCompletionUserId = pCompletionUserId;
		}

		/**
		 * Case-insensitive substring test on the Completion text; a null Completion gives false.
		 */
		public boolean getIsMandatory() {
        	return StringUtils.containsIgnoreCase(mCompletion, "mandatory");
        }

		private void setCompletion(String pCompletion) {
			this.mCompletion = pCompletion;
		}

		/**
		 * Reads the base fields first, then each extra column only if the cursor has it, so a
		 * cursor without these columns leaves the defaults (0 or null).
		 */
		@Override
        protected void readData(Cursor pCursor) {
            super.readData(pCursor);
            int vColumnIndex;

            vColumnIndex = pCursor.getColumnIndex(
            		WorkOrderSurveyColumns.SurveyId.toString());
            if (vColumnIndex != -1) {
            	setSurveyId(pCursor.getLong(vColumnIndex));
            }

            vColumnIndex = pCursor.getColumnIndex(
            		WorkOrderSurveyColumns.CompletionUserId.toString());
            if (vColumnIndex != -1) {
            	setCompletionUserId(pCursor.getLong(vColumnIndex));
            }

            vColumnIndex = pCursor.getColumnIndex(
            		WorkOrderSurveyColumns.Completion.toString());
            if (vColumnIndex != -1) {
            	setCompletion(pCursor.getString(vColumnIndex));
            }
        }
    }

    /**
     * Lists the live, not yet completed surveys of one work order as RowIdData. On a query error
     * the error is logged and the rows read so far are returned, so the result is never null and
     * may be empty.
     */
    public static List<RowIdOp.RowData> getRowIdList(long pWorkOrderId) {
    	RowIdOp.ListRowData vListRowData = 
    			new RowIdOp.ListRowData();

        //Build where clause
        final StringBuffer vWhere = new StringBuffer()
        		.append("DATETIME(DeletionDate) < DATETIME('1925-01-01T00:00:00.000')")
        		.append(" AND ")
        		.append(WorkOrderSurveyColumns.CompletionUserId.toString())
        		.append(" = ")
        		.append(0)
        		.append(" AND ")
        		.append(WorkOrderSurveyColumns.WorkOrderId.toString())
        		.append(" = ")
        		.append(pWorkOrderId);

        // Sorts by the Completion text first, then by row id, giving a stable order within each
        // completion kind.
        final String vOrderBy = WorkOrderSurveyColumns.Completion.toString() +
        		"," +
        		WorkOrderSurveyColumns.RowId.toString() +
        		" ASC ";

        Cursor vCursor = null;
        try {
        	vCursor = SQLiteDatabaseAdapter.getDatabase().query(
        			"WorkOrderSurvey",
                    SurveyOp.RowIdData.CURSOR_COLUMNS,
                    vWhere.toString(),
                    null,
                    null,
                    null,
                    vOrderBy
            );

            // moveToFirst is false for an empty result, so no rows are added and an empty list is
            // returned.
            if (vCursor != null && vCursor.moveToFirst()) {
                do {
                	SurveyOp.RowIdData vRowIdData = new SurveyOp.RowIdData();
                    vRowIdData.readData(vCursor);
                    vListRowData.add(vRowIdData);
                } while (vCursor.moveToNext());
            }
        } catch (Exception e) {
        	LogHelper.LogError("SurveyOp.getRowIdList exception.", e);
        } finally {
            if (vCursor != null) {
            	vCursor.close();
            }
        }

        return vListRowData;
    }

    /**
     * Builds raw SQL over WorkOrderSurvey (WS) left-joined to Survey (S), Equipment (E) and
     * EquipmentExtStorage (EES), keeping live, uncompleted rows of the work order, then adds
     * filters and an optional sort. Unlike getRowIdList, it returns null when the query fails, so
     * callers must check for null.
     */
    public static List<RowIdOp.RowData> getRowIdListWithSort(long pWorkOrderId,
    		String pSortTable, String pSortColumn, String pSortDir, HashMap<String, String> pFilter) {
    	StringBuilder vSQLStatement = new StringBuilder();
    	vSQLStatement.append("SELECT WS.[_id], WS.[Completion] ");
        vSQLStatement.append("FROM [WorkOrderSurvey] WS ");
        vSQLStatement.append("LEFT JOIN [Survey] S ON S.[_id] = WS.[SurveyId] ");
        vSQLStatement.append("LEFT JOIN [Equipment] E ON E.[_id] = WS.[EquipmentId] ");
        vSQLStatement.append("LEFT JOIN [EquipmentExtStorage] EES ON EES.[_id] = WS.[EquipmentId] ");

		vSQLStatement.append(" WHERE ");
		// Every "_id" in the shared validity condition is rewritten to WS.[_id], because Survey
		// and Equipment also have an _id column and a bare name would be ambiguous in this join.
		vSQLStatement.append(DatabaseUtils.GENERIC_VALID_ID.replace("_id","WS.[_id]"));
		// The deletion check is qualified with WS so it tests the work-order-survey row and not a
		// joined table.
		vSQLStatement.append(" AND " + "DATETIME(DeletionDate) < DATETIME('1925-01-01T00:00:00.000')".replace(
				"DeletionDate", "WS.[DeletionDate]"));
		vSQLStatement.append(" AND WS.[" + WorkOrderSurveyColumns.WorkOrderId.toString() + 
				  "] = " + Long.toString(pWorkOrderId));
		// Only surveys not yet completed (completing user id 0) are listed.
		vSQLStatement.append(" AND WS.[" + WorkOrderSurveyColumns.CompletionUserId.toString() +
				"] = 0");
        
        //Append filters; values are quote-escaped before being embedded in the SQL text
        if (pFilter != null) {
	        for (Map.Entry<String, String> entry : pFilter.entrySet()) {
	       	    String vFilterPN = entry.getKey();
	    	    String vFilterValue = entry.getValue();
	    	    // Filter entries with an empty value are skipped entirely.
	    	    if (vFilterValue.length() > 0) {
		    	    // Keys have the form Table.Column.ControlType, e.g. "Survey.Name.TextView";
		    	    // missing parts become empty strings.
		    	    String[] vTokens = vFilterPN.split("\\.");
		    	    String vTableName = (vTokens.length > 0)?vTokens[0]:"";
		    	    String vColName = (vTokens.length > 1)?vTokens[1]:"";
		    	    String vFilterCtrlType = (vTokens.length > 2)?vTokens[2]:"";
		    	    // Known table names are swapped for the aliases used in the FROM clause; any
		    	    // other name is kept and bracketed as given.
		    	    if (vTableName.equals("WorkOrderSurvey")) {
		        		vTableName = "WS";
		        	} else if (vTableName.equals("Survey")) {
		        		vTableName = "S";
		        	} else if (vTableName.equals("Equipment")) {
		        		vTableName = "E";
		        	} else if (vTableName.equals("EquipmentExtStorage")) {
		        		vTableName = "EES";
		        	} 
		    	    // E.g. key "Survey.Name.TextView" gives "[S].[Name]".
		    	    String vColumnRef = quoteIdentifier(vTableName) + "." + quoteIdentifier(vColName);
		    	    switch (vFilterCtrlType) {
	    	    		case "DateTime":
	    	    		{
	    	    			//Range from the given date up to the end of that day; raw value is used if parsing fails
	    	    			String vFromValue = vFilterValue;
	    	    			// If parsing fails, both bounds stay the raw text, so the filter
	    	    			// compares against that text as given.
	    	    			String vToValue = vFilterValue;
			    	    	try {
			        			Date vUtilDate;
			        			vUtilDate = DateOp.getDateValue(vFilterValue);
			        			vFromValue = DateOp.toDbString(vUtilDate);
		        				// The upper bound is the same calendar day at 23:59:59.999, so
		        				// e.g. a filter on a date matches any time within that day.
		        				Calendar c = Calendar.getInstance();
		        				c.setTime(vUtilDate);
		        				c.set(Calendar.HOUR_OF_DAY, 23);
		        				c.set(Calendar.MINUTE, 59);
		        				c.set(Calendar.SECOND, 59);
		        				c.set(Calendar.MILLISECOND, 999);
		        				vToValue = DateOp.toDbString(c.getTime());
			        		} catch (Exception e) {
			            		LogHelper.LogError("Error when filtering based on DateTime", e);
			            	}
	        				// Single quotes are doubled so the value stays inside its SQL string
	        				// literal.
	        				vSQLStatement.append(" AND DATETIME(" + vColumnRef + ") >= DATETIME('" + vFromValue.replace("'", "''") + "')");
		        			vSQLStatement.append(" AND DATETIME(" + vColumnRef + ") <= DATETIME('" + vToValue.replace("'", "''") + "')");
	    	    			break;
	    	    		}
		    	    	case "TextView":
		    	    	{
				    	    // Each whitespace-separated word adds its own LIKE condition, so all
				    	    // words must appear, e.g. "pump valve" needs both "%pump%" and
				    	    // "%valve%".
				    	    String[] vTextValues  = vFilterValue.split("\\s+");
				    	    for (String vTextValue : vTextValues) {
				    	    	vSQLStatement.append(" AND " + vColumnRef + " LIKE '%" + vTextValue.replace("'", "''") + "%'");
				    	    }
		    	    		break;
		    	    	}
		    	    	default:
		        		{
			    	    	// Other control types match the whole value as one substring.
			    	    	vSQLStatement.append(" AND " + vColumnRef + " LIKE '%" + vFilterValue.replace("'", "''") + "%'");
			    	    	break;
		        		}
		    	    }
	    	    }
	        }
        }

    	// Sorting applies only when both table and column are given; unlike the filters, an
    	// unknown table name falls back to the WS alias.
    	if (!pSortTable.isEmpty() && !pSortColumn.isEmpty()) {
    		String vTableAlias = "WS";
    		if (pSortTable.equals("Survey")) {
    			vTableAlias = "S";
    		} else if (pSortTable.equals("Equipment")) {
    			vTableAlias = "E";
    		} else if (pSortTable.equals("EquipmentExtStorage")) {
    			vTableAlias = "EES";
    		} 
	        // The column is bracketed and the direction is normalized, so only ASC, DESC or
	        // nothing reaches the SQL; nothing means SQL's default ascending order.
	        vSQLStatement.append(" ORDER BY " + vTableAlias + "." + quoteIdentifier(pSortColumn) + " " + sortDirection(pSortDir));
    	}
        
        List<RowIdOp.RowData> vRowList = new ArrayList<>();
        try {
        	vRowList = RowIdOp.getRowListCustom(vSQLStatement.toString());
		} catch (Exception e) {
			LogHelper.LogError("SurveyOp.getRowIdListWithSort exception while collecting WorkOrderSurvey rowid list", e);
			// null, not an empty list, signals the failure to the caller.
			vRowList = null;
		} 
    	return vRowList;
    }

    /**
     * Wraps a name in square brackets after removing any ']' so the name cannot end the bracket
     * early, e.g. "Na]me" gives "[Name]"; null gives "[]".
     */
    private static String quoteIdentifier(String pName) {
    	return "[" + (pName == null ? "" : pName.replace("]", "")) + "]";
    }

    /**
     * Trims the input and compares it ignoring case, e.g. " desc " gives "DESC".
     */
    private static String sortDirection(String pSortDir) {
    	String vDir = StringUtils.trim(pSortDir);
    	if ("DESC".equalsIgnoreCase(vDir)) {
    		return "DESC";
    	}
    	if ("ASC".equalsIgnoreCase(vDir)) {
    		return "ASC";
    	}
    	// Any other value, including null, gives an empty string, which leaves the ORDER BY at its
    	// default.
    	return "";
    }

    /**
     * Full WorkOrderSurvey row with the survey's key and name and the completing user's name;
     * filled by getRow and written back only through save.
     */
    @SuppressWarnings("unused")
	public static class RowData {
        /**
         * WorkOrderSurvey columns are table-qualified because the joined Survey and User tables
         * have columns of the same name; joined columns get aliases that readData looks up.
         */
        private static final String[] SELECT_COLUMNS = new String[]{
                WorkOrderSurveyColumns.RowId.getQualifiedName(),
                WorkOrderSurveyColumns.ExtKey.getQualifiedName(),
                WorkOrderSurveyColumns.WorkOrderId.getQualifiedName(),
                WorkOrderSurveyColumns.SurveyId.getQualifiedName(),
                WorkOrderSurveyColumns.Completion.getQualifiedName(),
                WorkOrderSurveyColumns.CompletionDate.getQualifiedName(),
                WorkOrderSurveyColumns.CompletionUserId.getQualifiedName(),
                WorkOrderSurveyColumns.EquipmentId.getQualifiedName(),
                JoinedColumns.SurveyExtKey.getSelectName(),
                JoinedColumns.SurveyName.getSelectName(),
                JoinedColumns.UserName.getSelectName()
                };
        long mRowId;
        String mExtKey;
        long mWorkOrderId;
        long mSurveyId;
        long mEquipmentId;
        String mCompletion;
        Date mCompletionDate;
        long mCompletionUserId;
        private String mSurveyExtKey;
        private String mSurveyName;
        /**
         * Stays empty when getRow finds no row.
         */
        private String mCompletionUserName = "";
        //Statistics
    	private boolean mNoQuestionsLoaded = false;
        private int mNoQuestions = 0;
        private int mNoConditionalQuestions = 0;
        
        public boolean getIsCompleted() {
            return mCompletionUserId > 0;
        }

        /**
         * Null-safe, case-insensitive substring test on Completion; getIsOptional below works the
         * same way with "Optional".
         */
        public boolean getIsMandatory() {
        	return StringUtils.containsIgnoreCase(mCompletion, "mandatory");
        }

        public boolean getIsOptional() {
        	return StringUtils.containsIgnoreCase(mCompletion, "Optional");
        }

        public long getRowId() {
            return mRowId;
        }

        private void setRowId(long pRowId) {
            mRowId = pRowId;
        }

        public String getExtKey() {
            return mExtKey;
        }

        private void setExtKey(String pExtKey) {
            mExtKey = pExtKey;
        }

        public long getWorkOrderId() {
            return mWorkOrderId;
        }

		private void setWorkOrderId(long pWorkOrderId) {
			this.mWorkOrderId = pWorkOrderId;
		}

		public long getSurveyId() {
			return mSurveyId;
		}

		private void setSurveyId(long pSurveyId) {
			this.mSurveyId = pSurveyId;
		}

		public String getCompletion() {
			return mCompletion;
		}

		private void setCompletion(String pCompletion) {
			this.mCompletion = pCompletion;
		}

		public Date getCompletionDate() {
			return mCompletionDate;
		}

		public void setCompletionDate(Date pCompletionDate) {
			this.mCompletionDate = pCompletionDate;
		}

		public long getCompletionUserId() {
			return mCompletionUserId;
		}

		public void setCompletionUserId(long pCompletionUserId) {
			this.mCompletionUserId = pCompletionUserId;
		}

		public long getEquipmentId() {
			return mEquipmentId;
		}

		public void setEquipmentId(long pEquipmentId) {
			this.mEquipmentId = pEquipmentId;
		}

		public String getSurveyName() {
			return mSurveyName;
		}

		private void setSurveyName(String pSurveyName) {
			this.mSurveyName = pSurveyName;
		}

		public String getSurveyExtKey() {
			return mSurveyExtKey;
		}

		private void setSurveyExtKey(String pSurveyExtKey) {
			this.mSurveyExtKey = pSurveyExtKey;
		}

		public String getCompletionUserName() {
			return mCompletionUserName;
		}

		private void setCompletionUserName(String pCompletionUserName) {
			this.mCompletionUserName = pCompletionUserName;
		}
		
		//Statistics
		public int getNoQuestions() {
			// For a saved row, counts the survey's questions through SurveyBodyOp; a new row (id
			// 0) keeps the count at 0.
			if (!mNoQuestionsLoaded && !getIsNew()) {
				mNoQuestions = SurveyBodyOp.countRows(getSurveyId());
			}
			return mNoQuestions;
		}
		
		public int getNoConditionalQuestions() {
			// Queries SurveyBodyOp on each call for a saved row; a new row returns the stored 0.
			if (!getIsNew()) {
				mNoConditionalQuestions = SurveyBodyOp.countConditionalRows (getSurveyId());
			}
			return mNoConditionalQuestions;
		}

        /**
         * Private, so instances come only from this file: empty ones as the "not found" result,
         * filled ones through readData.
         */
        private RowData() {
        }

        public boolean getIsNew() {
            return mRowId == 0;
        }

        /**
         * Because equals compares only the row id, this is true exactly when the row id is 0, the
         * same test as getIsNew.
         */
        public boolean getIsEmpty() {
            return this.equals(new RowData());
        }

        /**
         * Identity is the row id alone; hashCode below uses the same field, so equal rows hash
         * alike.
         */
        @Override
        public boolean equals(Object pOther) {
            if (pOther == null) {
                return false;
            }
            if (pOther == this) {
                return true;
            }
            if (pOther.getClass() != getClass()) {
                return false;
            }

            RowData vOther = (RowData) pOther;
            return new EqualsBuilder()
                    .append(this.getRowId(), vOther.getRowId())
                    .isEquals();
        }

        @Override
        public int hashCode() {
            return new HashCodeBuilder()
            .append(getRowId())
            .toHashCode();
        }

		/**
		 * Each column is read only if the cursor has it; the joined columns are looked up by their
		 * aliases, e.g. "SurveyName", not by their bare names.
		 */
		private void readData(Cursor pCursor) {
            int vColumnIndex;
            
            vColumnIndex = pCursor.getColumnIndex(WorkOrderSurveyColumns.RowId.toString());
            if(vColumnIndex != -1) {
            	setRowId(pCursor.getLong(vColumnIndex));
            }

            vColumnIndex = pCursor.getColumnIndex(WorkOrderSurveyColumns.ExtKey.toString());
            if(vColumnIndex != -1) {
            	setExtKey(pCursor.getString(vColumnIndex));
            }

            vColumnIndex = pCursor.getColumnIndex(WorkOrderSurveyColumns.WorkOrderId.toString());
            if(vColumnIndex != -1) {
            	setWorkOrderId(pCursor.getLong(vColumnIndex));
            }

            vColumnIndex = pCursor.getColumnIndex(WorkOrderSurveyColumns.SurveyId.toString());
            if(vColumnIndex != -1) {
            	setSurveyId(pCursor.getLong(vColumnIndex));
            }

            vColumnIndex = pCursor.getColumnIndex(WorkOrderSurveyColumns.Completion.toString());
            if(vColumnIndex != -1) {
            	setCompletion(pCursor.getString(vColumnIndex));
            }

            vColumnIndex = pCursor.getColumnIndex(WorkOrderSurveyColumns.CompletionDate.toString());
            if(vColumnIndex != -1) {
            	// Completion date is stored as text and parsed back into a Date by DateOp.
            	setCompletionDate(DateOp.getDateValue(pCursor.getString(vColumnIndex)));
            }

            vColumnIndex = pCursor.getColumnIndex(WorkOrderSurveyColumns.CompletionUserId.toString());
            if(vColumnIndex != -1) {
            	setCompletionUserId(pCursor.getLong(vColumnIndex));
            }

            vColumnIndex = pCursor.getColumnIndex(WorkOrderSurveyColumns.EquipmentId.toString());
            if(vColumnIndex != -1) {
            	setEquipmentId(pCursor.getLong(vColumnIndex));
            }

            vColumnIndex = pCursor.getColumnIndex(JoinedColumns.SurveyExtKey.getCursorName());
            if(vColumnIndex != -1) {
            	setSurveyExtKey(pCursor.getString(vColumnIndex));
            }

            vColumnIndex = pCursor.getColumnIndex(JoinedColumns.SurveyName.getCursorName());
            if(vColumnIndex != -1) {
            	setSurveyName(pCursor.getString(vColumnIndex));
            }

            vColumnIndex = pCursor.getColumnIndex(JoinedColumns.UserName.getCursorName());
            if(vColumnIndex != -1) {
            	setCompletionUserName(pCursor.getString(vColumnIndex));
            }
		}

        /**
         * Persists only the completion date and completing user; other setters such as
         * setEquipmentId change the object but are not written here. Returns false without
         * touching the database for a new or empty row.
         */
        public boolean save() {
			boolean vResult = false;

        	if (!getIsEmpty() && !getIsNew()) {
		        String[] vColumns = {
		    			WorkOrderSurveyColumns.CompletionDate.toString(),
		    			WorkOrderSurveyColumns.CompletionUserId.toString()
		    	};
		    	String[] vColumnValues = {
		        	DateOp.toDbString(getCompletionDate()),
		        	Long.toString(getCompletionUserId())
		        };
				// Both values go in as strings, the date through DateOp.toDbString and the user id
				// as decimal text.
				vResult = SQLiteDatabaseAdapter.updateRow("WorkOrderSurvey", getRowId(), vColumns, vColumnValues);
	       }
	
			return vResult;
		}
	}

    // =====================================
    // GET SURVEY ROW
    // =====================================

    public static RowData getRow(long pRowId) {
        // Returned as is when the row is missing or the query fails, so callers get an object with
        // row id 0 and not null.
        RowData vRowData = new RowData();

        Cursor vCursor = null;
        
        try {
            final SQLiteQueryBuilder vSQLiteQueryBuilder = new SQLiteQueryBuilder();

            // The inner join means a row whose survey is missing is not found; the left join keeps
            // uncompleted rows, whose user id 0 matches no user.
            vSQLiteQueryBuilder.setTables(
            		"WorkOrderSurvey"
            		+ " INNER JOIN " + "Survey"
            		+ " ON " + WorkOrderSurveyColumns.SurveyId.toString()
            		+ " = " + JoinedColumns.SurveyRowId.getQualifiedName()
            		+ " LEFT OUTER JOIN " + "User"
            		+ " ON " + WorkOrderSurveyColumns.CompletionUserId.toString()
            		+ " = " + JoinedColumns.UserRowId.getQualifiedName());

            String vWhere = "WorkOrderSurvey"
            		+ "." + WorkOrderSurveyColumns.RowId.toString()
            		+ " = " + Long.toString(pRowId);

            String vOrderBy = "WorkOrderSurvey"
            		+ "." + WorkOrderSurveyColumns.RowId.toString()
            		+ " ASC ";

            vCursor = vSQLiteQueryBuilder.query(
            		SQLiteDatabaseAdapter.getDatabase(),
                    RowData.SELECT_COLUMNS,
                    vWhere,
                    null,
                    null,
                    null,
                    vOrderBy
            );

            // The where clause selects one row id, so at most the first row is read.
            if (vCursor != null && vCursor.moveToFirst()) {
            	vRowData.readData(vCursor);
            }
        } catch (Exception e) {
        	LogHelper.LogError("SurveyOp.getRow exception.", e);
        } finally {
            if (vCursor != null) {
            	vCursor.close();
            }
        }
        return vRowData;
    }

    /**
     * Counts the live rows of a work order that have an equipment id set (above zero).
     */
    public static int countSurveyWithEquipmentRows(long pOwnerId) {
    	return SQLiteDatabaseAdapter.countTableRows("WorkOrderSurvey",
    			WorkOrderSurveyColumns.WorkOrderId.toString() + " = " + Long.toString(pOwnerId) +
    			" AND " + WorkOrderSurveyColumns.EquipmentId.toString() + " > 0" +
    			" AND " + "DATETIME(DeletionDate) < DATETIME('1925-01-01T00:00:00.000')");
    }

    /**
     * Marks a survey completed by the logged-in user and sends its results, all in one
     * transaction. Returns true only if every step succeeds; otherwise the transaction is not
     * marked successful, the completion is rolled back and the survey can be completed again
     * later.
     */
    public static boolean performCompleteSurvey(long pSurveyRowId, IProcessSurveyRows pProcessSurveyRows) {
        RowData vSurvey = SurveyOp.getRow(pSurveyRowId);
    	boolean vResult = false; 

    	// getRow returns an empty row when nothing is found, so the getIsNew test is what rejects
    	// a missing row; a survey already completed is left alone and gives false.
    	if (vSurvey != null && !vSurvey.getIsNew() && !vSurvey.getIsCompleted()) {
		    SQLiteDatabaseAdapter.getDatabase().beginTransaction();
		    try {
		    	long vLoggedInUserId = AppPreferences.getLoggedInUserId();
		    	// Without a logged-in user (id 0 or less) nothing is saved and the later steps are
		    	// skipped.
		    	vResult = (vLoggedInUserId > 0);
			    if (vResult) {
			        vSurvey.setCompletionDate(new Date());
			    	vSurvey.setCompletionUserId(vLoggedInUserId);
	            	vResult = vSurvey.save();
		        }

			    if (vResult) {
			    	// Without a callback, each survey result becomes an answer message queued in
			    	// MaSendOp, and then its data is deleted.
			    	if (pProcessSurveyRows == null) {
   			    	
	    		        List<RowIdOp.RowData> vSurveyResultRowIdList = SurveyResultOp.getRowIdList(pSurveyRowId);
	    	        	int vRowCount = vSurveyResultRowIdList.size();
	    	            for (int vRowIndex = 0; vRowIndex < vRowCount; vRowIndex++) {
	    	            	RowIdOp.RowData vRowIdData = vSurveyResultRowIdList.get(vRowIndex);
			                SurveyResultOp.RowData vSurveyResult = SurveyResultOp.getRow(vRowIdData.getRowId());
			                Date vDate = new Date(); 
			                // The last argument flags the final result, e.g. with 3 results only
			                // index 2 passes true. The same timestamp is used for the message and
			                // the deletion, and deleteData runs only if the insert succeeded.
			                vResult = MaSendOp.insertMASendRow(MASendDAO.composeAnswerToInfReqMessage(
			    						    							vDate, vSurveyResult, vRowIndex == vRowCount - 1),
			                		vDate) &&
	    		            		vSurveyResult.deleteData(vDate);
			                // The first failed result stops the loop, and the false result leads
			                // to a rollback.
			                if (!vResult)
			                	break;
		    	        }
			    	} else {
			    		// The callback returns nothing, so it can abort the transaction only by
			    		// throwing; otherwise the result stays true.
			    		pProcessSurveyRows.ProcessSurveyRows(pSurveyRowId);
			    	}
			    }

			    // Remaining results of the survey are deleted in the same transaction, after the
			    // messages are queued.
			    if (vResult)
			    	vResult = SurveyResultOp.deleteSurveyResults(pSurveyRowId);
		
		        if (vResult) {
		            // The commit is marked only when every step above succeeded; endTransaction
		            // commits or rolls back depending on this mark.
		            SQLiteDatabaseAdapter.getDatabase().setTransactionSuccessful();
				}
		    } catch (Exception e) {
		    	vResult = false;
		    } finally {
		    	// Runs on every path, including exceptions, so the transaction begun above is
		    	// always closed.
		    	SQLiteDatabaseAdapter.getDatabase().endTransaction();
		    }
    	}
        return vResult;
    }
    
	// ===================================
	// Predefined Survey Data
	// ===================================

	@SuppressWarnings("unused")
	public static class PredefinedSurveyData {
		/**
		 * Holds a survey's external key and its preset questions; the constructor keeps the given
		 * list itself and does not copy it.
		 */
		public String mSurveyExtKey;
		public ArrayList<PredefinedQuestionData> mPredefinedQuestions;
		
		public PredefinedSurveyData(String pSurveyExtKey, 
										ArrayList<PredefinedQuestionData> pPredefQuestionData) {
	        this.setSurveyExtKey(pSurveyExtKey);
	        this.setPredefinedQuestions(pPredefQuestionData);
	    }

		public String getSurveyExtKey() {
			return mSurveyExtKey;
		}

		private void setSurveyExtKey(String pSurveyExtKey) {
			this.mSurveyExtKey = pSurveyExtKey;
		}

		public ArrayList<PredefinedQuestionData> getPredefinedQuestions() {
			return mPredefinedQuestions;
		}

		private void setPredefinedQuestions (ArrayList<PredefinedQuestionData> pPredefQuestionData) {
			this.mPredefinedQuestions = pPredefQuestionData;
		}

		// ===================================
		// Predefined Question Data
		// ===================================

		@SuppressWarnings("unused")
		public static class PredefinedQuestionData {
			/**
			 * One preset question: its external key, an external id, the preset answer text and
			 * the domain values offered for it.
			 */
			public String mQuestionExtKey;
			public String mExternalId;
			public String mPredefinedAnswer;
			public ArrayList<DomainValue> mDomainValues;
			
			public PredefinedQuestionData(String pQuestionExtKey, 
												String pExternalId,
												String pPredefAnsData, 
												ArrayList<DomainValue> pDomValData) {
		        this.setQuestionExtKey(pQuestionExtKey);
		        this.setExternalId(pExternalId);
		        this.setPredefinedAnswer(pPredefAnsData);
		        this.setDomainValues(pDomValData);
		    }

			public String getQuestionExtKey() {
				return mQuestionExtKey;
			}

			private void setQuestionExtKey(String pQuestionExtKey) {
				this.mQuestionExtKey = pQuestionExtKey;
			}

			public String getExternalId() {
				return mExternalId;
			}

			private void setExternalId(String pExternalId) {
				this.mExternalId = pExternalId;
			}

			public String getPredefinedAnswer() {
				return mPredefinedAnswer;
			}

			private void setPredefinedAnswer(String pPredefinedAnswer) {
				this.mPredefinedAnswer = pPredefinedAnswer;
			}

			public ArrayList<DomainValue> getDomainValues() {
				return mDomainValues;
			}

			private void setDomainValues(ArrayList<DomainValue> pDomainValues) {
				this.mDomainValues = pDomainValues;
			}

			// ===================================
			// Domain Value
			// ===================================

			public static class DomainValue {
				/**
				 * One selectable domain value, as an id paired with its description.
				 */
				public String mDomainValueId;
				public String mDomainValueDescription;

				public DomainValue(String pDomainValueId,
										String pDomainValueDescription) {
					this.setDomainValueId(pDomainValueId);
					this.setDomainValueDescription(pDomainValueDescription);
				}
				
				public String getDomainValueId() {
					return mDomainValueId;
				}

				private void setDomainValueId(String pDomainValueId) {
					this.mDomainValueId = pDomainValueId;
				}

				public String getDomainValueDescription() {
					return mDomainValueDescription;
				}
	
				private void setDomainValueDescription(String pDomainValueDescription) {
					this.mDomainValueDescription = pDomainValueDescription;
				}
			}
		}
	}
}
