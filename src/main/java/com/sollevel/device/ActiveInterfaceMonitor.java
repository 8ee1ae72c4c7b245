/*
 * Watches total network traffic while the screen is on and keeps a flag saying whether the traffic
 * counts as in use. Each screen event from the shared event bus drives it: screen-on starts a
 * background task if none is running, and screen-off cancels that task and clears the flag. On
 * each pass the task reads the total receive and transmit byte counters from TrafficStats, waits
 * one interval, and sets the flag if either difference reaches its threshold.
 * isActiveInterfaceInUse returns the flag the task last wrote.
 */
package com.sollevel.device;

import android.net.TrafficStats;
import android.os.AsyncTask;
import android.os.Handler;

import com.sollevel.events.OMScreenEvent;
import com.sollevel.eventbus.EventCenter;
import com.sollevel.receivers.EventReceiver;

/**
 * This class monitors the active interface traffic.  If the traffic reaches
 * a certain threshold while screen is on, the active interface is flagged
 * as in use.
 *
 */
public class ActiveInterfaceMonitor {

    private final long rxThreshold;
    private final long txThreshold;
    private final long intervalMs;

    private final Handler handler = new Handler();
    private MonitorActiveInterfaceTask monitorTask;
    /**
     * Starts false, so reads before the first finished interval report not in use; the task
     * overwrites it every interval, and screen-off resets it.
     */
    private boolean activeInterfaceInUse = false;

    public ActiveInterfaceMonitor(long rxbt, long txbt, long interval) {
        this.rxThreshold = rxbt;
        this.txThreshold = txbt;
        this.intervalMs = interval;

        // Monitoring does not begin here; the first task is created only when a screen-on event
        // arrives.
        EventCenter.getInstance().subscribe(OMScreenEvent.class, new ScreenEventListener());
    }

    /**
     * Holds its own copies of the thresholds and interval, and reuses rxBytes and txBytes on each
     * pass: first as absolute counter readings, then as the change over the interval.
     */
    class MonitorActiveInterfaceTask extends AsyncTask<Object, Object, Boolean> {

        private final long rxThreshold;
        private final long txThreshold;
        private final long intervalMs;

        private long rxBytes = 0;
        private long txBytes = 0;

        MonitorActiveInterfaceTask(long rxbt, long txbt, long interval) {
            this.rxThreshold = rxbt;
            this.txThreshold = txbt;
            this.intervalMs = interval;
        }

        @Override
        protected Boolean doInBackground(final Object... params) {
            // cancel(true) interrupts the worker thread, which ends the wait below with
            // InterruptedException; the loop then sees isCancelled() and exits.
            while (!this.isCancelled()) {

                rxBytes = TrafficStats.getTotalRxBytes();
                txBytes = TrafficStats.getTotalTxBytes();

                // Object.wait needs the monitor of this object. Nothing here calls notify, so the
                // wait works as a timed pause of intervalMs that only an interrupt can cut short.
                synchronized (this) {
                    try {
                        this.wait(intervalMs);

                        // Example: rx reads 1,000,000 before the wait and 1,050,000 after, so
                        // rxBytes becomes 50,000; with an rxThreshold of 40,000 the flag is set
                        // even if no bytes were sent.
                        rxBytes = TrafficStats.getTotalRxBytes() - rxBytes;
                        txBytes = TrafficStats.getTotalTxBytes() - txBytes;

                        // Either direction alone is enough to mark the interface in use, and
                        // reaching the threshold exactly counts.
                        if ((rxBytes >= rxThreshold) || (txBytes >= txThreshold)) {
                            activeInterfaceInUse = true;
                        } else {
                            Logger2.debug("ActiveInterfaceMonitorUtil", "current interface rxBytes =",
                                    Long.toString(rxBytes), " txBytes =", Long.toString(txBytes));

                            activeInterfaceInUse = false;
                        }
                    } catch (InterruptedException e) {
                        // After an interrupt, no difference is computed for that pass, so the flag
                        // keeps its value from the previous interval.
                        Logger2.error("ActiveInterfaceMonitorUtil", "MonitorActiveInterfaceTask wait interrupted ");
                    }
                }
            }

            return activeInterfaceInUse;
        }
    }

    private class ScreenEventListener extends EventReceiver<OMScreenEvent> {
        @Override
        public void onEvent(OMScreenEvent event) {
            if (event == null) {
                // we won't process a null event
                return;
            }

            if (event.isScreenOn()) {
                // while screen is on, start the traffic monitor
                if (monitorTask == null) {
                    // Only one task runs at a time; a second screen-on while one is running only
                    // logs.
                    monitorTask = new MonitorActiveInterfaceTask(rxThreshold, txThreshold, intervalMs);
                    monitorTask.execute();
                } else {
                    Logger2.info("ActiveInterfaceMonitorUtil", "MonitorActiveInterfaceTask is alredy running");
                }
            } else {
                // while screen is off, stop the traffic monitor
                if (monitorTask != null) {
                    // An AsyncTask instance can be executed only once, so clearing the reference
                    // lets the next screen-on build and start a fresh task.
                    monitorTask.cancel(true);
                    monitorTask = null;
                }
                // Cleared even when no task was running, so the flag reads false for as long as
                // the screen is off.
                activeInterfaceInUse = false;
            }
        }
    }

    public boolean isActiveInterfaceInUse() {
        return activeInterfaceInUse;
    }
}
