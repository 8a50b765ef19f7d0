/*
 * Gathers the program's fixed values in one place: a log tag and id keys, camera-control codes,
 * image height ratios, HTTP result codes with two negative non-HTTP results, server version gates,
 * and the keys, allowed values and defaults for stored settings and usage counters. Most settings
 * follow a pattern of a key string, the strings or ints it may hold, and a DEFAULT that refers to
 * one of those values. Nothing here computes; other code reads these values.
 */
package com.renratia.mobile.symphony;

/**
 * Every member is a static final primitive or String set from a constant expression, so Java
 * treats each as a compile-time constant and copies its value into the classes that use it;
 * changing one means recompiling those classes too.
 */
public class SymphonyConstants
{
	// General
	public static final String TAG = "Symphony";
	public static final String ALARM_ID = "SymphonyAlarmId";
	/**
	 * Both id values start with the same text as TAG but are written as separate literals, so
	 * editing TAG leaves them unchanged.
	 */
	public static final String CONNECTION_ID = "SymphonyConnectionId";

	// Camera view constants
	public static final int CAMERA_FULL_SCREEN_ERROR_THRESHOLD = 15;

	// Live video complete constants
	public static final int LIVE_VIDEO_COMPLETE_ACTIVITY_CODE = 6;

	// Gesture intent constants
	public static final int SWIPE_MIN_DISTANCE = 400;
	public static final int SWIPE_MAX_OFF_PATH = 250;
	public static final int SWIPE_THRESHOLD_VELOCITY = 200;

	// PTZ constants
	public static final int PTZ_UP = 1;
	/**
	 * Direction codes run 1 to 6 with no 0, so a zero int never matches any of them.
	 */
	public static final int PTZ_DOWN = 2;
	public static final int PTZ_LEFT = 3;
	public static final int PTZ_RIGHT = 4;
	public static final int PTZ_ZOOM_IN = 5;
	public static final int PTZ_ZOOM_OUT = 6;

	// Ratio of width and height of the image
	public static final double IMAGE_HEIGHT_SCALE_SINGLE = 0.545; // inverse of 1.834
	/**
	 * For a 640-wide image the single ratio above gives a height of 348.8 and this one gives 480
	 * (640 × 0.75).
	 */
	public static final double IMAGE_HEIGHT_SCALE_MULTIPLE = 0.75; // inverse of 1.333
	/**
	 * This ratio has no inverse note; 640 wide gives 448.
	 */
	public static final double IMAGE_HEIGHT_SCALE_FULL = 0.7;

	// HTTP status messages
	public static final int HTTP_TIMEOUT = -2;
	/**
	 * Real HTTP status codes are three-digit positive numbers, so these negative values can share
	 * the same int with them without colliding.
	 */
	public static final int HTTP_UNKNOWN = -1;
	public static final int HTTP_OK = 200;
	public static final int HTTP_ACCEPTED = 202;
	public static final int HTTP_NOT_MODIFIED = 304;
	/**
	 * Two separate constants share one name stem; a test for missing authorisation that checks
	 * only one of them misses the other code.
	 */
	public static final int HTTP_NO_AUTH_401 = 401;
	public static final int HTTP_NO_AUTH_403 = 403;
	public static final int HTTP_NO_RESOURCE = 404;
	public static final int HTTP_ERROR = 500;
	public static final int HTTP_NO_SERVICE = 503;
	public static final int HTTP_BAD_VERSION = 510;

	// Server
	public static final int SERVER_DEFAULT_PORT = 8433;
	public static final int MIN_SUPPORTED_VER = 2;

	// Alarm image load strategy
	public static final int ALARM_IMAGE_DEFAULT_WIDTH = 128;
	/**
	 * 96/128 = 0.75, the same ratio as IMAGE_HEIGHT_SCALE_MULTIPLE.
	 */
	public static final int ALARM_IMAGE_DEFAULT_HEIGHT = 96;

	// Settings (Strings)
	public static final String SETTING_ALARMS_REFRESH = "AlarmsRefresh";
	/**
	 * The Never, WiFiOnly and Always texts are identical across every setting group in this class,
	 * so a stored choice compares equal using any group's constant; each DEFAULT refers to one of
	 * them, so changing that choice's text changes the default too.
	 */
	public static final String SETTING_ALARMS_REFRESH_NEVER = "Never";
	public static final String SETTING_ALARMS_REFRESH_WIFI = "WiFiOnly";
	public static final String SETTING_ALARMS_REFRESH_ALWAYS = "Always";
	public static final String SETTING_ALARMS_REFRESH_DEFAULT = SETTING_ALARMS_REFRESH_WIFI;

	public static final String SETTING_ALARMS_REFRESH_TIME = "AlarmsRefreshTime";
	public static final int SETTING_ALARMS_REFRESH_TIME_DEFAULT = 60;
	/**
	 * Of the refresh-time settings, only the alarms one has a minimum here; no unit is stated, so
	 * the 1 is in whatever unit the stored value uses.
	 */
	public static final int SETTING_ALARMS_REFRESH_TIME_MIN = 1;

	public static final String SETTING_ALARMS_NOTIFY = "AlarmsNotify";
	public static final String SETTING_ALARMS_NOTIFY_NEVER = "Never";
	public static final String SETTING_ALARMS_NOTIFY_WIFI = "WiFiOnly";
	public static final String SETTING_ALARMS_NOTIFY_ALWAYS = "Always";
	public static final String SETTING_ALARMS_NOTIFY_DEFAULT = SETTING_ALARMS_NOTIFY_WIFI;

	public static final String SETTING_ALARMS_NOTIFY_METHOD = "AlarmsNotifyMethod";
	/**
	 * Method choices are ints, unlike the string choices above; NONE is 0 and is also the default.
	 */
	public static final int SETTING_ALARMS_NOTIFY_METHOD_NONE = 0;
	public static final int SETTING_ALARMS_NOTIFY_METHOD_SOUND = 1;
	public static final int SETTING_ALARMS_NOTIFY_METHOD_VIBRATE = 2;
	public static final int SETTING_ALARMS_NOTIFY_METHOD_DEFAULT = SETTING_ALARMS_NOTIFY_METHOD_NONE;

	public static final String SETTING_ALARMS_LOAD_IMAGES = "LoadAlarmImages";
	public static final String SETTING_ALARMS_LOAD_IMAGES_NEVER = "Never";
	public static final String SETTING_ALARMS_LOAD_IMAGES_WIFI = "WiFiOnly";
	public static final String SETTING_ALARMS_LOAD_IMAGES_ALWAYS = "Always";
	public static final String SETTING_ALARMS_LOAD_IMAGES_DEFAULT = SETTING_ALARMS_LOAD_IMAGES_ALWAYS;

	public static final String SETTING_CAMERAS_REFRESH = "CamerasRefresh";
	public static final String SETTING_CAMERAS_REFRESH_NEVER = "Never";
	public static final String SETTING_CAMERAS_REFRESH_WIFI = "WiFiOnly";
	public static final String SETTING_CAMERAS_REFRESH_ALWAYS = "Always";
	/**
	 * Camera refresh defaults to NEVER, whereas alarm refresh defaults to WIFI.
	 */
	public static final String SETTING_CAMERAS_REFRESH_DEFAULT = SETTING_CAMERAS_REFRESH_NEVER;

	public static final String SETTING_CAMERAS_REFRESH_TIME = "CamerasRefreshTime";
	public static final int SETTING_CAMERAS_REFRESH_TIME_DEFAULT = 300;

	public static final String SETTING_DIO_REFRESH_TIME = "DIORefreshTime";
	public static final int SETTING_DIO_REFRESH_TIME_DEFAULT = 60;

	public static final String SETTING_RULES_REFRESH_TIME = "RulesRefreshTime";
	public static final int SETTING_RULES_REFRESH_TIME_DEFAULT = 60;

	public static final String SETTING_IMAGE_LOAD_STARTUP = "LoadImagesOnStartup";
	public static final String SETTING_IMAGE_LOAD_STARTUP_NEVER = "Never";
	public static final String SETTING_IMAGE_LOAD_STARTUP_WIFI = "WiFiOnly";
	public static final String SETTING_IMAGE_LOAD_STARTUP_ALWAYS = "Always";
	public static final String SETTING_IMAGE_LOAD_STARTUP_DEFAULT = SETTING_IMAGE_LOAD_STARTUP_WIFI;

	public static final String SETTING_IMAGE_REFRESH_TIME = "ImageRefreshTime";
	public static final int SETTING_IMAGE_REFRESH_TIME_DEFAULT = 30;

	public static final String SETTING_IMAGE_REFRESH = "ImageRefresh";
	public static final String SETTING_IMAGE_REFRESH_NEVER = "Never";
	public static final String SETTING_IMAGE_REFRESH_ALWAYS = "Always";
	public static final String SETTING_IMAGE_REFRESH_WIFI = "WiFiOnly";
	public static final String SETTING_IMAGE_REFRESH_DEFAULT = SETTING_IMAGE_REFRESH_WIFI;

	public static final String SETTING_VIDEO_QUALITY = "VideoQuality";
	/**
	 * Values are literal width-by-height text: 640x480 is a 4:3 frame and 1920x1080 a 16:9 one.
	 */
	public static final String SETTING_VIDEO_QUALITY_LOW = "640x480";
	public static final String SETTING_VIDEO_QUALITY_HIGH = "1920x1080";
	public static final String SETTING_VIDEO_QUALITY_DEFAULT = SETTING_VIDEO_QUALITY_LOW;

	// Loading preference
	public static final int CAMERA_GRID_QUEUE_LOAD_FACTOR = 5;
	public static final int MAX_IMAGE_REQUEST_TASKS = 4;
	public static final int FAILED_JPEG_BACKOFF_DURATION_IN_MS = 250;
	public static final int ALARM_IMAGE_QUEUE_LOAD_FACTOR = 5;

	public static final String SETTING_NUM_IMAGE_COLS_PORTRAIT = "NumImageColsPortrait";
	public static final String SETTING_NUM_IMAGE_COLS_LANDSCAPE = "NumImageColsLandscape";
	public static final int SETTING_NUM_IMAGE_COLS_PORTRAIT_DEFAULT = 2;
	public static final int SETTING_NUM_IMAGE_COLS_LANDSCAPE_DEFAULT = 2;

	public static final String SETTING_SERVER_TIMEOUT = "ServerTimeout";
	public static final int SETTING_SERVER_TIMEOUT_DEFAULT = 15;

	public static final String SETTING_TRANSMIT_FPS = "TransmitFPS";
	public static final int SETTING_TRANSMIT_FPS_DEFAULT = 5;

	public static final String SETTING_TRANSMIT_RESOLUTION = "TransmitResolution";
	/**
	 * All three are 16:9: 1280/720, 960/540 and 640/360 each come to about 1.78.
	 */
	public static final String SETTING_TRANSMIT_RESOLUTION_HIGH = "1280x720";
	public static final String SETTING_TRANSMIT_RESOLUTION_MEDIUM = "960x540";
	public static final String SETTING_TRANSMIT_RESOLUTION_LOW = "640x360";
	public static final String SETTING_TRANSMIT_RESOLUTION_DEFAULT = SETTING_TRANSMIT_RESOLUTION_LOW;

	public static final String SETTING_LIVE_VIDEO_AUDIO = "LiveVideoAudio";
	/**
	 * Audio on or off is stored as one of these two strings rather than as a boolean.
	 */
	public static final String SETTING_LIVE_VIDEO_AUDIO_ENABLED = "Enabled";
	public static final String SETTING_LIVE_VIDEO_AUDIO_DISABLED = "Disabled";
	public static final String SETTING_LIVE_VIDEO_AUDIO_DEFAULT = SETTING_LIVE_VIDEO_AUDIO_ENABLED;

	public static final String SETTING_LIVE_VIDEO_TYPE = "LiveVideoType";
	public static final String SETTING_LIVE_VIDEO_TYPE_JPEG = "JPEG";
	public static final String SETTING_LIVE_VIDEO_TYPE_RTSP = "RTSP";
	public static final String SETTING_LIVE_VIDEO_TYPE_DEFAULT = SETTING_LIVE_VIDEO_TYPE_JPEG;

	// API version required for certain features
	public static final int API_REQUIRED_FOR_DIO = 2;
	/**
	 * MIN_SUPPORTED_VER is 2, equal to the DIO gate, so any server at or above the minimum meets
	 * it, while rules need one version higher.
	 */
	public static final int API_REQUIRED_FOR_RULES = 3;

	// Usage stats
	public static final long USAGE_ALARMS_DEFAULT = 0;
	public static final String USAGE_ALARMS = "Alarms";

	public static final long USAGE_CAMERAS_DEFAULT = 0;
	public static final String USAGE_CAMERAS = "Cameras";

	public static final long USAGE_DIO_DEFAULT = 0;
	public static final String USAGE_DIO = "DIO";

	public static final long USAGE_RULES_DEFAULT = 0;
	public static final String USAGE_RULES = "Rules";

	public static final long USAGE_VIDEO_H264_DEFAULT = 0;
	public static final String USAGE_VIDEO_H264 = "VideoH264";

	public static final long USAGE_VIDEO_JPEG_DEFAULT = 0;
	public static final String USAGE_VIDEO_JPEG = "VideoJPEG";
	
	// Permission request constants
	public static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE =  0;
	/**
	 * The two request codes differ, so a permission result can be told apart by its code.
	 */
	public static final int PERMISSION_REQUEST_CAMERA = 1;
}
