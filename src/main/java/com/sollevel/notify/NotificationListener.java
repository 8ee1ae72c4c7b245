package com.sollevel.notify;

/**
 * Listener passed along when showing alerts and notifications.
 */
public interface NotificationListener
{
}
