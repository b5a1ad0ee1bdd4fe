/*
 * Runs a camera screen with a two-level category picker built from a JSON tree in the launch
 * intent, and watermarks, saves and reports each capture. The fields mFirstIndex and mSecIndex
 * select the current category and subcategory. Both picker lists are rebuilt from the tree
 * whenever either index changes, and each capture reads the same two indices. Results reach the
 * static PhotoSaveListener only through the static handler, and startActivityWithListener is what
 * sets that listener. For one subtype code, the saved photo is also uploaded for face checking,
 * and the outcome goes back through the same handler after a dialog.
 */
package com.jy.camera;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.jy.camera.adapter.PicTreeAdapter;
import com.jy.camera.base.CameraBaseActivity;
import com.jy.camera.bean.FaceDTO;
import com.jy.camera.bean.PhotoInfo;
import com.jy.camera.bean.PicTreeDTO;
import com.jy.camera.bean.Response;
import com.jy.camera.impl.CameraImpl;
import com.jy.camera.impl.PhotoSaveListener;
import com.jy.camera.utils.BitmapUtils;
import com.jy.camera.utils.DialogUtil;
import com.jy.camera.utils.HttpUtil;
import com.jy.camera.utils.ToastUtils;
import com.jy.camera.view.ControlCameraView;

import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TaiPingCameraActivity extends CameraBaseActivity {

    /**
     * Static so that the static handler can reach it. It is set by startActivityWithListener
     * before the activity starts, so a later launch replaces it for every instance.
     */
    private static PhotoSaveListener mSavePhotoListener;

    private String TAG = getClass().getSimpleName();
    private static Context mContext;
    /**
     * Handler message codes: 1 sends a face result map, 2 sends a photo map, 3 shows the progress
     * dialog and 4 dismisses it.
     */
    private static int MESSAGE_CODE_1 = 1;
    private static int MESSAGE_CODE_2 = 2;
    private static int MESSAGE_CODE_3 = 3;
    private static int MESSAGE_CODE_4 = 4;

    private ControlCameraView mControlView;
    private RecyclerView mRvImageType;
    private RecyclerView mRvImageSubType;
    private PicTreeAdapter mAdapterImgType;
    private PicTreeAdapter mAdapterImgSubType;
    private List<PicTreeDTO> mImageTypeTreeList;
    private String mReportNo;
    private String mLocationInfo;
    private String mHandlerName;
    /**
     * mFirstIndex is the position of the selected category in mImageTypeTreeList, and mSecIndex is
     * the position inside that category's child list. Both start from intent extras that default
     * to 0.
     */
    private Integer mFirstIndex;
    private Integer mSecIndex;
    /**
     * Seeded from the "paths" extra so that earlier photos stay in the preview. Each new capture
     * is appended on the UI thread.
     */
    private ArrayList<String> imageList;
    /**
     * Stays empty until the first capture saves a file, and the preview button refuses to open
     * while it is empty.
     */
    private String mCurrentPath = "";
    private String mHandlerCode;
    private String token;
    private String httpUrl;
    private String longitude;
    private String latitude;
    private String helpSurveyFlag;
    private ViewGroup mVgImgSubType;
    private ViewGroup mVgImgType;

    /**
     * Sets the target class on the caller's intent so that the caller's extras (report number,
     * tree JSON, indices and so on) reach initPicTreeData.
     */
    public static void startActivityWithListener(Context launcherContext, Intent intent, PhotoSaveListener savePhotoListener) {
        intent.setClass(launcherContext, TaiPingCameraActivity.class);
        mSavePhotoListener = savePhotoListener;
        launcherContext.startActivity(intent);
    }

    /**
     * Posts code 1 with a null map, so the listener's onFaceResult receives null.
     */
    public static void faceResult(String path) {
        sendMessage(MESSAGE_CODE_1, null);
    }

    @Override
    protected View setView() {

        View view = LayoutInflater.from(this).inflate(R.layout.camera_activity_main, null, false);
        mVgImgSubType = view.findViewById(R.id.mVgImgSubType);
        mVgImgType = view.findViewById(R.id.mVgImgType);
        mControlView = view.findViewById(R.id.mBtnControlView);
        mRvImageType = view.findViewById(R.id.mRvImageType);
        mRvImageSubType = view.findViewById(R.id.mRvImageSubType);
        return view;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The static context and the progress dialog are created before any capture, so the dialog
        // helpers and the handler's show/dismiss messages find them.
        mContext = this;
        progressDialog = DialogUtil.ProgressBarCircleDialog(mContext);
        initPicTreeData();
        initControlView();
    }

    private void initPicTreeData() {
        mReportNo = getIntent().getStringExtra("reportNo");
        mLocationInfo = getIntent().getStringExtra("location");
        mHandlerName = getIntent().getStringExtra("handlerName");
        String picTreeString = getIntent().getStringExtra("picTreeDTOStr");
        mFirstIndex = getIntent().getIntExtra("firstIndex", 0);
        mSecIndex = getIntent().getIntExtra("secIndex", 0);
        imageList = getIntent().getStringArrayListExtra("paths");
        if (imageList == null) {
            imageList = new ArrayList<>();
        }
        mHandlerCode = getIntent().getStringExtra("handlerCode");
        token = getIntent().getStringExtra("token");
        httpUrl = getIntent().getStringExtra("httpUrl");
        longitude = getIntent().getStringExtra("longitude");
        latitude = getIntent().getStringExtra("latitude");
        helpSurveyFlag = getIntent().getStringExtra("helpSurveyFlag");

        // Parsed once. The check flags that setCheckPosition writes later are stored in these same
        // objects, so the selection lives in the tree itself.
        mImageTypeTreeList = new Gson().fromJson(picTreeString, new TypeToken<List<PicTreeDTO>>() {
        }.getType());
        LinearLayoutManager manager = new LinearLayoutManager(this);
        mRvImageType.setLayoutManager(manager);
        ((View) mRvImageType.getParent()).setBackgroundResource(R.drawable.camera_shape_item_left_bg);
        mAdapterImgType = new PicTreeAdapter();
        mRvImageType.setAdapter(mAdapterImgType);

        LinearLayoutManager subManager = new LinearLayoutManager(this);
        mRvImageSubType.setLayoutManager(subManager);
        ((View) mRvImageSubType.getParent()).setBackgroundResource(R.drawable.camera_shape_item_right_bg);
        mAdapterImgSubType = new PicTreeAdapter();
        mRvImageSubType.setAdapter(mAdapterImgSubType);

        // Applies the starting indices from the intent. An out-of-range index leaves that level's
        // flags as parsed.
        initAdapterIndex(mImageTypeTreeList, mFirstIndex, mSecIndex);

        // Choosing a category resets the subcategory to 0, so the child list always starts at its
        // first entry.
        mAdapterImgType.addItemClickListener(position -> {
            mFirstIndex = position;
            mSecIndex = 0;
            initAdapterIndex(mImageTypeTreeList, mFirstIndex, mSecIndex);
            mRvImageSubType.scrollToPosition(mSecIndex);
        });
        mAdapterImgSubType.addItemClickListener(position -> {
            mSecIndex = position;
            initAdapterIndex(mImageTypeTreeList, mFirstIndex, mSecIndex);
        });

    }

    /**
     * Empties both adapters, then refills the top list with index checked. The child list is
     * filled only when index is in range and that entry has children. For example, index 2 on a
     * two-item tree leaves the subcategory list empty and does not scroll.
     */
    private void initAdapterIndex(List<PicTreeDTO> list, int index, int childIndex) {
        mAdapterImgType.clear();
        mAdapterImgSubType.clear();
        List<PicTreeDTO> datasOne = setCheckPosition(list, index);
        mAdapterImgType.refreshData(datasOne);
        if (datasOne != null && datasOne.size() > index) {
            List<PicTreeDTO> childList = datasOne.get(index).getList();
            if (childList != null) {
                List<PicTreeDTO> datasTwo = setCheckPosition(childList, childIndex);
                mAdapterImgSubType.refreshData(datasTwo);
                mRvImageType.scrollToPosition(index);
                mRvImageSubType.scrollToPosition(childIndex);
            }
        }
    }

    private void clearPicTreeList(List<PicTreeDTO> picTreeList) {
        for (PicTreeDTO picTreeDTO : picTreeList) {
            picTreeDTO.setCheckStause(false);
        }
    }

    /**
     * Unchecks every entry, then checks the one at index. When the list is null or empty, or index
     * is at least the size, the list comes back untouched with its old flags.
     */
    public List<PicTreeDTO> setCheckPosition(List<PicTreeDTO> picTreeList, int index) {
        if (picTreeList != null && picTreeList.size() > 0 && picTreeList.size() > index) {
            clearPicTreeList(picTreeList);
            picTreeList.get(index).setCheckStause(true);
        }
        return picTreeList;
    }

    private void initControlView() {
        mControlView.setCloseListener(() -> {
            finish();
            CameraImpl.getInstance().doDestroyCamera();
        });
        // Cycles off → on → torch → off. Any other current mode is passed back to changeFlashMode
        // unchanged.
        mControlView.setFlashModeListener(() -> {
            String flashMode = getFlashMode();
            if (Camera.Parameters.FLASH_MODE_OFF.equals(flashMode)) {
                flashMode = Camera.Parameters.FLASH_MODE_ON;
            } else if (Camera.Parameters.FLASH_MODE_ON.equals(flashMode)) {
                flashMode = Camera.Parameters.FLASH_MODE_TORCH;
            } else if (Camera.Parameters.FLASH_MODE_TORCH.equals(flashMode)) {
                flashMode = Camera.Parameters.FLASH_MODE_OFF;
            }
            changeFlashMode(flashMode);
        });
        mControlView.setSwitchCameraListener(TaiPingCameraActivity.this::switchCamera);
        mControlView.setPreViewClickListener(() -> {
            if (TextUtils.isEmpty(mCurrentPath)) {
                ToastUtils.instance().show(TaiPingCameraActivity.this, "请先拍摄照片", Toast.LENGTH_SHORT);
            } else {
                // Reuses the launch intent so that all its extras travel to the preview, with
                // "paths" replaced by this session's list.
                Intent imagePreView = getIntent();
                imagePreView.putExtra("paths", imageList);
                imagePreView.setClass(TaiPingCameraActivity.this, TaiPingImagePreViewActivity.class);
                startActivity(imagePreView);
            }
        });
        mControlView.setCaptureListener(() -> {
            // Refuses the shutter unless both current indices point at existing tree entries, so a
            // capture is never filed without a category and subcategory.
            if (mImageTypeTreeList.size() <= mFirstIndex) {
                Toast.makeText(this, "目录初始化失败", Toast.LENGTH_SHORT).show();
                return;
            }
            if (mImageTypeTreeList.get(mFirstIndex).getList() == null || mImageTypeTreeList.get(mFirstIndex).getList().size() <= mSecIndex) {
                Toast.makeText(this, "目录初始化失败", Toast.LENGTH_SHORT).show();
                return;
            }
            // The thumbnail is set on the UI thread at once. Watermarking, saving and reporting
            // run on AsyncTask's shared background executor.
            takePhoto((bitmap, isVertical) -> {
                runOnUiThread(() -> mControlView.setPreView(bitmap));
                AsyncTask.execute(() -> {
                    mControlView.shootSound(TaiPingCameraActivity.this);
                    PhotoInfo photoInfo = new PhotoInfo();
                    if (mImageTypeTreeList.size() > mFirstIndex) {
                        PicTreeDTO picTreeDTOType = mImageTypeTreeList.get(mFirstIndex);
                        photoInfo.setSignId(picTreeDTOType.getSignId());
                        photoInfo.setSignName(picTreeDTOType.getSignName());
                        photoInfo.setImageType(picTreeDTOType.getItemCode());
                        photoInfo.setImageTypeName(picTreeDTOType.getItemName());
                        List<PicTreeDTO> picTreeDTOSubList = picTreeDTOType.getList();
                        if (picTreeDTOSubList.size() > mSecIndex) {
                            PicTreeDTO picTreeDTOSubType = picTreeDTOSubList.get(mSecIndex);
                            photoInfo.setImageSubtype(picTreeDTOSubType.getItemCode());
                            photoInfo.setImageSubtypeName(picTreeDTOSubType.getItemName());
                        }
                    }
                    byte[] bytes = BitmapUtils.getBytesByBitmap(bitmap);
                    // The subtype name is passed as watermark text, and the returned path is the
                    // saved file's location.
                    String path = BitmapUtils.watermark(TaiPingCameraActivity.this, mReportNo, mLocationInfo, mHandlerName, bytes, photoInfo.getImageSubtypeName(), helpSurveyFlag, null);
                    // The path list is changed on the UI thread because the preview button reads
                    // it there.
                    runOnUiThread(() -> {
                        mCurrentPath = path;
                        imageList.add(mCurrentPath);
                    });
                    File file = new File(path);
                    // The image name and path are set only when the file exists. Otherwise the
                    // photo map carries them as null.
                    if (file.exists()) {
                        photoInfo.setImagePath(path);
                        photoInfo.setImageName(file.getName());
                        BitmapUtils.insertContentResolver(path, getContentResolver());
                    }
                    // Both branches send the photo map first. For this subtype code, the face
                    // upload follows on the same background thread.
                    if ("CAR0811".equals(photoInfo.getImageSubtype())) {
                        photoCallBack(photoInfo);
                        faceRecord(path, file);
                    } else {
                        photoCallBack(photoInfo);
                    }
                });
            });
        });
        // Shows or hides both picker panels together.
        mControlView.setViewStateChangeListener(isShowOptionView -> {
            if (isShowOptionView) {
                mVgImgType.setVisibility(View.VISIBLE);
                mVgImgSubType.setVisibility(View.VISIBLE);
            } else {
                mVgImgType.setVisibility(View.GONE);
                mVgImgSubType.setVisibility(View.GONE);
            }
        });
        mControlView.setSeekBarListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The slider progress is passed straight through as the zoom value.
                CameraImpl.getInstance().setZoom(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onPause() {
        super.onPause();
    }


    private void switchCamera() {
        // After the switch, the flash control is hidden when the selected camera faces front and
        // shown otherwise.
        switchCamera(-1);
        if (CameraImpl.SELECTED_CAMERA == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            mControlView.setLightView(View.INVISIBLE);
        } else {
            mControlView.setLightView(View.VISIBLE);
        }
    }


    /**
     * Static so that the static handler can show and dismiss it. Each onCreate replaces it with a
     * dialog bound to the new activity.
     */
    private static AlertDialog progressDialog;
    @SuppressLint("HandlerLeak")
    private static Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            int what = msg.what;
            if (MESSAGE_CODE_1 == what) {
                mSavePhotoListener.onFaceResult((Map) msg.obj);
            } else if (MESSAGE_CODE_2 == what) {
                mSavePhotoListener.onSavePhoto((Map) msg.obj);
            } else if (MESSAGE_CODE_3 == what) {
                progressDialog.show();
            } else if (MESSAGE_CODE_4 == what) {
                progressDialog.dismiss();
            }
        }
    };

    /**
     * Message.obtain takes a message from Android's pool instead of allocating a new one. The
     * overload below leaves obj null.
     */
    private static void sendMessage(int what, Object msg) {
        Message message = Message.obtain();
        message.what = what;
        message.obj = msg;
        handler.sendMessage(message);
    }

    private static void sendMessage(int what) {
        Message message = Message.obtain();
        message.what = what;
        handler.sendMessage(message);
    }

    /**
     * 人脸识别成功
     */
    private void succeedDialog(FaceDTO faceDTO, File file) {
        // Only after the user confirms does the face map, built from the result and the photo
        // file, go to the listener as code 1.
        DialogUtil.dialogSure(mContext, "人脸识别成功", dialog -> {
            Map map = createFaceMap(faceDTO, file);
            sendMessage(MESSAGE_CODE_1, map);
        });
    }

    private void errorDialog(FaceDTO faceDTO, File file, String msg) {
        // Confirming the retake still sends the face map with the failure fields, and the other
        // button does nothing.
        DialogUtil.dialog(mContext, "人脸识别失败,请重拍 : " + msg, "重拍", dialog -> {
            Map map = createFaceMap(faceDTO, file);
            sendMessage(MESSAGE_CODE_1, map);
        }, dialog -> {
        });
    }

    /**
     * Shows the same failure message but sends nothing to the listener. It is used when no FaceDTO
     * could be read.
     */
    void errorDialog(String msg) {
        DialogUtil.dialog(mContext, "人脸识别失败,请重拍 : " + msg, "重拍", dialog -> {
        }, dialog -> {
        });
    }

    /**
     * Builds an ordered map. When faceDTO is null or resultFs is empty, resultCode falls back to
     * "9"; when faceDTO is null, resultDetail is empty.
     */
    private Map createFaceMap(@Nullable FaceDTO faceDTO, @Nullable File file) {
        String resultFs = "";
        String resultFx = "";
        String fileName = "";
        if (faceDTO != null) {
            resultFs = faceDTO.getResultFs();
            resultFx = faceDTO.getResultFx();
        }
        if (file != null) {
            fileName = file.getName();
        }
        Map map = new LinkedHashMap();
        map.put("businessNo", mReportNo);
        map.put("userCode", mHandlerCode);
        map.put("imageName", fileName);
        // Timestamp.toString gives "yyyy-mm-dd hh:mm:ss.fffffffff", and the first 19 characters
        // keep the date and time without the fraction. The same value is reused as createTime.
        String takePhotoTime = new Timestamp(System.currentTimeMillis()).toString().substring(0, 19);
        map.put("takePhotoTime", takePhotoTime);
        map.put("longitude", longitude);
        map.put("latitude", latitude);
        map.put("address", mLocationInfo);
        map.put("resultDegree", "");
        map.put("resultCode", TextUtils.isEmpty(resultFs) ? "9" : resultFs);
        map.put("resultDetail", resultFx);
        map.put("createTime", takePhotoTime);
        map.put("remark", "");
        map.put("imageUrl", "");
        return map;
    }

    /**
     * Called from the capture's background thread. The progress dialog is shown through code 3 and
     * dismissed through code 4 in both callbacks before any dialog appears.
     */
    private void faceRecord(String pathImage, File file) {
        sendMessage(MESSAGE_CODE_3, null);
        String url = httpUrl + "/user/v1/user/faceId";
        HttpUtil.getInstance().uploadFile(url, pathImage, mHandlerCode, token, new HttpUtil.MyCallBack() {
            @Override
            public void onFailure(String response) {
                sendMessage(MESSAGE_CODE_4, null);
                TaiPingCameraActivity.this.errorDialog(response);
            }

            @Override
            public void onResponse(String response) {
                sendMessage(MESSAGE_CODE_4, null);
                Log.i("+++++++++++++++++", response);
                try {
                    Response<FaceDTO> faceDTOResponse = new Gson().fromJson(response, new TypeToken<Response<FaceDTO>>() {
                    }.getType());
                    // A null parsed response shows nothing at all. Code 200 with data shows
                    // success. Code 200 without data shows an error and sends nothing. Any other
                    // code shows an error that still sends a map with the server message and
                    // resultFx.
                    if (faceDTOResponse != null) {
                        FaceDTO faceDTO = faceDTOResponse.getData();
                        if (faceDTOResponse.getCode() == 200) {
                            if (faceDTO != null) {
                                succeedDialog(faceDTO, file);
                            } else {
                                TaiPingCameraActivity.this.errorDialog("userInfo null");
                            }
                        } else {
                            String resultFx = faceDTO != null ? faceDTO.getResultFx() : "";
                            TaiPingCameraActivity.this.errorDialog(faceDTO, file, faceDTOResponse.getMessage() + "," + resultFx);
                        }
                    }
                } catch (JsonSyntaxException e) {
                    TaiPingCameraActivity.this.errorDialog(e.getMessage());
                }
            }
        });
    }

    /**
     * Sent to the listener as code 2. When signId is null or empty, both sign fields go out as
     * empty strings instead of the tree's values.
     */
    private void photoCallBack(PhotoInfo photoInfo) {
        Map map = new LinkedHashMap();
        map.put("imageType", photoInfo.getImageType());
        map.put("imageTypeName", photoInfo.getImageTypeName());
        map.put("imageSubtype", photoInfo.getImageSubtype());
        map.put("imageSubtypeName", photoInfo.getImageSubtypeName());
        map.put("imageName", photoInfo.getImageName());
        map.put("imagePath", photoInfo.getImagePath());
        if (TextUtils.isEmpty(photoInfo.getSignId())) {
            map.put("signId", "");
            map.put("signName", "");
        } else {
            map.put("signId", photoInfo.getSignId());
            map.put("signName", photoInfo.getSignName());
        }
        sendMessage(MESSAGE_CODE_2, map);
    }
}
