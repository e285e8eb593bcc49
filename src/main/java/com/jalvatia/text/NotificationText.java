/*
 * Compile-time string constants only, with no logic; being static final literals, they are inlined
 * into each class that reads them, so changing one means rebuilding those classes too.
 */
package com.jalvatia.text;

/**
 * Texts of the download notifications and toasts.
 */
public class NotificationText {

	public static final String DOWNLOADING_TEXT = "正在下载";
	public static final String FINISH_TEXT = "下载完成";
	/**
	 * Same wording as FINISH_TEXT plus a prompt to tap and install.
	 */
	public static final String COMPLETE_TEXT = "下载完成，点击安装";
	public static final String ENVIRONMENT_NOT_READY = "存储卡不可用，无法下载";

	public static final String queuedText = "网络不可用，已加入下载队列";
	public static final String inProgressText = "正在下载中";
	public static final String queueFullText = "下载队列已满，请稍后再试";
	public static final String alreadyFinishedText = "已下载完成";
	public static final String clientErrorText = "下载地址错误";
	public static final String noStorageText = "存储空间不足";
	public static final String appInstalledText = "应用已安装";
}
