/*
 * Callback with a response code and a result object; EarnMoneyRequest passes an Integer or null.
 */
package com.nd.dianjin.webservice;

public abstract class WebServiceListener {

	public abstract void onResponse(int code, Object object);
}
