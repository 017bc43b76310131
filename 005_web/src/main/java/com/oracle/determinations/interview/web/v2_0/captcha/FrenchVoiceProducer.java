/*
 * Voices CAPTCHA characters for French locales. Digits are read from WAV files under
 * captcha/audio/fr/ in one of five randomly chosen sample sets, and every other character is
 * handed to EnglishVoiceProducer.generateSample.
 */
package com.oracle.determinations.interview.web.v2_0.captcha;

import com.oracle.determinations.util.io.StreamUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import nl.captcha.audio.Sample;
import nl.captcha.audio.producer.VoiceProducer;

/**
 * Similar to com.oracle.determinations.interview.web.v2_0.captcha.FrenchVoiceProducer except allows multiple samples
 * for each digit to be defined.
 */

public class FrenchVoiceProducer implements VoiceProducer
{
  //
  // CONSTANTS
  //
  
  private static String CLASSPATH_DIR = "captcha/audio/fr/"; //$NON-NLS-1$
  
  private static int    SAMPLE_SETS   = 5;
  
  //
  // OVERRIDE METHODS FROM VoiceProducer
  //
  
  public Sample getVocalization (char c)
  {
    if (Character.isDigit(c))
    {
      // Uses the same set selection as the English producer, giving 1 to 5; e.g. a remainder of 2
      // selects set 3, so digit '7' loads captcha/audio/fr/3/7.wav.
      int sampleSet = Math.abs(new Random().nextInt() % SAMPLE_SETS) + 1;
      String wavPath = CLASSPATH_DIR + sampleSet + "/" + c + ".wav"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      InputStream inStr = FrenchVoiceProducer.class.getClassLoader().getResourceAsStream(wavPath);

      if (inStr == null)
      {
        throw new IllegalArgumentException("No vocalisation exists for number '" + c + "' in sample set '" + sampleSet + "'."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
      }

      byte[] buff = StreamUtils.readAll(inStr);

      return new Sample(new ByteArrayInputStream(buff));
    }
    
    // Letters follow the English rules, which throw for anything that is neither letter nor digit.
    return EnglishVoiceProducer.generateSample(c);
  }
}
