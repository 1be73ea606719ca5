package com.bytedance.ttgame.module.crash;

/**
 * 设备信息更新回调类
 */
public interface OnDeviceConfigReadyListener {

	/**
	 * 更新配置时回调通知
	 *
	 * @param key   键
	 * @param value 对应键的值
	 */
	void onUpdate(String key, String value);
}
