/*
 * Thrown by Option.validate when fewer values than minOccurrence were recorded.
 */
package oracle.apps.mobile.cli.exception;

import oracle.apps.mobile.cli.Option;

public class OptionNotFoundException
  extends InvalidOptionException
{
  public OptionNotFoundException (Option option)
  {
    super(option);
  }
}
