/*
 * Checks two Tools helpers. createSQL turns an object whose class names its tables and whose
 * annotated fields become conditions into a query. getSQLData maps result rows onto new objects
 * through their setters, here against an in-memory SQLite database.
 */
package com.gallatro.mis.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.gallatro.mis.core.annotaion.SQLFieldObject;
import com.gallatro.mis.core.annotaion.SQLTableName;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;

import org.junit.Test;

public class ToolsTest {
    /**
     * When history is true, the second table is used. The defaults test quoting, a negative
     * number, an empty string and a date, and the first expected query shows the negative amount
     * and the empty city left out.
     */
    @SQLTableName(firstTableName = "orders", secondTbaleName = "orders_history", checkFieldName = "history")
    static class OrderSearch {
        @SQLFieldObject(name = "customer")
        String customer = "O'Neil";
        @SQLFieldObject(name = "amount", operator = ">")
        int amount = -1;
        @SQLFieldObject(name = "city")
        String city = "";
        @SQLFieldObject(name = "day", operator = ">=", dateFormat = "%Y-%m-%d")
        String day = "2026-01-01";
        boolean history;
    }

    /**
     * Filled only through setters; a grade of 0, as a NULL column leaves it, is omitted from
     * toString.
     */
    public static class Order {
        private String customer;
        private int amount;
        private long created;
        private char grade;

        public void setCustomer(String customer) {
            this.customer = customer;
        }

        public void setAmount(int amount) {
            this.amount = amount;
        }

        public void setCreated(long created) {
            this.created = created;
        }

        public void setGrade(char grade) {
            this.grade = grade;
        }

        @Override
        public String toString() {
            return customer + " " + amount + " " + created + (grade == 0 ? "" : " " + grade);
        }
    }

    @Test
    public void createSQLFromAnnotatedObject() {
        OrderSearch search = new OrderSearch();
        // With three parts, the table comes after the first part, conditions follow the second,
        // and the last goes at the end, with LIMIT 5 after it. The apostrophe is doubled inside
        // quotes and the date goes through DATE_FORMAT.
        assertEquals("SELECT * FROM orders WHERE 1=1 AND customer='O''Neil' AND day>=DATE_FORMAT('2026-01-01','%Y-%m-%d') "
                + "ORDER BY day LIMIT 5",
                Tools.createSQL(search, new String[] {"SELECT * FROM ", "WHERE 1=1 ", "ORDER BY day"}, 5).toString());
        // Now history picks the second table, the amount of 10 appears quoted, and the empty day
        // is dropped. With two parts and no limit, the conditions follow the table directly.
        search.history = true;
        search.amount = 10;
        search.day = "";
        assertEquals("SELECT COUNT(*) FROM orders_history AND customer='O''Neil' AND amount>'10' ;",
                Tools.createSQL(search, new String[] {"SELECT COUNT(*) FROM ", ";"}).toString());
    }

    @Test
    public void createSQLRefusesWhatItCannotBuild() {
        // Both calls give null: a one-part array, and a plain string whose class carries no table
        // annotation.
        assertNull(Tools.createSQL(new OrderSearch(), new String[] {"SELECT * FROM "}));
        assertNull(Tools.createSQL("no table name", new String[] {"SELECT * FROM ", ""}));
    }

    @Test
    public void getSQLDataMapsRowsThroughSetters() throws Exception {
        try (Connection conn = DriverManager.getConnection("jdbc:sqlite::memory:");
                Statement statement = conn.createStatement()) {
            statement.execute("CREATE TABLE orders (customer TEXT, amount INTEGER, created INTEGER, grade TEXT)");
            // The NULL grade leaves the char at 0, and 1700000000000 checks a created value beyond
            // the int range.
            statement.execute("INSERT INTO orders VALUES ('ann', 3, 1700000000000, 'A'), ('bo', 5, 1, NULL)");
            List<Order> orders = Tools.getSQLData("SELECT * FROM orders ORDER BY amount", conn, Order.class, "");
            assertEquals("[ann 3 1700000000000 A, bo 5 1]", orders.toString());
            // This query has no columns for three setters, and the whole result is null rather
            // than partly filled objects.
            assertNull("a setter without its column fails the query",
                    Tools.getSQLData("SELECT customer FROM orders", conn, Order.class, ""));
        }
    }
}
