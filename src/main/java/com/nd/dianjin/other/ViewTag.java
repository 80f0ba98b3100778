/*
 * Mutable pair of a url and a package name, both null until set.
 */
package com.nd.dianjin.other;

public class ViewTag {

	private String url;
	private String packageName;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}
}
