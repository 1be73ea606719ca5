package com.privotix.sevenzip;

// 将会被 com.privotix.sevenzip.SevenZipTask 调用的回调接口
public interface ISevenZipTaskCallback {
    // 解压开始
    public void onSevenZipTaskStart(final SevenZipTask task);

    // 设置文件总数
    public void onSevenZipTaskSetTotalFileCount(final SevenZipTask task);

    // 设置进度
    public void onSevenZipTaskSetProgress(final SevenZipTask task);

    // 执行失败
    public void onSevenZipTaskFailed(final SevenZipTask task);

    // 执行成功
    public void onSevenZipTaskSucceeded(final SevenZipTask task);
};
