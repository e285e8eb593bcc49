package com.jalvatia.config;

/**
 * Where signed report URLs go, and whether requests are marked as test traffic.
 */
public class AppConfig {

	public static String baseUrl = "http://service.ads.example/core/url";

	public static boolean testMode = false;
}
