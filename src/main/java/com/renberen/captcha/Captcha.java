package com.renberen.captcha;

import android.graphics.Bitmap;

import com.renberen.log.Logger;

import java.util.List;

/**
 * Base class for creating captchas.
 */
public abstract class Captcha
{
   protected Bitmap bitmap;

   public int height;
   public int width;

   protected String answer = "";
   /**
    * Static, so one list is shared by every captcha instance.
    */
   protected static List<Integer> options;

   /**
    * Static and shared by all captchas; set once through setLogger.
    */
   protected static Logger logger = null;

   /**
    * For use by subclasses to draw the image.
    *
    * @return The bitmap for the image.
    */
   protected abstract Bitmap image();

   // Logs through the shared static logger; the parameter is not used.
   protected static void onLogInfo(Logger logger, String message)
   {
      if (Captcha.logger != null)
      {
         Captcha.logger.info(message);
      }
   }

   public static void setLogger(Logger logger)
   {
      Captcha.logger = logger;
   }

   protected int minValue = 0;

   protected int maxValue = 0;

   /**
    * Check if the given answer matches the expected answer.
    *
    * @param answer The answer to be checked.
    * @return True if the given answer matches the expected answer, false
    * otherwise.
    */
   public boolean checkAnswer(String answer)
   {
      // Exact, case-sensitive match with no trimming; a null answer throws NullPointerException.
      if (answer.equals(this.answer))
      {
         return true;
      }

      return false;
   }

   /**
    *
    * @return The captcha height.
    */
   public int getHeight()
   {
      return height;
   }

   /**
    *
    * @return The captcha width.
    */
   public int getWidth()
   {
      return width;
   }

   /**
    *
    * @param width The captcha width.
    */
   public void setWidth(int width)
   {
      // Widths outside 1..9999 fall back to 300.
      if (width <= 0 || width >= 10000)
      {
         // For example, 0 or 10000 both become 300, while 9999 is kept.
         width = 300;
      }

      this.width = width;
   }
}
