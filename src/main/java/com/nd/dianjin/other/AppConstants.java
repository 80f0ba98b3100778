package com.nd.dianjin.other;

/**
 * SERVER_URL must end in "/", since request paths such as "earn" are appended to it directly.
 */
public class AppConstants {

	/** Id of the offer that pays for its install. */
	public static final int EARN_MONEY_ID = 1;

	/** The ad server: set with -Ddianjin.server=URL, which runs and tests point at this machine. */
	public static String SERVER_URL = System.getProperty("dianjin.server", "http://127.0.0.1:8080/");
}
