package com.oracle.determinations.interview.web.v2_0.captcha;

import com.oracle.determinations.interview.web.v2_0.controller.SessionContext;

import nl.captcha.audio.producer.VoiceProducer;

/**
 * Maps the current locale to a suitable voice producer implementation.  The locale is
 * determined as follows:
 * 
 * <ol>
 * <li>If an interview session is active, the session locale will be used
 * <li>If no interview session is active then en-US will be used
 * </ol>
 */

public final class VoiceProducerRegistry
{
  //
  // METHODS
  //
  
  public static VoiceProducer getVoiceProducer (SessionContext context)
  {
    // Without an active session, English is used.
    String locale = context.hasActiveSession() ? context.getInterviewSession().getLocale() : "en-US"; //$NON-NLS-1$
      
    // Any locale starting with "fr" gets French digits, for example "fr-CA"; all other locales get
    // English.
    if (locale.startsWith("fr")) //$NON-NLS-1$
    {
      return new FrenchVoiceProducer();
    }
    else
    {
      return new EnglishVoiceProducer();
    }
  }

}
