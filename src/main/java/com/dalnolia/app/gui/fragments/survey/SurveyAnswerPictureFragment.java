/*
 * Shows a list of up to five picture slots for one survey question and lets the user fill each
 * slot from the camera or the gallery. Each row's buttons start an activity whose request code is
 * a base constant plus the row id, and onActivityResult uses that code to find the row, store a
 * thumbnail and its date, and refresh the list. For the camera, the temporary file path and its
 * modification time travel through CacheStore from the click handler to the result handler.
 * getAnswer reads mDataSource, so displayScreen must run first.
 */
package com.dalnolia.app.gui.fragments.survey;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnolia.R;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.common.ActivityHelper;
import com.dalnolia.app.common.CacheStore;
import com.dalnolia.app.common.ImageProcessing;
import com.dalnolia.app.common.LogHelper;
import com.dalnolia.app.dao.DateOp;
import com.dalnolia.app.dao.InfoReqOp.AnswerGiven;
import com.dalnolia.app.dao.InfoReqOp.AnswerPictureData;
import com.dalnolia.app.dao.InfoReqOp.InfoReqData;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SurveyAnswerPictureFragment extends BaseListFragment{
	/**
	 * Request code base for camera captures, so row 2 yields 10002; codes only stay apart from
	 * gallery codes while row ids are below 10000.
	 */
	private final int PICTURE_RESULT = 10000;
	/**
	 * Request code base for gallery picks, so row 2 yields 20002; onActivityResult tests this
	 * larger base first.
	 */
	private final int LOAD_IMAGE_RESULT = 20000;
	private InfoReqData mQuestion = null;
	private PictureListAdapter mListAdapter = null;
	/**
	 * One entry per picture slot; it is built once and then shared by the adapter, getAnswer and
	 * onActivityResult.
	 */
	private List<AnswerPictureData> mDataSource = null;
	private AnswerGiven mCurrentAnswer = null;
	
	public SurveyAnswerPictureFragment() {
		super();
	}

	public void displayScreen(InfoReqData question, AnswerGiven currentAnswer){
		mQuestion = question;
		mCurrentAnswer = currentAnswer;
		//(re)populate data source
		if(mDataSource == null){
			// The slot count comes from the first possible answer and is capped at five, so 8
			// gives 5 slots and 0 gives an empty list.
			int size = Math.min(5, mQuestion.getPossibleAnswers().get(0).getNoOfPictures());
			String extKey = mQuestion.getPossibleAnswers().get(0).getExtKey();
			mDataSource = new ArrayList<AnswerPictureData>(size);
			for(int x = 0; x < size; x++){
				AnswerPictureData pic = new AnswerPictureData(x, extKey);
				if(mCurrentAnswer != null){
					// A result of -1 means the previous answer holds nothing for slot x, so the
					// slot starts empty.
					int index = mCurrentAnswer.getIdAt(x);
					if(index != -1){
						AnswerPictureData prevPicture = (AnswerPictureData)mCurrentAnswer.getAnswer(index);
						if(prevPicture != null && prevPicture.getPicture() != null){
							pic.setPicDate(prevPicture.getPicDate());
							pic.setPicture(prevPicture.getPicture());
						}
					}
				}
				mDataSource.add(pic);
			}
		}
		
		// View setup
		mListAdapter = new PictureListAdapter(getActivity(), R.layout.app_fragment_survey_answer_picture_list, mDataSource);
		setListAdapter(mListAdapter);
		
		// disable the next button while no picture is available
		if((mCurrentAnswer == null || mCurrentAnswer.size() == 0) && this.getAnswer().size() == 0)
			mActivity.findViewById(R.id.btnPositive).setEnabled(false);
	}
	
	/**
	 * Packs the filled slots into consecutive keys, so if slots 0 and 2 are filled they are stored
	 * under 0 and 1; the capacity is the full slot count.
	 */
	public AnswerGiven getAnswer(){
		AnswerGiven ret = new AnswerGiven(mDataSource.size());
		int x = 0;
		for(AnswerPictureData p : mDataSource){
			if(p.getPicDate() != null && p.getPicture() != null){
				ret.putAnswer(x, p);
				x++;
			}
		}
		return ret;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Check which request we're responding to
		if(requestCode >= LOAD_IMAGE_RESULT){
			int id = requestCode - LOAD_IMAGE_RESULT;
			// Make sure the request was successful
			if (resultCode == Activity.RESULT_OK) {
				// enable the default button
				mActivity.findViewById(R.id.btnPositive).setEnabled(true);
				AnswerPictureData row = null;
				if(mDataSource != null){
					for(int x=0; x<mDataSource.size(); x++){
						if(mDataSource.get(x).getRowId() == id){
							row = mDataSource.get(x); 
							break;
						}
					}
				}
				if(row != null){
					try {
						// If data is null, the call throws, and the outer catch only logs the
						// error.
						Uri selectedImageUri = data.getData();
						if(selectedImageUri != null){
							Cursor cursor = null;
							String selectedImagePath = "";
							try {
								String[] filePathColumn = { MediaStore.Images.Media.DATA };
	
								cursor = mActivity.getContentResolver().query(selectedImageUri, 
										filePathColumn, null, null, null);
								// Resolves the content URI to a file path through the DATA column;
								// if the query yields no row or fails, the path stays empty and a
								// null thumbnail leaves the row unchanged.
								if(cursor != null && cursor.moveToFirst()){
						            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
						            selectedImagePath = cursor.getString(columnIndex);
						        }
							}catch(Exception error){
								LogHelper.LogError("RowIdOp.getRowListCustom error.", error);
							} finally {
								if(cursor != null){
									cursor.close();
								}
							}
		
							byte[] thumb = ActivityHelper.getThumbImage(new File(selectedImagePath));
							if(thumb != null){
								row.setPicture(thumb);
								row.setPicDate(new Date());
								mListAdapter.notifyDataSetChanged();
							}
						}
		            }catch(Exception error){
		            	LogHelper.LogError("SurveyAnswerPictureListFragment exception while getting picture from gallery.", error);
		            }
				}
			}
		} else if(requestCode >= PICTURE_RESULT){
			//handle picture return
			int id = requestCode - PICTURE_RESULT;
			if(resultCode == Activity.RESULT_OK){
				// enable the default button
				mActivity.findViewById(R.id.btnPositive).setEnabled(true);
				AnswerPictureData row = null;
				if(mDataSource != null){
					for(int x=0; x<mDataSource.size(); x++){
						if(mDataSource.get(x).getRowId() == id){
							row = mDataSource.get(x); 
							break;
						}
					}
				}
				// A code that maps to no current row is ignored; the cached camera entries are
				// then left in place.
				if(row == null) return;
				
				File mediaFile = null;
				try {
					// The entry is removed so it can only be used once; if it is missing, new
					// File(null) throws a NullPointerException, which the catch below logs.
					String mediaPath = (String)CacheStore.remove("com.dalnolia.simon.gui.activities.SurveyAnswerPictureListFragment.MediaFile");
					mediaFile = new File(mediaPath);
					//Create compressed picture
					byte[] thumb = ActivityHelper.getThumbImage(mediaFile);
					if(thumb != null){
						row.setPicture(thumb);
						row.setPicDate(new Date());
						mListAdapter.notifyDataSetChanged();
					}
				} catch (Exception error) {
					LogHelper.LogError("SurveyAnswerPictureListFragment exception while reading picture taken.", error);
				} finally {
					// The temporary capture is deleted whether or not a thumbnail was made.
					if(mediaFile != null && mediaFile.exists()){
						long mediaFileLastModified = mediaFile.lastModified();
						//if a camera picture was taken on disk
						mediaFile.delete();
						Long lastDate = (Long)CacheStore.remove("com.dalnolia.simon.gui.activities.SurveyAnswerPictureListFragment.MediaFileDate");
						// Cleanup only runs for a valid time window, from the file's creation time
						// stored at click time to its last change after the camera wrote it.
						if(lastDate != null && lastDate <= mediaFileLastModified){
							ActivityHelper.cleanupSimonPictures(lastDate, mediaFileLastModified);
						}
					}
				}
			}
		}
	}

	// ------------- Helper classes -------------------
	class PictureListAdapter extends ArrayAdapter<AnswerPictureData>{
		public PictureListAdapter(Context context, int resource, List<AnswerPictureData> dataSource){
			super(context, resource, R.id.userName, dataSource);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			if(!this.isEmpty()){
				PictureRowPresenter v_data = null;
				// Recycled row views keep their presenter in the tag, so views are inflated only
				// when none is offered.
				if (convertView == null){
					v_data = new PictureRowPresenter();
					convertView = v_data.loadView(this.getContext());
					convertView.setTag(v_data);
				} else {
					v_data = (PictureRowPresenter)convertView.getTag();
				}
	
				// Rebinding also replaces the presenter's row data, so the buttons of a recycled
				// view act on the row now shown.
				v_data.dataBind(this.getItem(position));
				//return base view, don't forget to do in all cases the same
			}
			return convertView;
		}
	}
	
	class PictureRowPresenter{
		private ImageButton mPictureIb = null;
		private ImageButton mGalleryIb = null;
		private TextView mPicDesc = null;
		private ImageView mPicture = null;
		private View mRowView;
		private AnswerPictureData mRowData = null;
		
		public PictureRowPresenter(){

		}
		
		public View loadView(Context host){
			mRowView = LayoutInflater.from(host).inflate(R.layout.app_fragment_survey_answer_picture_list, null);
			
			mPictureIb = (ImageButton)mRowView.findViewById(R.id.ibPicture);
			mGalleryIb = (ImageButton)mRowView.findViewById(R.id.ibGallery);
			mPicDesc = (TextView)mRowView.findViewById(R.id.desc);
			mPicture = (ImageView)mRowView.findViewById(R.id.imgPicture);
			
			//link events to button
			mPictureIb.setOnClickListener(mTakePicture);
			mGalleryIb.setOnClickListener(mShowGallery);

			//return base view, don't forget to do in all cases the same
			return mRowView;
		}
		
		public void dataBind(AnswerPictureData data){
			if(data == null) return;
			mRowData = data;
			
			// A slot without a date shows the translated prompt instead of a time.
			if(data.getPicDate() != null){
				mPicDesc.setText(DateOp.uiDateTimeString(data.getPicDate()));
			} else {
				mPicDesc.setText(AppPreferences.getTranslation("Take picture"));
			}
			
			if(data.getPicture() != null){
				ViewGroup.LayoutParams lpara = mPicture.getLayoutParams();
				// The stored thumbnail is scaled to the larger of the image view's layout width
				// and height before it is shown.
				mPicture.setImageBitmap(ImageProcessing.resizeImage(data.getPicture(), Math.max(lpara.width, lpara.height)));
				mPicture.setVisibility(View.VISIBLE);
			} else {
				mPicture.setVisibility(View.GONE);
			}
		}
		
		private final View.OnClickListener mTakePicture = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if (!ActivityHelper.isCameraIntentAvailable(SurveyAnswerPictureFragment.this.getActivity())){
					Toast toast = Toast.makeText(SurveyAnswerPictureFragment.this.getActivity(), 
							AppPreferences.getTranslation("No default camera application found."),
							Toast.LENGTH_SHORT); 
					toast.show();
				} else {
					Date date = new Date();
					// place where to store camera taken picture
					File file = ActivityHelper.createTemporaryFile("TMP_" + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(date), ".jpg");
					if(file == null){
						Toast toast = Toast.makeText(SurveyAnswerPictureFragment.this.getActivity(), 
								AppPreferences.getTranslation("Access to external storage failed."),
								Toast.LENGTH_SHORT); 
						toast.show();
					} else {
						// Both values are read back and removed in onActivityResult when the
						// camera returns.
						CacheStore.set("com.dalnolia.simon.gui.activities.SurveyAnswerPictureListFragment.MediaFile", file.getPath());
						// The fresh file's modification time marks the start of the cleanup
						// window.
						CacheStore.set("com.dalnolia.simon.gui.activities.SurveyAnswerPictureListFragment.MediaFileDate", file.lastModified());
						Uri cameraImageUri;
						// Above API 19 the file is shared through the FileProvider authority as a
						// content URI; older versions get a plain file URI.
						if (Build.VERSION.SDK_INT > 19) {
							cameraImageUri = FileProvider.getUriForFile(SurveyAnswerPictureFragment.this.getActivity(), "com.dalnolia.provider", file);
						} else {
							cameraImageUri = Uri.fromFile(file);
						}
						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						// The camera app needs read access to the URI it was handed.
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
						// mRowData is set by dataBind, so this assumes the row was bound before it
						// was clicked; the row id is added to PICTURE_RESULT to form the request
						// code.
						startActivityForResult(intent,mRowData.getRowId()+PICTURE_RESULT);
					}
				}
			}
		};
		
		private final View.OnClickListener mShowGallery = new View.OnClickListener(){
			@Override
			public void onClick(View v){
                try{
                    // Opens a picker over external image media; if no app can handle it, the catch
                    // below logs the error and shows a toast.
                    Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    //take Id and prevent conflicts among other activities.
                    startActivityForResult(intent, mRowData.getRowId()+LOAD_IMAGE_RESULT);
                }catch(Exception error){
                	LogHelper.LogDebug("SurveyAnswerPictureListFragment.mShowGallery error.", error);
                	Toast toast = Toast.makeText(SurveyAnswerPictureFragment.this.getActivity(), 
                			AppPreferences.getTranslation("Unknown Error. This feature cannot be used on this device."),
                			Toast.LENGTH_SHORT); 
                	toast.show();
                }
			}
		};
	}
}
