package com.oplus.ocs.hyperboost;

/**
 * 超脑接入库的R文件
 *
 */
public final class R {


    private R() {
    }

    /**
     * 字符串引用
     */
    public static final class string {
        public static
        int
                app_name = 2131755177;

        private string() {
        }
    }
}
