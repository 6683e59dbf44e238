/*
 * Shows the details of one planned work order, looked up once in onCreateView by the planning id
 * from the fragment arguments: planned start and end times, location fields, identification and
 * description. The attachment, contact and status rows and the work order info icon each open a
 * large DialogAlertFragment that hosts the matching work order fragment in its custom body. Each
 * of these dialogs has a menu button that opens a help dialog. The PDF row passes the planning id
 * to SimonPDF. A radio group records a start option and, for the not-work choice, a typed reason,
 * which the host reads back through the two getters. The radio group is hidden when the fragment
 * is read-only or the work order already has a reporting user.
 */
package com.dalnolia.app.gui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dalnolia.R;
import com.dalnolia.app.AppContext;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.dao.DateOp;
import com.dalnolia.app.dao.WorkOrderOp;
import com.dalnolia.app.gui.dialogs.DialogAlertFragment;
import com.dalnolia.app.gui.dialogs.DialogAlertFragmentSize;
import com.dalnolia.app.gui.dialogs.DialogFragmentListener;
import com.dalnolia.app.gui.dialogs.DialogHelpFragment;
import com.dalnolia.app.gui.dialogs.HelpDialogFragmentListener;
import com.dalnolia.app.gui.fragments.workOrder.WorkOrderAttachmentFragment;
import com.dalnolia.app.gui.fragments.workOrder.WorkOrderContactFragment;
import com.dalnolia.app.gui.fragments.workOrder.WorkOrderStatusFragment;
import com.dalnolia.app.gui.fragments.workOrder.WorkOrderWoInfoFragment;
import com.dalnolia.app.gui.fragments.workOrder.interfaces.IOnWorkOrderAction;
import com.dalnolia.app.gui.helper.SimonPDF;

import java.io.Serializable;
import java.lang.ref.WeakReference;

public class PlanningDetailsFragment extends Fragment implements Serializable {

	/**
	 * Bundle key for the planning id. newInstance stores it as a long, and onCreateView reads it
	 * back as a Long.
	 */
	private static final String ARG_PLANNING_ID = "PlanningDetailsFragment.PlanningId";
	/**
	 * Bundle key for the read-only flag. A missing value is read as false.
	 */
	private static final String ARG_READ_ONLY = "PlanningDetailsFragment.ReadOnly";
	/**
	 * Starts as Travel and changes only when the radio group reports a new checked button.
	 */
	private IOnWorkOrderAction.WoStartOptions mSelectedStartOption = IOnWorkOrderAction.WoStartOptions.Travel;
	/**
	 * Holds the latest text of the reason field. It is not cleared when another start option is
	 * chosen, so it keeps whatever was typed last.
	 */
	private String mNotWorkReason = "";
	/**
	 * Held weakly so this fragment does not keep a dismissed dialog alive. It is assigned when the
	 * attachment row is clicked, and the grid settings callback reads it to re-show that same
	 * dialog.
	 */
	private WeakReference<DialogAlertFragment> mAttachmentDialog;

	private WeakReference<DialogAlertFragment> mContactDialog;
	/**
	 * Help content for the work order info dialog: a translated title and a one-entry link array.
	 */
	private HelpDialogFragmentListener mWorkOrderInfoHelpDialogListener = new HelpDialogFragmentListener() {
		@Override
		public String getYoutubeTitle() {

			return AppPreferences.getTranslation(R.string.App_WorkOrderInfoSettings_HelpLabel);
		}

		@Override
		public String[] getYoutubeLinks() {

			return new String[]{AppPreferences.getTranslation(R.string.App_WorkOrderInfoSettings_Youtube)};
		}
	};
	/**
	 * Help content for the attachment dialog. Unlike the info and status help, it also supplies a
	 * grid settings controller.
	 */
	private HelpDialogFragmentListener mAttachmentHelpDialogListener = new HelpDialogFragmentListener() {
		@Override
		public String getYoutubeTitle() {
			return AppPreferences.getTranslation(R.string.App_AttachmentSettings_HelpLabel);
		}

		@Override
		public String[] getYoutubeLinks() {
			return new String[]{AppPreferences.getTranslation(R.string.App_AttachmentSettings_Youtube)};
		}

		@Override
		public Fragment getGridSettingsController() {
			return GridSettingsControllerFragment.newInstance(
					AppPreferences.getTranslation(R.string.App_AttachmentSettings_SettingsLabel),
					AppPreferences.getTranslation(R.string.App_AttachmentSettings_GridSettings),
					getResources().getString(R.string.App_WorkOrderSideBar_Attachments),
					null, new GridSettingsControllerFragment.GridSettingsUpdatedListener() {
						@Override
						public void onGridSettingsUpdated() {
							// get() returns null once the dialog has been collected, and then
							// nothing is re-shown.
							DialogAlertFragment dlgFrag = mAttachmentDialog.get();
							if (dlgFrag != null) {
								// Dismissing and showing the same instance again re-adds it to
								// this fragment's child manager, so its view is created anew and
								// picks up the changed grid settings.
								dlgFrag.dismiss();
								dlgFrag.show(getChildFragmentManager(), DialogAlertFragment.class.getSimpleName());
							}
						}
					});
		}
	};
	private HelpDialogFragmentListener mStatusHelpDialogListener = new HelpDialogFragmentListener() {
		@Override
		public String getYoutubeTitle() {
			return AppPreferences.getTranslation(R.string.App_StatusSettings_HelpLabel);
		}

		@Override
		public String[] getYoutubeLinks() {
			return new String[]{AppPreferences.getTranslation(R.string.App_StatusSettings_Youtube)};
		}
	};
	/**
	 * Help content for the contact dialog. Like the attachment help, it offers grid settings that
	 * re-show the contact dialog through mContactDialog.
	 */
	private HelpDialogFragmentListener mContactHelpDialogListener = new HelpDialogFragmentListener() {
		@Override
		public String getYoutubeTitle() {
			return AppPreferences.getTranslation(R.string.App_ContactSettings_HelpLabel);
		}

		@Override
		public String[] getYoutubeLinks() {
			return new String[]{AppPreferences.getTranslation(R.string.App_ContactSettings_Youtube)};
		}

		@Override
		public Fragment getGridSettingsController() {
			return GridSettingsControllerFragment.newInstance(
					AppPreferences.getTranslation(R.string.App_ContactSettings_SettingsLabel),
					AppPreferences.getTranslation(R.string.App_ContactSettings_GridSettings),
					getResources().getString(R.string.App_WorkOrderSideBar_Contact),
					null, new GridSettingsControllerFragment.GridSettingsUpdatedListener() {
						@Override
						public void onGridSettingsUpdated() {
							DialogAlertFragment dlgFrag = mContactDialog.get();
							if (dlgFrag != null) {
								dlgFrag.dismiss();
								dlgFrag.show(getChildFragmentManager(), DialogAlertFragment.class.getSimpleName());
							}
						}
					});
		}
	};

	/**
	 * Fragments need a public no-argument constructor. This one stores the string "rowId" under
	 * the planning id key, and newInstance then replaces the whole bundle with a new one.
	 */
	public PlanningDetailsFragment() {

		Bundle args = new Bundle();
		args.putString(ARG_PLANNING_ID, "rowId");
		setArguments(args);
	}

	/**
	 * Read by the host after the user has chosen in the radio group. It stays at Travel if the
	 * group was hidden or never touched.
	 */
	public IOnWorkOrderAction.WoStartOptions getSelectedStartOption() {

		return mSelectedStartOption;
	}

	/**
	 * Returns an empty string until the user types in the reason field.
	 */
	public String getNotWorkReason() {

		return mNotWorkReason;
	}

	/**
	 * Use this factory rather than the constructor, so that the planning id is stored as a long,
	 * as onCreateView expects.
	 */
	public static PlanningDetailsFragment newInstance(long planningId, boolean isReadOnly) {

		PlanningDetailsFragment frag = new PlanningDetailsFragment();
		Bundle args = new Bundle();
		args.putLong(ARG_PLANNING_ID, planningId);
		args.putBoolean(ARG_READ_ONLY, isReadOnly);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);


	}

	/**
	 * Builds the whole screen in one pass. woRow is final because every click listener below
	 * captures it, so the dialogs and the PDF use the row as it was when the view was created.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container_view,
							 Bundle saved_instance_state) {

		// Defaults to false when the argument was never set.
		final boolean isReadOnly = getArguments().getBoolean(ARG_READ_ONLY, false);
		final WorkOrderOp.RowData woRow = WorkOrderOp.getRow((Long) getArguments().get(ARG_PLANNING_ID));

		// attachToRoot is false because the fragment manager adds the returned view to its
		// container itself.
		final View view = inflater.inflate(R.layout.app_planning_details, container_view, false);

		((TextView) view.findViewById(R.id.tvAttachment))
				.setText(AppPreferences.getTranslation(R.string.App_PlanningDetailsFragment_Attachment));
		((LinearLayout) view.findViewById(R.id.llAttachment)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Builds a new dialog on each click. The content is set up in onDialogViewCreated,
				// after the dialog's own views exist.
				DialogAlertFragment fragment = DialogAlertFragment.newInstance(DialogAlertFragmentSize.Large, new DialogFragmentListener() {
					@Override
					public void onDialogViewCreated(DialogFragment dialogFragment) {
						final DialogAlertFragment dlgFrag = (DialogAlertFragment) dialogFragment;

						dlgFrag.getDialogTitle().setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_BlockTitleAttachment));
						// The plain body is hidden because the attachment fragment fills the
						// custom body instead.
						dlgFrag.getDialogBody().setVisibility(View.GONE);
						dlgFrag.getDialogNegativeButton().setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_AttachmentButtonClose));
						dlgFrag.getDialogPositiveButton().setVisibility(View.GONE);
						dlgFrag.getDialogIcon().setImageResource(R.drawable.app_ic_menu_attachment);
						dlgFrag.getDialogIcon().setVisibility(View.VISIBLE);
						dlgFrag.getDialogMenuButton().setVisibility(View.VISIBLE);
						dlgFrag.getDialogMenuButton().setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Shown on the dialog's child manager, so the help dialog belongs
								// to the open dialog rather than to this fragment.
								DialogHelpFragment.newInstance(mAttachmentHelpDialogListener).show(dlgFrag.getChildFragmentManager(), DialogHelpFragment.class.getName());
							}
						});

						// The attachment fragment goes into the dialog's custom body. Using
						// replace rather than add means a dialog whose view is built again does
						// not stack a second copy.
						FragmentManager childMgr = dlgFrag.getChildFragmentManager();
						FragmentTransaction transaction = childMgr.beginTransaction();
						Fragment fragment = WorkOrderAttachmentFragment.newInstance(woRow.getPlanningId(), true, null);
						transaction.replace(dlgFrag.getCustomDialogBody().getId(), fragment, WorkOrderAttachmentFragment.class.getSimpleName());
						transaction.commit();

					}

					@Override
					public boolean onDismissDialogFragment(DialogFragment fragment, Bundle bundle) {

						// Every dismissal of this dialog gets the same answer, true.
						return true;
					}
				});

				// The dialog is added to this fragment's child manager under the simple class name
				// of DialogAlertFragment, the same tag that all four dialogs use.
				fragment.show(getChildFragmentManager(), DialogAlertFragment.class.getSimpleName());
				// Remembered so the grid settings callback in mAttachmentHelpDialogListener can
				// dismiss and re-show this dialog.
				mAttachmentDialog = new WeakReference<DialogAlertFragment>(fragment);

			}
		});

		((TextView) view.findViewById(R.id.tvContact))
				.setText(AppPreferences.getTranslation(R.string.App_PlanningDetailsFragment_Contact));
		((LinearLayout) view.findViewById(R.id.llContact)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {


				// Same pattern as the attachment dialog, but the plain dialog body is left visible
				// here.
				DialogAlertFragment fragment = DialogAlertFragment.newInstance(DialogAlertFragmentSize.Large, new DialogFragmentListener() {
					@Override
					public void onDialogViewCreated(DialogFragment dialogFragment) {
						final DialogAlertFragment dlgFrag = (DialogAlertFragment) dialogFragment;

						dlgFrag.getDialogTitle().setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_BlockTitleContact));
						dlgFrag.getDialogNegativeButton().setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_ContactButtonClose));
						dlgFrag.getDialogPositiveButton().setVisibility(View.GONE);
						dlgFrag.getDialogIcon().setImageResource(R.drawable.app_ic_menu_contact_person);
						dlgFrag.getDialogIcon().setVisibility(View.VISIBLE);
						dlgFrag.getDialogMenuButton().setVisibility(View.VISIBLE);
						dlgFrag.getDialogMenuButton().setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								DialogHelpFragment.newInstance(mContactHelpDialogListener).show(dlgFrag.getChildFragmentManager(), DialogHelpFragment.class.getName());
							}
						});

						FragmentManager childMgr = dlgFrag.getChildFragmentManager();
						FragmentTransaction transaction = childMgr.beginTransaction();
						// The contact fragment gets the same planning id as the other dialogs.
						Fragment fragment = WorkOrderContactFragment.newInstance(woRow.getPlanningId(), true, null);
						transaction.replace(dlgFrag.getCustomDialogBody().getId(), fragment, WorkOrderContactFragment.class.getSimpleName());
						transaction.commit();

					}

					@Override
					public boolean onDismissDialogFragment(DialogFragment fragment, Bundle bundle) {

						return true;
					}
				});

				fragment.show(getChildFragmentManager(), DialogAlertFragment.class.getSimpleName());
				// Kept for the contact help's grid settings callback, which re-shows this dialog.
				mContactDialog = new WeakReference<DialogAlertFragment>(fragment);
			}
		});

		((TextView) view.findViewById(R.id.tvStatus))
				.setText(AppPreferences.getTranslation(R.string.App_PlanningDetailsFragment_Status));
		((LinearLayout) view.findViewById(R.id.llStatus)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The status dialog is not stored in a field, because its help listener offers no
				// grid settings that would need to re-show it.
				DialogAlertFragment.newInstance(DialogAlertFragmentSize.Large, new DialogFragmentListener() {
					@Override
					public void onDialogViewCreated(DialogFragment dialogFragment) {
						final DialogAlertFragment dlgFrag = (DialogAlertFragment) dialogFragment;

						dlgFrag.getDialogTitle().setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_BlockTitleStatus));
						dlgFrag.getDialogNegativeButton().setText(AppPreferences.getTranslation(R.string.App_WorkOrderStatusFragment_StatusButtonClose));
						dlgFrag.getDialogPositiveButton().setVisibility(View.GONE);
						dlgFrag.getDialogIcon().setImageResource(R.drawable.app_ic_menu_manual_status);
						dlgFrag.getDialogIcon().setVisibility(View.VISIBLE);
						dlgFrag.getDialogBody().setVisibility(View.GONE);
						dlgFrag.getDialogMenuButton().setVisibility(View.VISIBLE);
						dlgFrag.getDialogMenuButton().setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								DialogHelpFragment.newInstance(mStatusHelpDialogListener).show(dlgFrag.getChildFragmentManager(), DialogHelpFragment.class.getName());
							}
						});

						FragmentManager childMgr = dlgFrag.getChildFragmentManager();
						FragmentTransaction transaction = childMgr.beginTransaction();
						Fragment fragment = WorkOrderStatusFragment.newInstance(woRow.getPlanningId(), true, null);
						transaction.replace(dlgFrag.getCustomDialogBody().getId(), fragment, WorkOrderStatusFragment.class.getSimpleName());
						transaction.commit();

					}

					@Override
					public boolean onDismissDialogFragment(DialogFragment fragment, Bundle bundle) {

						return true;
					}
				}).show(getChildFragmentManager(), DialogAlertFragment.class.getSimpleName());
			}
		});

		((TextView) view.findViewById(R.id.tvPdf))
				.setText(AppPreferences.getTranslation(R.string.App_PlanningDetailsFragment_Pdf));
		((LinearLayout) view.findViewById(R.id.llPdf)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new SimonPDF is created and loaded on every tap. It receives this fragment
				// along with the planning id.
				new SimonPDF(woRow.getPlanningId(), PlanningDetailsFragment.this).load();
			}
		});

		((ImageView) view.findViewById(R.id.ivWorkOrderInfo))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Same dialog pattern as the status row. It hosts the work order info
						// fragment and uses the work order info help.
						DialogAlertFragment.newInstance(DialogAlertFragmentSize.Large, new DialogFragmentListener() {
							@Override
							public void onDialogViewCreated(DialogFragment dialogFragment) {
								final DialogAlertFragment dlgFrag = (DialogAlertFragment) dialogFragment;

								dlgFrag.getDialogTitle().setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_BlockTitleWorkOrderInfo));
								dlgFrag.getDialogNegativeButton().setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_WoInfoButtonClose));
								dlgFrag.getDialogPositiveButton().setVisibility(View.GONE);
								dlgFrag.getDialogIcon().setImageResource(R.drawable.app_ic_menu_work_order_info);
								dlgFrag.getDialogIcon().setVisibility(View.VISIBLE);
								dlgFrag.getDialogBody().setVisibility(View.GONE);
								dlgFrag.getDialogMenuButton().setVisibility(View.VISIBLE);
								dlgFrag.getDialogMenuButton().setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										DialogHelpFragment.newInstance(mWorkOrderInfoHelpDialogListener).show(dlgFrag.getChildFragmentManager(), DialogHelpFragment.class.getName());
									}
								});

								FragmentManager childMgr = dlgFrag.getChildFragmentManager();
								FragmentTransaction transaction = childMgr.beginTransaction();
								Fragment fragment = WorkOrderWoInfoFragment.newInstance(woRow.getPlanningId(), true, null);
								transaction.replace(dlgFrag.getCustomDialogBody().getId(), fragment, WorkOrderWoInfoFragment.class.getSimpleName());
								transaction.commit();

							}

							@Override
							public boolean onDismissDialogFragment(DialogFragment fragment, Bundle bundle) {

								return true;
							}
						}).show(getChildFragmentManager(), DialogAlertFragment.class.getSimpleName());

					}
				});

		// "N/A" is shown as it is. Any other value is passed to the regional formatter, which
		// reduces it to hours and minutes.
		String startDate = woRow.getPlannedStart();
		if (!startDate.equals("N/A"))
			startDate = DateOp.RegionalSettingsTextFormatter.getHoursAndMinutesFromDate(startDate);
		((TextView) view.findViewById(R.id.tvStartDate)).setText(startDate);

		// The planned end gets the same treatment as the start: "N/A" is kept as it is, anything
		// else is reformatted.
		String endDate = woRow.getPlannedEnd();
		if (!endDate.equals("N/A"))
			endDate = DateOp.RegionalSettingsTextFormatter.getHoursAndMinutesFromDate(endDate);
		((TextView) view.findViewById(R.id.tvEndDate)).setText(endDate);

		// "''" marks an empty value in the row data
		TextView locationName = (TextView) view.findViewById(R.id.tvLocationName);
		// A marked-empty location name hides its view entirely instead of showing the marker.
		// Visibility is set in both branches, so the layout's default does not matter.
		if (woRow.getLocationName().equals("''")) {
			locationName.setVisibility(View.GONE);
		} else {
			locationName.setVisibility(View.VISIBLE);
			locationName.setText(woRow.getLocationName());
		}
		((TextView) view.findViewById(R.id.tvLocationAddress)).setText(woRow.getLocationAddress());
		TextView locationAddress2 = (TextView) view.findViewById(R.id.tvLocationAddress2);
		// Each optional line gets the same marker check. The first address line and the city are
		// always shown without this check.
		if (woRow.getLocationAddress2().equals("''")) {
			locationAddress2.setVisibility(View.GONE);
		} else {
			locationAddress2.setVisibility(View.VISIBLE);
			locationAddress2.setText(woRow.getLocationAddress2());
		}

		// The zip code is hidden on the marker. The separator set below still puts a single space
		// between it and the city.
		TextView zipCode = (TextView) view.findViewById(R.id.tvLocationZipCode);
		if (woRow.getLocationZipCode().equals("''")) {
			zipCode.setVisibility(View.GONE);
		} else {
			zipCode.setVisibility(View.VISIBLE);
			zipCode.setText(woRow.getLocationZipCode());
		}

		((TextView) view.findViewById(R.id.tvLocationZipcodeSeparator)).setText(" ");
		((TextView) view.findViewById(R.id.tvLocationCity)).setText(woRow.getLocationCity());
		// The region is the last optional location line to be checked against the marker.
		TextView locationRegion = (TextView) view.findViewById(R.id.tvLocationRegion);
		if (woRow.getLocationRegion().equals("''")) {
			locationRegion.setVisibility(View.GONE);
		} else {
			locationRegion.setVisibility(View.VISIBLE);
			locationRegion.setText(woRow.getLocationRegion());
		}
		((TextView) view.findViewById(R.id.tvWorkOrderIdentification)).setText(woRow.getIdentification());
		((TextView) view.findViewById(R.id.tvWorkOrderDescription)).setText(woRow.getWorkDescription());


		// Each radio button is tagged with its enum constant's string form. onCheckedChanged turns
		// the tag back into a constant with valueOf, so the tag must equal the constant's name.
		RadioButton rbStartTravel = (RadioButton) view.findViewById(R.id.rbStartTravel);
		rbStartTravel.setTag(IOnWorkOrderAction.WoStartOptions.Travel.toString());
		rbStartTravel.setText(AppPreferences.getTranslation(R.string.App_PlanningDetailsFragment_RadioStartTravel));

		RadioButton rbStartNavigation = (RadioButton) view.findViewById(R.id.rbStartNavigation);
		rbStartNavigation.setTag(IOnWorkOrderAction.WoStartOptions.Navigation.toString());
		rbStartNavigation.setText(AppPreferences.getTranslation(R.string.App_PlanningDetailsFragment_RadioNavigate));

		// The start-work and not-work options are tagged the same way. Only the not-work option
		// reveals the reason panel.
		RadioButton rbDoStartWork = (RadioButton) view.findViewById(R.id.rbStartWorkOnWorkOrder);
		rbDoStartWork.setTag(IOnWorkOrderAction.WoStartOptions.WorkOnWorkOrder.toString());
		rbDoStartWork.setText(AppPreferences.getTranslation(R.string.App_PlanningDetailsFragment_RadioStartWork));

		RadioButton rbDontStartWork = (RadioButton) view.findViewById(R.id.rbNotWorkOnWorkOrder);
		rbDontStartWork.setTag(IOnWorkOrderAction.WoStartOptions.NotWorkOnWorkOrder.toString());
		rbDontStartWork.setText(AppPreferences.getTranslation(R.string.App_PlanningDetailsFragment_RadioNotWorkOnWorkOrder));

		((TextView) view.findViewById(R.id.tvNotWorkReason))
				.setText(AppPreferences.getTranslation(R.string.App_PlanningDetailsFragment_NotWork_Warning));

		// Final so that the focus listener and the radio group listener can use it.
		final EditText etNotWorkReason = (EditText) view.findViewById(R.id.etNotWorkReason);
		etNotWorkReason.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Copies the text on every change, so the getter always returns what is currently
				// typed.
				mNotWorkReason = s.toString();
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		// Shows the soft keyboard when the reason field gains focus and hides it when focus
		// leaves. Both calls are posted, so they run after the focus change has been handled.
		etNotWorkReason.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus)
					etNotWorkReason.post(new Runnable() {
						@Override
						public void run() {
							try {
								// Any exception from the input method service is swallowed, so the
								// keyboard simply stays as it was.
								InputMethodManager mgr = (InputMethodManager) AppContext.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
								mgr.showSoftInput(etNotWorkReason, InputMethodManager.SHOW_IMPLICIT);
							} catch (Exception ex) {
							}
						}
					});
				else {
					etNotWorkReason.post(new Runnable() {
						@Override
						public void run() {
							try {
								InputMethodManager mgr = (InputMethodManager) AppContext.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
								// Hiding uses the field's window token. The flag value 0 passes no
								// extra hide options.
								mgr.hideSoftInputFromWindow(etNotWorkReason.getWindowToken(), 0);
							} catch (Exception ex) {
							}
						}
					});
				}
			}
		});

		final LinearLayout llAbortWorkReason = (LinearLayout) view.findViewById(R.id.llAbortWorkReason);
		final RadioGroup rgWorkStartOptions = (RadioGroup) view.findViewById(R.id.rgWorkOrderStartOption);
		// Updates mSelectedStartOption from the checked button's tag, then shows or hides the
		// reason panel.
		rgWorkStartOptions.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// checkedId is looked up in this fragment's root view, so every button in the
				// group needs a tag set above. A button without a tag would make valueOf fail.
				String startOption = (String) view.findViewById(checkedId).getTag();
				mSelectedStartOption = IOnWorkOrderAction.WoStartOptions.valueOf(startOption);

				// Choosing not to work reveals the reason panel and focuses the field, which
				// triggers the focus listener to show the keyboard.
				if (checkedId == R.id.rbNotWorkOnWorkOrder) {
					llAbortWorkReason.setVisibility(View.VISIBLE);
					etNotWorkReason.requestFocus();
				} else {
					// For any other option the panel is hidden, but the typed reason stays in
					// mNotWorkReason.
					llAbortWorkReason.setVisibility(View.GONE);
				}
			}
		});

		// The choice is offered only when the fragment is editable and the row's reported-finished
		// user id is 0. When the group is hidden, its listener never fires, so both getters keep
		// their defaults.
		if (isReadOnly || woRow.getReportedFinishedUserId() != 0)
			rgWorkStartOptions.setVisibility(View.GONE);

		// The read-only notice follows only the read-only flag, not the reported-finished user id.
		TextView tvReadOnlyMsg = (TextView) view.findViewById(R.id.tvReadOnlyMessage);
		if (isReadOnly) {
			tvReadOnlyMsg.setVisibility(View.VISIBLE);
			tvReadOnlyMsg.setText(AppPreferences.getTranslation(R.string.App_PlanningDetailsFragment_ReadOnlyMessage));
		} else
			tvReadOnlyMsg.setVisibility(View.GONE);

		return view;

	}
}
