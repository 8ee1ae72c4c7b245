/*
 * Extending Parcelable lets an implementation travel inside an Intent to another activity. The
 * single callback receives one of three outcomes.
 */
package com.renberen.captcha;

import android.os.Parcelable;

/**
 * Receives the captcha outcome; handed to CaptchaActivity inside its launching intent.
 */
public interface OnCaptchaResultCallback extends Parcelable
{
   void onCaptchaResult(CaptchaOutcome outcome);

   enum CaptchaOutcome
   {
      SUCCESS,
      FAILED,
      TIMEOUT
   }
}
