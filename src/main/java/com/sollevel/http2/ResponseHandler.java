/*
 * Receives a request's status messages on the handler's looper thread and routes them by what
 * code: 1 success, 2 error, 3 cancel, 4 retry, 5 start. Only onSuccess and onError must be
 * implemented. The three terminal codes first drop the arg1 request id from client.handlers. Retry
 * and start leave the entry in place, and unknown codes are ignored.
 */
package com.sollevel.http2;

import android.os.Handler;
import android.os.Message;

public abstract class ResponseHandler extends Handler
{
    /**
     * When null, the map cleanup is skipped but the callbacks still run.
     */
    protected HttpRequestClient client = null;

    public void onCancel(HttpResponse2 response) {};

    public abstract void onError(HttpResponse2 response);

    public void onRetry(HttpResponse2 response) {};

    public void onStart(HttpResponse2 response) {};

    public abstract void onSuccess(HttpResponse2 response);

    @Override
    public void handleMessage(Message msg)
    {
        // get data from the Message, based on message type
        // call onSuccess(), onRetry() etc accordingly, after cleaning up the datastructure
        int requestId = msg.arg1;
        switch (msg.what)
        {
            case 1:
                // cleanup data
                if (client != null && client.handlers.containsKey(requestId))
                {
                    client.handlers.remove(requestId);
                }
                onSuccess((HttpResponse2) msg.obj);
                break;
            case 2:
                if (client != null && client.handlers.containsKey(requestId))
                {
                    client.handlers.remove(requestId);
                }
                onError((HttpResponse2) msg.obj);
                break;
            case 3:
                if (client != null && client.handlers.containsKey(requestId))
                {
                    client.handlers.remove(requestId);
                }
                onCancel((HttpResponse2) msg.obj);
                break;
            case 4:
                onRetry((HttpResponse2) msg.obj);
                break;
            case 5:
                onStart((HttpResponse2) msg.obj);
                break;
            default:
        }
    }
}
