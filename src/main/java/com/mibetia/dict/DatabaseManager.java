/*
 * Owns the open DictionaryFile and runs its download and install when the file is missing or older
 * than the build's database timestamp. checkForUpdate opens the file and then either reports ready
 * to the listener or closes it and asks the user in a dialog. Accepting attaches a UrlDownloadTask
 * to a progress dialog. Its completion starts an InstallTask, and both report back through the
 * TaskListener callbacks here. While an outdated file awaits replacement, the updating flag makes
 * getDatabase throw, and the listener is told onDatabaseReady or onDatabaseDeclined when the flow
 * ends.
 */
package com.mibetia.dict;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.util.Log;

import com.mibetia.dict.db.DatabaseCache;
import com.mibetia.dict.db.DictionaryFile;
import com.mibetia.dict.download.DownloadProgressDialog;
import com.mibetia.dict.download.DownloadTask;
import com.mibetia.dict.download.InstallTask;
import com.mibetia.dict.download.UrlDownloadTask;
import com.mibetia.dict.engrus.free.R;

import java.io.File;
import java.io.IOException;

public class DatabaseManager implements DownloadTask.TaskListener {

	private enum UpdateReason {
		FIRST, UPDATE
	}

	private static final DatabaseManager instance = new DatabaseManager();

	private DictionaryFile database;
	/**
	 * Written under the monitor, but onTaskCancelled also reads it without locking; volatile makes
	 * that read see the latest write.
	 */
	private volatile boolean updating = false;

	private String dbLocation;
	private String dbZipName;
	private String fallbackUrl;
	private String primaryUrl;
	private DatabaseListener listener;

	private DatabaseManager() {
		Context context = StaticContextApplication.getAppContext();
		this.dbZipName = context.getResources().getString(R.string.db_zip_name);
		// A system property can override the primary host, and on both hosts the zip name forms
		// the path.
		this.primaryUrl = "http://" + System.getProperty("dict.download.host", "203.0.113.10") + "/" + dbZipName;
		this.fallbackUrl = "http://downloads.example/" + dbZipName;
		// The zip is later placed in the same directory as this file.
		this.dbLocation = Environment.getExternalStorageDirectory() + context.getResources().getString(R.string.db_path_end);
	}

	public static DatabaseManager getInstance() {
		return instance;
	}

	/**
	 * DatabaseCache is cleared only after a successful close, so cached entries are dropped
	 * together with their file. Does nothing when no file is open.
	 */
	public synchronized void close() {
		Log.i("BKDict-DB", "Closing Database...");
		if (database != null) {
			try {
				database.close();
				database = null;
				DatabaseCache.getInstance().clear();
			} catch (Exception ex) {
				Log.e("BKDict-DB", ex.getMessage(), ex);
			}
		}
	}

	public void open() throws IOException {
		// Replaces the field without closing a file that is already open.
		this.database = new DictionaryFile(dbLocation);
	}

	/**
	 * An IOException while opening means there is no usable file, which is treated as a first
	 * download. An outdated file sets updating before it is closed, so getDatabase cannot reopen
	 * it while the dialog is up.
	 */
	public void checkForUpdate() {
		try {
			this.database = new DictionaryFile(this.dbLocation);
			if (AppSettings.getInstance().isDbNewerThan(this.database.getDate())) {
				synchronized (this) {
					updating = true;
				}
				close();
				showUpdateDialog(UpdateReason.UPDATE);
			} else if (listener != null) {
				listener.onDatabaseReady(this);
			}
		} catch (IOException ex) {
			close();
			showUpdateDialog(UpdateReason.FIRST);
		}
	}

	/**
	 * Opens the file lazily, making up to 20 attempts with 100 ms pauses between them (19 sleeps,
	 * about 1.9 s). After the 20th failure the last IOException is wrapped in a RuntimeException.
	 */
	public synchronized DictionaryFile getDatabase() {
		if (this.updating) {
			throw new IllegalStateException("The database is being updated!");
		} else if (this.database == null) {
			// Retry opening the database a few times before giving up.
			int tries = 0;
			while (true) {
				try {
					this.database = new DictionaryFile(this.dbLocation);
					break;
				} catch (IOException ex) {
					Log.e("DBOpen", "Error while opening database, attempt " + tries, ex);
					tries++;
					if (tries < 20) {
						try {
							Thread.sleep(100);
						} catch (Exception ex2) {
							/* NOP */
						}
					} else {
						throw new RuntimeException(ex);
					}
				}
			}
		}
		return this.database;
	}

	private void showUpdateDialog(final UpdateReason reason) {
		String txt;
		if (reason == UpdateReason.FIRST) {
			txt = "The dictionary database has not been downloaded yet! Would you like to start the download now?";
		} else {
			txt = "The dictionary database needs update! Would you like to start the download now?";
		}

		// Keep the portrait orientation until the download finishes or is cancelled.
		((Activity) StaticContextApplication.getActivityContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		AlertDialog.Builder builder = new AlertDialog.Builder(StaticContextApplication.getActivityContext());
		builder.setMessage(txt).setCancelable(false)
		        .setPositiveButton("Yes, let's start!", new DialogInterface.OnClickListener() {

			        @Override
			        public void onClick(final DialogInterface dialog, final int which) {
				        startDownload();
			        }
		        }).setNegativeButton("No, later!", new DialogInterface.OnClickListener() {

			        @Override
			        public void onClick(final DialogInterface dialog, final int id) {
				        // Declining an update keeps the old file: the flag is cleared, ready is
				        // reported, and getDatabase reopens the file lazily. Declining a first
				        // download reports declined, because no file exists.
				        if (reason == UpdateReason.UPDATE) {
					        synchronized (this) {
						        updating = false;
					        }
					        if (listener != null) {
						        listener.onDatabaseReady(DatabaseManager.this);
					        }
				        } else {
					        if (listener != null) {
						        listener.onDatabaseDeclined(DatabaseManager.this);
					        }
				        }
			        }
		        });
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public void onTaskFinished(final DownloadTask task) {
		if (task instanceof UrlDownloadTask) {
			task.getDialog().dismiss();
			final ProgressDialog dialog = ProgressDialog.show(StaticContextApplication.getActivityContext(), "", "Installing, please wait...", true);
			dialog.setCancelable(false);
			// Uses the same path as startDownload: the database's directory plus the zip name. For
			// example, /sdcard/x/dict.db with the zip name dict.zip gives /sdcard/x/dict.zip.
			final String dbZipLocation = this.dbLocation.substring(0, this.dbLocation.lastIndexOf("/")) + File.separator + this.dbZipName;

			final InstallTask installTask = new InstallTask();
			installTask.setListener(this);
			installTask.setDialog(dialog);
			installTask.setTargetPath(dbZipLocation);
			installTask.start();
		} else if (task instanceof InstallTask) {
			task.getDialog().dismiss();

			// Allow the screen to change orientation again.
			((Activity) StaticContextApplication.getActivityContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

			synchronized (this) {
				updating = false;
			}
			// A handle opened in the meantime is closed, so the next getDatabase opens the newly
			// installed file.
			if (database != null) {
				close();
			}
			if (listener != null) {
				listener.onDatabaseReady(DatabaseManager.this);
			}
		}
	}

	@Override
	public void onTaskCancelled(final DownloadTask task) {
		// Allow the screen to change orientation again.
		((Activity) StaticContextApplication.getActivityContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

		// Only a cancelled update reopens the old file. A cancelled first download leaves the
		// listener uncalled, and if reopening fails the manager simply stays closed.
		if (this.updating) {
			synchronized (this) {
				updating = false;
			}
			try {
				database = new DictionaryFile(this.dbLocation);
				if (listener != null) {
					listener.onDatabaseReady(DatabaseManager.this);
				}
			} catch (IOException ex) {
				close();
			}

		}
	}

	/**
	 * No start() call is made here, unlike for the InstallTask in onTaskFinished; the download
	 * task is only attached to the dialog through setTask.
	 */
	private void startDownload() {
		final DownloadProgressDialog progressDialog = new DownloadProgressDialog(StaticContextApplication.getActivityContext());
		final String dbZipLocation = this.dbLocation.substring(0, this.dbLocation.lastIndexOf("/")) + File.separator + this.dbZipName;

		final UrlDownloadTask downLoadTask = new UrlDownloadTask();
		downLoadTask.setTargetPath(dbZipLocation);
		downLoadTask.setDialog(progressDialog);
		downLoadTask.setPrimaryUrl(primaryUrl);
		downLoadTask.setFallbackUrl(fallbackUrl);
		downLoadTask.setListener(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMessage("Downloading...");
		progressDialog.setCancelable(false);
		progressDialog.setTask(downLoadTask);
		progressDialog.show();
	}

	public void setListener(final DatabaseListener listener) {
		this.listener = listener;
	}

	/**
	 * onDatabaseReady follows a successful open, a declined or cancelled update, or a finished
	 * install. onDatabaseDeclined is sent only when the first download is refused.
	 */
	public interface DatabaseListener {
		public void onDatabaseReady(DatabaseManager dbManager);

		public void onDatabaseDeclined(DatabaseManager dbManager);
	}

}
