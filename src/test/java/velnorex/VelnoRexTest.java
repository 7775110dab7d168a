/*
 * Starts the server once, then acts as a GPS tracker over a TCP socket on port 9503, sending hex
 * frames or text records and comparing exact reply bytes and the rows left in PostgreSQL. Before
 * each test the tables are emptied and one device with an engine-off mobile is registered, so
 * every test starts from the same state.
 */
package velnorex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import velnorex.BD.BD;
import velnorex.msg.Message;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jboss.netty.buffer.ChannelBuffers;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Talks to the server started by VelnoRex.main over a real socket, as a GPS tracker does
 */
public class VelnoRexTest {
    static final String LOGIN = "78780d01012345678901234500018cdd0d0a";
    static final String LOGIN_REPLY = "787805010001d9dc0d0a";
    /** Heartbeat with the engine on */
    static final String HEARTBEAT = "78780a1346040400020005c41d0d0a";
    /** 2026-12-17 17:15:00, 9 satellites, 19.4326 north, 99.1332 west, speed 40, course 90 */
    static final String LOCATION = "78781f121a0c11110f00c90215bb780aa2c650281c5a014e0a0b5c000f010006564f0d0a";
    /** Alarm frame up to its terminal information byte */
    static final String ALARM = "25161a0c11111000c90396bb500794bc200a18b409014e0a0b5c000f01";

    Socket gps;

    @BeforeClass
    public static void arranca() throws Exception {
        VelnoRex.main(new String[0]);
    }

    @Before
    public void registra() throws Exception {
        BD bd = BD.getInstance();
        // RESTART IDENTITY makes the device inserted next get id 1, which the mobile row here and
        // the command row in pendingCommandFollowsLoginOnce refer to.
        bd.actualizar("TRUNCATE device, mobile, position, alert, command, last_data, data RESTART IDENTITY");
        bd.insertar("INSERT INTO device(imei) VALUES ('0123456789012345')");
        bd.insertar("INSERT INTO mobile(id_device, engine) VALUES (1, false)");
        gps = new Socket("localhost", 9503);
        // Bounds every blocking read, so a missing reply fails lee with a timeout instead of
        // hanging.
        gps.setSoTimeout(5000);
    }

    /** Sends a frame given in hex */
    void envia(String hex) throws Exception {
        gps.getOutputStream().write(Message.hexStringToByteArray(hex));
    }

    /** Reads a reply of the given bytes, as hex */
    String lee(int bytes) throws Exception {
        byte[] b = new byte[bytes];
        // readFully waits for exactly the requested bytes, so a short reply runs into the timeout
        // and extra bytes are left for nadaMas.
        new DataInputStream(gps.getInputStream()).readFully(b);
        return ChannelBuffers.hexDump(ChannelBuffers.wrappedBuffer(b));
    }

    /** Logs the registered tracker in */
    void login() throws Exception {
        envia(LOGIN);
        assertEquals(LOGIN_REPLY, lee(10));
    }

    /** Sends the text record of device SENS01 taken on 2026-12-17 at the given HHmmss */
    void registro(String hora) throws Exception {
        // No 7878 header, so FrameHandler treats it as a plain-text record; eleven
        // semicolon-separated fields are sent.
        gps.getOutputStream().write(("SENS01;261217 " + hora
                + ";1;7;19.4326;-99.1332;0012;0235;0560;1234;0370").getBytes("UTF-8"));
    }

    /** Waits, then checks that nothing more came back */
    void nadaMas() throws Exception {
        // available counts only bytes already received, so the pause gives the server time to send
        // anything unexpected.
        Thread.sleep(500);
        assertEquals(0, gps.getInputStream().available());
    }

    /** Frame with the given length, protocol, content and serial, and its right CRC */
    static String trama(String cuerpo) {
        // The CRC covers only the body, without the 7878 header and 0d0a trailer, the same way
        // CRCTest checks fixed frames.
        return "7878" + cuerpo + new Message("01").getCRC(Message.hexStringToByteArray(cuerpo)) + "0d0a";
    }

    /** First column of the first row of the query */
    static String valor(String sql) throws Exception {
        ResultSet r = BD.getInstance().consulta(sql);
        r.next();
        return r.getString(1);
    }

    @Test
    public void loginAnswersOnlyAValidCRC() throws Exception {
        login();
        // Same login with zeroed CRC digits: it fails verification, so neither a reply nor a
        // command follows.
        envia("78780d010123456789012345000100000d0a");
        nadaMas();
    }

    @Test
    public void pendingCommandFollowsLoginOnce() throws Exception {
        // The pending command makes the server append a 26-byte type 80 frame to the login reply,
        // read together as 36 bytes; the second login gets only its reply.
        BD.getInstance().insertar("INSERT INTO command(id_device, command) VALUES (1, 1)");
        envia(LOGIN);
        assertEquals(LOGIN_REPLY + "787815800f0001a9584459442c3030303030302300a0dcf10d0a", lee(36));
        login();
        nadaMas();
    }

    @Test
    public void heartbeatRecordsEngineChanges() throws Exception {
        login();
        envia(HEARTBEAT);
        assertEquals("787805130005afd50d0a", lee(10));
        assertEquals("t", valor("SELECT engine FROM mobile"));
        // Three heartbeats bring two engine changes, on then off, and exactly two alert rows are
        // expected afterwards, types 4 then 5 by time.
        for (int i = 0; i < 2; i++) {
            envia("78780a1344040400020006c13d0d0a");
            assertEquals("7878051300069d4e0d0a", lee(10));
        }
        assertEquals("f", valor("SELECT engine FROM mobile"));
        assertEquals("4,5", valor("SELECT string_agg(type::text, ',' ORDER BY datedata) FROM alert"));
    }

    /** A database out of reach when the heartbeat comes does not keep back its answer */
    @Test
    public void heartbeatIsAnsweredWithoutDatabase() throws Exception {
        login();
        // The heartbeat is then handled with no BD instance and no registered PostgreSQL driver;
        // both are restored in finally for later tests.
        Field unica = BD.class.getDeclaredField("myInstanceOfSingleton");
        unica.setAccessible(true);
        Object bd = unica.get(null);
        unica.set(null, null);
        org.postgresql.Driver.deregister();
        try {
            envia(HEARTBEAT);
            assertEquals("787805130005afd50d0a", lee(10));
        } finally {
            org.postgresql.Driver.register();
            unica.set(null, bd);
        }
    }

    /** Every statement opened for a frame or a text record is closed again */
    @Test
    public void statementsAreClosed() throws Exception {
        BD bd = BD.getInstance();
        Connection real = bd.getConn();
        List<Statement> abiertas = new CopyOnWriteArrayList<>();
        // Each call goes to the real connection, and any Statement it returns, prepared or
        // callable included, is recorded for the check at the end.
        bd.setConn((Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(),
                new Class<?>[] {Connection.class}, (proxy, metodo, args) -> {
                    Object r = metodo.invoke(real, args);
                    if (r instanceof Statement) {
                        abiertas.add((Statement) r);
                    }
                    return r;
                }));
        try {
            login();
            envia(HEARTBEAT);
            lee(10);
            envia(LOCATION);
            nadaMas();
            for (String hora : new String[] {"171500", "171600"}) {
                registro(hora);
                nadaMas();
            }
        } finally {
            // Restored before asserting, so a failure cannot leave the proxy in place for other
            // tests.
            bd.setConn(real);
        }
        for (Statement s : abiertas) {
            assertTrue(s.isClosed());
        }
    }

    /** Two location frames in one message: the second one east and south */
    @Test
    public void locationFramesAreSplitAndSigned() throws Exception {
        login();
        // FrameHandler cuts type 12 messages into 72-hex-character pieces, so the appended frame
        // must have the same size as LOCATION.
        envia(LOCATION + trama("1f121a0c11110f00c90215bb780aa2c65028005a014e0a0b5c000f010007"));
        nadaMas();
        assertEquals("-19.4326 99.1332 9 40 90,19.4326 -99.1332 9 40 90", valor(
                "SELECT string_agg(concat_ws(' ', latitude, longitude, satellites, speed, course), ','"
                + " ORDER BY latitude) FROM position WHERE datedata = '2026-12-17 17:15:00'"));
    }

    @Test
    public void locationStoresNothingForUnknownImeiOrBrokenCRC() throws Exception {
        // Login of an IMEI not in device: a ten-byte reply still comes, but the location then sent
        // on this channel must store nothing.
        envia(trama("0d0109999999999999990001"));
        lee(10);
        envia(LOCATION);
        nadaMas();
        login();
        // Only the CRC digits are broken, after a valid login.
        envia(LOCATION.replace("564f", "0000"));
        nadaMas();
        assertEquals("0", valor("SELECT count(*) FROM position"));
    }

    @Test
    public void alarmIsStoredAndAnswered() throws Exception {
        login();
        envia("787825161a0c11111000c90396bb500794bc200a18b409014e0a0b5c000f0160040400020007fcfb0d0a");
        assertEquals("787805160007b57a0d0a", lee(10));
        assertEquals("1 2026-12-17 17:16:00 -33.45 -70.66",
                valor("SELECT concat_ws(' ', type, datedata, latitude, longitude) FROM alert"));
    }

    /** Terminal information bits 3-5 give the alert type */
    @Test
    public void alarmTypesFollowTerminalInformation() throws Exception {
        login();
        for (String informacion : new String[] {"58", "50", "48", "40"}) {
            // Each information byte goes between ALARM and the rest of the body; trama gives all
            // four frames a valid CRC.
            envia(trama(ALARM + informacion + "040400020007"));
            assertEquals("787805160007b57a0d0a", lee(10));
        }
        assertEquals("0,10,11,12", valor("SELECT string_agg(type::text, ',' ORDER BY type) FROM alert"));
    }

    @Test
    public void commandAnswerIsOnlyLogged() throws Exception {
        login();
        // A type 15 answer gets no reply; the later login shows the channel still works.
        envia("78781615100001a9584459443d53756363657373210008f34d0d0a");
        nadaMas();
        login();
    }

    /** A first record inserts last_data, a later one updates it, an older one leaves it */
    @Test
    public void textRecordsKeepTheLatestInLastData() throws Exception {
        // Records at 17:15, 17:16 and 17:14: all three go to data, while last_data must keep the
        // 17:16 values.
        for (String hora : new String[] {"171500", "171600", "171400"}) {
            registro(hora);
            nadaMas();
        }
        assertEquals("2026-12-17 17:16:00 1.2 23.5 56.0 123.4 370.0", valor("SELECT concat_ws(' ',"
                + " datedata, hdop, temperature, humidity, weight, battery) FROM last_data"));
        assertEquals("3", valor("SELECT count(*) FROM data WHERE code_device = 'SENS01'"));
    }

    @Test
    public void textRecordWithoutElevenFieldsStoresNothing() throws Exception {
        // Ten fields instead of eleven: neither data nor last_data may gain a row.
        gps.getOutputStream().write("SENS01;261217 171500;1;7;19.4326;-99.1332;0012;0235;0560;1234".getBytes("UTF-8"));
        nadaMas();
        assertEquals("0", valor("SELECT count(*) FROM data"));
        assertEquals("0", valor("SELECT count(*) FROM last_data"));
    }
}
