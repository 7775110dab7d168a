/*
 * Exercises one BD object against the live device table: insert, update, count, stored-function
 * call and delete, then a query made after the connection was closed.
 */
package velnorex.BD;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.sql.ResultSet;

import org.junit.Test;

public class BDTest {

    @Test
    public void roundTripReconnectsAfterClose() throws Exception {
        BD bd = new BD();
        assertEquals(1, bd.insertar("INSERT INTO device(imei) VALUES ('BDTEST')"));
        bd.actualizar("UPDATE device SET imei = 'BDTEST2' WHERE imei = 'BDTEST'");
        ResultSet r = bd.consulta("SELECT count(*) FROM device WHERE imei = 'BDTEST2'");
        r.next();
        assertEquals(1, r.getInt(1));
        r = bd.callProcedure("SELECT __check_command_concox('BDTEST2')");
        r.next();
        assertEquals(0, r.getInt(1));
        bd.borrar("DELETE FROM device WHERE imei = 'BDTEST2'");
        // Closing here makes the next consulta reconnect; its empty result also proves the delete
        // was applied.
        bd.cierraConexion();
        r = bd.consulta("SELECT imei FROM device WHERE imei LIKE 'BDTEST%'");
        assertFalse(r.next());
    }
}
