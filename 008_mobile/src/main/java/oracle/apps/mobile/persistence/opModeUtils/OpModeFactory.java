/*
 * Keeps one current IOpMode and hands it back while the requested mode matches its class.
 * Switching modes calls exit on the old operator and replaces it with a new instance of the
 * requested kind.
 */
package oracle.apps.mobile.persistence.opModeUtils;

public class OpModeFactory
{
  public enum MODE {Demo,Offline,Online};
  private static IOpMode _currentOperator;
  /**
   * Synchronized so that two callers cannot both exit and replace the shared operator at once.
   */
  public synchronized static IOpMode getInstance(MODE mode)
  {
    switch (mode)
    {
    case Demo:
    {
      if (_currentOperator != null)
      {
        if (_currentOperator instanceof DemoMode)
        {
          return _currentOperator;
        }
        else
        {
          _currentOperator.exit();
        }
      }
      _currentOperator = new DemoMode();
      break;
    }
    case Offline:
    {
      if (_currentOperator != null)
      {
        if (_currentOperator instanceof OfflineMode)
        {
          return _currentOperator;
        }
        else
        {
          _currentOperator.exit();
        }
      }
      _currentOperator = new OfflineMode();
      break;
    }
    case Online:
    default:
    {
      if (_currentOperator != null)
      {
        if (_currentOperator instanceof OnlineMode)
        {
          return _currentOperator;
        }
        else
        {
          _currentOperator.exit();
        }
      }
      _currentOperator = new OnlineMode();
      break;
    }
    }
    return _currentOperator;
  }
}
