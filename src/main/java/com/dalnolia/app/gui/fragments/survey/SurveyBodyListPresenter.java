/*
 * Chooses the row presenter for a survey result row by its question type. Factory.newInstance
 * loads the row and maps four table-like types to one table presenter, and open, picture and
 * sketch questions to their own presenters. It returns null when the row has no info request data
 * or the question type is not mapped.
 */
package com.dalnolia.app.gui.fragments.survey;

import com.dalnolia.app.dao.InfoReqOp;
import com.dalnolia.app.dao.SurveyResultOp;
import com.dalnolia.app.gui.fragments.survey.interfaces.ISurveyListViewPresenter;

public class SurveyBodyListPresenter {  
	/**
	 * Key shared between the presenters, which store a row id under it, and
	 * SurveyBodyListFragment, which removes it to restore the selection.
	 */
	public final static String REPOSITION_ROW_ID_CACHE_STORE_KEY = "com.dalnolia.app.gui.fragments.survey.interfaces.IListViewPresenter.RepositionRowId";

  public static class Factory {
    public Factory() {
    }
    /**
     * Loads the row by id for each call; callers must handle a null result.
     */
    public ISurveyListViewPresenter newInstance(long rowID) {    	    	
	  SurveyResultOp.RowData rowData = SurveyResultOp.getRow(rowID);
      InfoReqOp.InfoReqData infoReqData = rowData.getOriginalInfoReqData();
     
      if(infoReqData == null)
        return null;      
      
      switch (infoReqData.getQType()) {        

      	case Table:
      	case ValueTable:
	    case CheckList:
	    case ClosedQuestion:
	      return new SurveyBodyAnswerTablePresenter();
  			
	    case OpenQuestion:
	      return new SurveyBodyAnswerValuePresenter();	      
	      
	    case Picture:
	      return new SurveyBodyAnswerPicturePresenter();
	    
	    case Sketch:
	      return new SurveyBodyAnswerSketchPresenter();	      

	    default:
	      break;
      }

      return null;
    }
  }
}
