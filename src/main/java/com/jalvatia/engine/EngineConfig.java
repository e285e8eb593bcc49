package com.jalvatia.engine;

/**
 * Names and values shared by the client, the service and the download engine.
 */
public class EngineConfig {

	/** Versions exchanged as "client_version"; the service rejects older clients. */
	public static final int CLIENT_VERSION = 13;
	public static final int SERVICE_VERSION = 13;

	public static final String ACTION_SERVICE_STOPPED = "com.jalvatia.action.SERVICE_STOPPED";
	public static final String ACTION_SERVICE_RESTARTED = "com.jalvatia.action.SERVICE_RESTARTED";
	/** Notification actions, extras "full_path"/"pkg_name" and "id". */
	public static final String ACTION_INSTALL = "com.jalvatia.action.INSTALL";
	public static final String ACTION_PRIORITY_LOW = "com.jalvatia.action.PRIORITY_LOW";

	/** Folder under external storage that holds the downloads. */
	public static final String rootDir = "jalvatia";
	/** Date file of the last pre-download list fetch, in the download folder. */
	public static final String PRE_DOWNLOAD_LIST_FILE = ".predown_date";
	/** File name of the bundled market app, copied from the "random" asset. */
	public static final String DEFAULT_BUILT_IN_FILE_NAME = "market.apk";
	/** The bundled market app sends no install reports. */
	public static final String EXCLUDED_PACKAGE = "com.anzhuoshangdian.market";

	public static final String CONTENT_TYPE_APK = "application/vnd.android.package-archive";
	public static final String locationHeader = "Location";

	/** Remote config (com.config) app id of the service and its checker switch. */
	public static final String CONFIG_ID = "jalvatia_service";
	public static final String CONFIG_CHECKER_ENABLED = "service.checker";

	/** Remote config switches of the ads, read as strings ("1" on, "0" off): inner (local asset) ads, and
	 * the more-games view behind MoreGameButton / a banner; off opens the bundled market app instead. */
	public static final String CONFIG_INNER_AD = "ads.inner";
	public static final String CONFIG_BUTTON_MORE_GAME = "ads.button_moregame";
	public static final String CONFIG_BANNER_MORE_GAME = "ads.banner_moregame";
}
