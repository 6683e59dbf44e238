/*
 * Builds and fills one row of a work-order list, highlighting the text the user searched for.
 * loadView inflates the layout, keeps the text views, reads the current customer selection filters
 * from CacheStore and switches to the context's date and time formats. dataBind loads the work
 * order by id and, for each of five text fields, hides it when empty or "''", or else shows it
 * with the first case-insensitive match of the matching filter underlined. It then shows the
 * newest planning entry for the order. No selection marker exists, so getSelected returns null.
 */
package com.dalnolia.simon.gui.presenters;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnolia.R;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.common.CacheStore;
import com.dalnolia.app.dao.DateOp;
import com.dalnolia.app.dao.PlanningOp;
import com.dalnolia.app.dao.RowIdOp;
import com.dalnolia.app.dao.UserOp;
import com.dalnolia.app.dao.WorkOrderOp;
import com.dalnolia.simon.gui.activities.WorkOrderInsertBaseActivity;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class WorkOrderListPresenter implements IListViewPresenter {
	
	private View mRowView;
	private TextView mWorkOrderDescription = null;
	private TextView mWorkOrderAddress = null;
	private TextView mWorkOrderName = null;
	private TextView mWorkOrderIdentification = null;
	private TextView mWorkOrderCity = null;
	private TextView mWorkOrderPlanningInfo = null;
	private WorkOrderInsertBaseActivity.CustomerSelectionData mCustomerSelectionData = null;
	/**
	 * Separates the planning period from the "Planned to" line.
	 */
	private String mLineSeparator = System.getProperty("line.separator", "\n");
	/**
	 * These defaults are replaced in loadView by the context's medium date format and time format.
	 */
	private java.text.DateFormat mDateFormatter = DateFormat.getDateInstance();
	private java.text.DateFormat mTimeFormatter = DateFormat.getTimeInstance(DateFormat.SHORT);	

	@Override
	public View loadView(Context context) {
		
		LayoutInflater inflater = LayoutInflater.from(context);
		// Holds the filter strings the user typed; dataBind reads a filter for every field that
		// has text, so this entry is expected in the cache before rows are bound.
		mCustomerSelectionData = (WorkOrderInsertBaseActivity.CustomerSelectionData) CacheStore.get("com.dalnolia.simon.activities.WorkOrderInsertBaseActivity.CustomerSelectionData");
		
		mRowView = inflater.inflate(R.layout.workorder_list, null);
		mWorkOrderDescription = (TextView)mRowView.findViewById(R.id.workOrderDescription);
		mWorkOrderIdentification = (TextView)mRowView.findViewById(R.id.workOrderIdentification);
		mWorkOrderPlanningInfo = (TextView)mRowView.findViewById(R.id.workOrderPlanningInfo);
		mWorkOrderAddress = (TextView)mRowView.findViewById(R.id.workOrderLocationAddress);
		mWorkOrderName = (TextView)mRowView.findViewById(R.id.workOrderLocationName);
		mWorkOrderCity = (TextView)mRowView.findViewById(R.id.workOrderLocationCity);

		mDateFormatter = android.text.format.DateFormat.getMediumDateFormat(context);
		mTimeFormatter = android.text.format.DateFormat.getTimeFormat(context);
		
		return mRowView;
	}

	@Override
	public void dataBind(RowIdOp.RowData row, Boolean bSelected) {
		
		if (mRowView == null)
			return;
		
		if(row == null){
			mRowView.setVisibility(View.INVISIBLE);
			return;
		}

		WorkOrderOp.RowData workOrderRow = WorkOrderOp.getRowWithWorkOrderId(row.getRowId());
		if(workOrderRow == null){
			mRowView.setVisibility(View.INVISIBLE);
			return;
		}
		mRowView.setVisibility(View.VISIBLE);
		
		if (workOrderRow.getLocationName() == null || workOrderRow.getLocationName().isEmpty() || workOrderRow.getLocationName().equals("''")) {
			mWorkOrderName.setVisibility(View.GONE);
		} else {
			mWorkOrderName.setVisibility(View.VISIBLE);
			String locationNameTmp = workOrderRow.getLocationName();
		    // The position is found on lowercased copies, but the substring is cut from the
		    // original text, so the underline keeps the source casing; e.g. name "Main Street"
		    // with filter "main" gives index 0 and underlines "Main". An empty filter gives index
		    // 0 and an empty match, which underlineHtml leaves unmarked.
		    int i = locationNameTmp.toLowerCase(Locale.getDefault()).indexOf(mCustomerSelectionData.getFilterName().toLowerCase(Locale.getDefault()));
			if (i != -1)
				mWorkOrderName.setText(Html.fromHtml(underlineHtml(locationNameTmp, locationNameTmp.substring(i, i + mCustomerSelectionData.getFilterName().length()))));
		    else	
		    	mWorkOrderName.setText(workOrderRow.getLocationName());
		}	
		
		if (workOrderRow.getLocationAddress() == null || workOrderRow.getLocationAddress().isEmpty() || workOrderRow.getLocationAddress().equals("''")) {
			mWorkOrderAddress.setVisibility(View.GONE);
		} else {
			mWorkOrderAddress.setVisibility(View.VISIBLE);
			String locationAddressTmp = workOrderRow.getLocationAddress();
		    int i = locationAddressTmp.toLowerCase(Locale.getDefault()).indexOf(mCustomerSelectionData.getFilterAddress().toLowerCase(Locale.getDefault()));
			if (i != -1)
				mWorkOrderAddress.setText(Html.fromHtml(underlineHtml(locationAddressTmp, locationAddressTmp.substring(i, i + mCustomerSelectionData.getFilterAddress().length()))));
		    else	
			    mWorkOrderAddress.setText(workOrderRow.getLocationAddress());
		}	
		
		if (workOrderRow.getLocationCity() == null || workOrderRow.getLocationCity().isEmpty() || workOrderRow.getLocationCity().equals("''")) {
			mWorkOrderCity.setVisibility(View.GONE);
		} else {
			mWorkOrderCity.setVisibility(View.VISIBLE);
			String locationCityTmp = workOrderRow.getLocationCity();
		    int i = locationCityTmp.toLowerCase(Locale.getDefault()).indexOf(mCustomerSelectionData.getFilterCity().toLowerCase(Locale.getDefault()));
			if (i != -1)
			    mWorkOrderCity.setText(Html.fromHtml(underlineHtml(locationCityTmp, locationCityTmp.substring(i, i + mCustomerSelectionData.getFilterCity().length()))));
		    else	
			    mWorkOrderCity.setText(workOrderRow.getLocationCity());
		}	
			
		if (workOrderRow.getIdentification() == null || workOrderRow.getIdentification().isEmpty() || workOrderRow.getIdentification().equals("''")) {
			mWorkOrderIdentification.setVisibility(View.GONE);
		} else {
			mWorkOrderIdentification.setVisibility(View.VISIBLE);
			String identificationTmp = workOrderRow.getIdentification();
		    int i = identificationTmp.toLowerCase(Locale.getDefault()).indexOf(mCustomerSelectionData.getFilterWorkOrderIdentification().toLowerCase(Locale.getDefault()));
			if (i != -1)
			   mWorkOrderIdentification.setText(Html.fromHtml(underlineHtml(identificationTmp, identificationTmp.substring(i, i + mCustomerSelectionData.getFilterWorkOrderIdentification().length()))));
		    else
			   mWorkOrderIdentification.setText(workOrderRow.getIdentification());
		}	

		if (workOrderRow.getWorkDescription() == null || workOrderRow.getWorkDescription().isEmpty() || workOrderRow.getWorkDescription().equals("''")) {
			mWorkOrderDescription.setVisibility(View.GONE);
		} else {
			mWorkOrderDescription.setVisibility(View.VISIBLE);
			String descriptionTmp = workOrderRow.getWorkDescription();
		    int i = descriptionTmp.toLowerCase(Locale.getDefault()).indexOf(mCustomerSelectionData.getFilterWorkOrderDescription().toLowerCase(Locale.getDefault()));
			if (i != -1)
			    mWorkOrderDescription.setText(Html.fromHtml(underlineHtml(descriptionTmp, descriptionTmp.substring(i, i + mCustomerSelectionData.getFilterWorkOrderDescription().length()))));
		    else
			   mWorkOrderDescription.setText(workOrderRow.getWorkDescription());
		}	
		
		// The planning view is checked for null, so a layout without it still binds.
		if (mWorkOrderPlanningInfo != null) {
			// Hidden first so it stays hidden when no planning entry or planning row is found.
			mWorkOrderPlanningInfo.setVisibility(View.GONE);
			List<RowIdOp.RowData> planningList = PlanningOp.getRowIdList(workOrderRow.getRowId());
			if (planningList != null && planningList.size() > 0) {
				// The last entry in the list is the one shown.
				PlanningOp.RowData planningRow = PlanningOp.getRow(planningList.get(planningList.size() - 1).getRowId());
				if (planningRow != null) {
				    Date startd = DateOp.getDateValue(planningRow.getPlannedStarted());
				    Date endd = DateOp.getDateValue(planningRow.getPlannedEnd()); 
					StringBuilder sb = new StringBuilder();
					// The result reads as start weekday, date, time, the translated "till", then
					// the same three parts for the end.
					sb.append(DateOp.uiDayOfTheWeekShort(startd)).append(" ").append(mDateFormatter.format(startd)).append(" ").append(mTimeFormatter.format(startd)).append(" ").append(AppPreferences.getTranslation("till"));
					sb.append(" ").append(DateOp.uiDayOfTheWeekShort(endd)).append(" ").append(mDateFormatter.format(endd)).append(" ").append(mTimeFormatter.format(endd));
				
					UserOp.RowData userRow = UserOp.getRow(planningRow.getUserId());
					// The planned user's line is added only when that user exists and is not
					// marked empty.
					if (userRow != null && !userRow.getIsEmpty()) {
					    sb.append(mLineSeparator);
					    sb.append(AppPreferences.getTranslation("Planned to")).append(": ").append(userRow.getName());
					}
					mWorkOrderPlanningInfo.setText(sb.toString());
					mWorkOrderPlanningInfo.setVisibility(View.VISIBLE);
				}
			}
		}
		
		return;
	}

	/**
	 * Returns HTML with each exact, case-sensitive occurrence of match wrapped in <u> tags and all
	 * other text HTML-encoded, e.g. text "a<b a" with match "a" gives "<u>a</u>&lt;b <u>a</u>".
	 */
	private static String underlineHtml(String text, String match) {
		StringBuilder sb = new StringBuilder();
		int start = 0;
		int i;
		// The empty-match guard stops the loop, since indexOf with an empty string would return
		// start forever.
		while (!match.isEmpty() && (i = text.indexOf(match, start)) != -1) {
			sb.append(TextUtils.htmlEncode(text.substring(start, i))).append("<u>").append(TextUtils.htmlEncode(match)).append("</u>");
			start = i + match.length();
		}
		sb.append(TextUtils.htmlEncode(text.substring(start)));
		// Line breaks become <br> because Html.fromHtml collapses raw newlines; "\r\n" is replaced
		// first so it yields one break rather than a stray carriage return plus a break.
		return sb.toString().replace("\r\n", "<br>").replace("\n", "<br>");
	}

	@Override
	public ImageView getSelected() {
		return null;
	}
	
	/**
	 * Creates a new presenter for each row.
	 */
	public static class Factory implements IListViewPresenterFactory {
		public Factory() {
		}

		@Override
		public IListViewPresenter newInstance() {
			return new WorkOrderListPresenter();
		}
	}
}
