package com.dorlador;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether all were deleted.
 */
public class FileDeleteTask
    extends AsyncTask<String, Void, Boolean>
{
    public interface TaskResultCallback
    {
        void onResult(boolean result);
    }

    private final TaskResultCallback callback;

    public FileDeleteTask(TaskResultCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean result = true;
        for (String path : paths) {
            result &= new File(path).delete();
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        callback.onResult(result);
    }
}
