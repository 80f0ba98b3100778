/*
 * A Runnable that, when run, has CustomProgressBar refresh the given bar.
 */
package com.nd.dianjin.other;

import com.nd.dianjin.ui.widget.CustomProgressBar;

public class ProgressUpdateTask implements Runnable {

	private CustomProgressBar bar;

	public ProgressUpdateTask(CustomProgressBar bar) {
		this.bar = bar;
	}

	@Override
	public void run() {
		CustomProgressBar.refreshBar(bar);
	}
}
