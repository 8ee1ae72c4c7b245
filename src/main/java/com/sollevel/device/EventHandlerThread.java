/*
 * Base class for a HandlerThread that hands Event objects to a subclass's onEvent on its own
 * looper. start launches the thread and then builds a Handler on it. postEvent and sendEvent queue
 * events under one message code, either at once or after a delay. postDelayedEvent uses a second
 * code so that hasDelayedEvent and removeDelayedEvent can find or cancel those events alone.
 * shutdown quits the looper and drops the handler, after which posting returns false. Every method
 * that uses the handler either holds this object's monitor or is reached only from one that does.
 */
package com.sollevel.device;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

public abstract class EventHandlerThread extends HandlerThread {
    // message codes for regular and delayed events
    private static final int EVENT_TYPE = 3009;
    /**
     * The two codes only need to differ from each other, because lookup and removal of queued
     * messages work by code.
     */
    private static final int DELAYED_EVENT_TYPE = 90210;

    private class EventCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            EventHandlerThread.Event event = null;

            // Returning false reports the message as unhandled to the Handler.
            if (msg.obj == null) {
                Logger2.info(threadName, "received null StateMachineEvent");
                return false;
            }
            if (msg.obj instanceof EventHandlerThread.Event) {
                event = (EventHandlerThread.Event)msg.obj;
            }
            else {
                Logger2.error(threadName, "received unidentified Event object");
            }
            if (eventLoggingEnabled) {
                Logger2.debug(threadName, String.format("received event: %s", event.getName()));
            }

            // Both codes reach the same dispatch; the split matters only for hasDelayedEvent and
            // removeDelayedEvent. Any other code is skipped but still reported as handled.
            switch(msg.what) {
                case EVENT_TYPE:
                    dispatchEvent(event);
                    break;
                case DELAYED_EVENT_TYPE:
                    // for now, dispatch the delayed event the same way as the regular event
                    dispatchEvent(event);
                    break;
            }

            return true;
        }
    }

    /**
     * A non-static inner class, so every Event is created through an enclosing EventHandlerThread
     * instance.
     */
    public abstract class Event {
            protected final String name;

            public Event(String name) {
                this.name = name;
            }

            public String getName() {
                return this.name;
            }
    }

    protected final String threadName;
    private boolean eventLoggingEnabled = true;
    protected Handler handler;

    public EventHandlerThread(String name) {
        super(name);
        threadName = name;
    }

    /**
     * getLooper blocks until the started thread has prepared its looper, so this must run after
     * super.start().
     */
    private synchronized void createHandler() {
        handler = new Handler(getLooper(), new EventHandlerThread.EventCallback());
    }

    private void dispatchEvent(Event event) {
        if (event == null) {
            return;
        }

        onEvent(event);
    }

    /**
     * Dropping the handler makes sendEvent, postDelayedEvent and removeDelayedEvent fail fast
     * afterwards.
     */
    private void destroyHandler() {
        synchronized (this) {
            handler.getLooper().quit();
            handler.removeMessages(EVENT_TYPE);
            handler.removeMessages(DELAYED_EVENT_TYPE);
            handler = null;
        }
    }

    synchronized boolean sendEvent(Event event, long delayMs) {
    	if (handler == null) {
    		Logger2.error(threadName, "posting event on handler that does not exist");
    		return false;
    	}
    	
        Message msg = Message.obtain(handler, EVENT_TYPE, event);
        // A positive delay still uses EVENT_TYPE, so hasDelayedEvent does not see such an event
        // and removeDelayedEvent does not cancel it. A zero or negative delay sends at once.
        if (delayMs > 0) {
            // handle the event after a given delay
            return handler.sendMessageDelayed(msg, delayMs);
        } else {
            return handler.sendMessage(msg);
        }
    }

    protected synchronized boolean hasDelayedEvent() {
        if (handler == null) {
            return false;
        }
        return handler.hasMessages(DELAYED_EVENT_TYPE);
    }

    protected abstract void onEvent(EventHandlerThread.Event event);

    protected synchronized boolean postDelayedEvent(Event event, long lengthInMs) {
        if (handler == null) {
            Logger2.error(threadName, "posting event on handler that does not exist");
            return false;
        }

        Message msg = Message.obtain(handler, DELAYED_EVENT_TYPE, event);
        // Only events queued here carry DELAYED_EVENT_TYPE.
        return handler.sendMessageDelayed(msg, lengthInMs);
    }

    public boolean postEvent(Event event) {
        return sendEvent(event, 0L);
    }

    protected synchronized void removeDelayedEvent() {
        if (handler == null) {
            Logger2.error(threadName, "posting event on handler that does not exist");
            return;
        }
        handler.removeMessages(DELAYED_EVENT_TYPE);
    }

    protected void setEventLoggingEnabled(boolean enable) {
        this.eventLoggingEnabled = enable;
    }

    public void shutdown() {
        // Does nothing if the thread is not alive, so a thread that was never started keeps its
        // handler untouched.
        if (!super.isAlive()) {
            return;
        }

        destroyHandler();
        Logger2.info(threadName, new Object[] {String.format("%s exited...", getName())});
    }

    @Override
    public void start() {
        // A second start on a running thread is ignored. A thread that has already run and ended
        // cannot be started again, because Thread.start then throws IllegalThreadStateException.
        if (super.isAlive()) {
            return;
        }

        Logger2.info(threadName, new Object[] {String.format("%s started...", getName())});

        super.start();
        createHandler();
    }
}
