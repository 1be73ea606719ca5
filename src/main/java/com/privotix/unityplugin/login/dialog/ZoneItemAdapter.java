/*
 * Backs a grid RecyclerView of the zones in one group, showing each zone's id and name. Zones that
 * are not selectable are dimmed and disabled, and clicks on selectable zones go to an
 * OnZoneClickListener. The selection is held as a group id plus a zone id, kept apart from the
 * group on display, so browsing other groups keeps the selection and highlights it only when its
 * own group is shown. SpacingDecoration supplies the gaps between grid cells.
 */
package com.privotix.unityplugin.login.dialog;

import android.graphics.Rect;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.privotix.unityplugin.Utile;
import com.privotix.unityplugin.login.ScreenUtil;
import com.privotix.unityplugin.login.data.ZoneData;
import com.privotix.unityplugin.unitylauncher.R;

import java.util.Collections;
import java.util.List;

/**
 * 区列表。
 */
public class ZoneItemAdapter extends RecyclerView.Adapter<ZoneItemAdapter.ZoneViewHolder> {

    private static final String TAG = "ZoneItemAdapter";
    private static final int DESIGN_ITEM_HEIGHT = 56;
    /**
     * Alpha for zones that cannot be chosen; selectable zones are drawn at full opacity.
     */
    private static final float ALPHA_DISABLED = 0.45f;

    public interface OnZoneClickListener {
        void onZoneClick(ZoneData.Zone zone);
    }

    private final LayoutInflater inflater;
    private final OnZoneClickListener clickListener;
    private final int itemHeight;
    private List<ZoneData.Zone> zones = Collections.emptyList();

    /** 当前显示的区列表所属的分组 id。 */
    private int displayGroupId;
    /** 被选中区 (highlight 比较对象)。 */
    private int selectedGroupId;
    /**
     * Compared together with selectedGroupId, so the same zone id under another group does not
     * light up. For example, with selection (2, 5) and group 3 on display, zone 5 of group 3 stays
     * unactivated.
     */
    private int selectedZoneId;

    public ZoneItemAdapter(LayoutInflater inflater,
                           int selectedGroupId,
                           int selectedZoneId,
                           OnZoneClickListener clickListener) {
        this.inflater = inflater;
        this.selectedGroupId = selectedGroupId;
        this.selectedZoneId = selectedZoneId;
        this.clickListener = clickListener;
        this.itemHeight = ScreenUtil.getVerticalSize(DESIGN_ITEM_HEIGHT);
    }

    /**
     * Replaces the displayed list and records which group it belongs to; bind compares this group
     * id with the selection.
     */
    public void setZones(int forGroupId, List<ZoneData.Zone> zones) {
        this.displayGroupId = forGroupId;
        this.zones = (zones == null) ? Collections.<ZoneData.Zone>emptyList() : zones;
        notifyDataSetChanged();
    }

    /**
     * An unchanged selection returns early so that every item is not rebound.
     */
    public void setSelection(int selectedGroupId, int selectedZoneId) {
        if (this.selectedGroupId == selectedGroupId && this.selectedZoneId == selectedZoneId) {
            return;
        }
        this.selectedGroupId = selectedGroupId;
        this.selectedZoneId = selectedZoneId;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return zones.size();
    }

    @Override
    public ZoneViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.moba_popup_zoneselect_zone_item, parent, false);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Row height is forced to the scaled design height whether or not the inflated layout
        // supplied params.
        if (params == null) {
            params = new RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT, itemHeight);
            view.setLayoutParams(params);
        }
        else {
            params.height = itemHeight;
        }
        return new ZoneViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ZoneViewHolder holder, int position) {
        holder.bind(zones.get(position));
    }

    /** 按列把 spacing 分配到相邻项之间，首列左侧与末列右侧不留间距。 */
    public static class SpacingDecoration extends RecyclerView.ItemDecoration {
        private final int spacing;
        private final int spanCount;

        public SpacingDecoration(int spacingPx, int spanCount) {
            this.spacing = spacingPx;
            this.spanCount = spanCount;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view);
            // A view with no adapter position, as during removal, gets no offsets.
            if (position == RecyclerView.NO_POSITION) return;

            // 左右：按列均分
            int column = position % spanCount;
            // Inner columns get half the spacing on each side, so two neighbors add up to the full
            // gap. With spacing 20 and spanCount 3, position 4 is column 1 and gets left 10, right
            // 10, top 20, while position 0 gets left 0, right 10, top 0. Integer division drops
            // one pixel when spacing is odd.
            outRect.left  = column == 0 ? 0 : spacing / 2;
            outRect.right = column == spanCount - 1 ? 0 : spacing / 2;
            // 上：首行不留顶部
            outRect.top = (position < spanCount) ? 0 : spacing;
        }
    }

    class ZoneViewHolder extends RecyclerView.ViewHolder {
        private final TextView tvId;
        private final TextView tvName;

        ZoneViewHolder(View itemView) {
            super(itemView);
            tvId = (TextView) itemView.findViewById(R.id.tvZoneId);
            tvName = (TextView) itemView.findViewById(R.id.tvZoneName);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time and checked against the current list,
                    // because setZones may have replaced or shortened it since binding.
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION
                            || position >= zones.size()) {
                        return;
                    }
                    ZoneData.Zone zone = zones.get(position);
                    // Non-selectable zones are dropped here as well as being disabled in bind, so
                    // the listener only ever receives selectable zones.
                    if (!zone.isSelectable()) {
                        if (Utile.isDebug()) {
                            Log.d(TAG, "onZoneClick, zone not selectable, id:" + zone.id);
                        }
                        return;
                    }
                    if (clickListener != null) {
                        clickListener.onZoneClick(zone);
                    }
                }
            });
        }

        void bind(ZoneData.Zone zone) {
            if (tvId != null) {
                tvId.setText(String.valueOf(zone.id));
            }
            if (tvName != null) {
                tvName.setText(zone.name);
            }
            // A highlight needs both the displayed group and the zone id to match the stored
            // selection.
            boolean selected = (displayGroupId == selectedGroupId && zone.id == selectedZoneId);
            itemView.setActivated(selected);
            boolean selectable = zone.isSelectable();
            itemView.setEnabled(selectable);
            itemView.setAlpha(selectable ? 1.f : ALPHA_DISABLED);
        }
    }
}
