/*
 * Shows a swipeable full-screen gallery of the image files listed in the "paths" extra, opening at
 * the "position" extra or at the last path by default. Each page decodes its file when it is
 * created. Because the adapter reports every page as changed, a list delivered through onNewIntent
 * rebuilds all pages. The title-bar "all" button passes the same list to a grid activity and
 * closes this one.
 */
package com.jy.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.github.chrisbanes.photoview.PhotoView;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class TaiPingImagePreViewActivity extends Activity {
    /**
     * 存放照片的位置
     *
     */
    private ArrayList<String> pathList;

    private ViewPager viewPager;
    private ViewPageAdapter pageAdapter;
    private int position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_activity_image_preview);
        initView();
        initData();
    }

    private void initData() {
        Intent intent = getIntent();
        pathList = intent.getStringArrayListExtra("paths");
        // The default is computed from the list size, so "paths" must be present. With three paths
        // and no position, the gallery opens at index 2.
        position = intent.getIntExtra("position", pathList.size()-1);
        pageAdapter = new ViewPageAdapter();
        viewPager.setAdapter(pageAdapter);
        viewPager.setCurrentItem(position);
    }

    private void initView() {
        View ivBack = findViewById(R.id.title_back_btn);
        TextView tvTitle = findViewById(R.id.title_tv);
        viewPager = findViewById(R.id.view_pager);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TaiPingImagePreViewActivity.this.finish();
            }
        });
        tvTitle.setText("预览");
        TextView tvRight = findViewById(R.id.title_right_btn);
        tvRight.setText("全部");
        tvRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            Intent intent = new Intent(TaiPingImagePreViewActivity.this,TaiPingGridActivity.class);
            intent.putExtra("paths",pathList);
            startActivity(intent);
            finish();
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        ArrayList<String> pathList_temp = intent.getStringArrayListExtra("paths");
        // Only a non-null list replaces the current one. Otherwise the shown pages stay as they
        // are.
        if(pathList_temp !=null){
            pathList = pathList_temp;
            pageAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Reads the outer pathList on every call, so replacing that field and notifying is enough to
     * switch content.
     */
    class ViewPageAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return pathList.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            PhotoView photoView = new PhotoView(TaiPingImagePreViewActivity.this);
            // Decodes at full size. An unreadable file still adds a blank page, so page positions
            // stay aligned with the list.
            Bitmap localBitmap = getLocalBitmap(pathList.get(position));
            if (localBitmap != null) {
                photoView.setImageBitmap(localBitmap);
            }
            container.addView(photoView);
            return photoView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }


        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes ViewPager destroy and recreate every page on
            // notifyDataSetChanged.
            return PagerAdapter.POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }
    }


    /**
     * Returns null when the file cannot be opened. BitmapFactory also returns null when the bytes
     * are not a decodable image.
     */
    public static Bitmap getLocalBitmap(String url) {
        try (FileInputStream fis = new FileInputStream(url)) {
            Bitmap bitmap = BitmapFactory.decodeStream(fis);
            return bitmap;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
