/*
 * Runs an editable image grid. Each map holds a local file under "path". The grid shows those
 * files and, while room remains, a trailing add tile. Tapping an image opens
 * PreviewGalleryActivity with every path and the tapped position, for a result with request code
 * 1. The delete button removes the file from disk and its entry from the list, then rebinds the
 * grid.
 */
package com.example.fanglala.Adapter.EntityAdapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.example.fanglala.Activity.PreviewGalleryActivity;
import com.example.fanglala.R;

import java.io.File;
import java.util.List;
import java.util.Map;

/*
 * 图片GridView适配器
 */
public class GridViewAddImgesAdpter extends BaseAdapter {
	//最大图片张数
	private int maxCount = 10;
	/**
	 * Each map must hold a "path" entry, whose toString is used as a file path.
	 */
	private List<Map<String, Object>> imagePaths;
	private Context context;
	private LayoutInflater inflater;

	/*
	 * @param imagePaths 图片路径
	 * @param context 上下文
	 * @param maxCount 允许上传的最大图片张数
	 * */
	public GridViewAddImgesAdpter(List<Map<String, Object>> imagePaths, Context context, int maxCount) {
		this.imagePaths = imagePaths;
		this.context = context;
		inflater = LayoutInflater.from(context);
		// Replaces the default limit of 10.
		this.maxCount = maxCount;
	}

	@Override
	public int getCount() {
		// Counts one cell per image plus one for the add tile; once that reaches maxCount, only
		// the images are counted. With maxCount 10, 3 images give 4 cells, while 9 images give 10,
		// so the grid shows just the 9 images and no add tile.
		int count = 1;
		if (imagePaths != null) {
			count += imagePaths.size();
		}
		if (count >= maxCount) {
			return imagePaths.size();
		}
		return count;
	}

	@Override
	public Object getItem(int i) {
		return null;
	}

	@Override
	public long getItemId(int i) {
		return 0;
	}

	@Override
	public View getView(final int position, View view, ViewGroup viewGroup) {
		final ViewHolder holder;
		if (view == null) {
			view = inflater.inflate(R.layout.gridview_images_item, viewGroup, false);
			holder = new ViewHolder(view);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		//最后一张显示添加按钮
		if (imagePaths != null && position < imagePaths.size()) {
			// Kept final so the delete listener can reach this row's file.
			final File file = new File(imagePaths.get(position).get("path").toString());
			// Memory and disk caches are both skipped, so an edited file at the same path still
			// reloads.
			RequestOptions options = new RequestOptions()
					.placeholder(R.drawable.progress_animation)
					.error(R.drawable.default_img1)
					.diskCacheStrategy(DiskCacheStrategy.NONE)
					.skipMemoryCache(true);
			Glide
					.with(context)
					.load(file)
					.apply(options)
					.into(holder.imageView);

			// The overlay is the tap target for the preview, so it is shown only on image cells.
			holder.previewLayer.setVisibility(View.VISIBLE);

			//跳转预览
			holder.previewLayer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, PreviewGalleryActivity.class);
					// Data joins all paths with a trailing comma: a.jpg and b.jpg give
					// "a.jpg,b.jpg,". The cast requires the cell to sit inside an Activity.
					intent.putExtra("size", imagePaths.size());
					String data = "";
					for (int i = 0; i < imagePaths.size(); i++) {
						data += imagePaths.get(i).get("path").toString() + ',';
					}
					intent.putExtra("data", data);
					intent.putExtra("pos", position);
					intent.putExtra("type", "adapter");
					((Activity) v.getContext()).startActivityForResult(intent, 1);
				}
			});
			//删除图片
			holder.deleteButton.setVisibility(View.VISIBLE);
			holder.deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Deletes the file from disk, then the entry at the position captured when the
					// cell was bound. notifyDataSetChanged rebinds every cell, so each listener
					// gets its new position.
					if (file.exists()) {
						file.delete();
					}
					imagePaths.remove(position);
					notifyDataSetChanged();
				}
			});
		} else {
			// This is the add tile, shown for the cell after the last image. Hiding delete and
			// overlay keeps a recycled image cell from showing them.
			RequestOptions options = new RequestOptions()
					.placeholder(R.drawable.progress_animation)
					.error(R.drawable.default_img1)
					.diskCacheStrategy(DiskCacheStrategy.NONE)
					.skipMemoryCache(true);
			Glide
					.with(context)
					.load(Integer.valueOf(R.mipmap.img_add_picture))
					.apply(options)
					.into(holder.imageView);
			holder.deleteButton.setVisibility(View.GONE);
			holder.previewLayer.setVisibility(View.GONE);
		}
		return view;
	}

	/**
	 * Holds the image, delete button, preview overlay and root view of one cell.
	 */
	public class ViewHolder {
		public final ImageView imageView;
		public final Button deleteButton;
		public final RelativeLayout previewLayer;
		public final View rootView;

		public ViewHolder(View rootView) {
			imageView = (ImageView) rootView.findViewById(R.id.image);
			deleteButton = (Button) rootView.findViewById(R.id.cancelImg);
			previewLayer = (RelativeLayout) rootView.findViewById(R.id.overlay);
			this.rootView = rootView;
		}
	}
}
