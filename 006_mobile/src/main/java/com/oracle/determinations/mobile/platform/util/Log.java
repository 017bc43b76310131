/*
 * Sends severe and info messages to java.util.logging loggers named after the class of the source.
 */
package com.oracle.determinations.mobile.platform.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Static logging for the mobile classes. The source is the object or class that logs; its class
 * name names the logger.
 */
public class Log {

  private Log() {
  }

  public static void severe(Object source, Throwable ex) {
    // String.valueOf turns a null exception message into the text "null". The throwable itself is
    // attached to the record.
    getLogger(source).log(Level.SEVERE, String.valueOf(ex.getMessage()), ex);
  }

  public static void severe(Object source, String message) {
    getLogger(source).log(Level.SEVERE, message);
  }

  public static void info(Object source, String message) {
    getLogger(source).log(Level.INFO, message);
  }

  private static Logger getLogger(Object source) {
    // A Class passed as source is used directly, so static code can pass its class. Any other
    // object gives its runtime class, so a subclass logs under its own name. A null source throws
    // NullPointerException.
    Class<?> sourceClass = source instanceof Class ? (Class<?>)source : source.getClass();
    return Logger.getLogger(sourceClass.getName());
  }

}
