/*
 * Lets the user build an accident sketch on one canvas layout and return it as a PNG file to the
 * activity that started it. A row of category tabs fills a horizontal strip with resource
 * thumbnails. Tapping a thumbnail either sets the canvas background (first category) or adds a
 * movable TouchView tile, and the last tab edits a text remark instead. Saving renders the canvas
 * to a bitmap on the UI thread, writes it off the main thread under a folder named by the ReportNo
 * extra, and then finishes with the file path, file name and remark as the result.
 */
package com.jy.sketch.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jy.sketch.R;
import com.jy.sketch.utils.DensityUtil;
import com.jy.sketch.utils.ResourceDesc;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Tab and thumbnail state is kept in the views themselves: tab views carry their sketchTag value
 * as a view tag, and thumbnails carry "category-index" tags that their click handler parses.
 */
public class SketchActivity extends Activity implements View.OnClickListener {

    /**
     * Display names for the tabs, paired by index with sketchTag; initSketchTag requires both
     * arrays to have the same length as the tab row.
     */
    String[] sketchTagName=null;
    String[] sketchTag=null;
    /**
     * Read from the launching intent and used as the subfolder name when the PNG is written, so a
     * null extra gives a folder literally named "null".
     */
    String mReportNo=null;
    String mTaskNo=null;
    HorizontalScrollView scrollView_sketck_tag,scrollView_sketch_info;
    LinearLayout linearLayout_sketck_tag;
    LinearLayout linearLayout_sketch_info;
    LinearLayout resetLayout;
	RelativeLayout contentLayout;
	private ImageView back_img;
	private TextView title_tv,save_tv;

	/**
	 * imagePath is set by saveBitmap and read in onPostExecute. imageDescribe holds the remark,
	 * which is null when none has been entered.
	 */
	private String imagePath, imageDescribe;
	private DensityUtil densityUtil = new DensityUtil();
	/**
	 * Set to the millisecond timestamp plus ".png" on each save and returned to the caller as
	 * SketchImgName.
	 */
	private String filename="";


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sketch_activity_main);
		mReportNo = getIntent().getStringExtra("ReportNo");
		mTaskNo = getIntent().getStringExtra("TaskNo");
		// Views must be bound before initSketchTag and the background call below, because both
		// dereference the fields filled in here.
		findSketchViews();
		sketchTagName=getResources().getStringArray(R.array.sketch_sketchname);
		sketchTag=getResources().getStringArray(R.array.sketch_sketchtag);

		initSketchTag();
		// The canvas starts with a road background, so a fresh sketch already passes the save
		// check for a background.
		contentLayout.setBackgroundResource(R.mipmap.sketch_daolu3);

	}

	private void findSketchViews() {

		scrollView_sketck_tag = findViewById(R.id.scrollView_sketck_tag);
		linearLayout_sketck_tag = findViewById(R.id.linearLayout_sketck_tag);
		scrollView_sketch_info = findViewById(R.id.scrollView_sketch_info);
		linearLayout_sketch_info = findViewById(R.id.linearLayout_sketch_info);
		contentLayout = findViewById(R.id.contentLayout);
		resetLayout = findViewById(R.id.linear_reset_layout);
		resetLayout.setOnClickListener(this);
		back_img = findViewById(R.id.title_back_btn);
		back_img.setOnClickListener(this);
		title_tv = findViewById(R.id.title_tv);
		title_tv.setText("绘制草图");
		save_tv = findViewById(R.id.title_right_btn);
		save_tv.setText("保存");
		save_tv.setOnClickListener(this);


    }

	@Override
    public void onClick(View v) {

		if (v.getId() == R.id.title_right_btn) {
			//保存
			if (contentLayout.getBackground()==null) {
				showToast("你还没有绘制道路");
			}else if (contentLayout.getChildCount()==0) {
				showToast("你还没有绘制事故元素");
			}else{
				new SaveBitmapAsyncTask().execute();
			}

		} else if(v.getId()==R.id.linear_reset_layout){
			//重制
			resetSketch();

		}else if(v.getId()==R.id.title_back_btn){
			//关闭
			finish();
		}
	}

	/**
	 * 重绘
	 */
	public void resetSketch() {
		// The message appears only when the canvas is fully empty. If it has just a background or
		// just elements, it is still reset.
		if (contentLayout.getChildCount()==0&&contentLayout.getBackground()==null) {
			showToast("你还没有绘制事故元素");
		} else {
			//重置，滚回原先状态
			setTagNameAndPic();
			// arrowScroll moves focus one step to the left rather than jumping to the start, so a
			// far-scrolled tab row may not return fully.
			scrollView_sketck_tag.arrowScroll(HorizontalScrollView.FOCUS_LEFT);
			scrollView_sketch_info.setVisibility(View.GONE);
			contentLayout.removeAllViews();
			// Clearing the background means a save right after a reset is refused until a road is
			// chosen again.
			contentLayout.setBackground(null);
			contentLayout.postInvalidate();
		}

	}

	/**
	 * 初始化标签和事故图
	 */
	private void initSketchTag() {
		// If the names, tags and tab views do not line up one-to-one, the method returns before
		// attaching listeners or drawing the unchecked state, so the tabs stay inert.
		int childCount = linearLayout_sketck_tag.getChildCount();
		if (sketchTagName == null || sketchTag == null || sketchTagName.length != sketchTag.length || sketchTag.length != childCount) {
			return;
		}
		if (childCount > 0) {
			for (int i = 0; i < childCount; i++) {
				View childAt = linearLayout_sketck_tag.getChildAt(i);
				// Tags are assigned by position: the i-th child of the tab row gets sketchTag[i],
				// which the later tag comparisons depend on.
				childAt.setTag(sketchTag[i]);
				childAt.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// All tabs are redrawn as unchecked first, so only the tapped tab ends up
						// highlighted.
						setTagNameAndPic();
						setCheckedTagNameAndPic(v);
						showSketchImgByTag((String) v.getTag());
					}
				});
			}
		}
		setTagNameAndPic();
	}

	/**
	 * 设置所有顶部标签图标为未选中状态
	 */
	private void setTagNameAndPic() {
		// Each branch reads a fixed index up to 6, so this assumes sketchTag and sketchTagName
		// hold at least seven entries.
		for (int i = 0; i < linearLayout_sketck_tag.getChildCount(); i++) {
			View childAt = linearLayout_sketck_tag.getChildAt(i);
			TextView text = childAt.findViewById(R.id.sketchtag_text);
			ImageView image = childAt.findViewById(R.id.sketchtag_img);
			// A tab's text is rewritten from sketchTagName on every call, so the names come from
			// the array and not from the layout.
			if (childAt.getTag().equals(sketchTag[0])) {
				text.setText(sketchTagName[0]);
				text.setTextColor(getResources().getColor(R.color.sketch_textunchecked));
				image.setImageResource(R.mipmap.sketch_daolu_unchecked);
			} else if (childAt.getTag().equals(sketchTag[1])) {
				text.setText(sketchTagName[1]);
				text.setTextColor(getResources().getColor(R.color.sketch_textunchecked));
				image.setImageResource(R.mipmap.sketch_chexing_unchecked);
			} else if (childAt.getTag().equals(sketchTag[2])) {
				text.setText(sketchTagName[2]);
				text.setTextColor(getResources().getColor(R.color.sketch_textunchecked));
				image.setImageResource(R.mipmap.sketch_leixing_unchecked);
			} else if (childAt.getTag().equals(sketchTag[3])) {
				text.setText(sketchTagName[3]);
				text.setTextColor(getResources().getColor(R.color.sketch_textunchecked));
				image.setImageResource(R.mipmap.sketch_renwu_unchecked);
			} else if (childAt.getTag().equals(sketchTag[4])) {
				text.setText(sketchTagName[4]);
				text.setTextColor(getResources().getColor(R.color.sketch_textunchecked));
				image.setImageResource(R.mipmap.sketch_biaozhi_unchecked);
			} else if (childAt.getTag().equals(sketchTag[5])) {
				text.setText(sketchTagName[5]);
				text.setTextColor(getResources().getColor(R.color.sketch_textunchecked));
				image.setImageResource(R.mipmap.sketch_wupin_unchecked);
			} else if (childAt.getTag().equals(sketchTag[6])) {
				text.setText(sketchTagName[6]);
				text.setTextColor(getResources().getColor(R.color.sketch_textunchecked));
				image.setImageResource(R.mipmap.sketch_beizhu_unchecked);
			}
		}
	}

	/**
	 * 设置当前被点中标签的图标显示为选中状态
	 *
	 * @param v
	 */
	private void setCheckedTagNameAndPic(View v) {
		TextView text = v.findViewById(R.id.sketchtag_text);
		ImageView image = v.findViewById(R.id.sketchtag_img);
		if (v.getTag().equals(sketchTag[0])) {
			text.setTextColor(getResources().getColor(R.color.sketch_textchecked));
			image.setImageResource(R.mipmap.sketch_daolu_checked);
		} else if (v.getTag().equals(sketchTag[1])) {
			text.setTextColor(getResources().getColor(R.color.sketch_textchecked));
			image.setImageResource(R.mipmap.sketch_chexing_checked);
		} else if (v.getTag().equals(sketchTag[2])) {
			text.setTextColor(getResources().getColor(R.color.sketch_textchecked));
			image.setImageResource(R.mipmap.sketch_leixing_checked);
		} else if (v.getTag().equals(sketchTag[3])) {
			text.setTextColor(getResources().getColor(R.color.sketch_textchecked));
			image.setImageResource(R.mipmap.sketch_renwu_checked);
		} else if (v.getTag().equals(sketchTag[4])) {
			text.setTextColor(getResources().getColor(R.color.sketch_textchecked));
			image.setImageResource(R.mipmap.sketch_biaozhi_checked);
		} else if (v.getTag().equals(sketchTag[5])) {
			text.setTextColor(getResources().getColor(R.color.sketch_textchecked));
			image.setImageResource(R.mipmap.sketch_wupin_checked);
		} else if (v.getTag().equals(sketchTag[6])) {
			text.setTextColor(getResources().getColor(R.color.sketch_textchecked));
			image.setImageResource(R.mipmap.sketch_beizhu_checked);
		}
	}

	/**
	 * 根据标签显示图片
	 *
	 * @param tag
	 */
	private void showSketchImgByTag(String tag) {
		if (TextUtils.isEmpty(tag)) {
			showToast("标签显示异常");
			return;
		}
		// The last tag always opens the remark dialog and shows no thumbnail strip, whatever the
		// array length.
		if (tag.equals(sketchTag[sketchTag.length-1])){
			//备注
			showEditRemarkDialog();
			return;
		}
		// The strip becomes visible before the list is chosen. If no branch matches, showList
		// stays null and showSketchImgList leaves the old contents in place.
		scrollView_sketch_info.setVisibility(View.VISIBLE);

		int[] showList= null;
		if (tag.equals(sketchTag[0])) {
			showList=ResourceDesc.DAOLU;
		} else if (tag.equals(sketchTag[1])) {
			showList=ResourceDesc.CHEXING;
		} else if (tag.equals(sketchTag[2])) {
			showList=ResourceDesc.LEIXING;
		} else if (tag.equals(sketchTag[3])) {
			showList=ResourceDesc.RENWU;
		} else if (tag.equals(sketchTag[4])) {
			showList=ResourceDesc.BIAOZHI;
		} else if (tag.equals(sketchTag[5])) {
			showList=ResourceDesc.WUPING;
		}

		showSketchImgList(showList,tag);

	}

	/**
	 * 加载资源图列表
	 * @param resourceIds
	 * @param tag
	 */
	private void showSketchImgList(int[] resourceIds,String tag) {
		if (resourceIds==null||resourceIds.length==0){
			return;
		}
		// Old thumbnails are removed so that switching tabs replaces the strip instead of adding
		// to it.
		linearLayout_sketch_info.removeAllViews();
			for (int i=0; i<resourceIds.length;i++) {
				ImageView image=new ImageView(this);
				// Picasso loads the drawable resource and scales it to 220×220 pixels before
				// placing it in the view.
				Picasso.with(this).load(resourceIds[i]).resize(220, 220).into(image);
				// Each thumbnail is 55dp wide with 9dp of margin on each side, converted to pixels
				// by densityUtil.dip2px.
				LinearLayout.LayoutParams llp1=new LinearLayout.LayoutParams(densityUtil.dip2px(this,55),LinearLayout.LayoutParams.MATCH_PARENT);
				llp1.setMargins(densityUtil.dip2px(this,9),0,densityUtil.dip2px(this,9),0);//左右间隔9
				image.setLayoutParams(llp1);
				image.setScaleType(ImageView.ScaleType.CENTER_CROP);
				// The tag encodes category and array position. For example, the third image of tag
				// T becomes "T-2", which the click handler below splits back into "T" and index 2.
				image.setTag(tag.concat("-").concat(String.valueOf(i)));
				// A 1dp divider is placed before every image except the first. Three images give
				// five children: image, line, image, line, image.
				if (i!=0){
					//设置item分割线
					View v=new View(this);
					LinearLayout.LayoutParams lineParams=new LinearLayout.LayoutParams(densityUtil.dip2px(this,1),LinearLayout.LayoutParams.MATCH_PARENT);
					v.setLayoutParams(lineParams);//宽1的竖线
					v.setBackgroundResource(R.color.sketch_backkground);
					linearLayout_sketch_info.addView(v);
				}
				linearLayout_sketch_info.addView(image);//将ImageView添加到linearlayout里
				image.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

							// Splitting on "-" needs at least two parts. Any parse or index error
							// is caught below and only printed.
							String[] splitStr = ((String) v.getTag()).split("-");
							if (splitStr!=null&&splitStr.length>1){
								try {
									// Road thumbnails replace the canvas background, and every
									// other category adds a new element on top of it.
									if (splitStr[0].equals(sketchTag[0])){
										contentLayout.setBackgroundResource(resourceIds[Integer.valueOf(splitStr[1])]);
									}else{
										setSketchToCanvas(splitStr[0],resourceIds[Integer.valueOf(splitStr[1])]);
									}
								}catch (Exception e){
									e.printStackTrace();
								}
							}

					}
				});
			}
	}

	/**
	 * 添加草图到画布上
	 * @param tag
	 * @param resourceId
	 */
	private void setSketchToCanvas(String tag,int resourceId){
		TouchView touchView = new TouchView(this);
		// The resource is decoded at full size, scaled to a 100×100 pixel bitmap, and shown in a
		// view sized 100dp square, so on dense screens the bitmap is stretched.
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resourceId);
		Bitmap bitmapResize = Bitmap.createScaledBitmap(bitmap, 100, 100, true);
		touchView.setBackground(new BitmapDrawable(bitmapResize));

		touchView.setLayoutParams(new ViewGroup.LayoutParams(densityUtil.dip2px(this,100), densityUtil.dip2px(this,100)));
		// The category tag is stored so the click handler can ignore views without one.
		touchView.setTag(tag);
		contentLayout.addView(touchView);

		/* 单击内容区域，切换边框显示 */
		touchView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (TextUtils.isEmpty(((String)v.getTag()))){
					return;
				}

				if (v instanceof TouchView){
					TouchView tv=(TouchView)v;

					// The toggle runs only when the TouchView has an ImageView child. Selecting
					// stashes the current background in the view and shows a border drawable;
					// deselecting restores the stashed drawable and clears it.
					boolean deleteStatus = tv.getDeleteStatus();
					int childCount = tv.getChildCount();
					if (childCount > 0) {
						for (int i = 0; i < childCount; i++) {
							if (tv.getChildAt(i) instanceof ImageView) {
								if (deleteStatus) {//是否中选状态
									tv.setDeleteStatus(false);
									v.setBackground(tv.getImageView());
									tv.setImageView(null);
								} else {
									tv.setDeleteStatus(true);
									tv.setImageView(v.getBackground());
									v.setBackground(getResources().getDrawable(R.drawable.sketch_bg_border_stroke));
								}
								break;
							}
						}
					}

				}

			}
		});

	}

	/**
	 * 输入备注信息
	 */
	private void showEditRemarkDialog() {

		View editContentView = LayoutInflater.from(this).inflate(R.layout.sketch_editremark_content_layout,
				null);
		EditText editText = editContentView
				.findViewById(R.id.sketch_remark_et);
		// Any previous remark is prefilled and the cursor is placed at its end.
		if (!TextUtils.isEmpty(imageDescribe)) {
			editText.setText(imageDescribe);
			editText.setSelection(editText.getText().length());
		}
		dialogSureEdit(this, editContentView, "请输入备注", new DialogOnClickListener() {

			@Override
			public void onClickListener(Dialog dialog) {
				InputMethodManager imm = (InputMethodManager) getSystemService(
						Context.INPUT_METHOD_SERVICE);
				// The keyboard is hidden before dismissing, using the edit field's window token.
				imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
				dialog.dismiss();
				String describeString = editText.getText().toString().trim();
				// A blank or whitespace-only entry clears the remark to null, and closing through
				// the cancel image leaves the previous remark unchanged.
				imageDescribe= TextUtils.isEmpty(describeString) ? null : describeString;
			}
		});
	}

	/**
	 * Builds a non-cancelable dialog around the given view. It closes only through the cancel
	 * image or the confirm text, and the confirm path leaves dismissal to the listener.
	 */
	public static void dialogSureEdit(final Context mContext, View view, final String titleName, final DialogOnClickListener listener) {

		final Dialog dialog = new Dialog(mContext, R.style.sketch_edit_dialogStyle);
		View rootView = LayoutInflater.from(mContext)
				.inflate(R.layout.sketch_single_dialog_layout, null, false);

		LinearLayout content = rootView.findViewById(R.id.parent_view);// dialog内容
		TextView titleText = rootView.findViewById(R.id.title_name_tv);
		ImageView cancel = rootView.findViewById(R.id.cancle_img);
		TextView updateText = rootView.findViewById(R.id.close_tv);

		titleText.setText(titleName);
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});

		updateText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.onClickListener(dialog);
			}
		});

		// The caller's view is placed inside the dialog layout's parent_view container.
		content.addView(view);
		dialog.setContentView(rootView);
		dialog.setCancelable(false);
		dialog.show();

	}

	interface DialogOnClickListener{
		void onClickListener(Dialog dialog);
	}

	/* 保存截图 */
	public boolean saveBitmap(Bitmap bitmap) {
		// Files go under jyds/img on external storage, in a subfolder named by mReportNo.
		String path = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/jyds/img";
		boolean isIOSuccess = true;
		FileOutputStream fileOutStr = null;
		try {

			// When storage is not mounted, no stream is opened, so compress or flush throws inside
			// the try and the method returns false.
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				File fileDir = new File(path + File.separator+mReportNo);
				if (!fileDir.exists() || !fileDir.isDirectory()) {
					fileDir.mkdirs();// 创建文件夹
				}

				// The timestamp name is also kept in the filename field for the result intent.
				filename=String.valueOf(System.currentTimeMillis()).concat(".png");
				File mImgFile = new File(fileDir, filename);

				fileOutStr = new FileOutputStream(mImgFile);
				imagePath=mImgFile.getAbsolutePath();
			}

			// PNG is lossless, so the quality argument 90 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 90, fileOutStr);
			fileOutStr.flush();

		} catch (Exception e) {
			e.printStackTrace();
			isIOSuccess = false;

		} finally {
			// A close failure also marks the save as failed, even after a successful write.
			if (fileOutStr != null) {
				try {
					fileOutStr.close();
				} catch (IOException e) {
					e.printStackTrace();
					isIOSuccess = false;
				}
			}
		}

		return isIOSuccess;
	}

	/* View to bitmap */
	public Bitmap createViewBitmap(View v) {
		// The view must already be laid out, because Bitmap.createBitmap throws when the width or
		// height is zero.
		Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// Drawing includes the view's background and all its children, so the road and the placed
		// elements end up in one image.
		v.draw(canvas);

		return bitmap;
	}

	private void showToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 默认保存图片是异步任务。
	 */
	class SaveBitmapAsyncTask extends AsyncTask<Void, Void, Void> {
		boolean isFileStoreSuccess = true;
		Bitmap viewBitmap;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The view is drawn here rather than in doInBackground, since views must be touched on
			// the UI thread.
			viewBitmap = createViewBitmap(contentLayout);
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			isFileStoreSuccess = saveBitmap(viewBitmap);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// On success, the caller receives the path, remark and file name and this activity
			// finishes. On failure the user stays on the sketch and can try again.
			if (isFileStoreSuccess) {
				Intent myIntent=new Intent();
				Bundle mBundle = new Bundle();
				mBundle.putString("SketchImgPath",imagePath);
				mBundle.putString("SketchRemark",imageDescribe);
				mBundle.putString("SketchImgName",filename);
				myIntent.putExtras(mBundle);
				setResult(RESULT_OK,myIntent);
				finish();
			} else {
				showToast("保存失败，请重试");
			}
		}

	}

}
