/*
 * Backs a file list view. setFiles copies a new list into the adapter's own list and refreshes the
 * view, and getView builds each row from that list. Rows reuse inflated views through a ViewHolder
 * kept in the view's tag. A leading entry ending in ".#" becomes a back row, and thumbnailable
 * files get an image through ImageLoader. Other files get an icon chosen from the directory flag,
 * the MIME type or the extension.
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

public class FileListAdapter extends BaseAdapter {

	private class ViewHolder {
		TextView name;
		ImageView icon;
	}

	private Context context;
	private ArrayList<File> files;
	private LayoutInflater inflater;
	private FileManager fileManager;
	private ImageLoader imageLoader;

	public FileListAdapter(Context context) {
		this.context = context;
		this.files = new ArrayList<File>();
		inflater = LayoutInflater.from(context);
		fileManager = FileManager.getInstance(context);
		imageLoader = ImageLoader.getInstance();
	}

	/**
	 * Audio and video MIME types are checked before any extension, so they take precedence. The
	 * extension checks are case-sensitive, so "REPORT.PDF" falls through to the unknown-file icon.
	 */
	private int getIconResource(String path) {
		if (MimeTypes.getMimeType(path).contains("audio"))
			return R.drawable.audio_x_generic;
		else if (MimeTypes.getMimeType(path).contains("video"))
			return R.drawable.video_x_generic;
		else if (path.endsWith(".apk"))
			return R.drawable.apk;
		else if (path.endsWith(".c"))
			return R.drawable.c;
		else if (path.endsWith(".cpp"))
			return R.drawable.cpp;
		else if (path.endsWith(".cs"))
			return R.drawable.cs;
		else if (path.endsWith(".htm") || path.endsWith(".html"))
			return R.drawable.html;
		else if (path.endsWith(".txt"))
			return R.drawable.txt;
		else if (path.endsWith(".pdf"))
			return R.drawable.pdf;
		else if (path.endsWith(".zip") || path.endsWith(".rar"))
			return R.drawable.zip;
		else if (path.endsWith(".doc") || path.endsWith(".docx"))
			return R.drawable.doc;
		else if (path.endsWith(".ppt") || path.endsWith(".pptx"))
			return R.drawable.ppt;
		else if (path.endsWith(".xls") || path.endsWith(".xlsx"))
			return R.drawable.xls;
		else
			return R.drawable.unknownfile;

	}

	/**
	 * Returns the adapter's own list, not a copy. Changing it without calling notifyDataSetChanged
	 * leaves the view showing old rows.
	 */
	public ArrayList<File> getFiles() {
		return files;
	}

	public void setFiles(List<File> files) {
		// Clearing and refilling keeps the same list object, so a list obtained earlier from
		// getFiles sees the new contents.
		this.files.clear();
		this.files.addAll(files);
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return files.size();
	}

	@Override
	public Object getItem(int position) {
		return files.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so an item's id changes when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Only a new view is inflated and given a holder; a recycled view brings its holder in its
		// tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.file_item, null);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.name.setTextColor(Color.BLACK);
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Visibility and colour are reset on every call, so every row starts from the same state
		// whether it is new or recycled.
		holder.name.setVisibility(TextView.VISIBLE);
		holder.name.setTextColor(Color.BLACK);

		File file = files.get(position);

		String _filename;
		// a first entry ending in ".#" stands for the parent directory
		if (position == 0 && file.getName().endsWith(".#")) {
			holder.name.setText(context.getResources().getString(R.string.back));
			holder.icon.setImageResource(R.drawable.icon_button_back_normal);
			return convertView;
		}
		_filename = file.getName();
		// The icon id is worked out for every file, but it is used only when no thumbnail is
		// loaded.
		int icon_res_id = file.isDirectory() ? R.drawable.inode_directory
				: getIconResource(_filename);
		holder.name.setText(_filename);
		if (fileManager.isThumbnailable(file)) {
			imageLoader.load(holder.icon, Uri.parse(file.getAbsolutePath()));
		} else {
			holder.icon.setImageResource(icon_res_id);
		}
		return convertView;
	}
}
