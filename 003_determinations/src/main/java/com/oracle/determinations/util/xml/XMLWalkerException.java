/*
 * Unchecked exception thrown by XMLWalker. Besides the message and cause, it records the StAX
 * event code the walker had reached and, when known, the local name of the element involved.
 * Constructors without an event record XMLStreamConstants.START_DOCUMENT, and those without a name
 * leave it null, so a START_DOCUMENT from getEvent may mean no event was given.
 */
package com.oracle.determinations.util.xml;

import javax.xml.stream.XMLStreamConstants;

public class XMLWalkerException
   extends RuntimeException
{
   private static final long
   serialVersionUID = -8171206605422296559L;

   /**
    * One of the XMLStreamConstants event codes, for example END_DOCUMENT when the walker ran out
    * of input.
    */
   private final int
   m_Event;

   /**
    * Local name of the element at the point of failure, or null when the thrower gave none.
    */
   private final String
   m_LocalName;

   public
   XMLWalkerException()
   {
      m_Event = XMLStreamConstants.START_DOCUMENT;
      m_LocalName = null;
   }

   /**
    * No message is passed to the superclass, so getMessage returns null.
    */
   public
   XMLWalkerException(
      int event
   )
   {
      m_Event = event;
      m_LocalName = null;
   }

   public
   XMLWalkerException(
      int event, 
      String localName
   )
   {
      m_Event = event;
      m_LocalName = localName;
   }

   public
   XMLWalkerException(
      String message
   )
   {
      super(message);

      m_Event = XMLStreamConstants.START_DOCUMENT;
      m_LocalName = null;
   }

   public
   XMLWalkerException(
      String message,
      int event
   )
   {
      super(message);

      m_Event = event;
      m_LocalName = null;
   }

   public
   XMLWalkerException(
      String message,
      int event, 
      String localName
   )
   {
      super(message);

      m_Event = event;
      m_LocalName = localName;
   }

   public
   XMLWalkerException(
      String message, 
      Throwable cause
   )
   {
      super(message, cause);

      m_Event = XMLStreamConstants.START_DOCUMENT;
      m_LocalName = null;
   }

   public
   XMLWalkerException(
      String message, 
      Throwable cause,
      int event
   )
   {
      super(message, cause);

      m_Event = event;
      m_LocalName = null;
   }

   public
   XMLWalkerException(
      String message, 
      Throwable cause,
      int event, 
      String localName
   )
   {
      super(message, cause);

      m_Event = event;
      m_LocalName = localName;
   }

   /**
    * Throwable sets the message to the cause's toString, or to null when the cause is null.
    */
   public
   XMLWalkerException(
      Throwable cause
   )
   {
      super(cause);

      m_Event = XMLStreamConstants.START_DOCUMENT;
      m_LocalName = null;
   }

   public
   XMLWalkerException(
      Throwable cause, 
      int event
   )
   {
      super(cause);

      m_Event = event;
      m_LocalName = null;
   }

   public
   XMLWalkerException(
      Throwable cause, 
      int event, 
      String localName
   )
   {
      super(cause);

      m_Event = event;
      m_LocalName = localName;
   }

   public int
   getEvent()
   {
      return m_Event;
   }

   public String
   getLocalName()
   {
      return m_LocalName;
   }
}
