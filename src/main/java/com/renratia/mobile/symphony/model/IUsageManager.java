/*
 * Tracks data usage as longs per category: alarms, cameras, DIO, rules, and H.264 and JPEG video.
 * It offers add, set and get per category, plus a total and a reset.
 */
package com.renratia.mobile.symphony.model;

public interface IUsageManager {
	void addAlarmsUsage(long val);
	void addCamerasUsage(long val);
	void addDIOUsage(long val);
	void addRuleUsage(long val);
	void addVideoH264Usage(long val);
	void addVideoJPEGUsage(long val);
	long getVideoH264Usage();
	long getVideoJPEGUsage();
	long getAlarmsUsage();
	long getCamerasUsage();
	long getDIOUsage();
	long getRuleUsage();
	long getTotalUsage();
	void setAlarmsUsage(long val);
	void setCamerasUsage(long val);
	void setDIOUsage(long val);
	void setRuleUsage(long val);
	void setVideoH264Usage(long longValue);
	void setVideoJPEGUsage(long longValue);
	void resetUsage();

}
