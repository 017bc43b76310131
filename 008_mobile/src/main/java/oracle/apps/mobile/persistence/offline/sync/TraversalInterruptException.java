package oracle.apps.mobile.persistence.offline.sync;

/**
 * This exception defines the interrupt
 * exception thrown from the Traversal
 * if needed.
 */
public class TraversalInterruptException
    extends Exception
{
    private static final long serialVersionUID = -5581840314045721990L;

    /*
     * Constructor
     */
    public TraversalInterruptException()
    {
        // Every construction also prints a message with the current time to standard output.
        super("Traveral Interrupt");
        System.out.println("Traversal interrupted" + System.currentTimeMillis());
    }
} // end class TraversalInterruptException
