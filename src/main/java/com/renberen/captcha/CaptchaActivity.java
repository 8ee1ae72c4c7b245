package com.renberen.captcha;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renberen.log.Logger;

/**
 * Presents a captcha image to the user and checks the entered answer.
 */

public class CaptchaActivity extends Activity {

   /**
    * Prefix used only in the log text; messages go through the Logger passed in the intent, if
    * any.
    */
   private static String TAG = "SMC.CaptchaActivity";
   private Logger logger;
   private CaptchaTimer timer;

   public static String EXTRA_CAPTCHA_RESULT =
         "com.renberen.captcha.EXTRA_CAPTCHA_RESULT";
   public static String EXTRA_MAXRETRY =
         "com.renberen.captcha.EXTRA_MAXRETRY";
   public static String EXTRA_NETWORKNAME =
         "com.renberen.captcha.EXTRA_NETWORKNAME";
   public static String EXTRA_LOGGER =
         "com.renberen.captcha.EXTRA_LOGGER";

   private ImageView captchaImageView;
   private ImageView doneButton;
   private ImageView closeButton;
   private EditText answerInput;
   private ImageView refreshButton;
   private TextView errorView;
   /**
    * Used both as the default for EXTRA_MAXRETRY and as the highest attempt count at which
    * submitAnswer reports FAILED; a maxRetries below four lowers that count to maxRetries + 1,
    * the count at which no more retries are given.
    */
   private int defaultMaxAttempts = 5;
   /**
    * Counts from 1, so with the default 5 the fourth wrong answer raises it to 5 and ends the
    * captcha as FAILED.
    */
   private int attemptCount = 1;
   private int maxRetries;
   private MathCaptcha captcha;

   /**
    * onTick does nothing, so this interval only sets how often CountDownTimer wakes; 20000 ms
    * gives 15 ticks over the total.
    */
   private final long tickMillis = 20000;
   /**
    * 300000 ms, so an unanswered captcha is reported as TIMEOUT after five minutes.
    */
   private final long totalTimeMillis = 300000;

   /**
    * Timer class to ensure we don't block indefinitely if user
    * does not provide input on captcha
    */
   private class CaptchaTimer extends CountDownTimer
   {
      private OnCaptchaResultCallback callback;

      public CaptchaTimer(long millisInFuture, long countDownInterval,
                          OnCaptchaResultCallback callback)
      {
         super(millisInFuture, countDownInterval);
         this.callback = callback;
      }

      @Override
      public void onTick(long millisUntilFinished) {
      }

      @Override
      public void onFinish() {
         // The callback comes from the launching intent and may be absent; the activity still
         // finishes either way.
         if (callback != null) {
            callback.onCaptchaResult(OnCaptchaResultCallback.CaptchaOutcome.TIMEOUT);
         }
         logMessage(logger, "captcha timeout, finishing activity");
         finish();
      }
   }


   /**
    * Back button is ignored; the captcha is left only by answering it,
    * closing it explicitly or timing out.
    */
   @Override
   public void onBackPressed() {}

   /**
    * Generate new captcha image
    */
   private void refreshCaptcha() {
      // A new captcha replaces the old one, so the earlier answer no longer passes checkAnswer.
      captcha = new MathCaptcha(300, 100, MathCaptcha.MathOperator.PLUS_MINUS);
      captchaImageView.setImageBitmap(captcha.bitmap);
      // The image is shown at twice the captcha's own width and height, centred.
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
               captcha.width * 2,
               captcha.height * 2);
      params.gravity = Gravity.CENTER;
      captchaImageView.setLayoutParams(params);
   }

   /**
    * Check the entered answer and report the outcome when done.
    */
   private void submitAnswer(OnCaptchaResultCallback callback) {
      String userAnswer =  answerInput.getText().toString();

      // check if captcha was successfully answered
      boolean success = captcha.checkAnswer(userAnswer);

      // The raw entered text is written to the log.
      logMessage(logger, "user input answer is " + userAnswer);

      // if user did not successfully complete captcha
      // and max attempts have not been reached,
      // refresh captcha again.
      if (!success && attemptCount <= maxRetries) {
         // Set Incorrect error message.
         errorView.setVisibility(View.VISIBLE);

         // ... and refresh the captcha image for another try.
         refreshCaptcha();

         attemptCount++;
      }

      // indicate the reason for exiting captcha
      // activity if the captcha was solved or if we
      // reached the maximum attempt count.
      OnCaptchaResultCallback.CaptchaOutcome result = null;

      if (success)
      {
         logMessage(logger, "captcha success");
         // Cancelling first keeps the timer from also reporting TIMEOUT after this result.
         timer.cancel();
         result = OnCaptchaResultCallback.CaptchaOutcome.SUCCESS;
      }
      else if (attemptCount > Math.min(maxRetries, defaultMaxAttempts - 1))
      {
         logMessage(logger, "captcha failed after max attempts");
         timer.cancel();
         result = OnCaptchaResultCallback.CaptchaOutcome.FAILED;
      }

      // Null means a wrong answer with attempts left; the activity stays open on the new captcha.
      if (result != null)
      {
         errorView.setVisibility(View.INVISIBLE);

         if (callback != null) {
            callback.onCaptchaResult(result);
         }

         finish();
      }
   }

   /**
    * Skips logging when no Logger was supplied in the intent.
    */
   private void logMessage(Logger logger, String message)
   {
      if (logger != null)
      {
         logger.info(message);
      }
   }

   /**
    * Set up the captcha view, its listeners and the timeout timer
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(com.renberen.R.layout.captcha_view);

      // Retrieve UI components
      captchaImageView = (ImageView)findViewById(com.renberen.R.id.imageView1);
      doneButton = (ImageView)findViewById(com.renberen.R.id.buttonDone);
      closeButton = (ImageView)findViewById(com.renberen.R.id.buttonClose);
      errorView = (TextView)findViewById(com.renberen.R.id.errorTextView);
      answerInput = (EditText) findViewById(com.renberen.R.id.inputTextView1);

      // Refresh button callback
      refreshButton = (ImageView)findViewById(com.renberen.R.id.buttonRefresh);
      refreshButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               refreshCaptcha();
            }
         });

      this.setTitle(com.renberen.R.string.captcha);

      // Setup parameters according to intent input
      final Intent intent = getIntent();
      String networkName = intent.getStringExtra(EXTRA_NETWORKNAME);
      String captchaTextTemplate = getString(com.renberen.R.string.captcha_description);
      TextView captext = (TextView)findViewById(com.renberen.R.id.text_description);

      if (networkName == null)
      {
         // Avoids the literal "null" in the formatted description text.
         networkName = "";
      }

      captext.setText(String.format(captchaTextTemplate, networkName));

      // Retrieve the CaptchaResultCallback parameter;
      final OnCaptchaResultCallback callback = intent.getParcelableExtra(EXTRA_CAPTCHA_RESULT);
      // Without EXTRA_MAXRETRY the retry limit equals defaultMaxAttempts.
      maxRetries = intent.getIntExtra(EXTRA_MAXRETRY, defaultMaxAttempts);
      logger = intent.getParcelableExtra(EXTRA_LOGGER);
      // Shares the logger with all captchas through the static field in Captcha.
      MathCaptcha.setLogger(logger);
      // Must follow the view lookups, since it sets the image and layout of captchaImageView.
      refreshCaptcha();

      answerInput.setOnEditorActionListener(new TextView.OnEditorActionListener()
      {
         // event handler for keypad input into the 'Answer' textbox
         @Override
         public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
         {
            // DONE is consumed even when it comes from another view; other actions fall through to
            // default handling.
            if (actionId == EditorInfo.IME_ACTION_DONE)
            {
               if (v == answerInput)
               {
                  submitAnswer(callback);
                  hideKeyboard();
               }

               return true;
            }

            return false;
         }
      });

      closeButton.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            logMessage(logger, "user clicked (Close)");

            hideKeyboard();

            // Closing explicitly is reported as a failed captcha
            if (callback != null) {
               // The timer is cancelled only when a callback exists; finish still runs and
               // onDestroy cancels it as well.
               timer.cancel();
               callback.onCaptchaResult(OnCaptchaResultCallback.CaptchaOutcome.FAILED);
            }

            finish();
         }
      });

      doneButton.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            submitAnswer(callback);
            hideKeyboard();
         }
      });

      // Started last, once every listener is in place; onFinish reports TIMEOUT and finishes the
      // activity.
      timer = new CaptchaTimer(totalTimeMillis, tickMillis, callback);
      timer.start();
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
      logMessage(logger, "onDestroy");

      // Stops the countdown so onFinish cannot run after the activity is gone.
      timer.cancel();
   }

   /**
    * No keyboard visible after finishing captcha
    */
   private void hideKeyboard() {
      InputMethodManager imm =
            (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(answerInput.getWindowToken(), 0);
   }
}
