/*
 * One record of the widget config: {"data": {"size": ..., "background": ..., "title_1": ...}}.
 */
package com.privotix.widget.data;

public class Record {
    private RecordData data;

    public RecordData getData() {
        return data;
    }
}
