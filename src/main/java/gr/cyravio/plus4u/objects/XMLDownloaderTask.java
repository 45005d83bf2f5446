package gr.cyravio.plus4u.objects;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;

import com.galneno.controls.objects.Remote;
import com.galneno.controls.statics.ErrorHandler;

import gr.cyravio.plus4u.R;

import java.io.File;
import java.io.InputStream;

/**
 * Downloads one URL in the background and then runs the caller's runnable on the UI thread.
 * The answer is kept as a string (stringContents) or in a cache file (fileContents), and read
 * back with getResultAsString / getResultAsStream.
 */
public class XMLDownloaderTask extends AsyncTask<String, Void, Boolean> {

	public enum ReturnType {
		fileContents,
		stringContents
	}

	/**
	 * The progress dialog; made at construction so the caller can attach listeners, shown while
	 * the download runs unless turned off with setProgressBarStatus(false).
	 */
	public Dialog pd;

	private final Runnable onDownloaded;
	private final ReturnType returnType;
	private Runnable onCancelled;
	private Runnable onError;
	private boolean showProgress = true;

	private String resultString;
	private File resultFile;

	public XMLDownloaderTask(Activity activity, Runnable onDownloaded) {
		this(activity, onDownloaded, ReturnType.fileContents);
	}

	public XMLDownloaderTask(Activity activity, Runnable onDownloaded, ReturnType returnType) {
		this.onDownloaded = onDownloaded;
		this.returnType = returnType;

		try {
			pd = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
			pd.setContentView(R.layout.dialog_loading);
			pd.setCancelable(true);
		} catch (Exception e) {
			ErrorHandler.PrintError(e);
		}
	}

	public void setOnCancelledRunnable(Runnable runnable) {
		onCancelled = runnable;
	}

	public void setOnErrorRunnable(Runnable runnable) {
		onError = runnable;
	}

	public void setProgressBarStatus(boolean show) {
		showProgress = show;
	}

	@Override
	protected void onPreExecute() {
		if (showProgress) {
			try {
				pd.show();
			} catch (Exception e) {
			}
		}
	}

	@Override
	protected Boolean doInBackground(String... urls) {
		try {
			if (returnType == ReturnType.stringContents) {
				resultString = Remote.GetRemoteData(urls[0]);
				return !Remote.IsErrorResponse(resultString);
			}

			resultFile = Remote.GetRandomFile();
			return Remote.DownloadFile(urls[0], resultFile);
		} catch (Exception e) {
			ErrorHandler.PrintError(e);
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean downloaded) {
		dismissProgress();

		Runnable next = downloaded ? onDownloaded : onError;
		if (next != null)
			next.run();
	}

	@Override
	protected void onCancelled() {
		dismissProgress();

		if (onCancelled != null)
			onCancelled.run();
	}

	public String getResultAsString() {
		return resultString;
	}

	/**
	 * The caller closes the stream.
	 */
	public InputStream getResultAsStream() {
		if (returnType == ReturnType.stringContents)
			return Remote.ConvertResponseToInputStream(resultString);
		return Remote.ConvertFilenameToInputStream(resultFile.getAbsolutePath());
	}

	private void dismissProgress() {
		try {
			if (pd != null && pd.isShowing())
				pd.dismiss();
		} catch (Exception e) {
		}
	}
}
