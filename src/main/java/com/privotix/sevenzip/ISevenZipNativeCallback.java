package com.privotix.sevenzip;

// 将会被 com.privotix.sevenzip.SevenZipInterface 调用的回调接口
interface ISevenZipNativeCallback {
    // 解压开始
    public void onStart();

    // 设置文件总数
    public void onGetFileNum(int fileNum);

    // 设置进度
    public void onProgress(String filePath, long completed);

    // 执行错误
    public void onError(int error, String errorMsg);

    // 执行成功
    public void onSucceed();
};
