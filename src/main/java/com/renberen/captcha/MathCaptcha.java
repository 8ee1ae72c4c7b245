/*
 * Picks a random question in the constructor, stores its answer in the inherited answer field and
 * draws the question into the inherited bitmap. All state is fixed once construction ends. image
 * reads width, height and question, so question must be set before image is called.
 */
package com.renberen.captcha;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.security.SecureRandom;

/**
 * A captcha asking for the result of a small sum or difference drawn as an image.
 */
public class MathCaptcha extends Captcha
{
   public enum MathOperator
   {
      PLUS_MINUS
   }

   private static final SecureRandom random = new SecureRandom();

   private final MathOperator operator;
   private String question;

   public MathCaptcha(int width, int height, MathOperator operator)
   {
      setWidth(width);
      this.height = height;
      this.operator = operator;
      this.minValue = 1;
      this.maxValue = 20;

      // Each operand is uniform over 1 to 20 inclusive: nextInt(20) gives 0 to 19, and minValue
      // adds 1.
      int first = minValue + random.nextInt(maxValue - minValue + 1);
      int second = minValue + random.nextInt(maxValue - minValue + 1);

      // PLUS_MINUS picks one of the two at random; a difference keeps the larger number first so
      // the answer is never negative.
      if (random.nextBoolean())
      {
         question = first + " + " + second + " = ?";
         answer = String.valueOf(first + second);
      }
      else
      {
         question = Math.max(first, second) + " - " + Math.min(first, second) + " = ?";
         // For example, 7 and 15 give "15 - 7 = ?" with answer "8", and two equal operands give 0.
         // Sums range from 2 to 40.
         answer = String.valueOf(Math.max(first, second) - Math.min(first, second));
      }

      bitmap = image();
      onLogInfo(logger, "math captcha created (" + operator + ")");
   }

   @Override
   protected Bitmap image()
   {
      Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(image);
      canvas.drawColor(Color.WHITE);

      Paint noise = new Paint(Paint.ANTI_ALIAS_FLAG);
      noise.setStrokeWidth(2);
      // Eight lines, each colour channel below 200, so no line is close to white and every line
      // shows on the white background.
      for (int i = 0; i < 8; i++)
      {
         noise.setColor(Color.rgb(random.nextInt(200), random.nextInt(200), random.nextInt(200)));
         canvas.drawLine(random.nextInt(width), random.nextInt(height), random.nextInt(width), random.nextInt(height), noise);
      }

      Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
      text.setColor(Color.BLACK);
      text.setTextSize(height / 2f);
      text.setTextAlign(Paint.Align.CENTER);
      // ascent is negative, so this baseline centres the text vertically. For example, height 100
      // with ascent -40 and descent 10 gives a baseline at 65, and the glyphs span 25 to 75.
      canvas.drawText(question, width / 2f, (height - text.ascent() - text.descent()) / 2f, text);

      return image;
   }
}
