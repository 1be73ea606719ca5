/*
 * The promote widget in the small size (type 1).
 */
package com.privotix.widget.widget;

import com.privotix.widget.WidgetUtils;

public class PromoteAppWidgetSmall extends PromoteAppWidget {
    @Override
    protected int getWidgetType() {
        return WidgetUtils.SMALL;
    }

    @Override
    protected String getSizeCode() {
        return "22";
    }
}
