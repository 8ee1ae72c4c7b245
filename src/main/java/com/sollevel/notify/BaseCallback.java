package com.sollevel.notify;

/**
 * Simple callback interface.  Does just enough to make
 * anything derived from it a "callback" for specific events
 */
public interface BaseCallback
{

}
