package com.mibetia.dict.download;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
 * Work on a file at the target path, run on a background thread. The listener hears on the main
 * thread whether it finished or was cancelled (a failure counts as cancelled and dismisses the
 * dialog).
 */
public abstract class DownloadTask {

    public interface TaskListener {
        void onTaskFinished(DownloadTask task);

        void onTaskCancelled(DownloadTask task);
    }

    /**
     * Posts to the main looper, so the listener and the dialog are only touched on the main
     * thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private TaskListener listener;
    private ProgressDialog dialog;
    protected String targetPath;
    /**
     * Volatile: set by cancel on the main thread, read by the worker in copy.
     */
    protected volatile boolean cancelled;

    public void setListener(TaskListener listener) {
        this.listener = listener;
    }

    public void setDialog(ProgressDialog dialog) {
        this.dialog = dialog;
    }

    public ProgressDialog getDialog() {
        return dialog;
    }

    public void setTargetPath(String targetPath) {
        this.targetPath = targetPath;
    }

    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean done = false;
                try {
                    execute();
                    // Reached only when execute returns without throwing.
                    done = true;
                } catch (IOException ex) {
                    Log.e(DownloadTask.class.getName(), "Task failed: " + targetPath, ex);
                }
                final boolean finished = done;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (finished) {
                            listener.onTaskFinished(DownloadTask.this);
                        } else {
                            // On failure or cancel the dialog is dismissed here; on success
                            // closing it is left to the listener. Listener and dialog must be set
                            // before start.
                            dialog.dismiss();
                            listener.onTaskCancelled(DownloadTask.this);
                        }
                    }
                });
            }
        }, getClass().getSimpleName()).start();
    }

    /** Stops the work at its next block; the listener then hears onTaskCancelled. */
    public void cancel() {
        cancelled = true;
    }

    /** The work itself, on the background thread; it throws when it fails or is cancelled. */
    protected abstract void execute() throws IOException;

    /** Copies in to out, showing the percentage done in the dialog when total (bytes) is known. */
    protected void copy(InputStream in, OutputStream out, long total) throws IOException {
        byte[] buffer = new byte[8192];
        long done = 0;
        int shown = 0;
        int n;
        while ((n = in.read(buffer)) != -1) {
            // Checked after each read, before writing, so the block just read is dropped. The
            // InterruptedIOException is an IOException, so start takes the cancelled path as for a
            // failure.
            if (cancelled) {
                throw new InterruptedIOException("Cancelled");
            }
            out.write(buffer, 0, n);
            done += n;
            // The long product avoids int overflow, e.g. 8192 of 16384 bytes gives 50; with total
            // 0 or less it stays 0 and nothing is posted.
            final int percent = total > 0 ? (int) (done * 100 / total) : 0;
            // Posts only when the percentage changes: at most 100 times.
            if (percent != shown) {
                shown = percent;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        dialog.setProgress(percent);
                    }
                });
            }
        }
    }
}
