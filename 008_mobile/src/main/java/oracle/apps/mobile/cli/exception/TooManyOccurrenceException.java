/*
 * Thrown by Option.validate when more values than maxOccurrence were recorded.
 */
package oracle.apps.mobile.cli.exception;

import oracle.apps.mobile.cli.Option;

public class TooManyOccurrenceException
  extends InvalidOptionException
{
  public TooManyOccurrenceException (Option option)
  {
    super(option);
  }
}
