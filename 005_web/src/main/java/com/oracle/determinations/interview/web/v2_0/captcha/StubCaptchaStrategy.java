/*
 * Null-object strategy used when AWT imaging is unavailable. Both generators return null instead
 * of a resource, and screen setup leaves the context's stored answers untouched.
 */
package com.oracle.determinations.interview.web.v2_0.captcha;

import com.oracle.determinations.interview.engine.screens.InterviewScreen;
import com.oracle.determinations.interview.web.v2_0.controller.SessionContext;
import com.oracle.determinations.util.io.BufferedResource;

/**
 * Simple stub CAPTCHA strategy for use with cut down JREs
 */

public class StubCaptchaStrategy implements CaptchaStrategy
{
  @Override
  public BufferedResource generateCaptchaImage (SessionContext context, String answerId)
  {
    return null;
  }

  @Override
  public BufferedResource generateCaptchaAudio (SessionContext context, String answerId)
  {
    return null;
  }

  @Override
  public void initialiseScreen (InterviewScreen screen, SessionContext context)
  {
    // nop
  }
}
