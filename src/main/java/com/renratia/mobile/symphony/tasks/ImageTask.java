/*
 * Fetches one image on a background thread through the arguments' connection manager and reports
 * it to an image handler, along with the item named in the arguments. doInBackground stores the
 * item, the manager's last status code and any ImageRetrievalException in fields. onPostExecute
 * then reads those fields on the main thread to pick a callback. A non-null result calls onSuccess
 * with the bitmap and timestamp. A null result calls onNotModified if the stored exception was an
 * ImageNotModifiedException, and onFailed with the status code otherwise.
 */
package com.renratia.mobile.symphony.tasks;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import com.renratia.mobile.symphony.model.BitmapAndTimestamp;
import com.renratia.mobile.symphony.model.IConnectionManager;
import com.renratia.mobile.symphony.model.ISymphonyItem;
import com.renratia.mobile.symphony.model.ImageNotModifiedException;
import com.renratia.mobile.symphony.model.ImageRetrievalException;
import com.renratia.mobile.symphony.tasks.handlers.IImageTaskHandler;

/************************************************
 * Task for fetching an image from the server.
 * 
 * Can be used for fetching both live and historical images.
 */
public class ImageTask<ItemType extends ISymphonyItem> extends AsyncTask<IImageTaskArgs<ItemType>, Void, BitmapAndTimestamp>
{
    private IImageTaskHandler<ItemType> m_handler = null;
    private ItemType m_item = null;
    private ImageRetrievalException m_exception = null;
    /**
     * Holds the manager's status code after the fetch attempt; fireFail passes it to onFailed.
     */
    private int m_code = 0;
    
    public ImageTask(IImageTaskHandler<ItemType> handler)
    {
        m_handler = handler;
    }

    @Override
    protected void onPostExecute(BitmapAndTimestamp res)
    {
        if (res == null)
            fireFail(m_code);
        else
            fireSuccess(res.Bitmap, res.Timestamp);
    }

    private synchronized void fireSuccess(Bitmap result, String timestamp)
    {
        if (m_handler == null)
            return;

        m_handler.onSuccess(this, result, timestamp, m_item);
    }

    private synchronized void fireFail(int code)
    {
        if (m_handler == null)
            return;

        // Not-modified is decided from the stored exception, not from the status code. A null
        // result with no exception goes to onFailed.
        if (m_exception instanceof ImageNotModifiedException)
            m_handler.onNotModified(this, m_item);
        else
            m_handler.onFailed(this, m_item, code);
    }

    @Override
    protected BitmapAndTimestamp doInBackground(IImageTaskArgs<ItemType>... params)
    {
        BitmapAndTimestamp result = null;
        IImageTaskArgs<ItemType> args = params[0];
        IConnectionManager conn = args.getConnectionManager();

        // Set before the fetch so that every callback, including the not-modified and failure
        // ones, receives the item.
        m_item = args.getItem();

        try {
            // Fetch image data
            result = conn.getImage(args.getUrl(), args.getRequestedWidth(), args.getRequestedHeight(), args.useCache(), args.isHistorical(), args.getETag());

            if (result == null)
                Log.d("Symphony", "GetImageTask::doInBackground() - getCameraImage failed.");
            else
                Log.d("Symphony", "GetImageTask::doInBackground() - getCameraImage returned a valid image.");

            m_code = conn.getLastStatusCode();
        } catch (ImageRetrievalException e) {
            // The status code is read on both the normal path and the exception path, so a failure
            // from a throw and a failure from a null return both carry the manager's code.
            m_code = conn.getLastStatusCode();
            m_exception = e;
        }

        return result;
    }
}
