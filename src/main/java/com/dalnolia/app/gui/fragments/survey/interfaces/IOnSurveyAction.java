/*
 * Two-way messaging between survey fragments: an action type and a Bundle of arguments go down
 * through notifyChild or up through notifyParent. The actions open one of three answer dialogs or
 * refresh the view, and SurveyBundleKeys lists the bundle keys.
 */
package com.dalnolia.app.gui.fragments.survey.interfaces;

import android.os.Bundle;

public interface IOnSurveyAction {
    enum SurveyActionType {
        OpenClosedQuestionAnswerValueDialog,
        OpenQuestionAnswerValueDialog,
        OpenTableAnswerValueDialog,
        RefreshView
    }

    enum SurveyBundleKeys {
        RowId,
        Position,
        TableColumnId,
        TableRowId,
        AnswerDataClosedQuestion,
        AnswerDataTable,
        InfoReq,
        AnswerGiven
    }

    void notifyChild(SurveyActionType actionType, Bundle args);
    void notifyParent(SurveyActionType actionType, Bundle args);
}
