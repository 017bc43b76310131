/*
 * Generates real CAPTCHA challenges with the nl.captcha library. initialiseScreen must run first:
 * it clears the context's answer map and stores a random challenge under each CAPTCHA control's
 * id, using a length read from configuration. The generators then look up that stored answer by id
 * and render it. The image path produces a PNG whose size, line noise, distortion and background
 * come from JSON interview properties or the appearance configuration. The audio path produces
 * WAVE audio voiced by a locale-dependent producer.
 */
package com.oracle.determinations.interview.web.v2_0.captcha;

import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.screens.CaptchaInterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewScreen;
import com.oracle.determinations.interview.web.v2_0.controller.SessionContext;
import com.oracle.determinations.interview.web.v2_0.exceptions.CAPTCHAException;
import com.oracle.determinations.interview.web.v2_0.exceptions.WebInterviewException;
import com.oracle.determinations.interview.web.v2_0.json.JSONConfigWriter;
import com.oracle.determinations.util.OPAExtendedProperties;
import com.oracle.determinations.util.io.BufferedResource;
import com.oracle.determinations.util.json.JSONObject;

import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

import nl.captcha.Captcha;
import nl.captcha.audio.AudioCaptcha;
import nl.captcha.backgrounds.BackgroundProducer;
import nl.captcha.backgrounds.FlatColorBackgroundProducer;
import nl.captcha.backgrounds.GradiatedBackgroundProducer;
import nl.captcha.backgrounds.SquigglesBackgroundProducer;
import nl.captcha.backgrounds.TransparentBackgroundProducer;
import nl.captcha.gimpy.BlockGimpyRenderer;
import nl.captcha.gimpy.DropShadowGimpyRenderer;
import nl.captcha.gimpy.FishEyeGimpyRenderer;
import nl.captcha.gimpy.GimpyRenderer;
import nl.captcha.gimpy.RippleGimpyRenderer;
import nl.captcha.gimpy.ShearGimpyRenderer;
import nl.captcha.gimpy.StretchGimpyRenderer;
import nl.captcha.noise.CurvedLineNoiseProducer;
import nl.captcha.noise.NoiseProducer;
import nl.captcha.noise.StraightLineNoiseProducer;
import nl.captcha.text.producer.DefaultTextProducer;
import nl.captcha.text.producer.TextProducer;

/**
 * Strategy for working with CAPTCHA implementations on the web interview.
 */

public class SimpleCaptchaStrategy implements CaptchaStrategy
{
  //
  // CONSTANTS
  //
  
  private static final String IMG_TYPE    = "PNG"; //$NON-NLS-1$
  
  /**
   * The same key names are read from either the JSON interview properties or the appearance
   * configuration, depending on the rulebase.
   */
  private static final String CHAR_LEN    = "captcha-length"; //$NON-NLS-1$
  private static final String IMG_HEIGHT  = "captcha-image-height"; //$NON-NLS-1$
  private static final String IMG_WIDTH   = "captcha-image-width"; //$NON-NLS-1$
  private static final String NOISE       = "captcha-image-line"; //$NON-NLS-1$
  private static final String GIMPY       = "captcha-image-distortion"; //$NON-NLS-1$
  private static final String BACKGROUND  = "captcha-image-background"; //$NON-NLS-1$
  
  /**
   * Thirty-six lowercase letters and digits; every challenge is drawn only from these, so the
   * voice producers are only ever asked for letters or digits.
   */
  private static final char[] CHALLENGE_CHARS =
  { 
    'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 
    'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z', '1', '2', '3', '4', '5', '6', '7', '8', 
    '9', '0' 
  };

  //
  // OVERRIDE METHODS FROM CaptchaStrategy
  //
  
  @Override
  public BufferedResource generateCaptchaImage (SessionContext context, String answerId)
  {    
    // The answer must already have been stored by initialiseScreen under this control's id; a
    // missing or empty answer fails before any rendering starts.
    String answer = context.getCaptchaAnswers().get(answerId);
    
    if ((answer == null) || (answer.length() == 0))
    {
      throw new CAPTCHAException("Context contains no CAPTCHA answer for id: " + answerId); //$NON-NLS-1$
    }
    
    try
    {
      // Properties .........

      int height;
      int width;
      String noiseOpt     = null;
      String distortioOpt = null;
      String backgroundOpt = null;

      InterviewRulebase rb = context.getInterviewSession().getRulebase();
      
      // In the JSON branch, height and width are required, but the three style options may be
      // absent. An absent option stays null, and that effect is simply not added to the builder.
      if (rb.useJSONInterview())
      {
        JSONObject config = JSONConfigWriter.getInterviewProps(context.getApplicationContext(), context, rb);

        height = config.getInt(IMG_HEIGHT);
        width  = config.getInt(IMG_WIDTH);
        
        noiseOpt      = config.has(NOISE)      ? config.getString(NOISE)      : null;
        distortioOpt  = config.has(GIMPY)      ? config.getString(GIMPY)      : null;
        backgroundOpt = config.has(BACKGROUND) ? config.getString(BACKGROUND) : null;
      }
      else
      {
        OPAExtendedProperties appearanceProps = context.getResourceManager().getConfiguration("appearance"); //$NON-NLS-1$
        
        height = appearanceProps.getInt(IMG_HEIGHT);
        width  = appearanceProps.getInt(IMG_WIDTH);

        noiseOpt      = appearanceProps.getString(NOISE); 
        distortioOpt  = appearanceProps.getString(GIMPY);
        backgroundOpt = appearanceProps.getString(BACKGROUND);
      }

      // Now apply .........

      NoiseProducer noise = (noiseOpt != null) ? getNoiseProducer(noiseOpt) : null;
      // A value of "none" also maps to null, so the effect is skipped. An unrecognised name
      // throws, and the catch below rewraps it as a CAPTCHAException.
      GimpyRenderer gimpy = (distortioOpt != null) ? getGimpyRenderer(distortioOpt) : null;
      BackgroundProducer background = (backgroundOpt != null) ? getBackgroundProducer(backgroundOpt) : null;
      
      // The builder takes width before height. AnswerTextProducer makes the image show the stored
      // answer rather than fresh random text.
      Captcha.Builder builder   = new Captcha.Builder(width, height).addText(new AnswerTextProducer(answer));
      
      if (noise != null) builder = builder.addNoise(noise);
      if (gimpy != null) builder = builder.gimp(gimpy);
      if (background != null) builder = builder.addBackground(background);

      Captcha captcha   = builder.build();
      
      try (ByteArrayOutputStream bos = new ByteArrayOutputStream())
      {
         // Encodes the image as PNG bytes in memory and wraps them as captcha.png, stamped with
         // the current time.
         ImageIO.write(captcha.getImage(), IMG_TYPE, bos);
            
         byte[] data = bos.toByteArray();
         
         return new BufferedResource(data, "captcha.png", System.currentTimeMillis()); //$NON-NLS-1$
      }
    }
    catch (Exception e)
    {
      // Any failure here, whether config lookup, an unknown option or encoding, becomes a
      // CAPTCHAException carrying the cause's message.
      throw new CAPTCHAException("Error generating CAPTCHA image: " + e.getMessage(), e); //$NON-NLS-1$
    }
  }

  @Override
  public BufferedResource generateCaptchaAudio (SessionContext context, String answerId)
  {
    String answer = context.getCaptchaAnswers().get(answerId);
    
    if ((answer == null) || (answer.length() == 0))
    {
      throw new CAPTCHAException("Context contains no CAPTCHA answer for id: " + answerId); //$NON-NLS-1$
    }
    
    // Speaks the same stored answer shown in the image. The voice comes from
    // VoiceProducerRegistry: French for locales starting with "fr", English otherwise. This build
    // sits outside the try, so voice producer errors propagate unwrapped.
    AudioCaptcha captcha = new AudioCaptcha.Builder().addAnswer(new AnswerTextProducer(answer))
                                                     .addVoice(VoiceProducerRegistry.getVoiceProducer(context))
                                                     .addNoise()
                                                     .build();
    
    try (ByteArrayOutputStream bos = new ByteArrayOutputStream())
    {
      // Writes the challenge as WAVE bytes in memory; encoding failures are wrapped as
      // CAPTCHAException.
      AudioSystem.write(captcha.getChallenge().getAudioInputStream(), AudioFileFormat.Type.WAVE, bos);
         
      byte[] data = bos.toByteArray();
      
      return new BufferedResource(data, "captcha.wav", System.currentTimeMillis()); //$NON-NLS-1$
    }
    catch (Exception e)
    {
      throw new CAPTCHAException("Error generating CAPTCHA image: " + e.getMessage(), e); //$NON-NLS-1$
    }
  }
  
  //
  // PRIVATE METHODS
  //
  
  private NoiseProducer getNoiseProducer (String type)
  {
    // Matching ignores case, so "Curved" and "CURVED" both select curved-line noise.
    String val = type.toLowerCase();
    
    if (val.equals("none"))
    {
      return null;
    }
    
    if (val.equals("curved"))
    {
      return new CurvedLineNoiseProducer();
    }
    else if (val.equals("straight"))
    {
      return new StraightLineNoiseProducer();
    }
    
    throw new WebInterviewException("Unknown CAPTCHA line option: " + type); //$NON-NLS-1$
  }

  private GimpyRenderer getGimpyRenderer (String type)
  {
    // For example, "FishEye" lowercases to "fisheye" and selects the fish-eye renderer.
    String val = type.toLowerCase();
    
    if (val.equals("none"))
    {
      return null;
    }
    
    if (val.equals("block"))
    {
      return new BlockGimpyRenderer();
    }
    else if (val.equals("dropshadow"))
    {
      return new DropShadowGimpyRenderer();
    }
    else if (val.equals("fisheye"))
    {
      return new FishEyeGimpyRenderer();
    }
    else if (val.equals("ripple"))
    {
      return new RippleGimpyRenderer();
    }
    else if (val.equals("shear"))
    {
      return new ShearGimpyRenderer();
    }
    else if (val.equals("stretch"))
    {
      return new StretchGimpyRenderer();
    }
    
    throw new WebInterviewException("Unknown CAPTCHA distortion option: " + type); //$NON-NLS-1$
  }
  
  private BackgroundProducer getBackgroundProducer (String type)
  {
    String val = type.toLowerCase();
    
    if (val.equals("none"))
    {
      return null;
    }
    
    // Only the spelling "colour" is accepted; "color" falls through to the unknown-option
    // exception.
    if (val.equals("colour"))
    {
      return new FlatColorBackgroundProducer();
    }
    else if (val.equals("gradient"))
    {
      return new GradiatedBackgroundProducer();
    }
    else if (val.equals("squiggles"))
    {
      return new SquigglesBackgroundProducer();
    }
    else if (val.equals("transparent"))
    {
      return new TransparentBackgroundProducer();
    }
    
    throw new WebInterviewException("Unknown CAPTCHA background option: " + type); //$NON-NLS-1$
  }
  
  //
  // PRIVATE CLASSES
  //
  
  private static class AnswerTextProducer implements TextProducer
  {
    //
    // PRIVATE VARIABLES
    //
    
    private final String answer;
    
    //
    // CONSTRUCTORS
    //
    
    private AnswerTextProducer (String answer)
    {
      // Fixed text producer that hands the library the answer already kept in the context, so the
      // image and audio both render exactly that answer.
      this.answer = answer;
    }
    
    //
    // OVERIDE METHODS FROM TextProducer
    //
    
    @Override
    public String getText()
    {
      return answer;
    }
  }

  @Override
  public void initialiseScreen (InterviewScreen screen, SessionContext context)
  {
    // Clearing first drops answers from any earlier screen, so ids from it no longer resolve in
    // the generators.
    context.getCaptchaAnswers().clear();

    // -1 marks "not yet read", so the length is looked up only once, at the first CAPTCHA control;
    // a screen without such controls never reads the configuration.
    int len = -1;
    
    for (InterviewControl ctrl : screen.getAllControls())
    {
      if (ctrl instanceof CaptchaInterviewControl)
      {
        if (len == -1)
        {
          InterviewRulebase rb = screen.getInterviewSession().getRulebase();
          
          if (rb.useJSONInterview())
          {
            JSONObject config = JSONConfigWriter.getInterviewProps(context.getApplicationContext(), context, rb);

            len = config.getInt(CHAR_LEN);
          }
          else
          {
            OPAExtendedProperties appearanceProps = context.getResourceManager().getConfiguration("appearance"); //$NON-NLS-1$
          
            len = appearanceProps.getInt(CHAR_LEN);
          }
        }
        
        // Each control gets its own independent random challenge; with len 5 this might be
        // "k3q9a".
        String challange = new DefaultTextProducer(len, CHALLENGE_CHARS).getText();
        
        // The control id is the answerId the generators later look up; a repeated id overwrites
        // the earlier challenge.
        context.getCaptchaAnswers().put(ctrl.getId(), challange);
      }
    }
  }
}
