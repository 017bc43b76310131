/*
 * Holds one command-line option's definition (short and long names, argument name, description,
 * occurrence bounds, default value) together with the values recorded each time the option occurs.
 * Values are appended by setArg in arrival order, and getArg falls back to the default for a
 * missing index or an empty value. validate compares the number of recorded values with the min
 * and max bounds and throws the matching exception. An option with an empty argument name is a
 * flag: it takes no argument, setArg() records "True", and its default becomes "False" unless one
 * is given.
 */
package oracle.apps.mobile.cli;

import java.util.ArrayList;
import java.util.List;

import oracle.apps.mobile.cli.exception.OptionNotFoundException;
import oracle.apps.mobile.cli.exception.TooManyOccurrenceException;
import oracle.apps.mobile.util.Utility;

public class Option
{
  public Option (String shortName, String longName, String name, String description)
  {
    // Defaults to an optional option allowed at most once, with no default value (min 0, max 1).
    this(shortName, longName, name, description, 0, 1, null);
  }
  public Option (String shortName, String longName, String name, String description, int minOccurrence)
  {
    this(shortName, longName, name, description, minOccurrence, 1, null);
  }
  public Option (String shortName, String longName, String name, String description, int minOccurrence, int maxOccurrence)
  {
    this(shortName, longName, name, description, minOccurrence, maxOccurrence, null);
  }
  public Option (String shortName, String longName, String name, String description, int minOccurrence, int maxOccurrence, String defaultValue)
  {
    this.shortName = shortName;
    this.longName = longName;
    this.name = name;
    this.description = description;
    this.minOccurrence = minOccurrence;
    this.maxOccurrence = maxOccurrence;
    this.defaultValue = defaultValue;
    occurrences = new ArrayList();

    clientData = null;
    // Only for a flag with no default; an unset flag then reads as "False", while a flag given its
    // own default keeps it.
    if (Utility.isEmpty(name) && Utility.isEmpty(defaultValue))
      this.defaultValue = "False";
  }

  public String getArg ()
  {
    return getArg(0);
  }

  public String getArg (int occurrence)
  {
    // An index past the recorded count gives null, and null or empty is replaced by defaultValue;
    // e.g. with one value "x", getArg(1) returns the default.
    String v = (occurrence < occurrences.size()) ? (String) occurrences.get(occurrence) : null;
    return (Utility.isEmpty(v) ? defaultValue : v);
  }

  public String[] getArgs ()
  {
    // Raw recorded values in order, with no default substitution, unlike getArg.
    return (String[]) occurrences.toArray(new String[occurrences.size()]);
  }

  public int getMaxOccurrence ()
  {
    return maxOccurrence;
  }

  public int getMinOccurrence ()
  {
    return minOccurrence;
  }

  public String getDefaultValue ()
  {
    return defaultValue;
  }

  public String getDescription ()
  {
    return description;
  }

  public String getLongName ()
  {
    return longName;
  }

  public int getNumberOfOccurrences ()
  {
    return occurrences.size();
  }

  public String getFlattenArg (String delimiter)
  {
    StringBuffer buf = new StringBuffer();
    int oc = occurrences.size();
    for (int i = 0; i < oc; i++)
    {
      if (i > 0) buf.append(delimiter);
      // Each value passes through getArg, so empty ones appear as the default; e.g. values "a" and
      // "" with default "d" and delimiter "," give "a,d", and zero occurrences give "".
      buf.append(getArg(i));
    }
    return buf.toString();
  }

  public String getShortName ()
  {
    return shortName;
  }

  public boolean isSet ()
  {
    // Counts as set whenever the option occurred at least once.
    return occurrences.size() > 0;
  }

  public boolean isArgumentRequired ()
  {
    // An empty argument name marks a flag, which the parser sets without consuming the next word.
    return !Utility.isEmpty(name);
  }

  public void setArg ()
  {
    setArg("True");
  }

  public void setArg (String v)
  {
    // No maximum check here; going past maxOccurrence is only reported later by validate.
    occurrences.add(v);
  }

  public void setArgName (String name)
  {
    this.name = name;
  }

  public void setDefaultValue (String defaultValue)
  {
    this.defaultValue = defaultValue;
  }

  public void setDescription (String description)
  {
    this.description = description;
  }

  public void setMaxOccurrence (int maxOccurrence)
  {
    this.maxOccurrence = maxOccurrence;
  }

  public void setMinOccurrence (int minOccurrence)
  {
    this.minOccurrence = minOccurrence;
  }

  public void validate ()
  {
    // Bounds are inclusive: with min 1 and max 2, zero values fail as not found and three values
    // fail as too many.
    if (occurrences.size() < minOccurrence)
      throw new OptionNotFoundException(this);
    if (occurrences.size() > maxOccurrence)
      throw new TooManyOccurrenceException(this);
  }

  @Override
  public String toString ()
  {
    // E.g. short "o", long "out", argument "file", min 1, max 1, no default, description "File"
    // gives " -o  or --out [may appear 1 to 1 times] -- File".
    StringBuffer buff = new StringBuffer(256);
    buff.append(" -" + shortName + " ");
    buff.append(" or --" + longName + " ");
    buff.append("[may appear " + minOccurrence + " to " + maxOccurrence + " times] ");
    if (getDefaultValue() != null)
      buff.append("default value = '" + getDefaultValue() + "' ");
    if (!Utility.isEmpty(description))
    {
      buff.append("-- ");
      buff.append(description);
    }
    return buff.toString();
  }

  public Object getClientData ()
  {
    return clientData;
  }

  public void setClientData (Object data)
  {
    clientData = data;
  }

  protected String  shortName;
  protected String  longName;
  protected String  description;
  protected String  name;
  protected int     maxOccurrence;
  protected int     minOccurrence;
  protected List    occurrences;
  protected String  defaultValue;
  protected Object  clientData; //clients can store anything they want here
}
