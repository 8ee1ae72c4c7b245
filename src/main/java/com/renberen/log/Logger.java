/*
 * Being Parcelable lets a logger ride in an Intent extra.
 */
package com.renberen.log;

import android.os.Parcelable;

/**
 * Log sink handed to the captcha screen inside its launching intent.
 */
public interface Logger extends Parcelable
{
   void info(String message);
}
