/*
 * Feeds a list of zone group names, one row per group, and marks the row at selectedIndex as
 * activated so the layout can style it. Rows are sized from a design height scaled by ScreenUtil,
 * and a null group list is treated as empty.
 */
package com.privotix.unityplugin.login.dialog;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.privotix.unityplugin.login.ScreenUtil;
import com.privotix.unityplugin.login.data.ZoneData;
import com.privotix.unityplugin.unitylauncher.R;

import java.util.Collections;
import java.util.List;

/**
 * 分组列表。
 */
public class ZoneGroupAdapter extends BaseAdapter {

    /**
     * Row height in design units, converted once in the constructor and applied to every newly
     * inflated row.
     */
    private static final int DESIGN_ITEM_HEIGHT = 52;

    private final LayoutInflater inflater;
    private final int itemHeight;
    private List<ZoneData.ZoneGroup> groups;
    private int selectedIndex = 0;

    public ZoneGroupAdapter(LayoutInflater inflater, List<ZoneData.ZoneGroup> groups) {
        this.inflater = inflater;
        this.groups = (groups == null) ? Collections.<ZoneData.ZoneGroup>emptyList() : groups;
        this.itemHeight = ScreenUtil.getVerticalSize(DESIGN_ITEM_HEIGHT);
    }

    public void setGroups(List<ZoneData.ZoneGroup> groups) {
        this.groups = (groups == null) ? Collections.<ZoneData.ZoneGroup>emptyList() : groups;
        // Selection returns to the first row whenever the list is replaced, even if the new list
        // is empty.
        this.selectedIndex = 0;
        notifyDataSetChanged();
    }

    public void setSelectedIndex(int index) {
        // Skipping an unchanged index avoids redrawing every visible row.
        if (selectedIndex == index) {
            return;
        }
        selectedIndex = index;
        notifyDataSetChanged();
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    @Override
    public int getCount() {
        return groups.size();
    }

    @Override
    public ZoneData.ZoneGroup getItem(int position) {
        return groups.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.moba_popup_zoneselect_group_item, parent, false);
            ViewGroup.LayoutParams params = convertView.getLayoutParams();
            // Height is set only when a row is first inflated; recycled rows already carry it.
            if (params == null) {
                params = new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT, itemHeight);
                convertView.setLayoutParams(params);
            }
            else {
                params.height = itemHeight;
            }
        }

        TextView tvGroupName = (TextView) convertView.findViewById(R.id.tvGroupName);
        if (tvGroupName != null) {
            tvGroupName.setText(getItem(position).name);
        }

        // Runs for recycled rows too, so a reused row that was selected before loses its activated
        // state.
        convertView.setActivated(position == selectedIndex);
        return convertView;
    }
}
