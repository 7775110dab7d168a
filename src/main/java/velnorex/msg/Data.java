package velnorex.msg;

import velnorex.BD.BD;
import velnorex.log.logger;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.apache.log4j.Logger;
import org.postgresql.util.PSQLException;

/**
 * Class that has all the request for the database
 */
public class Data {
    /** Instance of the BD object;*/
    private BD bd;
    /** Instance of the Log object*/
    private logger logObject;
    /** Instance of the Log4j object*/
    private Logger log;
    
    /**
     * Warranties that the object is instanced correctly
     * @throws SQLException When the database can't be reached
     */
    public Data() throws SQLException {
        // A database failure is logged and thrown again, so no object is left without bd.
        try {
            this.logObject = new logger();
            this.log= logObject.getLog();
            this.bd = BD.getInstance();
        } catch (SQLException ex) {
            log.error("Code : " + ex.getErrorCode() + " Msg: " + ex.getMessage());
            throw ex;
        } catch (IOException ex) {
            log.error("Msg: " + ex.getMessage());
        }                
    }

    /**
     * Prepares a statement on the current connection, reconnecting if needed,
     * and binds the given values as untyped parameters
     */
    private PreparedStatement prepara(String sql, String... valores) throws SQLException {
        // Reconnecting replaces BD's connection, so conn is read again after conectar.
        Connection conn = bd.getConn();
        if (!conn.isValid(10)) {
            bd.conectar();
            conn = bd.getConn();
        }
        PreparedStatement ps = conn.prepareStatement(sql,
                ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
        for (int i = 0; i < valores.length; i++) {
            // Types.OTHER leaves PostgreSQL to infer each parameter's type from its context. That
            // lets string values bind to numeric and timestamp columns.
            ps.setObject(i + 1, valores[i], Types.OTHER);
        }
        return ps;
    }
    
    
    /**
     * method tha saves the location on the database
     * @param sql String that contains query
     * @return boolean that indicates the result
     * @throws SQLException When cant save location from an unkown reason
     **/
    public boolean saveLocation(String sql) throws SQLException {
        // Expects sql to yield a result whose first row has a boolean in column 1. An empty result
        // makes getBoolean throw SQLException.
        ResultSet response = bd.callProcedure(sql);
        response.next();
        boolean resultado = response.getBoolean(1);
        response.getStatement().close();
        return resultado;
    }
    
    /**
     * Send the query to check if there are commands to send to the GPS
     * @return int indicating the command to be send (if 0 no command to send)
     * @param imei The identification of the device
     * @throws SQLException When cant read querys or some kind of query error occurred
     */
    public int busquedaOrdenes(Object imei) throws SQLException{
        // String.valueOf turns a null attachment into the text "null".
        ResultSet resultado = prepara("SELECT __check_command_concox(?)", String.valueOf(imei)).executeQuery();
        resultado.next();
        // 0 means no pending command. Any other value is a command number.
        int codigo = resultado.getInt(1);
        resultado.getStatement().close();
        return codigo;
    }
    
    /**
     * method that receives a new engine statement and compares it with the database and decide whether to upload it or not
     * @param engine with the value of ture is on or false of is off
     * @param imei To understand which device will be changed its status
     * @throws SQLException When some problem in SQL occurs
     */
    public void changeEngine(boolean engine, String imei) throws PSQLException, SQLException {
        ResultSet resultado = prepara(
            "SELECT engine FROM mobile WHERE id_device IN"
            + "(SELECT id_device FROM device WHERE imei=?)", imei).executeQuery();
        // If no mobile row matches the imei, next() is false and getBoolean throws SQLException.
        resultado.next();
        boolean motorMobil = resultado.getBoolean(1);
        resultado.getStatement().close();

        // Only a change of state raises an alert (5 when the engine is off, 4 when it is on) and
        // is written back.
        if(motorMobil != engine){
            int tipoAlerta;
            if(engine==false){
                tipoAlerta=5;
            }else{
                tipoAlerta=4;
            }
            // The alert is recorded with 'now()' and zeros for latitude, longitude, speed and
            // course.
            ResultSet alerta = prepara("SELECT __receive_alert_concox(?,"
                    + tipoAlerta + ",'now()'," + 0 + "," + 0 + "," + 0 + ","+0+")", imei).executeQuery();
            alerta.next();
            boolean respuesta = alerta.getBoolean(1);
            alerta.getStatement().close();
            // A false result is only logged. The engine column is still updated below.
            if(respuesta==false){
                log.error("No se ha podido Guardar el cambio de motor");
            }
            log.info("UPDATE mobile SET engine=" + engine + " WHERE id_device IN"
                        + "(SELECT id_device FROM device WHERE imei='" + imei + "')");
            PreparedStatement actualiza = prepara("UPDATE mobile SET engine=" + engine + " WHERE id_device IN"
                        + "(SELECT id_device FROM device WHERE imei=?)", imei);
            actualiza.executeUpdate();
            actualiza.close();
            log.error("UPDATE mobile SET engine=" + engine + " WHERE id_device IN"
                        + "(SELECT id_device FROM device WHERE imei='" + imei + "')");
        }
    }

    /**
     * Parses the client's message and
     * makes the DB requests for this msg
     * @param data the client's message
     */
    public void saveMsg(String data){
        // Expects exactly 11 fields separated by ";", in the order of the last_data columns:
        // device code, timestamp, type, number, latitude, longitude, hdop, temperature, humidity,
        // weight, battery.
        String[] msg = data.split(";");
        String sql;
        if (msg.length == 11){
            try {
                // msg[1] is read as yyMMdd, one ignored character, then HHmmss, giving "20yy-MM-dd
                // HH:mm:ss". A shorter field throws StringIndexOutOfBoundsException, which is not
                // caught here.
                String date = "20" + msg[1].substring(0, 2)+"-"+msg[1].substring(2, 4)+"-"+msg[1].substring(4, 6)
                        +" "+msg[1].substring(7, 9)+":"+msg[1].substring(9, 11)+":"+msg[1].substring(11, 13) ;
                // These values are tenths: "0235" becomes "235" and then 23.5. Battery is not
                // divided.
                float hdop =  Float.parseFloat(convert(msg[6]))/10;
                float temp = Float.parseFloat(convert(msg[7]))/10;
                float hum = Float.parseFloat(convert(msg[8]))/10;
                float weight = Float.parseFloat(convert(msg[9]))/10;
                float batt = Float.parseFloat(convert(msg[10]));
                sql = "SELECT * FROM last_data WHERE code_device = ?;";
                
                ResultSet response = prepara(sql, msg[0]).executeQuery();
                // Walking the cursor to count rows leaves it after the last row, hence last()
                // below.
                int len = 0;
                while (response.next()) { 
                    len++;
                }                       

                if(len <= 0){
                    sql = "INSERT INTO last_data(id, code_device, datedata, type, \"number\", latitude, longitude, hdop, temperature, humidity, weight, battery, serverdata)\n" +
                    "    VALUES (DEFAULT, ?, ?, ?, ?, ?, ?, " + Float.toString(hdop) + ", " + Float.toString(temp) + " ," + Float.toString(hum) + ", " +
                    Float.toString(weight) + ", " + Float.toString(batt) +", now());";
                    PreparedStatement inserta = prepara(sql, msg[0], date, msg[2], msg[3], msg[4], msg[5]);
                    inserta.executeUpdate();
                    inserta.close();
                }else{
                    // When a device has several rows, only the last one is compared and updated.
                    response.last();
                    // Both sides are bound with setString, so this compares text. PostgreSQL
                    // returns the boolean as "t" or "f".
                    sql = "SELECT ? > ? as mayor";
                    PreparedStatement compara = prepara(sql);
                    compara.setString(1, date);
                    compara.setString(2, response.getString("datedata"));
                    ResultSet respons = compara.executeQuery();
                    respons.next();
                    // Older or equal readings leave last_data unchanged but are still appended to
                    // data below.
                    if("t".equals(respons.getString("mayor"))){
                        sql = "UPDATE last_data SET datedata=?, type=?, \"number\"=?" +
                                ", latitude=?, longitude=?, hdop="+ Float.toString(hdop) +
                                ", temperature="+ Float.toString(temp)  + ", humidity=" + Float.toString(hum)
                                + ", weight=" + Float.toString(weight) + ", battery=" + Float.toString(batt)
                                + ", serverdata=now() WHERE id = ?;";
                        PreparedStatement actualiza = prepara(sql, date, msg[2], msg[3], msg[4], msg[5], response.getString("id"));
                        actualiza.executeUpdate();
                        actualiza.close();
                    }
                    compara.close();
                }
                response.getStatement().close();
                // Every 11-field message is appended to data, whatever happened to last_data.
                sql = "INSERT INTO data(id, code_device, datedata, type, \"number\", latitude, longitude, hdop, temperature, humidity, weight, battery, serverdata)\n" +
                    "    VALUES (DEFAULT, ?, ?, ?, ?, ?, ?, " + Float.toString(hdop) + ", " + Float.toString(temp) + " ," + Float.toString(hum) + ", " +
                    Float.toString(weight) + ", " + Float.toString(batt) +", now());";
                PreparedStatement inserta = prepara(sql, msg[0], date, msg[2], msg[3], msg[4], msg[5]);
                inserta.executeUpdate();
                inserta.close();
            } catch (SQLException ex) {
                log.error("Code : " + ex.getErrorCode() + " Msg: " + ex.getMessage());
            }           
        }else{
            log.error("Error largo de string"); 
        }
    }

    /**
     * Strips up to three leading zeros from the value;
     * returns "0" when no other digit is found in those positions
     */
    private String convert(String data){
        // Examples: "0005" gives "5", "0120" gives "120", "00" gives "0". With four or more
        // leading zeros the result is "0" even when later digits are non-zero: "00005" gives "0".
        // An empty string throws StringIndexOutOfBoundsException.
        int largo;
        String sinCeros = null;
        largo = data.length();
        if(!"0".equals(data.substring(0, 1))){
            sinCeros = data;
        }else if(largo > 1){
            if(!"0".equals(data.substring(1, 2))){
                sinCeros = data.substring(1);
            }else if(largo > 2){
                if(!"0".equals(data.substring(2, 3))){
                    sinCeros = data.substring(2);
                }else if(largo > 3){
                    if(!"0".equals(data.substring(3, 4))){
                    sinCeros = data.substring(3);
                    }else{
                        sinCeros = "0";
                    }
                }else{
                    sinCeros = "0";
                }
            }else{
                sinCeros = "0";
            }
        }else{
            sinCeros = "0";
        }
        return sinCeros;
    }
}
