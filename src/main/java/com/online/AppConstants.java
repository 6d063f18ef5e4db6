/*
 * Holds static, reassignable settings for the package: a service endpoint, support account values,
 * URL and package paths, and the four folder names that OnlineStkGifActivity passes to the pack
 * fetcher.
 */
package com.online;

public class AppConstants {

	public static String serviceUrl = "http://sticker-service.example/AppDataAccessService.asmx?WSDL";
	public static String supportEmail = "user@sticker-service.example";
	public static String supportPassword = "YOUR_SERVICE_PASSWORD";
	public static String baseUrl = "http://sticker-service.example/admin/apps/";
	public static String packagePath = "com.elrivik.wasticker/";
	public static String packageName = "com.elrivik.wasticker";
	public static String zipFolderName = "ZipData";
	public static String thumbFolderName = "ThumbData";
	public static String contentFolderName = "ContentData";
	public static String workFolderName = "WorkData";
}
