/*
 * Wraps the app-wide LocalBroadcastManager so AppEvent intents reach BroadcastReceivers subscribed
 * by event class name. initialize must run first. Until it sets the manager and the main-thread
 * handler, every other method logs a warning and does nothing. The broadcast methods send the
 * event's intent, subscribe registers a receiver for an action equal to a class name, and
 * unsubscribe removes that receiver again.
 */
package com.sollevel.eventbus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.sollevel.device.Logger2;
import com.sollevel.events.AppEvent;
import com.sollevel.events.OMEvent;

/**
 * This class implements broadcasting of events via BroadcastReceiver registrations.
 */
public class EventCenter {

    /**
     * Created lazily on the first getInstance call; its fields stay null until initialize runs.
     */
    private static EventCenter instance;
    private LocalBroadcastManager broadcastManager;
    Handler mainHandler;
    private static String TAG = EventCenter.class.getSimpleName();


    /**
     * Get the instance for singleton class.
     *
     * @return EventCenter
     */
    public static EventCenter getInstance() {
        if (instance == null) instance = new EventCenter();
        return instance;
    }

    /**
     * Broadcast a certain event to all the listeners
     *
     * @param event AppEvent
     */
    public void broadcast(AppEvent event) {
        // broadcastManager is null until initialize runs, so broadcasting before that drops the
        // event with only a warning.
        if ( broadcastManager == null ){
            Logger2.warn(TAG, "EventCenter is not initialized");
            return;
        }
        if (event == null) {
            Logger2.debug("invalid argument");
            return;
        }
        // LocalBroadcastManager matches the intent against the filters registered through
        // subscribe, so only receivers whose action matches the intent's action get it.
        broadcastManager.sendBroadcast(event.getIntent());
    }

    /**
     * Broadcast a certain event to all the listeners; behaves the same as broadcast()
     *
     * @param event AppEvent
     */
    public void broadcastOnCurrentThread(AppEvent event) {
        // Same checks and same call as broadcast; nothing here ties delivery to the calling
        // thread.
        if ( broadcastManager == null ){
            Logger2.warn(TAG, "EventCenter is not initialized");
            return;
        }
        if (event == null) {
            Logger2.debug("invalid argument");
            return;
        }
        broadcastManager.sendBroadcast(event.getIntent());
    }

    /**
     * Broadcast a certain event from the main thread.
     *
     * @param event AppEvent
     */
    public void broadcastOnMainThread(final AppEvent event) {
        if ( mainHandler == null || broadcastManager == null ){
            Logger2.warn(TAG, "EventCenter is not initialized");
            return;
        }
        if ( event == null ){
            Logger2.debug("invalid argument");
            return;
        }
        // Posting defers both the getIntent call and the send until the main looper runs the task,
        // so this method returns before any receiver sees the event.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                broadcastManager.sendBroadcast(event.getIntent());
            }
        });
    }

    public void initialize(Context context){
        // Bound to the context's main looper; only broadcastOnMainThread uses it.
        mainHandler = new Handler(context.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(context);
    }

    /**
     * Register a receiver to get the callbacks for a particular event. It is important to make
     * sure that Event derives from OMEvent, since we generate the onNotify intent filter
     * from the className of the event. Make sure to Unsubscribe once you are done.
     *
     * @param eventName    Event
     * @param receiver     BroadcastReceiver
     */
    public void subscribe(Class<? extends OMEvent> eventName, BroadcastReceiver receiver) {
        if ( broadcastManager == null ){
            Logger2.warn(TAG, "EventCenter is not initialized");
            return;
        }
        if (eventName == null || receiver == null) {
            Logger2.debug("invalid argument");
            return;
        }
        // The action is eventName.getName(), the fully qualified class name, so an intent reaches
        // this receiver only if its action is that same string.
        IntentFilter onNotifyIntentFilter =
                new IntentFilter(eventName.getName());
        /**
         * Register the receiver with the broadcast manager
         */
        broadcastManager.registerReceiver(receiver, onNotifyIntentFilter);
    }

    /**
     * Unsubscribe
     *
     * @param receiver BroadcastReceiver
     */
    public void unsubscribe(BroadcastReceiver receiver) {
        if ( broadcastManager == null ){
            Logger2.warn(TAG, "EventCenter is not initialized");
            return;
        }
        if (receiver == null) {
            Logger2.debug("invalid argument");
            return;
        }
        // Unregisters the receiver from every filter it was registered with, not from one event
        // only.
        broadcastManager.unregisterReceiver(receiver);
    }

}
