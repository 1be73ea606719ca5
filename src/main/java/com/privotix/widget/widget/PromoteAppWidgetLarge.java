/*
 * The promote widget in the large size (type 3).
 */
package com.privotix.widget.widget;

import com.privotix.widget.WidgetUtils;

public class PromoteAppWidgetLarge extends PromoteAppWidget {
    @Override
    protected int getWidgetType() {
        return WidgetUtils.LARGE;
    }

    @Override
    protected String getSizeCode() {
        return "44";
    }
}
