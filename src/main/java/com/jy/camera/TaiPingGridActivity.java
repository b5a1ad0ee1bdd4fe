/*
 * Shows a three-column grid of thumbnails for the image paths in the "paths" extra, with the count
 * in the title. Tapping a cell starts TaiPingImagePreViewActivity with the same list and the
 * tapped position, then finishes this screen, so it is not on the back stack under the preview.
 */
package com.jy.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * 全部照片(网格), 点击某张进入预览
 */
public class TaiPingGridActivity extends Activity {
    private static final int SPAN_COUNT = 3;

    private ArrayList<String> pathList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_activity_grid);
        // A missing extra becomes an empty list, so the title reads 全部(0) and the grid has no
        // cells instead of failing on null.
        pathList = getIntent().getStringArrayListExtra("paths");
        if (pathList == null) {
            pathList = new ArrayList<>();
        }
        initView();
    }

    private void initView() {
        // The back button only finishes this screen; nothing is returned to the caller.
        findViewById(R.id.title_back_btn).setOnClickListener(view -> finish());
        TextView tvTitle = findViewById(R.id.title_tv);
        tvTitle.setText("全部(" + pathList.size() + ")");
        RecyclerView recyclerView = findViewById(R.id.grid_rv);
        recyclerView.setLayoutManager(new GridLayoutManager(this, SPAN_COUNT));
        recyclerView.setAdapter(new GridAdapter());
    }

    private void openPreview(int position) {
        Intent intent = new Intent(this, TaiPingImagePreViewActivity.class);
        // The whole list goes along with the index, so the preview receives the same paths in the
        // same order as the grid.
        intent.putExtra("paths", pathList);
        intent.putExtra("position", position);
        startActivity(intent);
        finish();
    }

    class GridAdapter extends RecyclerView.Adapter<GridAdapter.ViewHolder> {

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.camera_item_grid, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A sample size of 4 decodes a quarter of each side, one sixteenth of the pixels, e.g.
            // 4000x3000 becomes 1000x750; an unreadable file yields a null bitmap and an empty
            // cell.
            options.inSampleSize = 4;//缩略图
            holder.imageView.setImageBitmap(BitmapFactory.decodeFile(pathList.get(position), options));
            // The position is read when the cell is tapped, not when it was bound, so it follows
            // the holder's current place in the list.
            holder.itemView.setOnClickListener(view -> openPreview(holder.getBindingAdapterPosition()));
        }

        @Override
        public int getItemCount() {
            // Cell count equals the path count, and onBindViewHolder indexes pathList directly by
            // position.
            return pathList.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            ImageView imageView;

            ViewHolder(View itemView) {
                super(itemView);
                imageView = itemView.findViewById(R.id.grid_item_iv);
            }
        }
    }
}
