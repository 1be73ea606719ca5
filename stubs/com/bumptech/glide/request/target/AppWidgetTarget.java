/*
 * Stand-in for Glide's AppWidgetTarget (an AAR): puts a loaded bitmap into a view of the widgets'
 * RemoteViews and updates those widgets.
 */
package com.bumptech.glide.request.target;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

public class AppWidgetTarget {
    private final Context context;
    private final int viewId;
    private final RemoteViews remoteViews;
    private final int[] widgetIds;

    public AppWidgetTarget(Context context, int viewId, RemoteViews remoteViews, int... widgetIds) {
        this.context = context;
        this.viewId = viewId;
        this.remoteViews = remoteViews;
        this.widgetIds = widgetIds;
    }

    public void onResourceReady(Bitmap resource) {
        remoteViews.setImageViewBitmap(viewId, resource);
        AppWidgetManager.getInstance(context).updateAppWidget(widgetIds, remoteViews);
    }
}
