/*
 * Gives the loaders one example of each case they handle: a plain and a versioned SQL sentence
 * field; search methods that succeed, carry a version and a target app version, throw, or have a
 * signature the loader skips; and database methods that return a value or throw.
 */
package com.gallatro.mis.core.sample;

import com.gallatro.mis.core.annotaion.FieldVersion;
import com.gallatro.mis.core.annotaion.MISDatabaseMethod;
import com.gallatro.mis.core.annotaion.MISSearchMethod;
import com.gallatro.mis.core.annotaion.SQLSentenceValue;
import com.gallatro.mis.core.annotaion.SearchMethodVersion;
import com.gallatro.mis.core.annotaion.TargetAppVersion;
import com.gallatro.mis.core.model.MISSocketRequest;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Annotated methods and sentences of a project-server program, for the core loaders' tests.
 */
public class SampleMethods {
    @SQLSentenceValue(1)
    public String[] plain = {"SELECT * FROM ", "WHERE 1=1 "};

    @SQLSentenceValue(2)
    @FieldVersion({"1.0", "2.0"})
    public String[] versioned = {"SELECT 2"};

    @MISSearchMethod(code = 1)
    public void echo(MISSocketRequest request, Connection conn, String text) {
        request.setResult(text);
    }

    @MISSearchMethod(code = 2)
    @SearchMethodVersion(version = {"1.0", "2.0"})
    @TargetAppVersion(version = "2.0")
    public void newer(MISSocketRequest request, Connection conn, String text) {
        request.setResult("newer " + text);
    }

    @MISSearchMethod(code = 3)
    public void broken(MISSocketRequest request, Connection conn, String text) {
        // A runtime exception, used to check how a failing search method is reported.
        throw new IllegalStateException("broken");
    }

    /**
     * Lacks the Connection parameter; the tests expect nothing to be registered for code 4.
     */
    @MISSearchMethod(code = 4)
    public void otherSignature(MISSocketRequest request, String text) {
    }

    @MISDatabaseMethod(code = 1)
    @TargetAppVersion(version = "2.0")
    public int select(MISSocketRequest request, Connection conn) throws SQLException {
        // A constant query, so any empty in-memory database answers 42.
        try (ResultSet rs = conn.createStatement().executeQuery("SELECT 40 + 2")) {
            rs.next();
            return rs.getInt(1);
        }
    }

    @MISDatabaseMethod(code = 2)
    public int failing(MISSocketRequest request, Connection conn) throws SQLException {
        // A checked exception, used to test how database-method errors are reported.
        throw new SQLException("failing");
    }
}
