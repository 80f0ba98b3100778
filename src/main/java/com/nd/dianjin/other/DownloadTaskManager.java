/*
 * Downloads one url at a time on a pool thread and keeps the rest waiting in insertion order,
 * announcing each step with a broadcast. Public calls and finish lock the manager, while a Task
 * checks halt, set by pause, delete or stop, before each read and stops there. Bytes go to a .tmp
 * file beside the apk, which a later run continues and which becomes the apk once complete; finish
 * then keeps, drops or deletes the task and starts the next unpaused one.
 */
package com.nd.dianjin.other;

import android.content.Context;
import android.content.Intent;

import com.nd.dianjin.appdownload.DownloadReceiver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;

/*
 * 下载任务管理：一次只下载一个任务，其余按顺序等待；每一步以广播通知DownloadReceiver
 */
public class DownloadTaskManager {

	private static final String tag = "DownloadTaskManager";
	private Context context;
	/** Every known task, in queue order. */
	private LinkedHashMap<String, Task> tasks = new LinkedHashMap<String, Task>();
	/**
	 * At most one task runs, because every path that starts one first checks that this is null.
	 */
	private Task running;

	public DownloadTaskManager(Context context) {
		this.context = context;
		DownloadBeanHelper.init(context);
	}

	public synchronized boolean isTaskExists(String url) {
		return tasks.containsKey(url);
	}

	public synchronized void addTask(String url, String fileName) {
		Logger.info(tag, "addTask " + fileName + " from " + url);
		// An apk already in place is not fetched again: a start event with is_waiting false, then
		// error 4, and no task is queued.
		if (ApkInstaller.getApkFile(context, url).exists()) {
			context.sendBroadcast(event(url, 6).putExtra("is_waiting", false));
			context.sendBroadcast(event(url, 99).putExtra("error_code", 4));
			return;
		}
		Task task = new Task(url);
		tasks.put(url, task);
		context.sendBroadcast(event(url, 6).putExtra("is_waiting", running != null));
		if (running == null) {
			run(task);
		}
	}

	public synchronized void pause(String url) {
		if (running != null && running.url.equals(url)) {
			running.halt = 3;
		}
	}

	public synchronized void resume(String url) {
		Task task = tasks.get(url);
		// An unknown url gets a new task, a paused one moves to the end of the queue, and one
		// already waiting or running is left alone.
		if (task == null) {
			task = new Task(url);
		} else if (task.paused) {
			tasks.remove(url);
		} else {
			return;
		}
		// A resumed task waits behind those already waiting.
		task.paused = false;
		tasks.put(url, task);
		context.sendBroadcast(event(url, 5).putExtra("is_waiting", running != null));
		if (running == null) {
			run(task);
		}
	}

	public synchronized void delete(String url) {
		Task task = tasks.remove(url);
		// The running task leaves the queue now, but its files go only when its loop ends and
		// finish sees halt 4.
		if (task != null && task == running) {
			task.halt = 4;
		} else {
			removeFiles(url);
			context.sendBroadcast(event(url, 4));
		}
	}

	public synchronized void start() {
		if (running == null) {
			next();
		}
	}

	public synchronized void stop() {
		if (running != null) {
			// Halt 7 ends the current download as a pause and keeps finish from starting the next
			// one.
			running.halt = 7;
		}
	}

	private void next() {
		for (Task task : tasks.values()) {
			if (!task.paused) {
				context.sendBroadcast(event(task.url, 6).putExtra("is_waiting", false));
				run(task);
				return;
			}
		}
	}

	private void run(Task task) {
		// Cleared because a resumed Task still holds the value that stopped it.
		task.halt = 0;
		running = task;
		TaskDispatcher.submit(task);
	}

	private synchronized void finish(Task task, boolean failed) {
		running = null;
		if (task.halt == 4) {
			removeFiles(task.url);
			context.sendBroadcast(event(task.url, 4));
		} else if (task.halt != 0 || failed) {
			task.paused = true;
			context.sendBroadcast(event(task.url, 3).putExtra("progress_progress", String.valueOf(task.percent)));
		} else {
			tasks.remove(task.url);
		}
		// stop() leaves the waiting tasks until start().
		if (task.halt != 7) {
			next();
		}
	}

	private File temp(String url) {
		return new File(ApkInstaller.getApkFile(context, url).getPath() + ".tmp");
	}

	private void removeFiles(String url) {
		ApkInstaller.removeApk(context, url);
		temp(url).delete();
	}

	private Intent event(String url, int type) {
		return new Intent(DownloadReceiver.downloadAction).putExtra("file_url", url).putExtra("type", type);
	}

	private class Task implements Runnable {

		String url;
		boolean paused;
		/** 0 while it runs, else the command that ends it at the next read: 3 pause, 4 delete, 7 stop. */
		volatile int halt;
		int percent;

		Task(String url) {
			this.url = url;
		}

		@Override
		public void run() {
			int error;
			try {
				error = download();
			} catch (IOException e) {
				Logger.error(tag, "download of " + url + " ended: " + e);
				// An IOException after a halt command counts as 0, so a halted transfer sends no
				// error event.
				error = halt == 0 ? 3 : 0;
			}
			if (error != 0) {
				context.sendBroadcast(event(url, 99).putExtra("error_code", error));
			}
			finish(this, error != 0);
		}

		/*
		 * 从临时文件已有的长度续传，完成后改名；返回错误码，0为完成或被中止
		 */
		private int download() throws IOException {
			File file = ApkInstaller.getApkFile(context, url);
			File temp = temp(url);
			long done = temp.length();
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try {
				if (done > 0) {
					connection.setRequestProperty("Range", "bytes=" + done + "-");
				}
				int status = connection.getResponseCode();
				if (status == HttpURLConnection.HTTP_OK) {
					// A 200 answer ignores the Range and sends the whole file, so done becomes 0
					// and the stream below overwrites instead of appending.
					done = 0;
				} else if (status != HttpURLConnection.HTTP_PARTIAL) {
					throw new IOException("HTTP " + status);
				}
				long length = connection.getContentLength();
				if (length > file.getParentFile().getUsableSpace()) {
					return 1;
				}
				// For a 206 answer length is only the rest: 32768 bytes kept plus 32768 sent gives
				// a total of 65536.
				long total = done + length;
				InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(temp, done > 0);
				try {
					byte[] buffer = new byte[8192];
					int n;
					while (halt == 0 && (n = in.read(buffer)) != -1) {
						out.write(buffer, 0, n);
						done += n;
						// An event goes out only when the whole percent changes: 40000 of 65536
						// bytes gives 61.
						if (length > 0 && done * 100 / total != percent) {
							percent = (int) (done * 100 / total);
							context.sendBroadcast(event(url, 0).putExtra("progress_progress", String.valueOf(percent)));
						}
					}
				} finally {
					out.close();
					in.close();
				}
				if (halt == 0) {
					// A short body or a failed rename raises an IOException, which run turns into
					// error 3.
					if (done < total || !temp.renameTo(file)) {
						throw new IOException("incomplete file: " + done + " of " + total + " bytes");
					}
					context.sendBroadcast(event(url, 1).putExtra("file_size", file.length()));
				}
				return 0;
			} finally {
				connection.disconnect();
			}
		}
	}
}
