/*
 * Shows a read-only grid of images from a list of paths or URLs, loading each one with Glide into
 * a recycled cell. Every cell's delete button is hidden, so the grid offers no editing.
 */
package com.example.fanglala.Adapter.EntityAdapter;

import android.content.Context;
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
import com.example.fanglala.R;

import java.util.ArrayList;

/*
 * 图片GridView适配器
 */
public class CustomGridViewImagesAdpter extends BaseAdapter {
	private ArrayList<String> imagePaths;
	private Context context;
	private LayoutInflater inflater;

	/**
	 * Keeps the caller's list reference, so changes to it show after notifyDataSetChanged.
	 */
	public CustomGridViewImagesAdpter(ArrayList<String> imagePaths, Context context) {
		this.imagePaths = imagePaths;
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		if (imagePaths != null) {
			return imagePaths.size();
		} else {
			// No pictures yet (the house info has not arrived): an empty grid.
			return 0;
		}
	}

	@Override
	public Object getItem(int i) {
		// No item object or stable id is offered. Callers use the position directly.
		return null;
	}

	@Override
	public long getItemId(int i) {
		return 0;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		ViewHolder holder;
		if (view == null) {
			// Inflating with the parent and false applies the GridView's layout params without
			// attaching the cell.
			view = inflater.inflate(R.layout.gridview_images_item, viewGroup, false);
			holder = new ViewHolder(view);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		// Nothing is written to the disk cache. The progress animation shows while loading and
		// default_img1 on failure.
		RequestOptions options = new RequestOptions()
				.placeholder(R.drawable.progress_animation)
				.error(R.drawable.default_img1)
				.diskCacheStrategy(DiskCacheStrategy.NONE);
		Glide
				.with(context)
				.load(imagePaths.get(i).toString())
				.apply(options)
				.into(holder.imageView);
		// The cell layout is shared with the editable grid, so its delete button is hidden here.
		holder.deleteButton.setVisibility(View.GONE);
		return view;
	}

	/**
	 * Holds the image, delete button, overlay and root view of one grid cell.
	 */
	public class ViewHolder {
		public final ImageView imageView;
		public final Button deleteButton;
		public final RelativeLayout overlayLayout;
		public final View rootView;

		public ViewHolder(View rootView) {
			imageView = (ImageView) rootView.findViewById(R.id.image);
			deleteButton = (Button) rootView.findViewById(R.id.cancelImg);
			overlayLayout = (RelativeLayout) rootView.findViewById(R.id.overlay);
			this.rootView = rootView;
		}
	}
}
