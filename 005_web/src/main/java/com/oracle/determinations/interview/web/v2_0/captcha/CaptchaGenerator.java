/*
 * Exposes static entry points for CAPTCHA work, and each one delegates to a single CaptchaStrategy
 * chosen once, when the class is first initialised. The static block probes for an AWT imaging
 * class. If the class is found, the full image-and-audio strategy is used. Otherwise a stub is
 * used, whose generators return null and whose screen setup does nothing.
 */
package com.oracle.determinations.interview.web.v2_0.captcha;

import com.oracle.determinations.interview.engine.screens.InterviewScreen;
import com.oracle.determinations.interview.web.v2_0.controller.SessionContext;
import com.oracle.determinations.util.io.BufferedResource;

public class CaptchaGenerator
{
  //
  // CONSTANTS
  //
  
  public static final String NAME       = "captcha";
  
  public static final String TYPE_IMAGE = "image"; //$NON-NLS-1$
  public static final String TYPE_AUDIO = "audio"; //$NON-NLS-1$
  
  //
  // STATICS
  //
  
  private static CaptchaStrategy STRATEGY;
  
  //
  // METHODS
  //
  
  public static BufferedResource generateCaptchaImage (SessionContext context, String answerId)
  {
    return STRATEGY.generateCaptchaImage(context, answerId);
  }

  public static BufferedResource generateCaptchaAudio (SessionContext context, String answerId)
  {
    return STRATEGY.generateCaptchaAudio(context, answerId);
  }

  public static void initialiseScreen (InterviewScreen screen, SessionContext context)
  {
    STRATEGY.initialiseScreen(screen, context);
  }
  
  //
  // INITIALISATION
  //
  
  static
  {  
    boolean imgSupport = true;
    
    try
    {
      // Fall back to the stub strategy when AWT imaging is unavailable.
      Class.forName("java.awt.image.RenderedImage"); //$NON-NLS-1$
    }
    catch (ClassNotFoundException e)
    {
      imgSupport = false;
    }
    
    // The cast gives both branches of the conditional the interface type. STRATEGY is assigned
    // here during class initialisation, before any of the static methods above can run.
    STRATEGY = imgSupport ? new SimpleCaptchaStrategy() : (CaptchaStrategy)(new StubCaptchaStrategy());
  }
  
}
