/*
 * Callback that receives a response code and an amount of money for an app activation.
 */
package com.nd.dianjin.listener;

public interface AppActivatedListener {

	void onAppActivatedResponse(int code, float money);
}
