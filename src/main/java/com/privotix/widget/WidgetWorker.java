/*
 * Fetches a remote promotional config over HTTP and pushes an image and a line of text into every
 * placed instance of three app widget providers. WorkManager runs doWork on a daily period; it
 * posts a request whose asynchronous callback parses the JSON with Gson and passes the records to
 * updateWidgets. Per-size data is saved to SharedPreferences and mirrored in two static arrays
 * indexed in the order of widgetSizes. Later layout changes that reach updateLayout can therefore
 * redraw a widget without the network. When the current layout has no stored image URL,
 * updateLayout restarts the periodic work so that a fetch is scheduled.
 */
package com.privotix.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.work.Configuration;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.AppWidgetTarget;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.privotix.widget.data.Record;
import com.privotix.widget.data.RecordData;
import com.privotix.widget.data.WidgetConfig;
import com.privotix.widget.widget.PromoteAppWidget;
import com.privotix.widget.widget.PromoteAppWidgetLarge;
import com.privotix.widget.widget.PromoteAppWidgetSmall;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Each worker instance only starts the fetch. All widget data and scheduling state live in static
 * fields, so the static helpers reached from the worker callback and from outside callers share
 * one cache.
 */
public class WidgetWorker extends Worker {

    private static final String TAG = "WidgetWorker";
    /** The action of a widget's tap, which the widget providers receive. */
    public static final String ACTION_CLICK = "com.mobile.legends.widget.ACTION_CLICK";
    /**
     * Becomes true once WorkManager is known to be usable and is never reset or rechecked
     * afterwards. While it stays false, enqueueWork and cancelWork do nothing.
     */
    private static boolean b_isWorkerInit = false;

    public WidgetWorker(
            @NonNull Context context,
            @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Returns success as soon as the request is enqueued. Parsing and widget updates happen later
     * on OkHttp's callback thread, so the outcome of the fetch never changes this Result.
     */
    @NonNull
    public Result doWork() {
        updateRemoteConfig(getApplicationContext());
        // Indicate whether the work finished successfully with the Result
        return Result.success();
    }

    private void updateRemoteConfig(final Context context) {
        OkHttpClient client = new OkHttpClient();

        // The POST body lists only the "data" field, which is the part of the response that the
        // parsing below reads.
        MediaType jsonMediaType = MediaType.get("application/json; charset=utf-8;");
        String jsonString = "{\n" +
                "\"fields\": [\n" +
                "\"data\"\n" +
                "]\n" +
                "}";
        RequestBody requestBody = RequestBody.create(jsonString, jsonMediaType);

        // The URL comes from WidgetUtils, and the language id is sent in the X-Lang header with
        // every request.
        Request request = new Request.Builder()
                .url(WidgetUtils.getConfigURL())
                .post(requestBody)
                .addHeader("X-Lang", WidgetUtils.getLanguageId(context))
                .build();

        // Make the request and handle response asynchronously
        Call call = client.newCall(request);

        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // Handle failure
                e.printStackTrace();
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response)
                    throws IOException {
                // Only a successful response body is read, and it is read once into jsonResponse.
                // The string is then reused for both the debug log and the parse.
                if (response.isSuccessful()) {
                    // Handle successful response
                    if (response.body() != null) {
                        String jsonResponse = response.body().string();
                        if (WidgetUtils.isDebug()) {
                            Log.d(TAG, "Response: " + jsonResponse);
                        }

                        // Stays null when the JSON is malformed. The check below treats that like
                        // a missing config, which leaves the stored widget data untouched.
                        WidgetConfig widgetConfig = null;
                        try {
                            Gson gson = new Gson();
                            widgetConfig = gson.fromJson(jsonResponse, WidgetConfig.class);
                        } catch (JsonSyntaxException e) {
                            if (WidgetUtils.isDebug()) {
                                Log.d(TAG, "JsonSyntaxException： " + e);
                            }
                        }

                        //如果 WidgetConfig , Data , Records 任一為空
                        if (widgetConfig == null || widgetConfig.getData() == null ||
                                widgetConfig.getData().getRecords() == null) {
                            //如果解析失敗，則不更新廣告
                            Log.d(TAG, "widgetConfig is null");
                        } else if (!widgetConfig.getData().getRecords().isEmpty()) {
                            // An empty record list is ignored just like a failed parse, so the
                            // widgets keep showing their last content.
                            updateWidgets(context, widgetConfig.getData().getRecords());
                        }
                    }
                } else {
                    // Handle unsuccessful response
                    Log.d(TAG, "Request failed with code: " + response.code());
                    response.close();
                }
            }
        });
    }

    /**
     * Returns the data of the first record whose size string equals size and that has a background
     * URL. Records with null data or a null size are skipped, and null is returned when nothing
     * matches. For example, records sized only "2*2" give null for "4*4".
     */
    private static RecordData getRecordData(List<Record> records, String size) {
        // get Record Data by size
        for (Record record : records) {
            if (record.getData() != null && record.getData().getSize() != null &&
                    record.getData().getSize().equals(size) &&
                    record.getData().getBackground() != null) {
                return record.getData();
            }
        }
        return null;
    }

    /**
     * The index order is load-bearing: 0 is the small layout, 1 the normal one and 2 the large
     * one, matching getWidgetIndex and getWidgetType.
     */
    private static final String[] widgetSizes = {"2*2", "2*4", "4*4"};
    /**
     * In-memory cache parallel to widgetSizes. A null slot means not loaded yet, and getImageUrl
     * fills it from SharedPreferences on first use.
     */
    private static String[] imageUrls = new String[widgetSizes.length];
    /**
     * Text cache with the same indexing and lazy-loading rule as imageUrls, filled through
     * getContentText.
     */
    private static String[] textContents = new String[widgetSizes.length];

    /**
     * Sizes with no matching record keep their previous cache entry and stored preference, so a
     * config that covers only one size does not blank the others.
     */
    private static void setupWidgetData(Context context, List<Record> records) {
        // save widget data to SharedPreferences
        for (int i = 0; i < widgetSizes.length; i++) {
            RecordData recordData = getRecordData(records, widgetSizes[i]);
            if (recordData != null) {
                imageUrls[i] = recordData.getBackground();
                textContents[i] = recordData.getTitle_1();
                if (WidgetUtils.isDebug()) {
                    Log.d(TAG, "setImageUrl, widget_image_url_" + widgetSizes[i] + ", " + recordData.getBackground());
                    Log.d(TAG, "setText, widget_text_content_" + widgetSizes[i] + ", " + recordData.getTitle_1());
                }
                WidgetUtils.SetSharedPreferences(context, "widget_image_url_"+widgetSizes[i] , recordData.getBackground(), true);
                WidgetUtils.SetSharedPreferences(context, "widget_text_content_"+widgetSizes[i], recordData.getTitle_1(), true);
            }
        }
    }

    /**
     * Any layout that is neither large nor small, including the normal layout, maps to "2*4". This
     * must stay consistent with getWidgetIndex so that preference keys and array slots agree.
     */
    private static String getWidgetType(int layoutId) {
        if (layoutId == R.layout.promote_app_widget_large) {
            return widgetSizes[2];
        } else if (layoutId == R.layout.promote_app_widget_small) {
            return widgetSizes[0];
        } else {
            return widgetSizes[1];
        }
    }

    /**
     * Uses the same large, small and fallback mapping as getWidgetType but returns the array slot
     * instead of the size string.
     */
    private static int getWidgetIndex(int layoutId) {
        if (layoutId == R.layout.promote_app_widget_large) {
            return 2; // "4*4" 索引
        } else if (layoutId == R.layout.promote_app_widget_small) {
            return 0; // "2*2" 索引
        } else {
            return 1; // "2*4" 索引
        }
    }

    /**
     * The empty-string default is cached too. After one miss the preferences are not read again
     * for that slot until setupWidgetData stores a real URL.
     */
    private static String getImageUrl(Context context, int layoutId) {
        int index = getWidgetIndex(layoutId);
        if (imageUrls[index] != null) {
            return imageUrls[index];
        }
        // 從 SharedPreferences 讀取並快取
        imageUrls[index] = WidgetUtils.GetSharedPreferences(context, "widget_image_url_" + getWidgetType(layoutId), "");
        return imageUrls[index];
    }

    /**
     * Same caching rule as getImageUrl, so a missing title is cached as an empty string and shown
     * as empty text.
     */
    private static String getContentText(Context context, int layoutId) {
        int index = getWidgetIndex(layoutId);
        if (textContents[index] != null) {
            return textContents[index];
        }
        // 從 SharedPreferences 讀取並快取
        textContents[index] = WidgetUtils.GetSharedPreferences(context, "widget_text_content_" + getWidgetType(layoutId), "");
        return textContents[index];
    }

    /**
     * Data is stored before any widget is redrawn, because getImageUrl and getContentText read the
     * arrays that setupWidgetData fills.
     */
    private static void updateWidgets(Context context, List<Record> records) {
        if (records == null) {
            return;
        }

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        //BaseWidget
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, PromoteAppWidget.class));

        //save widget data to SharedPreferences
        setupWidgetData(context, records);

        for (int appWidgetId : appWidgetIds) {
            // The 2 here, and the 3 and 1 in the loops below, are fallback widget types used only
            // when the host reports no size. The actual layout can differ from the provider: a
            // base widget resized to 180 wide gets the small layout and the "2*2" data.
            int targetLayoutId = GetWidgetLayout(context, appWidgetManager, appWidgetId, 2);
            String imageUrl = getImageUrl(context, targetLayoutId);
            String text = getContentText(context, targetLayoutId);
            updateWidget(context, imageUrl, text, appWidgetId, targetLayoutId, 2);
        }

        //Large
        appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, PromoteAppWidgetLarge.class));
        for (int appWidgetId : appWidgetIds) {
            int targetLayoutId = GetWidgetLayout(context, appWidgetManager, appWidgetId, 3);
            String imageUrl = getImageUrl(context, targetLayoutId);
            String text = getContentText(context, targetLayoutId);
            updateWidget(context, imageUrl, text, appWidgetId, targetLayoutId, 3);
        }
        //Small
        appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, PromoteAppWidgetSmall.class));
        for (int appWidgetId : appWidgetIds) {
            int targetLayoutId = GetWidgetLayout(context, appWidgetManager, appWidgetId, 1);
            String imageUrl = getImageUrl(context, targetLayoutId);
            String text = getContentText(context, targetLayoutId);
            updateWidget(context, imageUrl, text, appWidgetId, targetLayoutId, 1);
        }
    }

    /**
     * Without an image URL nothing is updated, not even the text or the click handler.
     */
    private static void updateWidget(Context context, String imageUrl, String text, int appWidgetId, int targetLayoutId, int widgetType) {
        if(imageUrl == null || imageUrl.isEmpty()) {
            return;
        }

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        RemoteViews smallRemoteViews = new RemoteViews(context.getPackageName(), targetLayoutId);

        // Takes the width that ImageUtils computes from the widget memory budget, then caps it at
        // IMAGE_SIZE. For example, a computed width of 900 ends at 512, while 300 stays 300.
        int maxPossibleSize = ImageUtils.getMaxPossibleImageSize(1.0, ImageUtils.getMaxWidgetMemoryAllowedSizeInBytes(context), 1).getWidth();
        //圖片尺寸上限為 512*512
        maxPossibleSize = Math.min(maxPossibleSize, IMAGE_SIZE);

        // Glide loads the bitmap asynchronously and pushes it into image_test of these RemoteViews
        // when it is ready. The updateAppWidget call below applies the text and click handler
        // right away, without waiting for the image.
        AppWidgetTarget awtarget = new AppWidgetTarget(context, R.id.image_test, smallRemoteViews, appWidgetId);

        Glide.with(context)
                .asBitmap()
                .load(imageUrl)
                .override(maxPossibleSize, maxPossibleSize)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(awtarget);

        // 創建 PendingIntent
        Intent intent = new Intent();
        // Routes the tap broadcast to the provider matching widgetType. Any value other than 1 or
        // 3 goes to the base provider.
        if (widgetType == 1) {
            intent.setClass(context, PromoteAppWidgetSmall.class);
        } else if (widgetType == 3) {
            intent.setClass(context, PromoteAppWidgetLarge.class);
        } else {
            intent.setClass(context, PromoteAppWidget.class);
        }
        // 添加自定义Action
        intent.setAction(ACTION_CLICK);

        // 适应Android 12的FLAG_IMMUTABLE和FLAG_MUTABLE要求
        PendingIntent pendingIntent;
        // Android 12 requires an explicit mutability flag; below that, the intent is immutable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Request code 0 is shared, so widgets of the same provider class share one
            // PendingIntent. Different provider classes get distinct ones because the component
            // differs.
            pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE);
        } else {
            pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        }

        // 设置点击事件
        smallRemoteViews.setOnClickPendingIntent(R.id.image_test, pendingIntent);

        smallRemoteViews.setTextViewText(R.id.appwidget_text, text);
        appWidgetManager.updateAppWidget(appWidgetId, smallRemoteViews);
    }

    /**
     * Upper bound in pixels for each side of the loaded bitmap.
     */
    private static final int IMAGE_SIZE = 512;

    /**
     * Reads the host-reported minimum size of the widget. A missing option reads as 0, and then
     * the provider's widgetType decides the layout.
     */
    private static int GetWidgetLayout(Context context, AppWidgetManager appWidgetManager, int appWidgetId, int widgetType) {
        Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);

        int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

        int targetLayoutId = R.layout.promote_app_widget_normal;

        // Both sizes must be nonzero for the size rules to apply, so a host that reports only one
        // of them still gets the widgetType fallback.
        if(minWidth != 0 && minHeight != 0 ){
            // Decide which layout to use based on widget size
            if (minWidth <= 200 || minHeight <= 100) {
                // The small check comes first. For example, 180×300 is small, 250×250 is large,
                // and 250×150 falls through to normal.
                targetLayoutId = R.layout.promote_app_widget_small;
            } else if (minWidth > 200 && minHeight > 200) {
                targetLayoutId = R.layout.promote_app_widget_large;
            } else {
                targetLayoutId = R.layout.promote_app_widget_normal;
            }
        } else {
            if (widgetType == 1) {
                targetLayoutId = R.layout.promote_app_widget_small;
            } else if (widgetType == 3) {
                targetLayoutId = R.layout.promote_app_widget_large;
            } else {
                targetLayoutId = R.layout.promote_app_widget_normal;
            }
        }

        if (WidgetUtils.isDebug()) {
            Log.d(TAG, "GetWidgetLayout layoutId: " + targetLayoutId + ", appWidgetId: " + appWidgetId + ", minWidth: " + minWidth + ", minHeight: " + minHeight);
        }
        return targetLayoutId;
    }

    /**
     * Only the most recent widget and layout are remembered. A repeated call for the same pair is
     * skipped, but alternating between two widgets redraws each of them every time.
     */
    private static int lastLayoutId = 0;
    private static int lastWidgetId = 0;

    /**
     * Redraws one widget from cached data for its current size, or restarts the fetch when the
     * chosen layout has no image URL yet. The pair is recorded before the outcome is known, so a
     * second identical call does nothing even while the fetch is still pending.
     */
    public static void updateLayout(Context context, AppWidgetManager appWidgetManager, int appWidgetId, int widgetType) {

        int targetLayoutId = GetWidgetLayout(context, appWidgetManager, appWidgetId, widgetType);

        if (WidgetUtils.isDebug()) {
            Log.d(TAG, "updateLayout targetLayoutId: " + targetLayoutId + ", appWidgetId: " + appWidgetId);
        }

        if (targetLayoutId == lastLayoutId && appWidgetId == lastWidgetId) {
            return;
        }
        lastWidgetId = appWidgetId;
        lastLayoutId = targetLayoutId;

        // Both values are read for the layout just chosen, so a resize from normal to large
        // switches to the "4*4" image and text.
        String imageUrl = getImageUrl(context, targetLayoutId);
        String contentText = getContentText(context, targetLayoutId);

        // 當前Layout之Url與Lbl為空（沒資料可以update），則callAPI update；
        if (!TextUtils.isEmpty(imageUrl)) {
            // 用現有資料更新 widget；
            updateWidget(context, imageUrl, contentText, appWidgetId, targetLayoutId, widgetType);
        } else {
            //callAPI update（Only Layout Change）；
            restartWork(context);
        }

        // 避免多個小工具時更換 id時重複觸發；
        // (只在更換layout時才call；每次只會call一次update小工具（當前layout））；
    }

    /**
     * Cancelling first is needed because enqueueWork uses KEEP, which would otherwise leave an
     * already scheduled request untouched. With the cancel, the replacement request is scheduled
     * from now.
     */
    public static void restartWork(Context ctx) {
        cancelWork(ctx);
        enqueueWork(ctx);
    }
    public static void enqueueWork(Context ctx) {
        // The flag set by tryInitWorker decides whether scheduling is attempted at all.
        WidgetWorker.tryInitWorker(ctx);

        if (b_isWorkerInit) {
            //Creates a PeriodicWorkRequest that can be used to update the widget periodically.
            PeriodicWorkRequest updateWork =
                    new PeriodicWorkRequest.Builder(WidgetWorker.class, 24 * 60, TimeUnit.MINUTES)
                            .build();

            // 24 * 60 minutes gives a one-day period. The unique name together with KEEP means
            // repeated calls keep the existing schedule instead of stacking requests.
            WorkManager.getInstance(ctx)
                    .enqueueUniquePeriodicWork("WidgetUpdateWork", ExistingPeriodicWorkPolicy.KEEP, updateWork);
        }
    }

    public static void cancelWork(Context ctx) {
        WidgetWorker.tryInitWorker(ctx);

        if (b_isWorkerInit) {
            // Uses the same unique name as enqueueWork, so only that periodic request is
            // cancelled.
            WorkManager.getInstance(ctx).cancelUniqueWork("WidgetUpdateWork");
        }
    }

    public static void tryInitWorker(Context ctx) {
        if (b_isWorkerInit) {
            return;
        }

        // WorkManager.getInstance throws IllegalStateException when WorkManager has not been
        // initialized, which sends control to the explicit initialization below.
        try {
            // 先確認 WorkManager 是否已初始化
            WorkManager.getInstance(ctx);
            b_isWorkerInit = true;
        } catch (IllegalStateException e) {
            b_isWorkerInit = false;
        }

        if (!b_isWorkerInit) {
            try {
                // Initializes WorkManager with INFO logging. Any Throwable here, including an
                // initialization that already happened on another path, is swallowed and leaves
                // the flag false, so scheduling is skipped until a later call succeeds.
                WorkManager.initialize(
                        ctx,
                        new Configuration.Builder().setMinimumLoggingLevel(android.util.Log.INFO).build());
                b_isWorkerInit = true;
            } catch (Throwable t) {
                if (WidgetUtils.isDebug()) {
                    android.util.Log.w(TAG, "WorkManager 未初始化", t);
                }
            }
        }
    }
}
