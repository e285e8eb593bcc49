package com.jalvatia.listener;

import com.jalvatia.exception.PBException;

/**
 * 广告事件监听器；各方法在主线程调用。
 */
public interface AdListener {

	/** 广告已加载 */
	public void onReceiveAd();

	/** 广告加载失败，错误码见 PBException */
	public void onFailedToReceiveAd(PBException exception);

	/** 广告已展示 */
	public void onPresentScreen();

	/** 广告已关闭 */
	public void onDismissScreen();
}
