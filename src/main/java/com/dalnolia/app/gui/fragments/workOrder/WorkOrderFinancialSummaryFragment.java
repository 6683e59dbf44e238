/*
 * Builds a read-only money summary for one work order. In onCreateView it reads the travel and
 * work item ids from the ItemPriceData runtime setting as JSON and looks up their current prices.
 * It then adds up travel and work time from the order's time sheet rows and prices them by the
 * hour, adds quantity times price for used items, and fills in the labels, a grand total and a VAT
 * label. The parent controller is asked to hide the block when ItemPriceShow is not "Yes". A sync
 * receiver created in onCreateView is registered in onResume and unregistered in onPause and
 * onDestroyView.
 */
package com.dalnolia.app.gui.fragments.workOrder;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import com.dalnolia.R;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.broadcasts.ISyncDataTaskObserver;
import com.dalnolia.app.broadcasts.SyncDataTaskBroadcastReceiver;
import com.dalnolia.app.common.LogHelper;
import com.dalnolia.app.dao.ItemPriceOp;
import com.dalnolia.app.dao.RowIdOp;
import com.dalnolia.app.dao.RuntimeSettingOp;
import com.dalnolia.app.dao.TimeSheetOp;
import com.dalnolia.app.dao.UsedItemOp;
import com.dalnolia.app.dao.WorkOrderOp;
import com.dalnolia.app.gui.dialogs.DialogHelpFragment;
import com.dalnolia.app.gui.dialogs.HelpDialogFragmentListener;
import com.dalnolia.app.gui.fragments.workOrder.interfaces.IOnWorkOrderAction;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class WorkOrderFinancialSummaryFragment extends Fragment implements IOnWorkOrderAction, ISyncDataTaskObserver {

    /**
     * Key under which the arguments bundle holds the work order row id.
     */
    private static final String ARG_PLANNING_ID = "planningId";
    /**
     * Mutation date of ItemPriceShow as last read by hasItemPrice. It stays empty until that first
     * read, and onSyncDataReceived compares against it to spot a changed setting.
     */
    private String mItemPriceShowMutationDate = "";
    /**
     * Set in onCreateView only when a usable VAT strategy setting is found.
     */
    private String mVATStrategyMutationDate = "";
    private SyncDataTaskBroadcastReceiver mSyncDataReceiver = null;

    /**
     * Creates the arguments bundle up front so newInstance can fetch it with getArguments and add
     * to it. The string stored here under the key is replaced by the long row id in newInstance.
     */
    public WorkOrderFinancialSummaryFragment() {
        Bundle args = new Bundle();
        args.putString(ARG_PLANNING_ID, ARG_PLANNING_ID);
        this.setArguments(args);
    }

    /**
     * @param rowId The rowId of the work order.
     * @return A new instance of WorkOrderFinancialSummaryFragment.
     */
    public static WorkOrderFinancialSummaryFragment newInstance(long rowId, IOnWorkOrderAction parent) {
        WorkOrderFinancialSummaryFragment fragment = new WorkOrderFinancialSummaryFragment();
        // Held weakly so the fragment does not keep the parent alive. onAttach may replace it.
        fragment.mParentController = new WeakReference<>(parent);
        Bundle args = fragment.getArguments();
        // putLong under the same key overwrites the placeholder string. onCreateView casts this
        // value to long and relies on it being a Long.
        args.putLong(ARG_PLANNING_ID, rowId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Receiver of the HideBlock request. get() can return null, so callers check it before use.
     */
    WeakReference<IOnWorkOrderAction> mParentController = new WeakReference<>(null);

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // An attaching activity that implements the interface takes over from the parent given to
        // newInstance. A fragment recreated through the no-argument constructor starts with an
        // empty reference, so this is then its only source of a parent.
        if (context instanceof IOnWorkOrderAction) {
            IOnWorkOrderAction activity = (IOnWorkOrderAction) context;
            mParentController = new WeakReference<>(activity);
        }
    }

    @Override
    public void notifyChild(WoActionType action, Bundle actionData) {
        // Every action, DeleteTimeSheet included, currently leads to no work.
        switch (action) {
            case DeleteTimeSheet:
                break;
            default:
                break;
        }
    }

    @Override
    public void notifyParent(WoActionType action, Bundle actionData) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View fragmentView = inflater.inflate(R.layout.app_fragment_block_financial_summary, container, false);

        ((TextView) fragmentView.findViewById(R.id.title)).setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_FinancialSummaryTitle));
        ((TextView) fragmentView.findViewById(R.id.tvFinancialTravel)).setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_FinancialSummaryTravel));
        ((TextView) fragmentView.findViewById(R.id.tvFinancialWork)).setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_FinancialSummaryWork));
        ((TextView) fragmentView.findViewById(R.id.tvFinancialUsedItem)).setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_FinancialSummaryUsedItem));
        ((TextView) fragmentView.findViewById(R.id.tvFinancialGrandTotal)).setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_FinancialSummaryGrandTotal));

        // Getting ItemPriceData from RuntimeSetting
        String currentPriceDataJSON = getJsonCurrentPrice();
        // Each id is 0 when the setting is missing or empty, is not valid JSON, or its key is not
        // numeric. A 0 id then yields a price of 0.
        long travelItem = getTravelItemId(currentPriceDataJSON);
        long workItem = getWorkItemId(currentPriceDataJSON);

        //Getting the current price from ItemPrice entity
        double travelMaxCurrentPrice = getTravelCurrentPrice(travelItem);
        double workCurrentPrice = getWorkCurrentPrice(workItem);

        long totalTravelMS = 0;
        long totalWorkMS = 0;

        double grandTotal = 0;

        // The argument is read as an Object and unboxed by the cast, which needs the Long put
        // there by newInstance.
        WorkOrderOp.RowData wo = WorkOrderOp.getRow((long) getArguments().get(ARG_PLANNING_ID));

        double time;
        long hour;
        long minutes;

        // Fetching Total Travel & Work Time
        List<RowIdOp.RowData> lstRowData = TimeSheetOp.getRowIdList(wo.getRowId());
        if (lstRowData.size() > 0) {

            // Each time sheet row adds its user end minus user start, in milliseconds, to travel
            // for Travel or TravelBack, or to work for Work. Other actions and rows that cannot be
            // loaded are skipped.
            for (RowIdOp.RowData rowData : lstRowData) {
                TimeSheetOp.RowData ts = TimeSheetOp.getRow(rowData.getRowId());
                if (ts == null)
                    continue;
                // time between user end & start for one row of time sheet
                long timeBetween = ts.getUserEnd().getTime() - ts.getUserStart().getTime();

                switch (ts.getAction()) {
                    case Travel:
                    case TravelBack:
                        totalTravelMS += timeBetween;
                        break;
                    case Work:
                        totalWorkMS += timeBetween;
                        break;
                }

            }
        }

        // Total Travel & Work Time & Cost
        double travelCost = 0;
        // Minutes are truncated before the conversion to hours, so leftover seconds are not
        // billed. For example, 5,430,000 ms is 90.5 minutes, which becomes 90 minutes, then 1.5
        // hours; at a price of 40 that costs 60.00.
        travelCost = travelMaxCurrentPrice * (TimeUnit.MILLISECONDS.toMinutes(totalTravelMS) / 60.0);
        grandTotal += travelCost;
        time = TimeUnit.MILLISECONDS.toMinutes(totalTravelMS);
        // The same 90 minutes shows as {01:30}. Hours are not wrapped at 24, so 1500 minutes shows
        // as {25:00}.
        hour = (long) time / 60;
        minutes = (long) time % 60;
        ((TextView) fragmentView.findViewById(R.id.tvTotalTravelValue)).setText("{" + String.format("%02d", hour) + ":" + String.format("%02d", minutes) + "}");
        ((TextView) fragmentView.findViewById(R.id.tvTotalTravelPriceValue)).setText(String.format("%.2f", travelCost));

        double workCost = 0;
        // Priced the same way as travel, using the work item's price.
        workCost = workCurrentPrice * (TimeUnit.MILLISECONDS.toMinutes(totalWorkMS) / 60.0);
        grandTotal += workCost;

        time = TimeUnit.MILLISECONDS.toMinutes(totalWorkMS);
        hour = (long) time / 60;
        minutes = (long) time % 60;
        ((TextView) fragmentView.findViewById(R.id.tvTotalWorkValue)).setText("{" + String.format("%02d", hour) + ":" + String.format("%02d", minutes) + "}");
        ((TextView) fragmentView.findViewById(R.id.tvTotalWorkPriceValue)).setText(String.format("%.2f", workCost));

        // Fetch UsedItem
        lstRowData = UsedItemOp.getRowIdList(wo.getRowId());
        // The used item row is shown only when the order has used items. Otherwise it is hidden
        // and adds nothing to the grand total.
        if (lstRowData.size() > 0) {
            double quantity = 0;
            double priceItem = 0;
            double totalUsedItem = 0;
            for (RowIdOp.RowData rowData : lstRowData) {
                UsedItemOp.RowData usedItem = UsedItemOp.getRow(rowData.getRowId());
                if (usedItem == null)
                    continue;

                // quantity
                String tmpQuantity = String.valueOf(usedItem.getQuantity());
                // When decimals are allowed, the decimals field is appended as two digits of
                // hundredths: quantity 3 with decimals 5 gives "3.05", and with decimals 25 gives
                // "3.25". When they are not allowed, only the whole quantity counts.
                if(RuntimeSettingOp.getYesNoValue(RuntimeSettingOp.RuntimeSettingKeys.UsedItemQuantityAllowDecimals,true) ) {
                    tmpQuantity += "." + (usedItem.getQuantityDecimals() < 10 ? "0" + usedItem.getQuantityDecimals() : Short.toString(usedItem.getQuantityDecimals()));
                }
                quantity = Double.parseDouble(tmpQuantity);

                // price
                ItemPriceOp.RowData itemPrice = ItemPriceOp.getCurrentPrice(usedItem.getItemId());
                // A missing price, or one with a negative row id, counts as zero, so that item
                // adds nothing.
                if (itemPrice != null && itemPrice.getRowId() >= 0)
                    priceItem = itemPrice.getPrice();
                else
                    priceItem = 0;

                // total
                totalUsedItem += (quantity * priceItem);
            }
            // Grand total is travel plus work plus used items, shown to two decimals. No VAT is
            // applied to it; the VAT block below only sets a label.
            grandTotal += totalUsedItem;
            ((TextView) fragmentView.findViewById(R.id.tvTotalUsedItem)).setText(String.format("%.2f", totalUsedItem));
        }
        else {
            ((TableRow) fragmentView.findViewById(R.id.trFinancialUsedItem)).setVisibility(View.GONE);
        }

        ((TextView) fragmentView.findViewById(R.id.tvFinancialGrandTotalValue)).setText(String.format("%.2f", grandTotal));

        // VATStrategy
        RuntimeSettingOp.RowData vatStrategyRuntime;
        vatStrategyRuntime = RuntimeSettingOp.getRow(RuntimeSettingOp.RuntimeSettingKeys.VATStrategy);
        // The label is set only when the setting exists, has a positive row id and a non-empty
        // value; otherwise the layout's own text stays. Enum valueOf requires the stored text to
        // match a constant name exactly.
        if (vatStrategyRuntime != null && vatStrategyRuntime.getRowId() > 0 && !TextUtils.isEmpty(vatStrategyRuntime.getValue())) {
            mVATStrategyMutationDate = vatStrategyRuntime.getMutationDate();
            String vatLabel = "";
            RuntimeSettingOp.VATStrategy vatStrategy = RuntimeSettingOp.VATStrategy.valueOf(vatStrategyRuntime.getValue());
            switch (vatStrategy) {
                case NoVATUsed:
                    vatLabel = AppPreferences.getTranslation(R.string.App_WorkOrderFragment_FinancialVATNoVATUsed);
                    break;
                case DefinedPriceIsExcludingVAT:
                    vatLabel = AppPreferences.getTranslation(R.string.App_WorkOrderFragment_FinancialVATDefinedPriceIsExcludingVAT);
                    break;
                case DefinedPriceIsIncludingVAT:
                    vatLabel = AppPreferences.getTranslation(R.string.App_WorkOrderFragment_FinancialVATDefinedPriceIsIncludingVAT);
                    break;
            }
            ((TextView) fragmentView.findViewById(R.id.tvFinancialVAT)).setText(vatLabel);
        }

        // Settings icon for help videos
        ImageView settingsIcon = (ImageView) fragmentView.findViewById(R.id.settings_icon);
        // Tapping the icon opens the help video dialog built by mSettingsClickListener.
        settingsIcon.setOnClickListener(mSettingsClickListener);

        // Create broadcast receiver for sync
        mSyncDataReceiver = new SyncDataTaskBroadcastReceiver(this);

        // Hide fragment if no item price
        if (!hasItemPrice()) {
            // Ask the parent to hide this block
            String blockName = getResources().getString(R.string.App_WorkOrderSideBar_Financial_Summary);
            // hasItemPrice has also recorded the ItemPriceShow mutation date for later sync
            // checks. The view is still built and returned; hiding it is left to the parent.
            IOnWorkOrderAction parent = mParentController.get();
            if (parent != null) {
                Bundle args = new Bundle();
                // The request names this block by its display name as the origin and carries false
                // under the Boolean key.
                args.putString(WoBundleKeys.Origin.toString(), blockName);
                args.putBoolean(WoBundleKeys.Boolean.toString(), false);
                parent.notifyParent(WoActionType.HideBlock, args);
            }
        }

        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        mSyncDataReceiver.registerReceiver(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Null check is needed because onDestroyView clears the receiver.
        if (mSyncDataReceiver != null)
            mSyncDataReceiver.unregisterReceiver(getActivity());
    }

    @Override
    public void onDestroyView() {
        if (mSyncDataReceiver != null)
            mSyncDataReceiver.unregisterReceiver(getActivity());
        mSyncDataReceiver = null;
        super.onDestroyView();
    }

    @Override
    public void onSyncDataReceived(String dataType) {
        // Only RuntimeSetting syncs are handled, matched case-insensitively. Calling
        // equalsIgnoreCase on the literal makes a null dataType simply not match.
        if ("RuntimeSetting".equalsIgnoreCase(dataType)) {
            RuntimeSettingOp.RowData runtimeSetting;

            // Load the work order again when the ItemPriceShow setting changed
            runtimeSetting = RuntimeSettingOp.getRow(RuntimeSettingOp.RuntimeSettingKeys.ItemPriceShow);
            // A change is assumed when ItemPriceShow exists, has either a positive row id or no
            // date recorded yet, and its mutation date differs from the recorded one.
            if (runtimeSetting != null && (runtimeSetting.getRowId() > 0 || TextUtils.isEmpty(mItemPriceShowMutationDate))) {
                if (!mItemPriceShowMutationDate.equals(runtimeSetting.getMutationDate())) {
                    runtimeSetting.getValue().equalsIgnoreCase("Yes");
                    WorkOrderOp.getRow((long)getArguments().get(ARG_PLANNING_ID));
                }
            } else {
                WorkOrderOp.getRow((long)getArguments().get(ARG_PLANNING_ID));
                hasItemPrice();
            }
        }
    }

    private boolean hasItemPrice() {
        RuntimeSettingOp.RowData itemPriceShow = RuntimeSettingOp.getRow(RuntimeSettingOp.RuntimeSettingKeys.ItemPriceShow);
        if (itemPriceShow != null)
            mItemPriceShowMutationDate = itemPriceShow.getMutationDate();
        // True only when ItemPriceShow exists, has a positive row id and its value is "Yes" in any
        // letter case. The mutation date is recorded even when the result is false.
        return itemPriceShow != null && itemPriceShow.getRowId() > 0 && itemPriceShow.getValue().equalsIgnoreCase("Yes");
    }

    private View.OnClickListener mSettingsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Info Videos
            DialogHelpFragment dialogHelp = DialogHelpFragment.newInstance(mHelpDialogListener);
            // The child fragment manager ties the dialog to this fragment's lifecycle. The class
            // name serves as its tag.
            dialogHelp.show(WorkOrderFinancialSummaryFragment.this.getChildFragmentManager(), DialogHelpFragment.class.getName());
        }
    };

    /**
     * Supplies the dialog with a translated title and a single translated video link.
     */
    private HelpDialogFragmentListener mHelpDialogListener = new HelpDialogFragmentListener() {
        @Override
        public String getYoutubeTitle() {
            return AppPreferences.getTranslation(R.string.App_WorkOrderFinancialSummarySettings_HelpLabel);
        }

        @Override
        public String[] getYoutubeLinks() {
            String links[] = {
                    AppPreferences.getTranslation(R.string.App_WorkOrderFinancialSummarySettings_Youtube),
            };
            return links;
        }
    };

    /**
     *  Fetching the ItemPriceData RuntimeSetting (travel item & work item)
     */
    private String getJsonCurrentPrice() {
        RuntimeSettingOp.RowData currentItemPrice;
        String jsonCurrentPrice = "";

        // Returns an empty string unless the setting exists, has a positive row id and a non-empty
        // value. Callers treat empty as having no item ids.
        currentItemPrice = RuntimeSettingOp.getRow(RuntimeSettingOp.RuntimeSettingKeys.ItemPriceData);
        if (currentItemPrice != null && currentItemPrice.getRowId() > 0 && !TextUtils.isEmpty(currentItemPrice.getValue()))
            jsonCurrentPrice = currentItemPrice.getValue();

        return jsonCurrentPrice;
    }

    /**
     * Parsing the ItemPriceData RuntimeSetting to get the TravelTime (itemID)
     */
    private long getTravelItemId(String jsonCurrentPrice) {
        // For {"TravelTime":"12"} the result is 12, and a numeric 12 works too because getString
        // converts it to text. A missing key throws JSONException and "abc" fails Long.parseLong;
        // both are logged and return 0.
        if (TextUtils.isEmpty(jsonCurrentPrice))
            return 0;

        long travelItem = 0;
        String travelItemTmp = "";
        try {
            JSONObject json = new JSONObject(jsonCurrentPrice);
            travelItemTmp = json.getString("TravelTime");
        } catch (JSONException jsonE) {
            LogHelper.LogDebug("Something wrong when parsing ItemPriceData JSON. Value: " + jsonCurrentPrice, jsonE);
            return 0;
        }

        try {
            travelItem = Long.parseLong(travelItemTmp);
        } catch (NumberFormatException nfe) {
            LogHelper.LogDebug("Something wrong when parsing ItemPriceData TravelTime from String to Long. TravelTime: " + travelItemTmp, nfe);
            return 0;
        }

        return travelItem;
    }


    /**
     * Getting the current price for travel item
     */
    private double getTravelCurrentPrice(long travelItemId) {
        // Ids of zero or below skip the lookup. The price stays 0 unless a current price row with
        // a positive row id is found.
        if (travelItemId <= 0)
            return 0;

        //Getting the current price for travel item
        double travelCurrentPrice = 0;
        ItemPriceOp.RowData currentTravelPrice = ItemPriceOp.getCurrentPrice(travelItemId);
        if (currentTravelPrice != null && currentTravelPrice.getRowId() > 0)
            travelCurrentPrice = currentTravelPrice.getPrice();

        return travelCurrentPrice;
    }


    /**
     * Parsing the ItemPriceData RuntimeSetting to get the WorkTime (itemID)
     */
    private long getWorkItemId(String jsonCurrentPrice) {
        // Same parsing as getTravelItemId, but reads the WorkTime key.
        if(TextUtils.isEmpty(jsonCurrentPrice))
            return 0;

        long workItem = 0;
        String workItemTmp = "";
        try {
            JSONObject json = new JSONObject(jsonCurrentPrice);
            workItemTmp = json.getString("WorkTime");
        } catch (JSONException jsonE) {
            LogHelper.LogDebug("Something wrong when parsing ItemPriceData JSON. Value: " + jsonCurrentPrice, jsonE);
            return 0;
        }

        try {
            workItem = Long.parseLong(workItemTmp);
        } catch (NumberFormatException nfe) {
            LogHelper.LogDebug("Something wrong when parsing ItemPriceData TravelTime from String to Long. WorkTime: " + workItemTmp, nfe);
            return 0;
        }

        return workItem;
    }


    /**
     * Getting the current price for work item
     */
    private double getWorkCurrentPrice(long workItemId) {
        // Same lookup rule as getTravelCurrentPrice, applied to the work item.
        if(workItemId<=0)
            return 0;

        //Getting the current price for work item
        double workCurrentPrice = 0;
        ItemPriceOp.RowData currentWorkPrice = ItemPriceOp.getCurrentPrice(workItemId);
        if(currentWorkPrice != null && currentWorkPrice.getRowId() > 0)
            workCurrentPrice = currentWorkPrice.getPrice();

        return workCurrentPrice;
    }
}
