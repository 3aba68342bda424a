/*
 * Runs the Android request types end to end. Each test starts the in-process server, connects a
 * TestPeer to the Android port and seeds records straight into SQLite. It then sends
 * MISSocketRequest messages and checks each reply's code, message and JSON result. Besides record
 * searches and counts, the tests cover the login recorded on a first message, refusal of
 * non-request frames, the frame size limit, feedback stored in MariaDB and the idle heartbeat.
 * Exact counts, such as a single login row, depend on each test starting with empty record tables.
 */
package com.gallatro.mis.server;

import static com.gallatro.mis.server.TestPeer.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.gallatro.mis.core.config.ConfigReader;
import com.gallatro.mis.core.model.MISSocketRequest;
import com.gallatro.mis.server.db.DataBaseManager;
import com.gallatro.mis.server.db.SQLiteManager;
import com.gallatro.mis.server.model.AndroidConnectorInfo;
import com.gallatro.mis.server.model.LoginRecord;
import com.gallatro.mis.server.model.QueryRecord;
import com.gallatro.mis.server.response.Search1015Response;
import com.gallatro.mis.util.Tools;
import com.google.gson.reflect.TypeToken;

import java.io.ObjectInputStream;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.dbcp2.BasicDataSource;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Android client jobs on port 8686, against the server started in-process.
 */
public class AndroidJobsTest {
    /**
     * A fresh client for each test, closed in disconnect.
     */
    private TestPeer client;

    @Before
    public void connect() throws Exception {
        TestPeer.startServer();
        client = new TestPeer(TestPeer.ANDROID_PORT);
    }

    @After
    public void disconnect() {
        client.close();
    }

    /**
     * Every request goes out as user tester with login tester01 and device imei-1, so the first
     * message on a connection records that identity.
     */
    private MISSocketRequest ask(int type, String requestJson) throws InterruptedException {
        MISSocketRequest request = request(type, "tester", "tester01");
        request.setPhoneIMEI("imei-1");
        request.setRequestJson(requestJson);
        return client.ask(request);
    }

    /**
     * Overtime is fixed at 3000 so the searches can check that a numeric column survives the round
     * trip.
     */
    private static void query(String userName, String loginName, int code, String time) {
        QueryRecord record = new QueryRecord();
        record.setUserName(userName);
        record.setLoginName(loginName);
        record.setRequestCode(code);
        record.setQueryTime(time);
        record.setOvertime(3000);
        // Written directly through SQLiteManager, not through the server, so the rows exist before
        // the request is sent.
        SQLiteManager.insert("query_record", record);
    }

    private static void login(String userName, String loginName, String time) {
        LoginRecord record = new LoginRecord();
        record.setUserName(userName);
        record.setLoginName(loginName);
        record.setTime(time);
        SQLiteManager.insert("login_record", record);
    }

    /** bob01: 1001 and 2001; bob02: 1001; carol01: 1001. */
    private static void queries() {
        query("bob", "bob01", 1001, "2026-01-01 10:00:00");
        query("bob", "bob01", 2001, "2026-01-02 10:00:00");
        query("bob", "bob02", 1001, "2026-01-03 10:00:00");
        query("carol", "carol01", 1001, "2026-01-03 11:00:00");
    }

    /**
     * Fails with the server's message unless the code is 1, then parses the result.
     */
    private static <T> T result(MISSocketRequest reply, TypeToken<T> type) {
        assertEquals(reply.getMessage(), 1, reply.getCode());
        return parse(reply, type);
    }

    /** 1003 answers with its result and leaves the code as sent. */
    private static <T> T parse(MISSocketRequest reply, TypeToken<T> type) {
        // Uses the TypeToken's full generic type, so lists parse into their element class.
        return Tools.getObjectFromJson(reply.getResult(), type.getType());
    }

    /** The result's rows as "column=value" joined, sorted, for the columns given. */
    private static String rows(MISSocketRequest reply, String... columns) {
        // Untyped JSON parses into maps per row.
        List<Map<String, Object>> list = result(reply, new TypeToken<List<Map<String, Object>>>() {});
        TreeMap<String, Integer> rows = new TreeMap<>();
        for (Map<String, Object> row : list) {
            StringBuilder sb = new StringBuilder();
            for (String column : columns) {
                Object value = row.get(column);
                // Gson reads untyped JSON numbers as Double, so whole numbers print as ints:
                // 1001.0 becomes 1001.
                sb.append(value instanceof Double ? String.valueOf(((Double) value).intValue()) : value).append(' ');
            }
            // The TreeMap sorts the rows and merges identical ones, so for example rows 2001 1 and
            // 1001 3 print as [1001 3, 2001 1].
            rows.merge(sb.toString().trim(), 1, Integer::sum);
        }
        return rows.keySet().toString();
    }

    @Test
    public void firstMessageRecordsLoginAndListsUserOnline() throws Exception {
        MISSocketRequest reply = ask(1005, null);
        // One online entry's name and key, joined by a comma, must equal the reply's username.
        List<AndroidConnectorInfo> online = result(reply, new TypeToken<List<AndroidConnectorInfo>>() {});
        boolean listed = false;
        for (AndroidConnectorInfo info : online)
            listed |= (info.getName() + "," + info.getKey()).equals(reply.getUsername());
        assertTrue("user online under name,hash: " + reply.getUsername(), listed);

        // Exactly one row shows that only the first message was recorded as a login.
        List<LoginRecord> logins = SQLiteManager.getSQLData("SELECT * FROM login_record", LoginRecord.class, "");
        assertEquals(1, logins.size());
        LoginRecord login = logins.get(0);
        // The device id comes from the request's phoneIMEI.
        assertEquals("imei-1 127.0.0.1 tester01 tester", login.getDeviceId() + " " + login.getIp() + " "
                + login.getLoginName() + " " + login.getUserName());
        // Time is stored as text beginning with today's ISO date.
        assertTrue(login.getTime().startsWith(LocalDate.now().toString()));
    }

    @Test
    public void frameThatIsNotARequestIsRefusedAndClosed() throws Exception {
        // Text that is not request JSON gets code 3, and the connection is then closed.
        client.send("not a request");
        MISSocketRequest reply = client.receive(5000);
        assertEquals(3, reply.getCode());
        assertEquals("消息格式错误", reply.getMessage());
        assertTrue(client.closedWithin(5000));
    }

    /** Records whether the server ever deserialized one. */
    static class Probe implements Serializable {
        /**
         * volatile because readObject would run on a server thread while the test thread reads the
         * flag.
         */
        static volatile boolean read;

        /**
         * Any deserialization would call this hook and set the flag.
         */
        private void readObject(ObjectInputStream in) {
            read = true;
        }
    }

    @Test
    public void onlyFramesOfAStringUpTo1MBAreRead() throws Exception {
        MISSocketRequest large = request(1005, "tester", "tester01");
        // A million x characters push the frame past one mebibyte, so it is dropped without a
        // reply, yet the next request on the same connection is still answered.
        large.setRequestJson(new String(new char[1024 * 1024]).replace('\0', 'x'));
        client.send(large);
        assertNull(client.receive(2000));
        assertNotNull(ask(1005, null));
        // A serialized object that is not a String must close the connection; Probe.read staying
        // false shows that readObject never ran.
        client.send(new Probe());
        assertTrue("a frame that is not a String closes the connection", client.closedWithin(5000));
        assertFalse(Probe.read);
    }

    @Test
    public void feedbackIsStoredInMariaDB() throws Exception {
        // nanoTime makes the text unique, so the lookup finds this test's row even when earlier
        // runs left rows in the table.
        String text = "feedback " + System.nanoTime();
        MISSocketRequest reply = ask(1002,
                "{\"feedback\":\"" + text + "\",\"username\":\"tester\",\"submitTime\":\"2026-01-01 10:00:00\",\"score\":5}");
        assertEquals(1, reply.getCode());
        assertEquals("提交成功！", reply.getMessage());
        ConfigReader config = ConfigReader.getInstance();
        // Reads the row back through a separate JDBC connection built from the same config keys
        // the server uses.
        try (Connection conn = DriverManager.getConnection(config.getValue("DBUrl"), config.getValue("DBUser"),
                config.getValue("DBPassword"));
                PreparedStatement statement = conn.prepareStatement(
                        "SELECT username, submittime, score FROM mis_feed_back WHERE feedback = ?")) {
            statement.setString(1, text);
            ResultSet rs = statement.executeQuery();
            assertTrue(rs.next());
            assertEquals("tester 2026-01-01 10:00:00 5", rs.getString(1) + " " + rs.getString(2) + " " + rs.getInt(3));
        }
    }

    @Test
    public void feedbackErrors() throws Exception {
        // Text that is not feedback JSON is a parameter error.
        MISSocketRequest reply = ask(1002, "not feedback");
        assertEquals(-1, reply.getCode());
        assertEquals("请求参数错误！", reply.getMessage());

        // Points the pool at a database that does not exist so the insert fails; the finally block
        // restores the configured pool and closes the broken one even if ask throws.
        BasicDataSource broken = TestPeer.dataSource("jdbc:mariadb://127.0.0.1:3306/mis_missing");
        DataBaseManager.initialize(broken);
        try {
            reply = ask(1002, "{\"feedback\":\"x\",\"username\":\"tester\",\"submitTime\":\"now\",\"score\":1}");
        } finally {
            DataBaseManager.initialize(null);
            broken.close();
        }
        assertEquals(-1, reply.getCode());
        assertEquals("服务器处理错误！", reply.getMessage());
    }

    @Test
    public void searchQueryRecords() throws Exception {
        queries();
        // bob has two 1001 records, one under each login name; parse is used because 1003 leaves
        // the code as sent.
        List<QueryRecord> list = parse(ask(1003, "{\"username\":\"bob\",\"requestCode\":1001,\"maximumDataSize\":10}"),
                new TypeToken<List<QueryRecord>>() {});
        assertEquals(2, list.size());
        assertEquals(3000, list.get(0).getOvertime());
        // Only bob01's record from the second day falls in that day's range, and its code is 2001.
        list = parse(ask(1003, "{\"loginName\":\"bob01\",\"startTime\":\"2026-01-02 00:00:00\","
                + "\"endTime\":\"2026-01-02 23:59:59\",\"maximumDataSize\":10}"), new TypeToken<List<QueryRecord>>() {});
        assertEquals(1, list.size());
        assertEquals(2001, list.get(0).getRequestCode());
        // With no filters, the row limit alone caps the four records at three.
        assertEquals(3, parse(ask(1003, "{\"maximumDataSize\":3}"), new TypeToken<List<QueryRecord>>() {}).size());
    }

    @Test
    public void countQueriesPerRequestCode() throws Exception {
        queries();
        // All four records give three 1001s and one 2001; bob alone has two 1001s; from the third
        // day on, there are two 1001s.
        assertEquals("[1001 3, 2001 1]", rows(ask(1009, null), "type", "num"));
        assertEquals("[1001 2, 2001 1]", rows(ask(1009, "{\"userName\":\"bob\"}"), "type", "num"));
        assertEquals("[1001 2]", rows(ask(1009, "{\"startTime\":\"2026-01-03 00:00:00\"}"), "type", "num"));
    }

    @Test
    public void countQueriesAndLoginsPerUser() throws Exception {
        queries();
        login("bob", "bob01", "2026-01-01 09:00:00");
        login("bob", "bob01", "2026-01-02 09:00:00");
        login("carol", "carol01", "2026-01-03 09:00:00");
        // Each user, login name and code combination occurs once in the seed data, so every count
        // is 1.
        assertEquals("[bob bob01 1001 1, bob bob01 2001 1, bob bob02 1001 1, carol carol01 1001 1]",
                rows(ask(1010, null), "userName", "loginName", "type", "num"));
        // tester01 has logged in (its first message) but never queried
        assertEquals("[bob bob01 2, carol carol01 1, tester tester01 1]",
                rows(ask(1011, null), "userName", "loginName", "num"));
    }

    @Test
    public void loginRecordDetail() throws Exception {
        login("bob", "bob01", "2026-01-01 09:00:00");
        login("bob", "bob02", "2026-01-02 09:00:00");
        login("carol", "carol01", "2026-01-03 09:00:00");
        // The range covers bob02's login on the second day; bob01's earlier login falls outside it
        // and carol is excluded by userName.
        assertEquals("[bob02 2026-01-02 09:00:00]", rows(ask(1012, "{\"userName\":\"bob\","
                + "\"startTime\":\"2026-01-02 00:00:00\",\"endTime\":\"2026-01-03 23:59:59\",\"maximumDataSize\":10}"),
                "loginName", "time"));
        // loginName filters on its own; with no range, bob01's one login matches.
        assertEquals("[bob01]", rows(ask(1012, "{\"loginName\":\"bob01\",\"maximumDataSize\":10}"), "loginName"));
        // The row limit caps the logins, including the client's own, at two.
        assertEquals(2, result(ask(1012, "{\"maximumDataSize\":2}"), new TypeToken<List<LoginRecord>>() {}).size());
    }

    @Test
    public void usageSummary() throws Exception {
        // Dates are built from today, so the today and yesterday buckets match whenever the test
        // runs.
        String today = LocalDate.now() + " 12:00:00";
        String yesterday = LocalDate.now().minusDays(1) + " 12:00:00";
        login("bob", "bob01", today);
        login("bob", "bob01", today);
        login("bob", "bob01", yesterday);
        login("dave", "dave01", "2026-01-01 09:00:00");
        query("bob", "bob01", 1001, today);
        query("bob", "bob01", 2001, today);
        query("bob", "bob01", 2001, today);
        query("bob", "bob01", 1009, yesterday);
        // the client's own first message is a login today as tester01
        Search1015Response summary = result(ask(1015, null), new TypeToken<Search1015Response>() {});
        // Traced: users bob, dave and tester make 3; today bob logs in twice and tester once, so 2
        // users and 3 logins; yesterday bob once; queries are three today and one yesterday; 2001
        // occurs twice today and 1009 is yesterday's only code.
        assertEquals("all 3, today 2/3, yesterday 1/1, queries 3/1, most 2001/1009",
                "all " + summary.getAllUserNum() + ", today " + summary.getUserNumToday() + "/"
                        + summary.getAllLoginNumToday() + ", yesterday " + summary.getUserNumLastday() + "/"
                        + summary.getAllLoginNumLastday() + ", queries " + summary.getQueryNumToday() + "/"
                        + summary.getQueryNumLastday() + ", most " + summary.getTodayMaxCode() + "/"
                        + summary.getLastdayMaxCode());
        // Three distinct user and login pairs: bob01, dave01 and tester01.
        assertEquals(3, summary.getUserLoginNameList().size());
    }

    @Test
    public void countsPerDay() throws Exception {
        queries();
        login("bob", "bob01", "2026-01-01 09:00:00");
        login("bob", "bob01", "2026-01-01 19:00:00");
        login("bob", "bob02", "2026-01-02 09:00:00");
        String range = "{\"startTime\":\"2026-01-01 00:00:00\",\"endTime\":\"2026-01-03 23:59:59\",\"maximumDataSize\":10}";
        // Query records per day give one on the first day, one on the second and two on the third.
        assertEquals("[2026-01-01 1, 2026-01-02 1, 2026-01-03 2]", rows(ask(1016, range), "theTime", "num"));
        // Logins per day give two bob01 logins on the first day and one bob02 login on the second.
        assertEquals("[2026-01-01 2, 2026-01-02 1]", rows(ask(1017, range), "theTime", "num"));
        // The loginName filter alone keeps bob01's two logins, both on the first day.
        assertEquals("[2026-01-01 2]", rows(ask(1017, "{\"loginName\":\"bob01\",\"maximumDataSize\":10}"), "theTime", "num"));
    }

    @Test
    public void recordSearchErrors() throws Exception {
        // With no records, 1010 reports no data with code -1.
        MISSocketRequest reply = ask(1010, null);
        assertEquals(-1, reply.getCode());
        assertEquals("没有查询到相关数据！", reply.getMessage());
        for (int type : new int[] {1016, 1017}) {
            // A start time after all the data gives code -1, with the notice carried in result
            // rather than message.
            reply = ask(type, "{\"startTime\":\"2030-01-01 00:00:00\",\"maximumDataSize\":10}");
            assertEquals(-1, reply.getCode());
            assertEquals("无查询结果！", reply.getResult());
        }
        for (int type : new int[] {1012, 1016, 1017}) {
            // These types need requestJson, so a null one is a parameter error.
            reply = ask(type, null);
            assertEquals(-1, reply.getCode());
            assertEquals("请求参数错误！", reply.getMessage());
        }
    }

    @Test
    public void idleClientGetsHeartbeat() throws Exception {
        assertNotNull(ask(1005, null));
        // After the first exchange the client sits idle and must receive a heartbeat within 15
        // seconds.
        assertNotNull(client.receiveHeartbeat(15000));
    }
}
