/*
 * Shows folders as groups and their maps as children of an expandable list, each row with a label
 * and a checkbox, and keeps selection state in the TransferFolder and TransferMap models. Both
 * widgets of every row use this adapter as their click listener. Each widget carries a string tag
 * encoding its position, which onClick parses to update the models before calling
 * notifyDataSetChanged, so every checkbox is rebound from model state. A folder has two flags:
 * checked follows the selected members, and checked_for_display is set only when all of its maps
 * are checked.
 */
package com.pelredor.whatson.easymindmap.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pelredor.whatson.easymindmap.R;
import com.pelredor.whatson.easymindmap.models.TransferFolder;
import com.pelredor.whatson.easymindmap.models.TransferMap;
import com.pelredor.whatson.easymindmap.utils.ImportUtils;

import java.util.ArrayList;

public class AllFilesAdapter extends BaseExpandableListAdapter implements
		View.OnClickListener {

	Context ctx;
	ArrayList<TransferFolder> data;
	LayoutInflater inflater;
	Update update;

	ImportUtils import_utils;
	
	public AllFilesAdapter(Context ctx, ArrayList<TransferFolder> data, Update update){
		this.ctx = ctx;
		this.data = data;
		this.inflater = LayoutInflater.from(ctx);
		this.import_utils = new ImportUtils(ctx);
		this.update = update;
	}
	
	public static interface Update{
		public void Update();
	}
	
	@Override
	public int getGroupCount() {
		return data.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return data.get(groupPosition).maps.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return data.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		TransferFolder folder = data.get(groupPosition);
		return folder.maps.get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		
		ViewHolder viewHolder;
		if(convertView == null){
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_filelist_first, null);
			viewHolder.tv_item = (TextView)convertView.findViewById(R.id.tv_file);
			viewHolder.cb_file = (CheckBox)convertView.findViewById(R.id.cb_file);
			// Listeners are attached once per inflated view. The position comes from the tag set
			// on each bind below, so recycled rows stay correct.
			viewHolder.tv_item.setOnClickListener(this);
			viewHolder.cb_file.setOnClickListener(this);
			convertView.setTag(viewHolder);
		}
		else{
			viewHolder = (ViewHolder)convertView.getTag();
		}		
		TransferFolder f = (TransferFolder) getGroup(groupPosition);
		viewHolder.tv_item.setText(f.name);
		viewHolder.cb_file.setChecked(f.checked_for_display);
		// A group tag holds just the group index, such as "2"; the absence of '#' is how onClick
		// tells it from a child tag.
		String ptag = "" + groupPosition;
		viewHolder.tv_item.setTag(ptag);
		viewHolder.cb_file.setTag(ptag);
		
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {

		ViewHolder viewHolder;
		if(convertView == null){
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_filelist_second, null);
			viewHolder.tv_item = (TextView)convertView.findViewById(R.id.tv_file);
			viewHolder.cb_file = (CheckBox)convertView.findViewById(R.id.cb_file);
			viewHolder.tv_item.setOnClickListener(this);
			viewHolder.cb_file.setOnClickListener(this);
			convertView.setTag(viewHolder);
		}
		else{
			viewHolder = (ViewHolder)convertView.getTag();
		}
		TransferMap m = (TransferMap)getChild(groupPosition, childPosition);
		viewHolder.tv_item.setText(m.title);
		viewHolder.cb_file.setChecked(m.checked);
		// A child tag joins both indices with '#', so the second map of the first folder is tagged
		// "0#1".
		String ptag = groupPosition + "#" + childPosition;
		viewHolder.tv_item.setTag(ptag);
		viewHolder.cb_file.setTag(ptag);
				
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Children are not selectable as list items; taps reach onClick through the label and
		// checkbox listeners instead.
		return false;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.tv_file:
		case R.id.cb_file:
			// tag is "group" for folders, "group#child" for maps
			String tag = (String)v.getTag();
			// A tag of "0#1" splits into group 0 and child 1 and takes the child path; "2" parses
			// straight to group 2.
			if(!tag.contains("#")){
				int group_position = Integer.parseInt(tag);
				updateStatusFromFolderClick(group_position);
			}
			else{
				String[] arr = tag.split("#");
				int group_position = Integer.parseInt(arr[0]);
				int child_position = Integer.parseInt(arr[1]);
				updateStatusFromChildClick(group_position, child_position);
			}
			// Rebinding sets each checkbox from the model, which overrides the toggle the CheckBox
			// applied to itself on click.
			this.notifyDataSetChanged();
			break;
		default:			
			break;
		}
	}
	
	private void updateStatusFromChildClick(int group_position, int child_position){
		
		TransferFolder folder = data.get(group_position);
		ArrayList<TransferMap> maps = folder.maps;
		// Toggles one map and then recomputes both folder flags. For a folder of three maps with
		// two checked, checking the third makes checked_for_display true.
		maps.get(child_position).checked = !maps.get(child_position).checked;
		folder.checked = import_utils.hasSelectedMember(folder);
		folder.checked_for_display = sameStatus(folder, true);
	}
	
	/**
	 * Returns true when every map's flag equals checked, and also for a folder with no maps.
	 */
	private boolean sameStatus(TransferFolder folder, boolean checked){
		ArrayList<TransferMap> maps = folder.maps;
		boolean r = true;
		for(TransferMap m:maps){
			if(m.checked != checked){
				r = false;
			}
		}
		return r;
	}
	
	private void updateStatusFromFolderClick(int group_position){
		
		TransferFolder folder = data.get(group_position);
		// A folder click flips the displayed state and forces checked and every map to match it.
		// Tapping a partly selected folder, whose display flag is false, therefore selects all of
		// its maps.
		folder.checked_for_display = !folder.checked_for_display;
		folder.checked = folder.checked_for_display;
		ArrayList<TransferMap> maps = data.get(group_position).maps;
		for(TransferMap m:maps){
			m.checked = folder.checked;
		}
	}

	private static class ViewHolder{
		TextView tv_item;
		CheckBox cb_file;
	}
}
