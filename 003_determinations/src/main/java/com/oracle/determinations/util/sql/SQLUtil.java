/*
 * Converts between the project's date types (YearMonthDay, DateTime, TimeOfDay) and JDBC values,
 * reading and writing dates and timestamps through a GMT calendar instead of the JVM's default
 * zone. The date and time readers build on getDateTime and return null for SQL NULL. getObject and
 * setObject pick the matching reader or setter by column type or by Java type. hasMySQLDateProblem
 * checks whether a MySQL connection gives back a known datetime unchanged through this conversion.
 */
package com.oracle.determinations.util.sql;

import com.oracle.determinations.util.datetime.DateTime;
import com.oracle.determinations.util.datetime.TimeOfDay;
import com.oracle.determinations.util.datetime.YearMonthDay;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * General utility functions for SQL.
 */
public final class SQLUtil {
    /**
     * One shared GMT zone used by the getDateTime readers and by setDateTime.
     */
    private static TimeZone gmtTZ = TimeZone.getTimeZone("GMT");
    
    private SQLUtil() {}

    /**
     * A date is read as a full timestamp and then cut down to its date part.
     */
    public static YearMonthDay getDate(ResultSet rs, int colIdx) throws SQLException {
        DateTime dateTime = getDateTime(rs, colIdx);
        return (dateTime == null ? null : dateTime.getDate());
    }

    public static YearMonthDay getDate(ResultSet rs, String colName) throws SQLException {
        DateTime dateTime = getDateTime(rs, colName);
        return (dateTime == null ? null : dateTime.getDate());
    }
    
    public static DateTime getDateTime(ResultSet rs, int colIdx) throws SQLException {
        java.sql.Timestamp ts = rs.getTimestamp(colIdx, java.util.Calendar.getInstance(gmtTZ));
        return (ts == null ? null : new DateTime(ts, gmtTZ));
    }

    public static DateTime getDateTime(ResultSet rs, String colName) throws SQLException {
        java.sql.Timestamp ts = rs.getTimestamp(colName, java.util.Calendar.getInstance(gmtTZ));
        return (ts == null ? null : new DateTime(ts, gmtTZ));
    }

    public static TimeOfDay getTime(ResultSet rs, String colName) throws SQLException {
        DateTime dateTime = getDateTime(rs, colName);
        return (dateTime == null ? null : dateTime.getTime());
    }

    public static TimeOfDay getTime(ResultSet rs, int colIdx) throws SQLException {
        DateTime dateTime = getDateTime(rs, colIdx);
        return (dateTime == null ? null : dateTime.getTime());
    }
    
    /**
     * Finds the first column whose name equals colName ignoring case, then reads it by index; it
     * throws SQLException if no column matches.
     */
    public static Object getObject(ResultSet rs, String colName) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        for (int colIdx = 1; colIdx <= md.getColumnCount(); colIdx++) {
            if (colName.equalsIgnoreCase(md.getColumnName(colIdx))) {
                return getObject(rs, colIdx);
            }
        }
        throw new SQLException("Column name '" + colName + "' not found in result set.");
    }

    public static Object getObject(ResultSet rs, int colIdx) throws SQLException {
        // DATE, TIME and TIMESTAMP columns become the project's date types; all other types fall
        // back to the driver's own getObject.
        switch (rs.getMetaData().getColumnType(colIdx)) {
            case java.sql.Types.DATE: return getDate(rs, colIdx);
            case java.sql.Types.TIME: return getTime(rs, colIdx);
            case java.sql.Types.TIMESTAMP: return getDateTime(rs, colIdx);
            default:                   return rs.getObject(colIdx);
        }
    }

    public static void setDate(PreparedStatement ps, int colIdx, YearMonthDay date) throws SQLException {
        if (date == null) {
            ps.setDate(colIdx, null);
        } else {
            // The date is bound as a timestamp at its GMT calendar's instant, together with that
            // calendar, matching how getDate reads it back through a GMT calendar.
            Calendar cal = date.getGMTCalendar();
            ps.setTimestamp(colIdx, new Timestamp(cal.getTimeInMillis()), cal);
        }
    }

    public static void setDateTime(PreparedStatement ps, int colIdx, DateTime dateTime) throws SQLException {
        if (dateTime == null) {
            ps.setTimestamp(colIdx, null);
        } else {
            Calendar cal = dateTime.toCalendar(gmtTZ);
            ps.setTimestamp(colIdx, new Timestamp(cal.getTimeInMillis()), cal);
        }
    }

    public static void setTime(PreparedStatement ps, int colIdx, TimeOfDay time) throws SQLException {
        if (time == null) {
            ps.setTime(colIdx, null);
        } else {
            // Unlike the other setters, this uses a default-zone calendar. Calling clear resets it
            // to the epoch date, so only the time fields set below count.
            Calendar cal = Calendar.getInstance();
            cal.clear();
            cal.set(Calendar.HOUR_OF_DAY, time.getHour());
            cal.set(Calendar.MINUTE, time.getMinute());
            cal.set(Calendar.SECOND, time.getSecond());
            cal.set(Calendar.MILLISECOND, time.getMillisecond());
            ps.setTime(colIdx, new Time(cal.getTimeInMillis()));
        }
    }
    
    public static void setObject(PreparedStatement ps, int colIdx, Object obj) throws SQLException {
        if (obj instanceof YearMonthDay) {
            setDate(ps, colIdx, (YearMonthDay)obj);
        } else if (obj instanceof TimeOfDay) {
            setTime(ps, colIdx, (TimeOfDay)obj);
        } else if (obj instanceof DateTime) {
            setDateTime(ps, colIdx, (DateTime)obj);
        } else {
            // Any other value, including null, goes to the driver's setObject.
            ps.setObject(colIdx, obj);
        }
    }
    
    public static boolean hasMySQLDateProblem(Connection conn) {
        // Only the statement is closed on exit, so the caller's connection can still be used
        // after this check.
        try (Statement stmt = conn.createStatement()) {
            DatabaseMetaData meta = conn.getMetaData();
            // A database that does not report its product name as "MySQL" is taken not to have the
            // problem.
            if (!meta.getDatabaseProductName().equals("MySQL"))
                return false;
            
            ResultSet rs = stmt.executeQuery("select CAST('2001-02-03 04:05:06' as DATETIME)");
            rs.next();
            
            DateTime returnedDate = getDateTime(rs, 1);
            // A mismatch between the literal and the driver's value, read back through getDateTime
            // in GMT, is reported as the problem.
            DateTime correctDate = new DateTime(2001, 2, 3, 4, 5, 6);
            
            boolean isCorrect = returnedDate.equals(correctDate);
            return !isCorrect;
        } catch (SQLException ex) {
            // The checked SQLException is wrapped in an unchecked exception, so callers need no
            // throws clause.
            throw new RuntimeException("SQL exception - unable to determine if MySQL date problem exists.", ex);
        }
    }
}
