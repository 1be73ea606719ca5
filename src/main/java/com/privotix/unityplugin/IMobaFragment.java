/*
 * Declares two operations for hiding a page and querying its visibility.
 */
package com.privotix.unityplugin;

public interface IMobaFragment
{
    /**
     * 设置页面隐藏
     */
	void setDismiss();
	
	/**
	 * 返回页面是否显示
	 */
	boolean isUIVisiable();
}
