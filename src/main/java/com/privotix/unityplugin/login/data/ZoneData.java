/*
 * Parses the login zone-selection JSON into a list of groups, each holding its zones, plus the
 * last cached selection and an optional skip-tutorial toggle. parseFromString is the entry point.
 * Missing keys fall back to 0, an empty string or an empty list, and array entries that are not
 * objects are skipped. findSelectedGroupIndex uses the cached ids to pick the group shown first.
 * Zone.isSelectable tells which servers may be picked.
 */
package com.privotix.unityplugin.login.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 大区/服务器数据。
 *
 * JSON 结构示例：
 * {
 *   "sel": {"g_id": 1, "i": 3},
 *   "skip": {"t": "跳过新手教程", "v": 0},
 *   "g": [{"g_id": 1, "n": "电信一区", "z": [{"i":1, "n":"希望之城", "s":0}, ...]}, ...]
 * }
 */
public class ZoneData {

    /**
     * Never null, because the constructor replaces null with an empty list, so isEmpty and
     * findSelectedGroupIndex iterate without checks. The list passed in is stored by reference.
     */
    private final List<ZoneGroup> groups;
    /** 上次选中的大区 g_id，0 表示无缓存。 */
    private final int selectedGroupId;
    /** 上次选中的服务器 i，0 表示无缓存。 */
    private final int selectedZoneId;
    /** 顶部"跳过新手教程"开关文案；null 或空表示不需要显示。 */
    private final String skipTutorialLabel;
    /** 跳过新手教程开关当前选中状态。 */
    private final boolean skipTutorialChecked;

    public ZoneData(List<ZoneGroup> groups, int selectedGroupId, int selectedZoneId,
                    String skipTutorialLabel, boolean skipTutorialChecked) {
        this.groups = groups == null ? Collections.<ZoneGroup>emptyList() : groups;
        this.selectedGroupId = selectedGroupId;
        this.selectedZoneId = selectedZoneId;
        this.skipTutorialLabel = skipTutorialLabel;
        this.skipTutorialChecked = skipTutorialChecked;
    }

    public List<ZoneGroup> getGroups() {
        return groups;
    }

    public int getSelectedGroupId() {
        return selectedGroupId;
    }

    public int getSelectedZoneId() {
        return selectedZoneId;
    }

    /**
     * True only for a non-null, non-empty label. The checked state is kept even when the label is
     * absent, so callers should test this before using isSkipTutorialChecked.
     */
    public boolean hasSkipTutorial() {
        return skipTutorialLabel != null && skipTutorialLabel.length() > 0;
    }

    public String getSkipTutorialLabel() {
        return skipTutorialLabel;
    }

    public boolean isSkipTutorialChecked() {
        return skipTutorialChecked;
    }

    public boolean isEmpty() {
        return groups.isEmpty();
    }

    /**
     * 根据 selectedGroupId / selectedZoneId 返回应初始选中的大区 index。
     * 没有缓存或匹配失败时返回 0。
     */
    public int findSelectedGroupIndex() {
        // A group id match wins over a zone match. Example: groups with ids 5 and 7,
        // selectedGroupId 9, and selectedZoneId 3 inside the group with id 7. The first loop finds
        // nothing and the second returns 1.
        if (selectedGroupId != 0) {
            for (int i = 0; i < groups.size(); i++) {
                if (groups.get(i).id == selectedGroupId) {
                    return i;
                }
            }
        }
        // Fallback when the group id is 0 or not found. It returns the index of the first group
        // that holds a zone with that id, so a zone id duplicated across groups resolves to the
        // earlier group.
        if (selectedZoneId != 0) {
            for (int i = 0; i < groups.size(); i++) {
                List<Zone> zs = groups.get(i).zones;
                for (int j = 0; j < zs.size(); j++) {
                    if (zs.get(j).id == selectedZoneId) {
                        return i;
                    }
                }
            }
        }
        // Also returned for an empty group list, so callers must check isEmpty before using the
        // result as an index.
        return 0;
    }

    /**
     * Throws only when the text is not a JSON object. Missing or wrongly typed fields fall back to
     * defaults instead of failing.
     */
    public static ZoneData parseFromString(String json) throws JSONException {
        JSONObject root = new JSONObject(json);

        int selGroupId = 0;
        int selZoneId = 0;
        JSONObject sel = root.optJSONObject("sel");
        if (sel != null) {
            selGroupId = sel.optInt("g_id", 0);
            selZoneId = sel.optInt("i", 0);
        }

        String skipLabel = null;
        boolean skipChecked = false;
        JSONObject skip = root.optJSONObject("skip");
        if (skip != null) {
            // The null fallback keeps the label null when "t" is missing, which hasSkipTutorial
            // treats as hidden.
            skipLabel = skip.optString("t", null);
            // Only the value 1 counts as checked; 0, any other number or a missing "v" all give
            // false.
            skipChecked = skip.optInt("v", 0) == 1;
        }

        JSONArray gsArr = root.optJSONArray("g");
        // Without a "g" array, the selection and toggle still come through, paired with an empty
        // group list.
        if (gsArr == null) {
            return new ZoneData(null, selGroupId, selZoneId, skipLabel, skipChecked);
        }
        List<ZoneGroup> groups = new ArrayList<>(gsArr.length());
        for (int i = 0; i < gsArr.length(); i++) {
            JSONObject gObj = gsArr.optJSONObject(i);
            // Non-object entries are dropped, so a group's index can differ from its position in
            // the JSON array.
            if (gObj == null) continue;
            JSONArray zArr = gObj.optJSONArray("z");
            List<Zone> zones;
            if (zArr == null) {
                zones = Collections.emptyList();
            } else {
                zones = new ArrayList<>(zArr.length());
                for (int j = 0; j < zArr.length(); j++) {
                    JSONObject zObj = zArr.optJSONObject(j);
                    if (zObj == null) continue;
                    // A zone with missing fields becomes id 0, an empty name and STATUS_NORMAL,
                    // which makes it selectable.
                    zones.add(new Zone(
                            zObj.optInt("i", 0),
                            zObj.optString("n", ""),
                            zObj.optInt("s", Zone.STATUS_NORMAL)));
                }
            }
            groups.add(new ZoneGroup(gObj.optInt("g_id", 0),
                    gObj.optString("n", ""), zones));
        }
        return new ZoneData(groups, selGroupId, selZoneId, skipLabel, skipChecked);
    }

    public static class ZoneGroup {
        public final int id;
        public final String name;
        public final List<Zone> zones;

        public ZoneGroup(int id, String name, List<Zone> zones) {
            this.id = id;
            this.name = name == null ? "" : name;
            this.zones = zones == null ? Collections.<Zone>emptyList() : zones;
        }
    }

    public static class Zone {
        /** 正常可选 */
        public static final int STATUS_NORMAL = 0;
        /** 人满，可选 */
        public static final int STATUS_FULL = 1;
        /** 维护中，不可选 */
        public static final int STATUS_MAINTAIN = 2;

        public final int id;
        public final String name;
        public final int status;

        public Zone(int id, String name, int status) {
            this.id = id;
            this.name = name == null ? "" : name;
            this.status = status;
        }

        /**
         * Only maintenance blocks selection. STATUS_FULL and any unrecognised status value count
         * as selectable.
         */
        public boolean isSelectable() {
            return status != STATUS_MAINTAIN;
        }
    }
}
