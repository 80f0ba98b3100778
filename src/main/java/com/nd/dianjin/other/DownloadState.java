/*
 * Shared static state: a url that starts empty and a flag that starts false.
 */
package com.nd.dianjin.other;

public class DownloadState {

	public static String downloadUrl = "";
	public static boolean downloading;
}
