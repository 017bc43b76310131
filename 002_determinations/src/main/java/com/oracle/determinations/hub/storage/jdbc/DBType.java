package com.oracle.determinations.hub.storage.jdbc;

/**
 * An enumeration of the types of databases supported by the Hub.
 */

public enum DBType {
   /** The Oracle Database server. */
   ORACLE,
   /** The MySQL server. */
   MYSQL;
}
