/*
 * Contract shared by the real and stub CAPTCHA implementations. initialiseScreen prepares answers
 * in the session context, and the two generators render the answer stored for a given id as an
 * image or as audio.
 */
package com.oracle.determinations.interview.web.v2_0.captcha;

import com.oracle.determinations.interview.engine.screens.InterviewScreen;
import com.oracle.determinations.interview.web.v2_0.controller.SessionContext;
import com.oracle.determinations.util.io.BufferedResource;

/**
 * Strategy for working with CAPTCHA implementations on the web interview.
 */

public interface CaptchaStrategy
{
  //
  // METHODS
  //
  
  public BufferedResource generateCaptchaImage (SessionContext context, String answerId);

  public BufferedResource generateCaptchaAudio (SessionContext context, String answerId);

  public void initialiseScreen (InterviewScreen screen, SessionContext context);
}
