/*
 * Drives the running server through loopback peers. A project-server peer registers on the project
 * port with a type -2 frame that carries its information as JSON. The client peer on the Android
 * port sends typed requests that name a device id. The server either answers these itself (the
 * listing types 1006 to 1008) or relays them to that project server and passes its answer back.
 * Each test begins from the empty SQLite records that TestPeer.startServer leaves, and checks both
 * the replies and the rows in project_info and query_record. Registration finishes asynchronously,
 * so helpers poll the server's connection map before relying on it.
 */
package com.gallatro.mis.server;

import static com.gallatro.mis.server.TestPeer.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.gallatro.mis.core.model.MISSocketRequest;
import com.gallatro.mis.core.model.ProjectServerInformation;
import com.gallatro.mis.server.channel.ClientServerMessageHandler;
import com.gallatro.mis.server.db.SQLiteManager;
import com.gallatro.mis.server.model.QueryRecord;
import com.gallatro.mis.util.Tools;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Project-server jobs on port 8989, and the Android requests that pass through a project server.
 */
public class ProjectServerJobsTest {
    /**
     * Every peer opened through peer(); disconnect closes all of them so that no connection
     * carries over into the next test.
     */
    private final List<TestPeer> peers = new ArrayList<>();
    /**
     * The Android-side peer through which each test sends user requests; it is opened anew in
     * connect before every test.
     */
    private TestPeer client;

    @Before
    public void connect() throws Exception {
        TestPeer.startServer();
        client = peer(TestPeer.ANDROID_PORT);
    }

    @After
    public void disconnect() throws InterruptedException {
        for (TestPeer peer : peers)
            peer.close();
        // After the peers close, this waits up to 50 × 100 ms = 5 s for the server's connection
        // map to empty, so the next test does not see a project server from this one; if it never
        // empties, the loop simply ends without failing.
        for (int i = 0; i < 50 && !ClientServerMessageHandler.getClientConnecter().isEmpty(); i++)
            Thread.sleep(100);
    }

    /**
     * Always open peers here rather than with new TestPeer, so the teardown knows to close them.
     */
    private TestPeer peer(int port) throws InterruptedException {
        TestPeer peer = new TestPeer(port);
        peers.add(peer);
        return peer;
    }

    /**
     * Holds only what a registering project server must send: device id, program version and a
     * start-up time. The server fills in the other fields, as registerNewAndKnownServer shows with
     * its defaults.
     */
    private static ProjectServerInformation info(String deviceId, String version) {
        ProjectServerInformation info = new ProjectServerInformation();
        info.setDeviceId(deviceId);
        info.setProgramVersion(version);
        info.setStartUpDate("2026-01-01 08:00:00");
        return info;
    }

    /** A project server that registers with the given information; returns the record it is sent back. */
    private ProjectServerInformation register(TestPeer server, ProjectServerInformation info) throws InterruptedException {
        // Registration is a type -2 frame whose request JSON is the server information. Both names
        // are set because a frame without a login name gets no answer (see
        // frameWithoutLoginNameIsIgnored).
        MISSocketRequest request = request(-2, "project", "project");
        request.setRequestJson(Tools.getJsonFromObject(info));
        MISSocketRequest reply = server.ask(request);
        // A reply of another type stops the test here, before its result is parsed as a record.
        assertEquals(-2, reply.getType());
        return Tools.getObjectFromJson(reply.getResult(), ProjectServerInformation.class);
    }

    /**
     * Connects a fresh project-server peer, registers it with version 1.0 and waits until the
     * server lists it, so callers can relay to it at once.
     */
    private TestPeer online(String deviceId) throws InterruptedException {
        TestPeer server = peer(TestPeer.PROJECT_PORT);
        register(server, info(deviceId, "1.0"));
        awaitOnline(deviceId);
        return server;
    }

    /** The registration reply is sent before the server is put in the map. */
    private static void awaitOnline(String deviceId) throws InterruptedException {
        // Polls up to 50 times at 100 ms; on timeout it returns quietly, and the caller's next
        // assertion is what reports the problem.
        for (int i = 0; i < 50 && !ClientServerMessageHandler.getClientConnecter().containsKey(deviceId); i++)
            Thread.sleep(100);
    }

    /**
     * Sends a user request from the client and waits up to 5 s for the next non-heartbeat frame.
     * The key comes from System.nanoTime so successive requests differ. The deviceId chooses the
     * project server, or is null for lookups that need none.
     */
    private MISSocketRequest ask(int type, String deviceId, String requestJson) throws InterruptedException {
        MISSocketRequest request = request(type, "alice", "alice01");
        request.setKey(System.nanoTime());
        request.setOverTime(5000);
        request.setDeviceId(deviceId);
        request.setRequestJson(requestJson);
        return client.ask(request);
    }

    /** The project server takes a request and answers it with the same key and user. */
    private static MISSocketRequest answer(TestPeer server, String result) throws InterruptedException {
        // If nothing arrives within 5 s, receive returns null and the next line throws
        // NullPointerException, so the test errors.
        MISSocketRequest request = server.receive(5000);
        MISSocketRequest reply = request(request.getType(), request.getUsername(), request.getLoginName());
        // Copying the key back lets the client see its own key in the reply, which
        // requestIsRelayedToProjectServerAndAnswered checks with 42.
        reply.setKey(request.getKey());
        reply.setResult(result);
        server.send(reply);
        return request;
    }

    private static TreeMap<String, Integer> groups(MISSocketRequest reply) {
        // The server's message is the assertion text, so a refused lookup reports why.
        assertEquals(reply.getMessage(), 1, reply.getCode());
        Map<String, List<ProjectServerInformation>> map = Tools.getObjectFromJson(reply.getResult(),
                new TypeToken<Map<String, List<ProjectServerInformation>>>() {}.getType());
        // The groups are reduced to counts in a TreeMap, so toString lists names in sorted order
        // and can be compared with a literal such as two names with one server each.
        TreeMap<String, Integer> groups = new TreeMap<>();
        map.forEach((express, list) -> groups.put(express, list.size()));
        return groups;
    }

    @Test
    public void registerNewAndKnownServer() throws Exception {
        // The first registration of an unknown device creates a row with server defaults for the
        // fields the peer did not send. The fields are joined into one string so that a mismatch
        // shows all of them at once.
        ProjectServerInformation created = register(peer(TestPeer.PROJECT_PORT), info("dev-1", "1.0"));
        assertEquals("dev-1 示例公司 未知所在地 GP-UNKNOWN 1997/12/31 1.0", created.getDeviceId() + " "
                + created.getExpressName() + " " + created.getCity() + " " + created.getProjectNo() + " "
                + created.getProjectCreatedDate() + " " + created.getProgramVersion());
        assertEquals(1, SQLiteManager.getSQLData("SELECT * FROM project_info", ProjectServerInformation.class, "").size());

        // Registering the same device again, with a new version and start-up time, keeps the
        // project name and updates just those two fields, and project_info still holds one row.
        ProjectServerInformation again = info("dev-1", "2.0");
        again.setStartUpDate("2026-02-02 08:00:00");
        ProjectServerInformation known = register(peer(TestPeer.PROJECT_PORT), again);
        assertEquals(created.getProjectName(), known.getProjectName());
        assertEquals("2.0 2026-02-02 08:00:00", known.getProgramVersion() + " " + known.getStartUpDate());
        assertEquals(1, SQLiteManager.getSQLData("SELECT * FROM project_info", ProjectServerInformation.class, "").size());
        assertTrue(ClientServerMessageHandler.getClientConnecter().containsKey("dev-1"));
    }

    @Test
    public void frameWithoutLoginNameIsIgnored() throws Exception {
        TestPeer server = peer(TestPeer.PROJECT_PORT);
        // A registration whose login name is null gets no reply within 1 s and leaves the
        // connection map empty.
        MISSocketRequest request = request(-2, "project", null);
        request.setRequestJson(Tools.getJsonFromObject(info("dev-1", "1.0")));
        server.send(request);
        assertNull(server.receive(1000));
        assertTrue(ClientServerMessageHandler.getClientConnecter().isEmpty());

        request.setLoginName("project");
        // The Probe frame goes out first in the same flush as the now complete registration. The
        // reply must still arrive, and Probe.read must stay false.
        server.send(new AndroidJobsTest.Probe(), request);
        assertNotNull("a frame after a refused one in the same read is answered", server.receive(5000));
        assertFalse(AndroidJobsTest.Probe.read);
    }

    @Test
    public void onlineServersByExpressNameAndDevice() throws Exception {
        // With no server online, both listing types 1006 and 1007 return code -1 and the same
        // message.
        for (int type : new int[] {1006, 1007}) {
            MISSocketRequest reply = ask(type, null, "[\"示例公司\"]");
            assertEquals(-1, reply.getCode());
            assertEquals("无在线服务器！", reply.getMessage());
        }
        // A row stored beforehand gives dev-2 its own express and project names. dev-1 has no row,
        // so registering creates one with the default express name, and the two devices fall into
        // different groups.
        ProjectServerInformation stored = info("dev-2", "1.0");
        stored.setExpressName("快递乙");
        stored.setProjectName("乙项目");
        SQLiteManager.insert("project_info", stored);
        online("dev-1");
        online("dev-2");

        // Type 1006 lists every online server grouped by express name: one server under each of
        // the two names.
        assertEquals("{快递乙=1, 示例公司=1}", groups(ask(1006, null, null)).toString());
        // Type 1007 keeps only the express names in the JSON array; a name with no online server
        // adds no group, so one group remains.
        assertEquals("{快递乙=1}", groups(ask(1007, null, "[\"快递乙\",\"无此公司\"]")).toString());
        // Type 1008 returns the stored record of the device named by deviceId, or code -1 with a
        // message when that device is not online.
        MISSocketRequest reply = ask(1008, "dev-2", null);
        assertEquals(1, reply.getCode());
        assertEquals("乙项目", Tools.getObjectFromJson(reply.getResult(), ProjectServerInformation.class).getProjectName());
        reply = ask(1008, "dev-9", null);
        assertEquals(-1, reply.getCode());
        assertEquals("无指定服务器！", reply.getMessage());
    }

    @Test
    public void requestIsRelayedToProjectServerAndAnswered() throws Exception {
        TestPeer server = online("dev-1");
        MISSocketRequest request = request(1001, "alice", "alice01");
        // An explicit key of 42 lets both the relayed frame and the client's reply be checked for
        // it.
        request.setKey(42);
        request.setOverTime(5000);
        request.setDeviceId("dev-1");
        client.send(request);
        MISSocketRequest received = answer(server, "answer");
        assertEquals(42, received.getKey());
        MISSocketRequest reply = client.receive(5000);
        assertEquals("answer", reply.getResult());
        assertEquals(42, reply.getKey());

        // the record is written after the request is relayed
        List<QueryRecord> records = null;
        // The record appears asynchronously, so query_record is polled for about 5 s. The
        // increment and the sleep both run in the update clause, so the first query runs without
        // delay.
        for (int i = 0; i < 50 && (records == null || records.isEmpty()); i++, Thread.sleep(100))
            records = SQLiteManager.getSQLData("SELECT * FROM query_record", QueryRecord.class, "");
        assertEquals(1, records.size());
        QueryRecord record = records.get(0);
        assertEquals("alice alice01 1001 5000", record.getUserName() + " " + record.getLoginName() + " "
                + record.getRequestCode() + " " + record.getOvertime());
        // The stored project name ends with a comma and the device id.
        assertTrue(record.getProjectName().endsWith(",dev-1"));
    }

    @Test
    public void typeWithoutHandlerIsRelayedToo() throws Exception {
        TestPeer server = online("dev-1");
        // Type 2001 is relayed with its type unchanged and its answer returned, just like 1001.
        MISSocketRequest request = request(2001, "alice", "alice01");
        request.setDeviceId("dev-1");
        request.setOverTime(5000);
        client.send(request);
        assertEquals(2001, answer(server, "done").getType());
        assertEquals("done", client.receive(5000).getResult());
    }

    @Test
    public void relayErrors() throws Exception {
        // A relay to a device that is not online gets an error reply at once instead of waiting.
        MISSocketRequest reply = ask(1001, "dev-9", null);
        assertEquals("目标服务器掉线或不存在！", reply.getMessage());

        TestPeer server = online("dev-1");
        MISSocketRequest request = request(1001, "alice", "alice01");
        request.setDeviceId("dev-1");
        // The request expires after 200 ms, while the project server answers after 400 ms by
        // resending the frame it got with a result set. The client must then see nothing within 1
        // s.
        request.setOverTime(200);
        client.send(request);
        MISSocketRequest received = server.receive(5000);
        Thread.sleep(400);
        received.setResult("late");
        server.send(received);
        assertNull("an answer after overTime is dropped", client.receive(1000));
    }

    @Test
    public void updateProjectInformation() throws Exception {
        TestPeer server = online("dev-1");
        ProjectServerInformation changed = info("dev-1", "1.0");
        changed.setProjectName("新项目");
        changed.setExpressName("快递丙");
        // Type 5005 carries the new information. The project server receives it as type -3, and
        // after its answer both the project_info row and a 1008 lookup show the new names.
        client.send(updateRequest("dev-1", changed));
        assertEquals(-3, answer(server, "updated").getType());
        assertEquals("updated", client.receive(5000).getResult());

        List<ProjectServerInformation> rows = SQLiteManager.getSQLData("SELECT * FROM project_info",
                ProjectServerInformation.class, "");
        assertEquals("新项目 快递丙", rows.get(0).getProjectName() + " " + rows.get(0).getExpressName());
        MISSocketRequest reply = ask(1008, "dev-1", null);
        assertEquals("新项目", Tools.getObjectFromJson(reply.getResult(), ProjectServerInformation.class).getProjectName());

        // An update whose information names a device with no stored row returns code -1.
        // updateRequest already sets the key and overTime, so client.ask is used directly.
        reply = client.ask(updateRequest("dev-1", info("dev-9", "1.0")));
        assertEquals(-1, reply.getCode());
        assertEquals("信息修改失败！", reply.getMessage());
    }

    private static MISSocketRequest updateRequest(String deviceId, ProjectServerInformation info) {
        MISSocketRequest request = request(5005, "alice", "alice01");
        request.setKey(System.nanoTime());
        request.setOverTime(5000);
        request.setDeviceId(deviceId);
        request.setRequestJson(Tools.getJsonFromObject(info));
        return request;
    }

    @Test
    public void disconnectAnswersWaitingRequests() throws Exception {
        TestPeer server = online("dev-1");
        // The project name is read from the row the registration created, because the disconnect
        // message starts with it.
        String projectName = SQLiteManager.getSQLData("SELECT * FROM project_info", ProjectServerInformation.class, "")
                .get(0).getProjectName();
        MISSocketRequest request = request(1001, "alice", "alice01");
        request.setDeviceId("dev-1");
        // An overTime of 60 s is far beyond the 5 s wait, so the reply can only come from the
        // project server closing.
        request.setOverTime(60000);
        client.send(request);
        server.receive(5000);
        server.close();
        MISSocketRequest reply = client.receive(5000);
        assertEquals(-1, reply.getCode());
        assertEquals(projectName + "断开连接，无返回结果！", reply.getMessage());
    }

    @Test
    public void heartbeatPutsRegisteredServerBackOnline() throws Exception {
        // A type -1 heartbeat with a device id, sent first from a peer that never registered; the
        // connection stays open for at least 1 s.
        MISSocketRequest heartbeat = request(-1, "project", "project");
        heartbeat.setDeviceId("dev-1");
        TestPeer unregistered = peer(TestPeer.PROJECT_PORT);
        unregistered.send(heartbeat);
        assertFalse("a heartbeat before registering is ignored", unregistered.closedWithin(1000));

        TestPeer server = online("dev-1");
        // Removing dev-1 from the map makes 1008 fail. A heartbeat from the still-connected,
        // registered peer puts it back, and since a heartbeat gets no reply, awaitOnline waits for
        // that to happen.
        ClientServerMessageHandler.removeProjectServerInformation("dev-1");
        assertEquals("无指定服务器！", ask(1008, "dev-1", null).getMessage());
        server.send(heartbeat);
        awaitOnline("dev-1");
        assertNotEquals(-1, ask(1008, "dev-1", null).getCode());
    }
}
