package com.draderen.littilemixofflinealbums;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread, and tells its callback on the main thread whether it could.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface DeleteCallback
	{
		void onDeleteFinished(boolean success);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		boolean success = true;
		for (String path : paths)
			success &= new File(path).delete();
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success)
	{
		if (callback != null)
			callback.onDeleteFinished(success);
	}
}
