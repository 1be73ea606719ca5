/*
 * The content of one widget size: size is "2*2", "2*4" or "4*4", background the image's URL,
 * title_1 the text shown under it.
 */
package com.privotix.widget.data;

public class RecordData {
    private String size;
    private String background;
    private String title_1;

    public String getSize() {
        return size;
    }

    public String getBackground() {
        return background;
    }

    public String getTitle_1() {
        return title_1;
    }
}
