/*
 * The home-screen widget that shows the promoted image and title the WidgetWorker fetches, in the
 * normal size (type 2). Placing one starts the daily fetch and lays each widget out for its size
 * (from what is stored, or with a fresh fetch); resizing lays it out again; removing the last one
 * stops the fetch. A tap comes back as ACTION_CLICK: the widget is noted for the game
 * (WidgetUtils.getClickWidgetInfo) and the game is opened.
 */
package com.privotix.widget.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.privotix.widget.WidgetUtils;
import com.privotix.widget.WidgetWorker;

public class PromoteAppWidget extends AppWidgetProvider {
    public static final String ACTION_CLICK = WidgetWorker.ACTION_CLICK;

    /** WidgetWorker's widget type: 1 small, 2 normal, 3 large. */
    protected int getWidgetType() {
        return WidgetUtils.NORMAL;
    }

    /** The size code the game knows the widget by, as in WidgetUtils.getWidgetExist. */
    protected String getSizeCode() {
        return "24";
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        WidgetWorker.enqueueWork(context);
        for (int appWidgetId : appWidgetIds) {
            WidgetWorker.updateLayout(context, appWidgetManager, appWidgetId, getWidgetType());
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        WidgetWorker.updateLayout(context, appWidgetManager, appWidgetId, getWidgetType());
    }

    @Override
    public void onDisabled(Context context) {
        if (WidgetUtils.getWidgetExist(context).isEmpty()) {
            WidgetWorker.cancelWork(context);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        if (ACTION_CLICK.equals(intent.getAction())) {
            WidgetUtils.setClickWidgetInfo("1," + getSizeCode());
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (launch != null) {
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(launch);
            }
        }
    }
}
