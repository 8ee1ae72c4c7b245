package com.sollevel.eventbus;

/**
 * Abstract base for events that dispatch themselves through EventManager.
 */
public abstract class AbstractEvent extends BaseEvent {

}
