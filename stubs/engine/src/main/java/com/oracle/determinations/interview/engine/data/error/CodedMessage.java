/*
 * Stand-in for the interview engine host: an error or warning that names the message it is shown with.
 */
package com.oracle.determinations.interview.engine.data.error;

public interface CodedMessage
{
    String getMessageCode();
}
