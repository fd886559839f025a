/*
 * Shows a list of apps, each row an icon and a label, from its own copy of an AppsInfoManager's
 * apps collection. setData replaces that copy and calls notifyDataSetChanged so the attached list
 * redraws. getView inflates the row layout only when no recycled view is passed in, and keeps the
 * row's two child views in a ViewHolder stored as the view's tag. On every call it decodes the
 * entry's icon bytes into a bitmap and sets the row's label.
 */
package com.zalletia.belnenex.tvremote;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jcast.client.R;

import java.util.ArrayList;

class AppListAdapter extends BaseAdapter
{
    /**
     * Holds the row's child views so a recycled row skips the findViewById lookups.
     */
    class ViewHolder
    {

        ImageView icon;
        TextView  label;

        ViewHolder()
        {
        }
    }


    private Context context;
    private LayoutInflater inflater;
    /**
     * Separate list, so later changes to the manager's apps collection show up only after setData.
     */
    private ArrayList<AppsInfoManager.AppInfo> items;

    AppListAdapter(AppsInfoManager appsInfoManager, Context context)
    {
        items = new ArrayList<>();
        this.context = context;
        items.addAll(appsInfoManager.apps);
        inflater = LayoutInflater.from(context);
    }

    /**
     * A zero-length array gives null without a decode attempt; decodeByteArray also returns null
     * for bytes it cannot decode.
     */
    private Bitmap decodeBitmap(byte[] icon)
    {
        Bitmap bitmap;
        if(icon.length != 0)
            bitmap = BitmapFactory.decodeByteArray(icon, 0, icon.length);
        else
            bitmap = null;
        return bitmap;
    }

    void setData(AppsInfoManager appsInfoManager)
    {
        items.clear();
        items.addAll(appsInfoManager.apps);
        notifyDataSetChanged();
    }

    public int getCount()
    {
        return items.size();
    }

    public Object getItem(int i)
    {
        return items.get(i);
    }

    public long getItemId(int i)
    {
        // The id is just the position, so it names a different app once setData reorders or
        // replaces the list.
        return i;
    }

    public View getView(int i, View view, ViewGroup viewgroup)
    {
        ViewHolder viewholder;
        if(view == null)
        {
            view = inflater.inflate(R.layout.appitem, null);
            viewholder = new ViewHolder();
            viewholder.icon = (ImageView)view.findViewById(R.id.ItemImage);
            viewholder.label = (TextView)view.findViewById(R.id.ItemText);
            view.setTag(viewholder);
        } else
        {
            viewholder = (ViewHolder)view.getTag();
        }
        // The icon is decoded again on each call, recycled rows included, so nothing from an
        // earlier row remains.
        BitmapDrawable bitmapdrawable = new BitmapDrawable(context.getResources(), decodeBitmap(items.get(i).icon));
		viewholder.icon.setBackgroundDrawable(bitmapdrawable);
        viewholder.label.setText(items.get(i).label);
        return view;
    }
}
