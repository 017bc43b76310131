/*
 * Runs SQLContext and SQLUpdate against an in-memory SQLite database. The test creates a table,
 * inserts rows with typed parameters, selects with a list bound to one placeholder and updates
 * only chosen columns. It also checks that closing the context closes its connection.
 */
package com.oracle.determinations.util.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.oracle.determinations.util.Optional;
import com.oracle.determinations.util.datetime.YearMonthDay;

import java.nio.CharBuffer;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.Test;

public class SQLContextTest {

    /**
     * Each call opens a new, empty in-memory database.
     */
    private static Connection open() throws SQLException {
        return DriverManager.getConnection("jdbc:sqlite::memory:");
    }

    @Test
    public void insertsSelectsAndUpdatesWithTypedParameters() throws Exception {
        Connection conn = open();
        try (SQLContext ctx = new SQLContext(conn)) {
            ctx.execute("CREATE TABLE person (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, born TIMESTAMP, note TEXT)");
            // insertRow returns the key generated for the 'id' column, and the YearMonthDay and
            // CharBuffer are bound as parameters.
            int id = ctx.insertRow("INSERT INTO person (name, born, note) VALUES (?, ?, ?)", "id",
                    "O'Neil", new YearMonthDay(1980, 2, 29), CharBuffer.wrap("long note"));
            // A null key column means no generated key is read back.
            ctx.insertRow("INSERT INTO person (name) VALUES (?)", null, "Bo");
            // The cast keeps the array as one argument for 'IN ?', so the placeholder covers both
            // ids; 99 matches no row.
            ResultSet rs = ctx.select("SELECT name, born, note FROM person WHERE id IN ?", (Object) new Object[] { id, 99 });
            assertTrue(rs.next());
            assertEquals("O'Neil", rs.getString(1));
            assertEquals(new YearMonthDay(1980, 2, 29), SQLUtil.getDate(rs, "born"));
            assertEquals("long note", rs.getString(3));
            assertFalse(rs.next());

            // An Optional holding a value sets its column and an Optional holding null sets NULL,
            // while a null Optional leaves the column untouched. One row is updated.
            assertEquals(1, new SQLUpdate("person").optColumn("name", new Optional<String>("Ann"))
                    .optColumn("note", new Optional<String>(null)).optColumn("born", null).where("id = ?", id).execute(ctx));
            rs = ctx.select("SELECT name, note, born FROM person WHERE id = ?", id);
            rs.next();
            assertEquals("Ann", rs.getString(1));
            assertNull("Optional(null) sets NULL", rs.getString(2));
            assertEquals("a null Optional leaves the column", new YearMonthDay(1980, 2, 29), SQLUtil.getDate(rs, 3));
            try {
                // Two placeholders with only one argument throw IllegalArgumentException.
                ctx.select("SELECT * FROM person WHERE id = ? AND name = ?", id);
                fail();
            } catch (IllegalArgumentException expected) {
            }
        }
        // Checked after the try-with-resources block has closed the context.
        assertTrue("the context closes its connection", conn.isClosed());
    }
}
