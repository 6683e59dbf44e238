/*
 * Lets the user attach up to five pictures to a survey question, one list row per picture slot,
 * each taken with the camera or picked from the gallery. displayScreen builds the slots once from
 * the question and any earlier answer. PictureRowPresenter binds a row and launches the capture or
 * gallery activity with a request code that encodes the row id. onActivityResult decodes that
 * code, stores a thumbnail and date in the matching slot and enables the save button, and
 * getAnswer packs the filled slots into an AnswerGiven for the caller.
 */
package com.dalnolia.simon.gui.activities;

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
import com.dalnolia.app.common.CacheStore;
import com.dalnolia.app.common.ImageProcessing;
import com.dalnolia.app.common.LogHelper;
import com.dalnolia.app.dao.DateOp;
import com.dalnolia.app.dao.InfoReqOp;
import com.dalnolia.app.dao.InfoReqOp.AnswerGiven;
import com.dalnolia.app.dao.InfoReqOp.AnswerPictureData;
import com.dalnolia.app.dao.InfoReqOp.InfoReqData;
import com.dalnolia.gui.services.AutoLogoffService;
import com.dalnolia.simon.gui.activities.helpers.ActivityHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SurveyAnswerPictureListFragment extends BaseListFragment {

    /**
     * Request code bases: a row id is added to one of them, so the two ranges stay apart only
     * while row ids are below 10000 (camera codes 10000 to 19999, gallery codes from 20000).
     */
    private final int PICTURE_RESULT = 10000;
    private final int LOAD_IMAGE_RESULT = 20000;
    /**
     * Keys under which the camera's temporary file path and its modification time at creation are
     * kept in CacheStore between launching the camera and handling its result.
     */
    private static final String CACHE_KEY_MEDIA_FILE = "com.dalnolia.simon.gui.activities.SurveyAnswerPictureListFragment.MediaFile";
    private static final String CACHE_KEY_MEDIA_FILE_DATE = "com.dalnolia.simon.gui.activities.SurveyAnswerPictureListFragment.MediaFileDate";

    private InfoReqData mQuestion = null;
    private PictureListAdapter mListAdapter = null;
    private List<InfoReqOp.AnswerPictureData> mDataSource = null;
    private InfoReqOp.AnswerGiven mCurrentAnswer = null;

    public void displayScreen(InfoReqData question, AnswerGiven currentAnswer) {
        mQuestion = question;
        mCurrentAnswer = currentAnswer;

        // Slots are built only on the first call, so later calls keep pictures already taken and
        // only rebuild the adapter.
        if (mDataSource == null) {
            // The slot count comes from the first possible answer, capped at five: a value of 3
            // gives three slots, 8 gives five, and 0 gives an empty list.
            int maxPictures = Math.min(5, mQuestion.getPossibleAnswers().get(0).getNoOfPictures());
            String extKey = mQuestion.getPossibleAnswers().get(0).getExtKey();
            mDataSource = new ArrayList<>(maxPictures);
            for (int index = 0; index < maxPictures; index++) {
                InfoReqOp.AnswerPictureData pictureData = new InfoReqOp.AnswerPictureData(index, extKey);
                if (mCurrentAnswer != null) {
                    // getIdAt returns -1 when the earlier answer has nothing for this index;
                    // otherwise its stored picture and date are copied into the new slot, but only
                    // if a picture exists.
                    int rowFound = mCurrentAnswer.getIdAt(index);
                    if (rowFound != -1) {
                        InfoReqOp.AnswerPictureData currentPictureData = (InfoReqOp.AnswerPictureData) mCurrentAnswer.getAnswer(rowFound);
                        if (currentPictureData != null && currentPictureData.getPicture() != null) {
                            pictureData.setPicDate(currentPictureData.getPicDate());
                            pictureData.setPicture(currentPictureData.getPicture());
                        }
                    }
                }
                mDataSource.add(pictureData);
            }
        }

        mListAdapter = new PictureListAdapter(getActivity(), R.layout.survey_answer_picture_list, mDataSource);
        setListAdapter(mListAdapter);

        //disable the save button if nothing is selected
        if ((mCurrentAnswer == null || mCurrentAnswer.size() == 0) && (getAnswer().size() == 0)) {
            View btnSave = mActivity.findViewById(R.id.save);
            btnSave.setEnabled(false);
        }
    }

    /**
     * Collects only slots that have both a date and a picture, packed into consecutive positions:
     * if slots 0 and 2 are filled, they become answer positions 0 and 1. displayScreen must run
     * first, since it creates mDataSource.
     */
    public AnswerGiven getAnswer() {
        AnswerGiven answer = new AnswerGiven(mDataSource.size());
        int index = 0;

        for (AnswerPictureData pictureData : mDataSource) {
            if (pictureData.getPicDate() != null && pictureData.getPicture() != null) {
                answer.putAnswer(index, pictureData);
                index++;
            }
        }

        return answer;
    }

    class PictureListAdapter extends ArrayAdapter<InfoReqOp.AnswerPictureData> {

        public PictureListAdapter(Context context, int resId, List<InfoReqOp.AnswerPictureData> values) {
            super(context, resId, R.id.userName, values);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup container) {
            View rowView = convertView;
            PictureRowPresenter rowPresenter;

            // Rows are recycled: a new view gets its presenter stored as the tag, and a reused
            // view gets it back from the tag before being rebound to the item at this position.
            if (!this.isEmpty()) {
                if (rowView == null) {
                    rowPresenter = new PictureRowPresenter();
                    rowView = rowPresenter.loadView(this.getContext());
                    rowView.setTag(rowPresenter);
                } else {
                    rowPresenter = (PictureRowPresenter) rowView.getTag();
                }

                InfoReqOp.AnswerPictureData answerPictureData = this.getItem(position);
                rowPresenter.dataBind(answerPictureData);
            }

            return rowView;
        }
    }

    class PictureRowPresenter {
        private View mRowView;
        private ImageButton mPictureIb = null;
        private ImageButton mGalleryIb = null;
        private TextView mPicDesc = null;
        private ImageView mPicture = null;
        private InfoReqOp.AnswerPictureData mRowData = null;

        public View loadView(Context context) {
            final LayoutInflater inflater = LayoutInflater.from(context);
            mRowView = inflater.inflate(R.layout.survey_answer_picture_list, null);

            this.mPictureIb = mRowView.findViewById(R.id.ibPicture);
            this.mGalleryIb = mRowView.findViewById(R.id.ibGallery);
            this.mPicDesc = mRowView.findViewById(R.id.desc);
            this.mPicture = mRowView.findViewById(R.id.imgPicture);
            this.mPictureIb.setOnClickListener(mTakePicture);
            this.mGalleryIb.setOnClickListener(mShowGallery);

            return mRowView;
        }

        public void dataBind(InfoReqOp.AnswerPictureData data) {
            if (data == null)
                return;

            // Kept so the click listeners, which are created once per presenter, launch for
            // whichever row this recycled view currently shows.
            mRowData = data;
            if (data.getPicDate() != null)
                mPicDesc.setText(DateOp.uiDateTimeString(data.getPicDate()));
            else
                mPicDesc.setText(AppPreferences.getTranslation("Take picture"));

            if (data.getPicture() != null) {
                ViewGroup.LayoutParams params = mPicture.getLayoutParams();
                // The thumbnail is scaled to the larger of the image view's layout width and
                // height.
                mPicture.setImageBitmap(ImageProcessing.resizeImage(data.getPicture(), Math.max(params.width, params.height)));
                mPicture.setVisibility(View.VISIBLE);
            } else {
                mPicture.setVisibility(View.GONE);
            }
        }

        private final View.OnClickListener mTakePicture = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /*Take a picture*/
                AutoLogoffService.setTouchTimestamp();

                if (!ActivityHelper.isCameraIntentAvailable(getActivity())) {
                    Toast.makeText(getActivity(), AppPreferences.getTranslation("No default camera application found."), Toast.LENGTH_SHORT).show();
                    return;
                }

                Date now = new Date();
                //create a file to store the image
                String baseFileName = "TMP_" + (new SimpleDateFormat("yyyyMMddHHmmssSSS")).format(now);
                File imgFile = ActivityHelper.createTemporaryFile(baseFileName, ".jpg");

                if (imgFile == null) {
                    Toast.makeText(getActivity(), AppPreferences.getTranslation("Access to external storage failed."), Toast.LENGTH_SHORT).show();
                    return;
                }

                // The path and modification time are saved outside the fragment so
                // onActivityResult can find, read and then delete the file.
                CacheStore.set(CACHE_KEY_MEDIA_FILE, imgFile.getPath());
                CacheStore.set(CACHE_KEY_MEDIA_FILE_DATE, imgFile.lastModified());
                // Above API level 19 the file is shared through a FileProvider content URI, whose
                // authority must match a provider declared in the manifest; older versions pass a
                // plain file URI.
                Uri imgFileUri = (Build.VERSION.SDK_INT > 19) ? FileProvider.getUriForFile(getActivity(), "com.dalnolia.provider", imgFile) : Uri.fromFile(imgFile);
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, imgFileUri);

                // The request code is the row id plus PICTURE_RESULT, so row 2 gives 10002, which
                // onActivityResult decodes back to row 2.
                startActivityForResult(intent, mRowData.getRowId() + PICTURE_RESULT);
            }
        };

        private final View.OnClickListener mShowGallery = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /*Choose a picture from gallery*/
                AutoLogoffService.setTouchTimestamp();

                try {
                    Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    // Gallery codes are offset by LOAD_IMAGE_RESULT, so row 2 gives 20002; if the
                    // picker cannot be started, for example because no matching activity exists,
                    // the error is logged and reported with a toast.
                    startActivityForResult(galleryIntent, mRowData.getRowId() + LOAD_IMAGE_RESULT);
                } catch (Exception e) {
                    LogHelper.LogDebug("SurveyAnswerPictureListFragment.mShowGallery error.", e);
                    Toast.makeText(getActivity(), AppPreferences.getTranslation("Unknown Error. This feature cannot be used on this device."), Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The larger base must be tested first: 20002 is also at least 10000, so checking
        // PICTURE_RESULT first would treat gallery results as camera results.
        if (requestCode >= LOAD_IMAGE_RESULT) {
            int RowId = requestCode - LOAD_IMAGE_RESULT;
            if (resultCode == Activity.RESULT_OK) {
                View button = mActivity.findViewById(R.id.save);
                // The save button is enabled on any successful result, even if no thumbnail can be
                // read below.
                button.setEnabled(true);

                AnswerPictureData rowData = null;
                if (mDataSource != null)
                    for (int idx = 0; idx < mDataSource.size(); idx++) {
                        if (mDataSource.get(idx).getRowId() == RowId) {
                            rowData = mDataSource.get(idx);
                            break;
                        }
                    }
                if (rowData != null)
                    try {
                        Uri selectedImage = data.getData();
                        if (selectedImage != null) {
                            String picturePath = "";
                            Cursor cursor = null;

                            try {
                                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                                // Resolves the picked content URI to a file path through the
                                // MediaStore DATA column; if the query fails or returns no row,
                                // picturePath stays empty and the thumbnail read decides whether
                                // the slot changes.
                                cursor = mActivity.getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                                if (cursor != null && cursor.moveToFirst()) {
                                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                                    picturePath = cursor.getString(columnIndex);
                                }
                            } catch (Exception e) {
                                LogHelper.LogError("RowIdOp.getRowListCustom error.", e);
                            } finally {
                                if (cursor != null)
                                    cursor.close();
                            }

                            byte[] imageData = ActivityHelper.getThumbImage(new File(picturePath));
                            // Only a readable thumbnail updates the slot; a null result leaves the
                            // row as it was.
                            if (imageData != null) {
                                rowData.setPicture(imageData);
                                rowData.setPicDate(new Date());

                                mListAdapter.notifyDataSetChanged();
                            }
                        }
                    } catch (Exception e) {
                        LogHelper.LogError(
                                "SurveyAnswerPictureListFragment exception while getting picture from gallery.", e);
                    }
            }
        } else if (requestCode >= PICTURE_RESULT) {
            int RowId = requestCode - PICTURE_RESULT;
            if (resultCode == Activity.RESULT_OK) {
                View button = mActivity.findViewById(R.id.save);
                button.setEnabled(true);

                AnswerPictureData rowData = null;
                if (mDataSource != null)
                    for (int idx = 0; idx < mDataSource.size(); idx++)
                        if (mDataSource.get(idx).getRowId() == RowId) {
                            rowData = mDataSource.get(idx);
                            break;
                        }
                if (rowData != null) {
                    File imgFile = null;
                    try {
                        // Removing the path also consumes it; if no path was stored, new File gets
                        // null and throws NullPointerException, the catch logs it, and imgFile
                        // stays null so the finally block deletes nothing.
                        imgFile = new File((String) CacheStore.remove(CACHE_KEY_MEDIA_FILE));
                        byte[] imageData = ActivityHelper.getThumbImage(imgFile);
                        if (imageData != null) {
                            rowData.setPicture(imageData);
                            rowData.setPicDate(new Date());

                            mListAdapter.notifyDataSetChanged();
                        }
                    } catch (Exception e) {
                        LogHelper.LogError("SurveyAnswerPictureListFragment exception while reading picture taken.", e);
                    } finally {
                        // remove the temporary picture and any copies made since it was created
                        if (imgFile != null && imgFile.exists()) {
                            // The time is read before deleting because File.lastModified returns 0
                            // once the file no longer exists.
                            long imgLastModified = imgFile.lastModified();
                            imgFile.delete();
                            Long lastModified = (Long) CacheStore.remove(CACHE_KEY_MEDIA_FILE_DATE);
                            // Cleanup runs only when the time stored at creation is not later than
                            // the file's last change, so the range passed is never reversed.
                            if (lastModified != null && lastModified <= imgLastModified)
                                ActivityHelper.cleanupSimonPictures(lastModified, imgLastModified);
                        }
                    }
                }
            }
        }
    }
}
