/*
 * Chooses the row presenter for a survey result: the Factory looks up the row by id and maps its
 * question type to a value, table, picture or sketch presenter.
 */
package com.dalnolia.simon.gui.presenters;

import com.dalnolia.app.dao.InfoReqOp;
import com.dalnolia.app.dao.SurveyResultOp;

public class SurveyBodyListPresenter {

	public static final String REPOSITION_ROW_ID_CACHE_STORE_KEY = "com.dalnolia.simon.gui.presenters.IListViewPresenter.RepositionRowId";
	
	public static class Factory {

		/**
		 * Looks up the result row and switches on its original question type; the five closed,
		 * table and checklist types share the table presenter.
		 */
		public ISurveyListViewPresenter newInstance(long rowId) {
			SurveyResultOp.RowData rd = SurveyResultOp.getRow(rowId);
			InfoReqOp.InfoReqData ird = rd.getOriginalInfoReqData();
			switch (ird.getQType()) {
			case OpenQuestion:
				return new SurveyBodyAnswerValuePresenter();
			case ClosedQuestion:
			case ClosedQuestionNoAnswers:
			case Table:
			case ValueTable:
			case CheckList:
				return new SurveyBodyAnswerTablePresenter();
			case Picture:
				return new SurveyBodyAnswerPicturePresenter();
			case Sketch:
				return new SurveyBodyAnswerSketchPresenter();
			// Any other question type yields null, so callers must handle a missing presenter.
			default: 
				return null;
			}
		}
		
	}
}
