/*
 * A HandlerThread base that turns posted events into messages on its own looper and hands each
 * non-null OMEvent to the subclass's onEvent on that thread. start launches the thread and then
 * builds the handler. postEvent before start returns false and logs an error.
 */
package com.sollevel.analytics;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.sollevel.device.Logger2;
import com.sollevel.events.OMEvent;

abstract public class EventThread extends HandlerThread 
{
	protected Handler handler;
	/**
	 * Static, so the most recently constructed EventThread sets the log tag for all subclasses.
	 */
	protected static String threadName;

	public EventThread(String name) {
		super(name);
		threadName = name;
	}

    @Override
    public void start()
    {
        // A repeated start while the thread runs is ignored.
        if (super.isAlive())
            return;

        Logger2.info(threadName, String.format("%s started...", getName()));
        super.start();
        // getLooper blocks until the new thread's looper is ready, so the handler must be created
        // after super.start.
        createHandler();
    }

	/**
	 * Creates the message handler based on this thread
	 */
	private synchronized void createHandler() {
		handler = new Handler(this.getLooper(), new MessageCallback());
	}

    private class MessageCallback implements Handler.Callback {
        public boolean handleMessage(Message msg) {
            OMEvent evt = null;
            if (msg.obj == null)
            {
                Logger2.info(threadName, "received null StateMachineEvent");
                // A message with no object returns false, so the handler does not treat it as
                // handled.
                return false;
            }
            else if (msg.obj instanceof OMEvent)
                evt = (OMEvent) msg.obj;
            else
                Logger2.error(threadName, "received unidentified Event object");

            // Only messages with what 3009, the code sendEventDelayed uses, are dispatched; others
            // are consumed silently.
            if (msg.what != 3009)
                return true;
            
            dispatchEvent(evt);            
            return true;
        }
    }

    /**
     * Hands a non-null event to onEvent.
     *
     * @param event  - state machine event
     */
    private void dispatchEvent(OMEvent event) {
        if (event == null)
            return;
        onEvent(event);
    }

    protected abstract void onEvent(OMEvent event);

    public boolean postEvent(OMEvent event) {
        return sendEventDelayed(event, 0l);
    }

    /**
     * Queues the event on the handler, optionally after a delay
     *
     * @param evt - event, state machine event
     * @param delay - long, delay posting the event
     */
    boolean sendEventDelayed(OMEvent evt, long delay) {
        if (handler == null) {
            Logger2.error(threadName,"posting event on handler that does not exist");
            return false;
        }

        // The message is tied to this handler with code 3009 and the event as its object.
        Message msg = Message.obtain(handler, 3009, evt);

        // A delay of zero or below sends the message at once.
        if (delay > 0l)
            return handler.sendMessageDelayed(msg, delay);

        return handler.sendMessage(msg);
    }
}
