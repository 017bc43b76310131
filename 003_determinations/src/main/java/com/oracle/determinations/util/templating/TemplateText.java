/*
 * Holds a plain text region as an array of subtexts plus macros; when written, each subtext
 * starting with "$" is replaced by the value of the next macro in order.
 */
package com.oracle.determinations.util.templating;

/**
 * Base class that represents a plain text region of a VTL source template
 *
 */
public class TemplateText extends TemplateOperation
{
  private final TemplateMacro[]   mMacros; 
  private final String[]          mSubtexts;

  // ============================================================================
  TemplateText(String[] subtexts, TemplateMacro[] macros)
    {
    mMacros     = macros;
    mSubtexts   = subtexts;
	}

  TemplateMacro[]         getMacros()                     {return (mMacros);}
  String[]                getSubtexts()                   {return (mSubtexts);}

  // ---------------------------------------------------------------------------
  public String toString()
    {
    String description = "";
    
    // Each subtext is wrapped in brackets, so subtexts "a" and "$b" give "[a][$b]".
    for (String subtext : mSubtexts)
      description += "[" + subtext + "]";
    
    return (description);
    }
  }
