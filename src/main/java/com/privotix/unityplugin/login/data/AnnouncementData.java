/*
 * Holds announcement entries as parallel lists of titles and contents of equal length, parsed from
 * one marked-up string.
 */
package com.privotix.unityplugin.login.data;

import java.util.ArrayList;
import java.util.List;

public class AnnouncementData {

    private List<String> titles;
    private List<String> contents;

    public AnnouncementData(List<String> titles, List<String> contents) {
        this.titles = titles;
        this.contents = contents;
    }

    public List<String> getTitles() {
        return titles;
    }

    public List<String> getContents() {
        return contents;
    }

    /**
     * [p] separates entries, the first [t] in an entry splits its title from its content, and [n]
     * markers are removed from titled content. Example: "Notice[t]Hi[n]there[p]Plain" gives titles
     * ["Notice", ""] and contents ["Hithere", "Plain"]. An empty string gives one entry with empty
     * title and content.
     */
    public static AnnouncementData parseFromString(String msg) {
        String[] infos = msg.split("\\[p\\]");
        List<String> titles = new ArrayList<>();
        List<String> contents = new ArrayList<>();

        for (String s : infos) {
            // Untitled entries keep their text as it is: not trimmed and with any [n] left in.
            if (!s.contains("[t]")) {
                // 没有标题
                titles.add("");
                contents.add(s);
                continue;
            }

            String[] tc = s.split("\\[t\\]", 2);
            if (tc.length == 2) {
                titles.add(tc[0].trim());
                contents.add(tc[1].trim().replace("[n]", ""));
            } else if (tc.length == 1) {
                titles.add(tc[0].trim());
                contents.add("");
            }
        }

        return new AnnouncementData(titles, contents);
    }


}
