/*
 * Reports a problem with one option at ERROR severity, using its short name as the message, or
 * "unknown" when the option is null.
 */
package oracle.apps.mobile.cli.exception;

import oracle.apps.mobile.cli.Option;

public class InvalidOptionException
  extends AdfException
{
  public InvalidOptionException (Option option)
  {
    super((option == null) ? "unknown" : option.getShortName(), AdfException.ERROR);
    this.option = option;
  }

  public Option getOption ()
  {
    return option;
  }

  protected Option option;
}
