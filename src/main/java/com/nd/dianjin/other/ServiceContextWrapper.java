/*
 * A ContextWrapper around a service, passed to ScanTask as its context.
 */
package com.nd.dianjin.other;

import android.app.Service;
import android.content.ContextWrapper;

public class ServiceContextWrapper extends ContextWrapper {

	public ServiceContextWrapper(Service service) {
		super(service);
	}
}
