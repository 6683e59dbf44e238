/*
 * One data row of a sync message: its values by column position, plus deletion and mutation dates.
 */
package com.dalnolia.app.messages;

import com.dalnolia.app.dao.DateOp;

import java.util.Date;

public class BoSendRow {
      String rowDeletionDate;
      String rowMutationDate;
      String[] ColumnValues;
      public String getRowDeletionDate() {
          return rowDeletionDate;
      }
      public void setRowDeletionDate(String rowDeletionDate) {
          this.rowDeletionDate = rowDeletionDate;
      }
      public String getRowMutationDate() {
          return rowMutationDate;
      }
      public void setRowMutationDate(String rowMutationDate) {
          // Unlike the deletion date, the mutation date is normalised through DateOp. Input it
          // cannot parse is stored as the DB string of EMPTY_DATE.
          Date rmd = DateOp.getDateValue(rowMutationDate);       
          this.rowMutationDate = (rmd == null ? DateOp.toDbString(DateOp.EMPTY_DATE) : DateOp.toDbString(rmd));
      }
      public String[] getColumnValues() {
          return ColumnValues;
      }
      public void setColumnValues(String[] columnValues) {
          ColumnValues = columnValues;
      }
}
