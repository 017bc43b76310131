package oracle.apps.crm.vertical.cg.ui.synopsis;

/**
* Exception messages for mobile synopsis functionality
*/
public class SynopsisException extends Exception{
  public SynopsisException(String synopsisException)
  {
    super(synopsisException);
  }
}
