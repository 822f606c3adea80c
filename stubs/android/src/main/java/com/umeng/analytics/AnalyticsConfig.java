/*
 * Stand-in for the Umeng analytics library (com.umeng.analytics), written from the app's calls.
 * It sends and records nothing.
 */
package com.umeng.analytics;

public class AnalyticsConfig {

	public static void enableEncrypt(boolean enable) {
	}
}
