package velnorex;

import static org.junit.Assert.assertEquals;

import velnorex.BD.BD;
import velnorex.msg.Message;

import java.io.DataInputStream;
import java.net.Socket;
import java.sql.ResultSet;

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

    Socket gps;

    @BeforeClass
    public static void arranca() throws Exception {
        VelnoRex.main(new String[0]);
    }

    @Before
    public void registra() throws Exception {
        BD bd = BD.getInstance();
        bd.actualizar("TRUNCATE device, mobile, position, alert, command, last_data, data RESTART IDENTITY");
        bd.insertar("INSERT INTO device(imei) VALUES ('0123456789012345')");
        bd.insertar("INSERT INTO mobile(id_device, engine) VALUES (1, false)");
        gps = new Socket("localhost", 9503);
        gps.setSoTimeout(5000);
    }

    /** Sends a frame given in hex */
    void envia(String hex) throws Exception {
        gps.getOutputStream().write(Message.hexStringToByteArray(hex));
    }

    /** Reads a reply of the given bytes, as hex */
    String lee(int bytes) throws Exception {
        byte[] b = new byte[bytes];
        new DataInputStream(gps.getInputStream()).readFully(b);
        return ChannelBuffers.hexDump(ChannelBuffers.wrappedBuffer(b));
    }

    /** Waits, then checks that nothing more came back */
    void nadaMas() throws Exception {
        Thread.sleep(500);
        assertEquals(0, gps.getInputStream().available());
    }

    /** First column of the first row of the query */
    static String valor(String sql) throws Exception {
        ResultSet r = BD.getInstance().consulta(sql);
        r.next();
        return r.getString(1);
    }

    @Test
    public void loginAnswersOnlyAValidCRC() throws Exception {
        envia(LOGIN);
        assertEquals(LOGIN_REPLY, lee(10));
        envia("78780d010123456789012345000100000d0a");
        nadaMas();
    }

    @Test
    public void pendingCommandFollowsLoginOnce() throws Exception {
        BD.getInstance().insertar("INSERT INTO command(id_device, command) VALUES (1, 1)");
        envia(LOGIN);
        assertEquals(LOGIN_REPLY + "787815800f0001a9584459442c3030303030302300a0dcf10d0a", lee(36));
        envia(LOGIN);
        assertEquals(LOGIN_REPLY, lee(10));
        nadaMas();
    }
}
