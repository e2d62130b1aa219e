/*
 * Lets the user pick one channel of a known camera and returns that choice to the calling activity
 * as a result. initialData puts every camera row into both group and child, and every channel row
 * into child only. The adapter renders group, so at first only camera rows are visible. Clicking a
 * camera row splices its channel rows from child into group directly below it, or removes them
 * again, and then refreshes the list. Clicking a channel row puts the camera's UID, UUID, channel
 * index and the caller's view number into the result intent and finishes.
 */
package com.galnedor.P2PCam264;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welvirel.capturecam.R;

import java.util.ArrayList;
import java.util.List;

public class DeviceSelectActivity extends ListActivity {
	private static final String TAG = "DeviceSelectActivity";
	
	/**
	 * Rows currently shown, in display order; onListItemClick inserts into and removes from this
	 * list in place.
	 */
	private ArrayList<DeviceSelectListItem> group = new ArrayList<DeviceSelectListItem>();
    /**
     * Pool of every camera and channel row. Expanding copies matching entries from here into
     * group, and nothing is ever removed from this pool.
     */
    private ArrayList<DeviceSelectListItem> child = new ArrayList<DeviceSelectListItem>();
    private TreeViewAdapter treeViewAdapter = null;

	/**
	 * Slot number received from the caller and echoed back unchanged in the result, so the caller
	 * can tell which view the choice is for.
	 */
	public int mViewNumber = 0;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.deviceselectlist);
        Bundle bundle = this.getIntent().getExtras();
        // The launching intent must carry extras; a missing view_number key yields 0.
        mViewNumber = bundle.getInt("view_number");
               
        // Must run before the adapter is built, because the adapter counts its rows directly from
        // group.
        initialData();
        treeViewAdapter = new TreeViewAdapter(this,
                R.layout.deviceselectitem, group);
        setListAdapter(treeViewAdapter);
        this.registerForContextMenu(getListView());
    }

    /* Item of List View */

    private void initialData() {
    	// Running id source for channel rows across all cameras. With two cameras of 2 and 3
    	// streams, the channel ids are "0" through "4" with no repeats.
    	int nCount = 0;
        // The bound comes from DeviceList while items are read from CameraList, so CameraList
        // needs at least as many entries as DeviceList.
        for(int i=0; i<DeviceListActivity.DeviceList.size(); ++i)
        {
        	MyCamera camera=DeviceListActivity.CameraList.get(i);
	        // Camera rows use the UID as their id and start at level 0, marked as having children.
	        // Channel rows store that same UID as their parent, which is how onListItemClick finds
	        // them.
	        DeviceSelectListItem cameraItem = new DeviceSelectListItem(camera.getUID(),camera.getName()+"["+camera.getUID()+"]",false,true,
	                "00", 0, false);
	        group.add(cameraItem);
	        child.add(cameraItem);
	
	        // One channel row is created per supported stream entry.
	        for (int nChannel = 0; nChannel < camera.getSupportedStream().length; nChannel++) {
	
	        	// Titles are 1-based for display, while SetChannel stores the 0-based index that
	        	// is later returned as camera_channel.
	        	String title=String.format("%s %d", getString(R.string.channel), nChannel + 1);
	        	DeviceSelectListItem channelItem = new DeviceSelectListItem(
	                    String.valueOf(nCount++), title, true, false,
	                    camera.getUID(), 1, false);
	        	
	            channelItem.setCamera(camera);
	            channelItem.SetChannel(nChannel);
	
	            child.add(channelItem);
	        }
        }
    }
    /**
     * Caches a row's icon and text views so that recycled rows skip findViewById.
     */
    class ViewHolder {
        ImageView icon;
        TextView text;
    }
    /**
     * ListView Adapter
     */
    private class TreeViewAdapter extends ArrayAdapter<Object> {

        private List<DeviceSelectListItem> mItemList;
        private LayoutInflater mInflater;
        private Bitmap imgClosed;
        private Bitmap imgOpen;
        private Bitmap imgCamera;

        /**
         * 构造函数
         * 
         * @param context
         * @param textViewResourceId
         * @param mItemList
         */
        public TreeViewAdapter(Context context, int textViewResourceId,
                List<DeviceSelectListItem> mItemList) {
            // The row count comes from mItemList, which is the activity's group list. Edits to
            // group appear after notifyDataSetChanged.
            super(context, textViewResourceId);
            mInflater = LayoutInflater.from(context);
            this.mItemList = mItemList;

            Resources r = context.getResources();
            imgClosed = BitmapFactory.decodeResource(r ,R.drawable.tree_close);
            imgOpen = BitmapFactory.decodeResource(r, R.drawable.tree_open);
            imgCamera = BitmapFactory.decodeResource(r, R.drawable.device);
        }

        /*
         * (non-Javadoc)
         * 
         * @see android.widget.ArrayAdapter#getCount()
         */
        @Override
        public int getCount() {
            return mItemList.size();
        }

        /*
         * (non-Javadoc)
         * 
         * @see android.widget.ArrayAdapter#getItem(int)
         */
        @Override
        public Object getItem(int position) {
            return mItemList.get(position);
        }

        /*
         * (non-Javadoc)
         * 
         * @see android.widget.ArrayAdapter#getItemId(int)
         */
        @Override
        public long getItemId(int position) {
            // ArrayAdapter returns the position as the id, so ids shift whenever rows are inserted
            // or removed above.
            return super.getItemId(position);
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * android.widget.ArrayAdapter#getView(int, android.view.View,
         * android.view.ViewGroup)
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;

            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.deviceselectitem, null);
                holder = new ViewHolder();
                holder.text = convertView
                        .findViewById(R.id.deviceselectitemtext);
                holder.icon = convertView
                        .findViewById(R.id.deviceselectitemicon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Indentation grows with depth: level 0 gives 25 px of left padding and level 1 gives
            // 50 px, while top and bottom padding are kept.
            int level = mItemList.get(position).getLevel();
            holder.icon.setPadding(
                    25 * (level + 1),
                    holder.icon.getPaddingTop(),
                    0,
                    holder.icon.getPaddingBottom()
                    );
            holder.text.setText(mItemList.get(position).getTitle());

            // Rows with children show the closed or open icon according to their expansion state;
            // leaf rows show the device icon.
            if (mItemList.get(position).isHasChild()
                    && mItemList.get(position).isExpanded() == false) {
                holder.icon.setImageBitmap(imgClosed);
            } else if (mItemList.get(position).isHasChild()
                    && mItemList.get(position).isExpanded() == true) {
                holder.icon.setImageBitmap(imgOpen);
            } else if (!mItemList.get(position).isHasChild()) {
                holder.icon.setImageBitmap(imgCamera);
            }
            return convertView;
        }
    }

    /**
     * 点击列表项事件
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
       
        // Only leaf rows have a camera attached, since initialData calls setCamera on channel rows
        // only.
        if (!group.get(position).isHasChild()) {
        	Bundle bundle = new Bundle();
            bundle.putString("dev_uid", group.get(position).camera.getUID());
            bundle.putString("dev_uuid", group.get(position).camera.getUUID());
            bundle.putInt("camera_channel", group.get(position).GetChannel());
            bundle.putInt("view_number", mViewNumber);
	        
	        Intent mIntent = new Intent();
	        mIntent.putExtras(bundle);
	
	        // RESULT_OK with these extras delivers the choice to the activity that started this
	        // one for a result. finish() only schedules closing, so execution continues into the
	        // expand check below.
	        setResult(RESULT_OK, mIntent);
            finish();
        }

        // To expand, each pooled row whose parent matches this row's id gets the next level, is
        // reset to collapsed, and is inserted right after the clicked row in pool order. For a
        // camera at position 2 with two channels, they land at positions 3 and 4, and temp ends at
        // 3.
        if (group.get(position).isExpanded() == false) {
            group.get(position).setExpanded(true);
            int level = group.get(position).getLevel();
            int childLevel = level + 1;
            int temp = 1;
            for (int i = 0; i < child.size(); i++) {
                DeviceSelectListItem f = child.get(i);
                if (f.getParent() == group.get(position).getId()) {
                    f.setLevel(childLevel);
                    f.setExpanded(false);
                    Log.v(TAG, "group_add" + f.getTitle());
                    group.add(position + temp, f);
                    temp += 1;
                }
            }
            treeViewAdapter.notifyDataSetChanged();
        } else if (group.get(position).isExpanded() == true) {
            group.get(position).setExpanded(false);
            DeviceSelectListItem item = group.get(position);
            ArrayList<DeviceSelectListItem> temp = new ArrayList<DeviceSelectListItem>();
            for (int i = position + 1; i < group.size(); i++) {
                if (item.getLevel() < group.get(i).getLevel()) {
                    temp.add(group.get(i));
                } else {
                    break;
                }
            }
            // Rows are collected first and removed in one call, because deleting while walking
            // forward by index would skip rows.
            group.removeAll(temp);
            treeViewAdapter.notifyDataSetChanged();
        }
    }

}
