/*
 * In-process publish/subscribe: listeners are filed in a static map under their key, and
 * dispatchEvent looks up the list whose key equals the event's class name. The map is shared by
 * all callers and guarded by a lock on EventManager.class. Dispatch copies the matching list under
 * that lock, then posts one task to the main looper that calls dispatchSelf for each copied
 * listener.
 */
package com.sollevel.eventbus;

import android.os.Handler;
import android.os.Looper;

import com.sollevel.device.Logger2;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The EventManager manages the events being sent within the app. It is an *in-proc* event
 * manager. To use it:
 * <p/>
 * (1) Attach a listener with EventManager.getInstance().attachListener(listener)
 * <p/>
 * (2) Fire an event with EventManager.getInstance().dispatchEvent(event, level)
 * <p/>
 * Events are delivered on the main thread. Listeners should be detached with
 * detachListener once they are no longer needed.
 */
public class EventManager {

    private static EventManager instance = new EventManager();

    //Map of all the subscribed listeners
    private static Map<String, List<ListenerBase> > listenersByKey = new HashMap<String, List<ListenerBase> >();

    //Main thread handler used to dispatch the events in the main thread.
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    /*
     * Returns the singleton EventManager object.
     */
    public static EventManager getInstance() {
        if ( instance == null )
            instance = new EventManager();
        return instance;
    }

    /*
     * A constructor should be private here so that we do not create this extra
     * instance of the EventManager
     */
    private EventManager(){
    }

    /**
     * Add the listener to the current set of listeners.
     *
     * @param listener  the listener that wants to register for events
     */
    public void attachListener(ListenerBase listener) {
        if ( listener == null )
            return;
        synchronized(EventManager.class){
            String key = listener.getKey();
            //Add the key to map if not present
            if ( !listenersByKey.containsKey(key)  )
                listenersByKey.put(key, new LinkedList<ListenerBase>());
            //Add the listener to the existing list
            listenersByKey.get(key).add(listener);
        }
    }

    /**
     * Removes the listener from every list it is registered in.
     *
     * @param listener the listener that is to be removed from registered classes.
     */
    public void detachListener(ListenerBase listener){
        synchronized(EventManager.class){
            //Nothing to remove
            if (listener == null)
                return;
            for(List<ListenerBase> list : listenersByKey.values()){
                // List.remove drops one occurrence per list, so a listener attached twice stays in
                // once; emptied lists stay in the map.
                list.remove(listener);
            }
        }
    }

    /**
     * Delivers the event to the listeners registered for its key, on the main thread.
     *
     * @param event the event to dispatch
     * @param level log level of the dispatch message
     */
    public void dispatchEvent(final BaseEvent event, final int level) {
        // Keys must match exactly: a ConcreteEvent reaches only listeners built with
        // ConcreteEvent.class, not listeners built with AbstractEvent.class.
        final String eventKey = event.getEventKey();
        final List<ListenerBase> listeners = new LinkedList<ListenerBase>();
        //Copy the listeners under the lock
        synchronized(EventManager.class){
            List<ListenerBase> listenerList = listenersByKey.get(eventKey);
            // When no listener was ever attached for this key, it returns without posting or
            // logging.
            if (listenerList == null)
                return;
            // This is a snapshot: listeners attached or detached after the copy but before the
            // task runs do not change this delivery.
            listeners.addAll(listenerList);
        }
        //Listeners are called outside the lock, so they may attach/detach listeners
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                String tag = "OM.EventManager";
                Logger2.logEx(level, tag, "Dispatching event... <" +
                        eventKey + "> to listeners = " + listeners.size());
                for (ListenerBase listener: listeners) {
                    // Inside dispatchSelf, each event type casts the listener to its own
                    // EventListener type.
                    event.dispatchSelf(listener);
                }
            }
        });
    }
}
