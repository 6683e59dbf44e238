/*
 * Renders one row of a customer/location list, switching between a location layout and a customer
 * header layout inside a single inflated view. loadView must run first: it reads the shared filter
 * data from CacheStore, fetches the ids of each group's last location and loads the
 * collapsed-customer set from preferences, and dataBind relies on all three. dataBind uses the
 * sign of the row id to choose LocationOp or CustomerOp, hides locations of collapsed customers,
 * and underlines the part of a text that matches its filter using HTML markup. Factory hands out a
 * fresh presenter for each row view.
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
import com.dalnolia.app.dao.CustomerOp;
import com.dalnolia.app.dao.LocationOp;
import com.dalnolia.app.dao.RowIdOp;
import com.dalnolia.simon.gui.activities.WorkOrderInsertBaseActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class CustomerLocationListPresenter implements IListViewPresenter {

	/**
	 * Root of the inflated row; dataBind does nothing while this is null, that is, before
	 * loadView.
	 */
	private View mRowView=null;
	/**
	 * Location row ids that close their customer's group; these rows get the end branch image
	 * instead of the continuing one.
	 */
	private List<Long> mLastOfGroupIds=new ArrayList<Long>();
	/**
	 * Customer ids, as strings, whose locations are hidden; entries are compared against
	 * String.valueOf of a customer id.
	 */
	private Set<String> mCollapsedCustomers=new HashSet<String>();
	
	/**
	 * This list has no selection marker, so callers always get null.
	 */
	@Override
	public ImageView getSelected() {
		return (null);
	}

	private Context mContext=null;
	private View mLocationLayout=null;
	private View mCustomerLayout=null;
	
	private TextView mCustomerName=null;
	private TextView mCustomerAddress=null;
	private TextView mCustomerZipcodeCity=null;
	private TextView mCustomerPhoneNumber=null;
	private TextView mRowCount=null;
	
	private TextView mLocationName=null;
	private TextView mLocationAddress=null;
	private TextView mLocationZipcodeCity=null;
	private TextView mLocationPhoneNumber=null;
	
	private ImageView mListBranceImageIV=null;
	private ImageView mExpandCollapseImageIV=null;
	/**
	 * Filter texts shared with the insert activity; each one is matched against one displayed
	 * field in dataBind.
	 */
	private WorkOrderInsertBaseActivity.CustomerSelectionData mCustomerSelectionData=null;
	
	@Override
	public View loadView(Context i_context) {
		
		// The cached object must be present under this key before loadView, or the calls that
		// follow fail on null.
		mCustomerSelectionData=(WorkOrderInsertBaseActivity.CustomerSelectionData)CacheStore.get("com.dalnolia.simon.activities.WorkOrderInsertBaseActivity.CustomerSelectionData");
        // Queried with the same four filters as the list, so the last-of-group ids line up with
        // the rows that are shown.
        mLastOfGroupIds=LocationOp.getGroupLastIdList(mCustomerSelectionData.getFilterAddress(), mCustomerSelectionData.getFilterCity(), mCustomerSelectionData.getFilterName(), mCustomerSelectionData.getFilterCustomerName());
		// The set is read here only, not on each dataBind.
		mCollapsedCustomers=AppPreferences.sharedPreferences().getStringSet("CollapsedCustomers", new HashSet<String>());
		
		mContext=i_context;
		LayoutInflater inflater=LayoutInflater.from(mContext);
		// Inflated without a parent, so the layout is not attached to any view group here.
		mRowView=inflater.inflate(R.layout.customer_location_list,null);
		
		mLocationLayout=mRowView.findViewById(R.id.layoutLocation);
		mListBranceImageIV=(ImageView)mRowView.findViewById(R.id.listBranchImage);
		mLocationName=(TextView)mRowView.findViewById(R.id.locationName);
		mLocationAddress=(TextView)mRowView.findViewById(R.id.locationAddress);
		mLocationZipcodeCity=(TextView)mRowView.findViewById(R.id.locationZipcodeCity);
		mLocationPhoneNumber=(TextView)mRowView.findViewById(R.id.locationPhoneNumber);
		
		mCustomerLayout=mRowView.findViewById(R.id.layoutCustomer);
		mCustomerName=(TextView)mRowView.findViewById(R.id.customerName);
		mCustomerAddress=(TextView)mRowView.findViewById(R.id.customerAddress);
		mCustomerZipcodeCity=(TextView)mRowView.findViewById(R.id.customerZipcodeCity);
		mCustomerPhoneNumber=(TextView)mRowView.findViewById(R.id.customerPhoneNumber);
		mRowCount=(TextView)mRowView.findViewById(R.id.rowCount);
		mExpandCollapseImageIV=(ImageView)mRowView.findViewById(R.id.expandCollapseIcon);
		
		return(mRowView);
	}

	/**
	 * Rebinds a reused row view, so fields are shown or hidden explicitly on each path that fills
	 * them; the initialBind flag is not read.
	 */
	@Override
	public void dataBind(RowIdOp.RowData rowData,Boolean initialBind) {
		
		if(mRowView==null){
			return;
		}
		String address="";
		if(rowData==null){
			// A null row keeps its space but shows nothing.
			mRowView.setVisibility(View.INVISIBLE);
		}else{
			// Positive row ids are locations; customer header rows carry the negated customer id.
			if(rowData.getRowId()>0){
				// A missing location row or a collapsed owning customer removes the row entirely
				// (GONE, taking no space).
				LocationOp.RowData locationRowData=LocationOp.getRow(rowData.getRowId());
				if((locationRowData!=null)&&(!mCollapsedCustomers.contains(String.valueOf(locationRowData.getCustomerId())))){
					mRowView.setVisibility(View.VISIBLE);
					
					mLocationLayout.setVisibility(View.VISIBLE);
					mCustomerLayout.setVisibility(View.GONE);
					
					mRowView.setBackgroundColor(mContext.getResources().getColor(R.color.white));
					// Example: in a group with locations 7, 8 and 9 where 9 is listed as last,
					// rows 7 and 8 draw the full branch and row 9 the end branch.
					if(mLastOfGroupIds.contains(rowData.getRowId())){
						mListBranceImageIV.setImageDrawable(mContext.getResources().getDrawable(R.drawable.list_branche_end));
					}else{
						mListBranceImageIV.setImageDrawable(mContext.getResources().getDrawable(R.drawable.list_branche_full));
					}
					// Empty strings and the two-quote literal are both treated as absent and hide
					// the field; the same test is used for every field below.
					if((locationRowData.getName()!=null)&&(!locationRowData.getName().isEmpty())&&(!locationRowData.getName().equals("''"))){
						mLocationName.setVisibility(View.VISIBLE);
						String locationName=locationRowData.getName();
						// Matching is case-insensitive by lowercasing both sides with the default
						// locale; the position found is then used to cut the slice from the
						// original-case text.
						int position = locationName.toLowerCase(Locale.getDefault()).indexOf(mCustomerSelectionData.getFilterName().toLowerCase(Locale.getDefault()));
						if (position!=-1){
							// underlineAll escapes the text and underlines every exact-case
							// occurrence of the matched slice; with an empty filter indexOf gives
							// 0, the slice is empty, and the name is shown escaped with no
							// underline.
							mLocationName.setText(Html.fromHtml(underlineAll(locationName, locationName.substring(position, mCustomerSelectionData.getFilterName().length()+position))));
						}else{
							mLocationName.setText(locationRowData.getName());
						}
					}else{
						mLocationName.setVisibility(View.GONE);
					}
					if((locationRowData.getAddress()!=null)&&(!locationRowData.getAddress().isEmpty())&&(!locationRowData.getAddress().equals("''"))){
						mLocationAddress.setVisibility(View.VISIBLE);
						String locationAddress=locationRowData.getAddress();
						int position = locationAddress.toLowerCase(Locale.getDefault()).indexOf(mCustomerSelectionData.getFilterAddress().toLowerCase(Locale.getDefault()));
						if (position!=-1){
							// The address here, and the zip/city and customer name below, use
							// String.replace on the matched slice, which wraps every exact-case
							// occurrence of it in u tags.
							mLocationAddress.setText(Html.fromHtml(locationAddress.replace(locationAddress.substring(position, mCustomerSelectionData.getFilterAddress().length()+position), "<u>"+locationAddress.substring(position, mCustomerSelectionData.getFilterAddress().length()+position)+"</u>")));
						}else{
							mLocationAddress.setText(locationRowData.getAddress());
						}
					}else{
						mLocationAddress.setVisibility(View.GONE);
					}
					
					// Zip and city are joined with one space; a city alone stands by itself, and a
					// zip alone keeps a trailing space.
					address="";
					if((locationRowData.getZipcode()!=null)&&(!locationRowData.getZipcode().isEmpty())&&(!locationRowData.getZipcode().equals("''"))){
						address+=locationRowData.getZipcode()+" ";
					}
					if((locationRowData.getCity()!=null)&&(!locationRowData.getCity().isEmpty())&&(!locationRowData.getCity().equals("''"))){
						address+=locationRowData.getCity();
					}
					if(!address.isEmpty()){
						mLocationZipcodeCity.setVisibility(View.VISIBLE);
						// Example: address "1234 Springfield" with city filter "spring" gives
						// position 5 and slice "Spring", and the text becomes "1234
						// <u>Spring</u>field". The filter is searched in the joined string, so it
						// can match the zip too.
						int position = address.toLowerCase(Locale.getDefault()).indexOf(mCustomerSelectionData.getFilterCity().toLowerCase(Locale.getDefault()));
						if (position!=-1){
							mLocationZipcodeCity.setText(Html.fromHtml(address.replace(address.substring(position, mCustomerSelectionData.getFilterCity().length()+position), "<u>"+address.substring(position, mCustomerSelectionData.getFilterCity().length()+position)+"</u>")));
						}else{
							mLocationZipcodeCity.setText(address);
						}
					}else{
						mLocationZipcodeCity.setVisibility(View.GONE);
					}
					
					// Phone numbers are shown as stored and are never underlined.
					if((locationRowData.getPhoneNumber()!=null)&&(!locationRowData.getPhoneNumber().isEmpty())&&(!locationRowData.getPhoneNumber().equals("''"))){
						mLocationPhoneNumber.setVisibility(View.VISIBLE);
						mLocationPhoneNumber.setText(locationRowData.getPhoneNumber());
					}else{
						mLocationPhoneNumber.setVisibility(View.GONE);
					}
				}else{
					mRowView.setVisibility(View.GONE);
				}
			}else{
				// Customer header branch: the row id is zero or negative, and its absolute value
				// is the customer id.
				mRowView.setVisibility(View.VISIBLE);
				mLocationLayout.setVisibility(View.GONE);
				mCustomerLayout.setVisibility(View.VISIBLE);
				// Example: header row -42 looks up "42" in the collapsed set to pick the collapsed
				// or expanded icon, the same key that hides that customer's locations.
				if(mCollapsedCustomers.contains(String.valueOf(Math.abs(rowData.getRowId())))){
					mExpandCollapseImageIV.setImageDrawable(mContext.getResources().getDrawable(R.drawable.item_group_collapsed_icon));
				}else{
					mExpandCollapseImageIV.setImageDrawable(mContext.getResources().getDrawable(R.drawable.item_group_expanded_icon));
				}
				mRowView.setBackgroundColor(mContext.getResources().getColor(R.color.whitegrey));
				// The header's text fields are filled only when a customer row exists for that id.
				com.dalnolia.app.dao.CustomerOp.RowData customer=CustomerOp.getRow(Math.abs(rowData.getRowId()));
				String zipcodeCity="";
				if(customer!=null){
					// Row id 0 is the group for locations without a customer; it shows only a
					// translated placeholder name.
					if(rowData.getRowId()==0){
						mCustomerName.setVisibility(View.VISIBLE);
						mCustomerAddress.setVisibility(View.GONE);
						mCustomerZipcodeCity.setVisibility(View.GONE);
						mCustomerPhoneNumber.setVisibility(View.GONE);
						mCustomerName.setText(AppPreferences.getTranslation("No Customer Defined"));
					}else{
						if((customer.getName()!=null)&&(!customer.getName().isEmpty())&&(!customer.getName().equals("''"))){
							mCustomerName.setVisibility(View.VISIBLE);
							String customerName=customer.getName();
							// Customer names are matched against the customer-name filter, which
							// is separate from the location-name filter.
							int position = customerName.toLowerCase(Locale.getDefault()).indexOf(mCustomerSelectionData.getFilterCustomerName().toLowerCase(Locale.getDefault()));
							if (position!=-1){
								mCustomerName.setText(Html.fromHtml(customerName.replace(customerName.substring(position, mCustomerSelectionData.getFilterCustomerName().length()+position), "<u>"+customerName.substring(position, mCustomerSelectionData.getFilterCustomerName().length()+position)+"</u>")));
							}else{
								mCustomerName.setText(customer.getName());
							}
						}else{
							mCustomerName.setVisibility(View.GONE);
						}
						
						if((customer.getAddress()!=null)&&(!customer.getAddress().isEmpty())&&(!customer.getAddress().equals("''"))){
							mCustomerAddress.setVisibility(View.VISIBLE);
							mCustomerAddress.setText(customer.getAddress());
						}else{
							mCustomerAddress.setVisibility(View.GONE);
						}
		
						if((customer.getZipcode()!=null)&&(!customer.getZipcode().isEmpty())&&(!customer.getZipcode().equals("''"))){
							zipcodeCity+=customer.getZipcode()+" ";
						}
						if((customer.getCity()!=null)&&(!customer.getCity().isEmpty())&&(!customer.getCity().equals("''"))){
							zipcodeCity+=customer.getCity();
						}
						if(!zipcodeCity.isEmpty()){
							mCustomerZipcodeCity.setVisibility(View.VISIBLE);
							// Unlike the location line, the customer zip/city line is not matched
							// against the city filter.
							mCustomerZipcodeCity.setText(zipcodeCity); 
						}else{
							mCustomerZipcodeCity.setVisibility(View.GONE);
						}			
						
						if((customer.getPhoneNumber()!=null)&&(!customer.getPhoneNumber().isEmpty())&&(!customer.getPhoneNumber().equals("''"))){
							mCustomerPhoneNumber.setVisibility(View.VISIBLE);
							mCustomerPhoneNumber.setText(customer.getPhoneNumber());
						}else{
							mCustomerPhoneNumber.setVisibility(View.GONE);
						}
					}
				}
			}
		}
	}

	/**
	 * Builds HTML that Html.fromHtml renders as the plain text with every exact-case occurrence of
	 * span underlined; every text piece goes through htmlEncode, so characters such as < or & in
	 * the data display literally instead of being read as markup.
	 */
	private static String underlineAll(String text, String span){
		// An empty span would match at every index without advancing, so the text is returned
		// escaped with no underlining.
		if(span.isEmpty()){
			return(TextUtils.htmlEncode(text));
		}
		StringBuilder sb=new StringBuilder();
		int from=0;
		int idx;
		while((idx=text.indexOf(span, from))!=-1){
			sb.append(TextUtils.htmlEncode(text.substring(from, idx))).append("<u>").append(TextUtils.htmlEncode(span)).append("</u>");
			// Resuming after the match keeps occurrences from overlapping; example: text "Main
			// Hall main" with span "Main" gives "<u>Main</u> Hall main".
			from=idx+span.length();
		}
		sb.append(TextUtils.htmlEncode(text.substring(from)));
		return(sb.toString());
	}

	/**
	 * Each call produces a new presenter, since one instance holds the views of a single row.
	 */
	public static class Factory implements IListViewPresenterFactory{
		@Override
		public IListViewPresenter newInstance() {
			return(new CustomerLocationListPresenter());
		}
	}
}
