package oracle.apps.mobile.cli;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import oracle.apps.mobile.cli.exception.AdfException;
import oracle.apps.mobile.cli.exception.InvalidOptionException;
import oracle.apps.mobile.cli.exception.OptionNotFoundException;
import oracle.apps.mobile.util.ADFMobileLogger;
import oracle.apps.mobile.util.Utility;

/**
 * Parses argv against a fixed set of Options. Each option is indexed under its short and long
 * names, both bare and hyphenated, so lookups accept any of the four forms.
 */
public class CommandLineArguments {
  private static ADFMobileLogger logger =
  ADFMobileLogger.createLogger(CommandLineArguments.class);

  /** Constructor
   * @param oList The list of Options. Order determines the order of help messages. Throws IllegalArgumentException if an option has no short name.
   */
  public CommandLineArguments (Option[] oList)
  {
    oMap = new HashMap(oList.length);
    sNames = new ArrayList(oList.length);

    for (int o = 0; o < oList.length; o++)
    {
      String s = oList[o].getShortName();
      String l = oList[o].getLongName();
      // The short name is the key kept in sNames for validation and help output, so it must be
      // present. The long name is not checked.
      if (Utility.isEmpty(s)) throw new IllegalArgumentException();
      sNames.add(s);
      // A later option with the same name overwrites an earlier entry in oMap, but both short
      // names stay in sNames.
      oMap.put(s, oList[o]);
      oMap.put("-" + s, oList[o]);
      oMap.put(l, oList[o]);
      oMap.put("--" + l, oList[o]);
    }
  }

  /** Get Option by name.
   * @param shortOrLongName Short or long name of the option (with or without the leading hyphen - )
   * @return Option object; null if invalid name.
   */
  public Option getOption (String shortOrLongName)
  {
    return getOption(shortOrLongName, false);
  }

  /** Get Option by name.
   * @param shortOrLongName Short or long name of the option (with or without the leading hyphen - )
   * @param promptIfNeedBe If true and the option is not found and the minimum requirement on the option is >= 1, will prompt the user for its value. 
   * @return Option object; null if invalid name.
   */
  public Option getOption (String shortOrLongName, boolean promptIfNeedBe)
  {
    Option o = (Option) oMap.get(shortOrLongName);
    // Prompting happens before the null result is returned, so an unknown name with promptIfNeedBe
    // set fails inside promptForOption rather than returning null.
    if (promptIfNeedBe) promptForOption(o);
    return o;
  }

  /**Get all validation errors
   * @return array of exceptions that prevent valid application of arguments; null if no errors.
   */
  public AdfException[] getValidationErrors ()
  {
    List errors = new ArrayList();

    // Iterates short names so each option is validated once despite its four map entries.
    Iterator ki = sNames.iterator();
    while (ki.hasNext())
    {
      String s = (String) ki.next();
      Option o = getOption(s);
      try
      {
        o.validate();
      }
      catch (AdfException e)
      {
        errors.add(e);
      }
      catch (Throwable t)
      {
        // Any other failure is wrapped at ERROR severity so callers only see AdfException.
        errors.add(new AdfException(t, AdfException.ERROR));
      }
    }
    return ((errors.size() > 0) ? (AdfException[]) errors.toArray(new AdfException[errors.size()]) : null);
  }

  /** Parse argv
   * @param argv The input arguments
   * @param askIfMissing if true and there are option that fail validation of required occurrences, prompt user
   * @return true if argv represent a valid set of arguments.
   
   */
  public boolean parse (String[] argv, boolean askIfMissing)
  throws Exception
  {
    AdfException[] errors = null;
    for (int i = 0; i < argv.length; i++)
    {
      // Anything not starting with a hyphen is skipped. Unknown hyphenated names are ignored
      // silently too.
      if (!argv[i].startsWith("-") && !argv[i].startsWith("--"))
          continue;

      //argv[i] is presumably an option name
      Option o = (Option) oMap.get(argv[i]);
      if (o != null)
      {
        if (o.isArgumentRequired())
        {
          // An option that takes a value must be followed by another token, e.g. "-f" as the last
          // argument throws.
          if (i+1 >= argv.length) throw new InvalidOptionException(o);
          // The value is consumed even if it looks like an option, so "-f -g" gives -f the value
          // "-g".
          o.setArg(argv[++i]);
        }
        else
        {
          o.setArg();
        }
      }
    }

    errors = getValidationErrors();
    if (askIfMissing && errors != null)
    {
      for (int e = 0; e < errors.length; e++)
      {
        if(errors[e] instanceof OptionNotFoundException)
          promptForOption(((OptionNotFoundException)errors[e]).getOption());
      }
      errors = getValidationErrors();
    }
    
      // Validation is re-run after prompting, so options filled in by prompting count as valid.
      return  (errors == null);
  }

  /** Ask for value of given option.
   * @param o Option to ask for value.
   */
  public void promptForOption (Option o)
  {
    promptForOption(o, o.getMinOccurrence());
  }

  /** Ask for value of given option
   * @param o Option to ask for value.
   * @param minNeeded If promptForOption is going to ask this has to make sure min occurrence is greater than or equals to this number.
   */
  public void promptForOption (Option o, int minNeeded)
  {
    // Asks once per missing occurrence, e.g. 1 recorded and a minimum of 3 asks twice. It never
    // asks if the count already meets the larger of minNeeded and the minimum.
    for (int i = o.getNumberOfOccurrences(); i < Math.max(minNeeded, o.getMinOccurrence()); i++)
    {
      String v = ask(o.getDescription());
      // end of input: leave the option missing, so validation still reports it
      if (v == null) break;
      o.setArg(v);
    }
  }

  /** @param app The name of the command line application
   * @param description Short description of this program that follows after app name
   * @param argv The input arguments
   * @return usage message
   */
  public String usage (String app, String description, String[] argv)
  {
    StringBuffer buf = new StringBuffer(1024);
    String nl = System.getProperty("line.separator");

    buf.append("usage: ");
    buf.append(app);
    if (!Utility.isEmpty(description))
    {
      buf.append(" -- ");
      buf.append(description);
    }
    buf.append(nl);

    for (int i = 0; i < sNames.size(); i++)
    {
      String s = (String) sNames.get(i);
      buf.append(oMap.get(s).toString());
      buf.append(nl);
    }
    return buf.toString();
  }

  protected HashMap oMap   = null;
  protected List    sNames = null;
  private BufferedReader stdin = null;

  protected String ask (String question)
  {
    // One reader wraps System.in and is reused across calls, so input it has buffered is kept.
    if (stdin == null) stdin = new BufferedReader(new InputStreamReader(System.in));
    BufferedReader in = stdin;
    String buf = null;
    try
    {
      // keep reading until a non-empty line is entered or input ends
      while ((buf = in.readLine()) != null && Utility.isEmpty(buf)) ;
    }
    catch (IOException e)
    {
    }
    return buf;
  }
}
