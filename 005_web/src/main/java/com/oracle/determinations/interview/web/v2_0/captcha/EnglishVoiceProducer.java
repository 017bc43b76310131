/*
 * Supplies spoken audio for one CAPTCHA character. Digits are voiced by the library's random
 * number producer, while letters are read from WAV files on the classpath, taken from one of
 * several randomly chosen recorded sets. The static generateSample is also reused by the French
 * producer for every character that is not a digit.
 */
package com.oracle.determinations.interview.web.v2_0.captcha;

import com.oracle.determinations.interview.web.v2_0.exceptions.WebInterviewException;
import com.oracle.determinations.util.io.StreamUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import nl.captcha.audio.Sample;
import nl.captcha.audio.producer.RandomNumberVoiceProducer;
import nl.captcha.audio.producer.VoiceProducer;

/**
 * Similar to com.oracle.determinations.interview.web.v2_0.captcha.EnglishVoiceProducer except allows multiple samples
 * for each letter to be defined.
 */

public class EnglishVoiceProducer implements VoiceProducer
{
  //
  // CONSTANTS
  //
  
  private static String CLASSPATH_DIR = "captcha/audio/en/"; //$NON-NLS-1$
  
  private static int    SAMPLE_SETS   = 5;
  
  //
  // OVERRIDE METHODS FROM VoiceProducer
  //
  
  public Sample getVocalization (char c)
  {
    return generateSample(c);
  }

  public static Sample generateSample (char c)
  {
    try
    {
      if (Character.isDigit(c))
      {
        return new RandomNumberVoiceProducer().getVocalization(c);
      }
      else if (!Character.isLetter(c))
      {
        throw new IllegalArgumentException("I can't say that"); //$NON-NLS-1$
      }

      // Picks a set numbered 1 to SAMPLE_SETS; the remainder can be negative, hence abs. For
      // example, nextInt() = -13 gives -13 % 5 = -3, abs 3, plus 1 = set 4, so 'q' loads
      // captcha/audio/en/4/q.wav.
      int sampleSet = Math.abs(new Random().nextInt() % SAMPLE_SETS) + 1;
      String wavPath = CLASSPATH_DIR + sampleSet + "/" + c + ".wav"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      InputStream inStr = EnglishVoiceProducer.class.getClassLoader().getResourceAsStream(wavPath);

      if (inStr == null)
      {
        throw new IllegalArgumentException("No vocalisation exists for letter '" + c + "' in sample set '" + sampleSet + "'."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
      }

      byte[] buff = StreamUtils.readAll(inStr);

      return new Sample(new ByteArrayInputStream(buff));
    }
    catch (Exception e)
    {
      // Unsupported characters, missing files and read failures all surface here, wrapped as
      // WebInterviewException.
      throw new WebInterviewException(e);
    }
  }
}
