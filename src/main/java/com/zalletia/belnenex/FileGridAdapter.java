/*
 * Backs a file grid: setItems replaces the list and triggers a redraw, and getView binds each cell
 * through a cached holder. Directories appear as albums with a cover image and a count. Other
 * files appear as a bare thumbnail.
 */
package com.zalletia.belnenex;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalletia.escreen.util.FileManager;
import com.zalletia.escreen.util.ImageLoader;
import com.jcast.client.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileGridAdapter extends BaseAdapter {
	/**
	 * Keeps a cell's two child views so a recycled cell skips findViewById.
	 */
	class FileViewHolder {
		ImageView icon;
		TextView nameLabel;
	}

	private Context context;
	private LayoutInflater inflater;
	private FileManager fileManager;
	private ImageLoader imageLoader;
	/**
	 * getItems returns this same instance, so callers see later setItems changes.
	 */
	private ArrayList<File> items = new ArrayList<File>();

	public FileGridAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		fileManager = FileManager.getInstance(context);
		imageLoader = ImageLoader.getInstance();
	}

	public ArrayList<File> getItems() {
		return items;
	}

	/**
	 * Copies into the owned list rather than keeping the caller's list, then notifies the grid to
	 * redraw.
	 */
	public void setItems(List<File> items) {
		this.items.clear();
		this.items.addAll(items);

		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FileViewHolder fileViewHolder;
		// A fresh cell is inflated and tagged with a new holder; a recycled cell reuses the holder
		// stored in its tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.imagesort_item, null);
			fileViewHolder = new FileViewHolder();
			fileViewHolder.nameLabel = (TextView) convertView
					.findViewById(R.id.image_name1);
			fileViewHolder.icon = (ImageView) convertView.findViewById(R.id.icon_one);
			convertView.setTag(fileViewHolder);
		} else {
			fileViewHolder = (FileViewHolder) convertView.getTag();
		}
		File file = items.get(position);
		if (file.isDirectory()) {
			// The album's first file gives the cover and the list size gives the count, e.g. a
			// folder "Camera" with 12 entries is labelled "Camera\t\t12".
			ArrayList<File> albumItems = fileManager.listAlbum(file);
			imageLoader.load(fileViewHolder.icon,
					Uri.parse(albumItems.get(0).getAbsolutePath()));
			fileViewHolder.nameLabel.setVisibility(View.VISIBLE);
			fileViewHolder.nameLabel.setTextColor(Color.WHITE);
			fileViewHolder.nameLabel.setText(file.getName() + "\t\t"
					+ Integer.toString(albumItems.size()));
		} else {
			// Hidden again here because a recycled cell may still show a directory label.
			fileViewHolder.nameLabel.setVisibility(View.GONE);
			imageLoader.load(fileViewHolder.icon,
					Uri.parse(file.getAbsolutePath()));
		}
		return convertView;
	}

}
