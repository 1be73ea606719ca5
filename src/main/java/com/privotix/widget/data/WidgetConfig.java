/*
 * The widget config server's answer, read with Gson: {"data": {"records": [{"data": {...}}]}}.
 */
package com.privotix.widget.data;

import java.util.List;

public class WidgetConfig {
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private List<Record> records;

        public List<Record> getRecords() {
            return records;
        }
    }
}
