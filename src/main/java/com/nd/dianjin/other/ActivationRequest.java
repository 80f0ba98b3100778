/*
 * When run, calls the server's activate path and passes the result to the listener; a failed
 * request gives code 4001.
 */
package com.nd.dianjin.other;

import com.nd.dianjin.webservice.WebServiceListener;

/*
 * 请求服务器激活已安装的应用
 */
public class ActivationRequest implements Runnable {

	private WebServiceListener listener;

	public ActivationRequest(WebServiceListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		EarnMoneyRequest.call("activate", 4001, listener);
	}
}
