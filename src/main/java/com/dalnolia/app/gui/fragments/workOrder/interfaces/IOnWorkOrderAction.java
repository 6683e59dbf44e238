/*
 * Defines a two-way callback contract in which notifyParent and notifyChild each carry a
 * WoActionType naming the event and an Android Bundle for extra data, together with enums for
 * bundle keys and start options.
 */
package com.dalnolia.app.gui.fragments.workOrder.interfaces;

import android.os.Bundle;

public interface IOnWorkOrderAction {

    /**
     * Each constant names one event that is passed as the first argument of notifyParent or
     * notifyChild.
     */
    public enum WoActionType {
        NavigationOptionSelected,
        NotifyDataChanged,
        NotifyGridStructureChanged,
        NotifyDataDeleted,
        OpenGridSettingsDialog,
        HideBlock,
        CancelPDFLoad,
        ExecutePDFLoad,
        OpenStopWorkOrderPage,
        DeleteTimeSheet,
        RefreshTimeSheet,
        AddUserToTimeSheet,
        CloseTimeSheetManagementDialog,
        CloseSubTimeSheetManagementDialog,
        SaveTimeSheetManagement,
        EditLocationEmail,
        FinishWorkOrder,
        CheckSignature,
        SaveSignature,
        SaveRemarks,
        CreateAdditionalSpace
    }
    public enum  WoBundleKeys
    {
        RowId,
        Origin,
        Boolean,
        StartOption
    }

    public enum WoStartOptions{
        Travel,
        Navigation,
        WorkOnWorkOrder,
        NotWorkOnWorkOrder
    }

    void notifyParent(IOnWorkOrderAction.WoActionType woActionType, Bundle data);

    void notifyChild(IOnWorkOrderAction.WoActionType woActionType, Bundle data);
}
