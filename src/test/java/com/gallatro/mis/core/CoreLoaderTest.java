/*
 * Loads every annotated search method, database method and SQL sentence from the sample package
 * once, then checks how each loader finds entries by code and by version. The tests cover
 * successful calls and the version gate that rejects apps older than a method's target. They also
 * cover exceptions turned into code -1 with a message, and search-method connections being closed
 * afterwards.
 */
package com.gallatro.mis.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.gallatro.mis.core.model.MISSocketRequest;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Search, database-method and SQL-sentence loaders over one scanned package of annotated samples.
 */
public class CoreLoaderTest {
    @BeforeClass
    public static void load() {
        // All three loaders scan the same package once per class, so every test shares the loaded
        // tables.
        SearchMethodLoader.loadMethod("com.gallatro.mis.core.sample");
        DatabaseMethodLoader.loadMethod("com.gallatro.mis.core.sample");
        SQLSentenceLoader.loadSentence("com.gallatro.mis.core.sample");
    }

    private static Connection connection() throws SQLException {
        // Each in-memory connection is a separate empty database, which is enough for methods that
        // only run constant queries or whose closing is checked.
        return DriverManager.getConnection("jdbc:sqlite::memory:");
    }

    private static MISSocketRequest request(String version) {
        MISSocketRequest request = new MISSocketRequest();
        request.setVersion(version);
        return request;
    }

    @Test
    public void searchMethodRunsAndClosesConnection() throws Exception {
        MISSocketRequest request = request(null);
        Connection conn = connection();
        // Code 1 has no version annotation, so the one-argument lookup finds it; the connection
        // passed in is expected to be closed afterwards.
        SearchMethodLoader.getSearchMethod(1).invoke(request, conn, "hello");
        assertEquals("hello", request.getResult());
        assertTrue(conn.isClosed());
        // A null connection is accepted and the method still runs.
        SearchMethodLoader.getSearchMethod(1).invoke(request, null, "no connection");
        assertEquals("no connection", request.getResult());

        request = request("10.0");
        // The test expects app version 10.0 to satisfy the 2.0 target, which plain string
        // comparison would not give.
        SearchMethodLoader.getSearchMethod("2.0", 2).invoke(request, connection(), "x");
        assertEquals("newer x", request.getResult());
        assertNull("versioned method is not under the empty version", SearchMethodLoader.getSearchMethod(2));
        assertNull("other signatures are not loaded", SearchMethodLoader.getSearchMethod(4));
    }

    @Test
    public void searchMethodErrors() throws Exception {
        MISSocketRequest request = request("1.5");
        // App version 1.5 is below the 2.0 target, so the method must not run: code -1, a version
        // message, and result left null.
        SearchMethodLoader.getSearchMethod("1.0", 2).invoke(request, connection(), "x");
        assertEquals(-1, request.getCode());
        assertEquals("应用版本过低，无法使用此功能！", request.getMessage());
        assertNull(request.getResult());

        request = request(null);
        // A result set before the call is expected to be cleared when the method throws.
        request.setResult("before");
        Connection conn = connection();
        SearchMethodLoader.getSearchMethod(3).invoke(request, conn, "x");
        assertEquals(-1, request.getCode());
        // The reflective call wraps the IllegalStateException, and the message is expected to name
        // InvocationTargetException.
        assertTrue(request.getMessage(), request.getMessage().contains("InvocationTargetException"));
        assertNull(request.getResult());
        assertTrue(conn.isClosed());
    }

    @Test
    public void databaseMethodReturnsResult() throws Exception {
        try (Connection conn = connection()) {
            // Database methods return their value instead of writing result; select answers 42
            // from the query 40 + 2.
            assertEquals(42, DatabaseMethodLoader.getDatabaseMethod(1).invoke(request("2.0"), conn));
            MISSocketRequest old = request("1.0");
            // App version 1.0 is below the 2.0 target, so null comes back and the request carries
            // code -1.
            assertNull(DatabaseMethodLoader.getDatabaseMethod(1).invoke(old, conn));
            assertEquals(-1, old.getCode());
            MISSocketRequest failing = request(null);
            // The method's SQLException is also reported wrapped, giving null and code -1.
            assertNull(DatabaseMethodLoader.getDatabaseMethod(2).invoke(failing, conn));
            assertEquals(-1, failing.getCode());
            assertTrue(failing.getMessage(), failing.getMessage().contains("InvocationTargetException"));
        }
    }

    @Test
    public void sqlSentencesByVersionAndCode() {
        // A field without FieldVersion is found by code alone; the versioned field is found under
        // 2.0 but not by the unversioned lookup.
        assertArrayEquals(new String[] {"SELECT * FROM ", "WHERE 1=1 "}, SQLSentenceLoader.getSentence(1));
        assertArrayEquals(new String[] {"SELECT 2"}, SQLSentenceLoader.getSentence("2.0", 2));
        assertNull(SQLSentenceLoader.getSentence(2));
    }
}
