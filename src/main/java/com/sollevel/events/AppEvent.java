/*
 * Each implementation builds the Intent under which the event is sent.
 */
package com.sollevel.events;

import android.content.Intent;

/**
 * Anything EventCenter can broadcast: the event supplies the intent that carries it.
 */
public interface AppEvent
{
    Intent getIntent();
}
