package velnorex.msg;

import velnorex.log.logger;

import java.io.IOException;
import java.sql.SQLException;

import org.apache.log4j.Logger;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.ChannelHandlerContext;

/**
 * this Class manage all the frames recognized by any GPS device
 * Which arrive to the server and parses it to get its useful information
 */
public class Frame {
    /** Instance of the Logger Object*/
    private logger logObject;
    /** Instance of the Log4j Object*/
    private Logger log;
    /** String that contains the string received by the GPS tracker*/
    private String frame = null;
    /** Indicates if the frame starts with the 7878 header*/
    private boolean isValid = false;
    /** Protocol number that indicates the kind of frame*/
    private String frameType = null;
    /** Serial number of the frame*/
    private String serialNumber = null;
    /** Contains the buffer so it can be used from all class accessible*/
    private ChannelBuffer buf = null;
    
    /**
     * Class' constructor that instancer the object Frame;
     * verifies that the package received is within the methods implemented 
     * if not it logs the error
     * @param frame
     * @param buf
     */
    public Frame(String frame, ChannelBuffer buf) {
        try {
            this.logObject = new logger();
            this.log= logObject.getLog();
            this.buf = buf;
            this.frame = frame;
            // The frame is hex text, two characters per byte. Text shorter than 4 characters
            // throws StringIndexOutOfBoundsException, which is not caught. For invalid frames
            // frameType stays null, so verifyLength and verifyCRC would throw NullPointerException
            // on the switch.
            String encabezado = this.frame.substring(0,4);
            isValid = "7878".equals(encabezado);
            if(!isValid){
                log.error("Msg: Mensaje no válido " + this.frame);
            }else{
                // Characters 0-4 hold the header and 4-6 the length byte, so 6-8 hold the protocol
                // byte.
                this.frameType = this.frame.substring(6,8);
                // The serial is the 2 bytes before the CRC and the final 2 bytes. In a
                // 36-character frame that is characters 24 to 28.
                this.serialNumber = this.frame.substring(this.frame.length() - 12, this.frame.length() - 8);
            }
        } catch (IOException ex) {
            log.error("Msg: " + ex.getMessage());
        }
    }
    
    /**
     * Return the string with the received message
     * @return String
     */
    public String getFrame(){
        return frame;
    }
    
    /**
     * Return the frameType decoded from the GPS package;
     * Which indicates the kind of message is sent
     * @return String
     */
    public String getframeType(){
        return frameType;
    }
    
    /**
     * Returns the serial number of this frame;
     * @return String
     */
    public String getSerial(){
        return serialNumber;
    }
    
    /**
     * Verify the length of the String received;
     * knowing that the structure of the frame is fixed always starts with 7878
     * and has an static length, according its frame type;
     * @return boolean that indicates if the frame has a valid length
     */
    public boolean verifyLength(){
        // The length byte plus 5 gives the total bytes (2 header, the length byte itself, 2
        // trailing). For example, 13 gives 18 bytes, which is the 36 characters verifyCRC expects.
        String lengthFrame = frame.substring(4, 6);
        int largo = Integer.parseInt(lengthFrame, 16);
        boolean retorno = false;
        // Unknown types return false. Type 15 is accepted at any length.
        switch(frameType){
            case "01":  retorno = largo == 13; // Start Package
                        break;
            case "13":  retorno = largo == 10; // Heartbeat
                        break;
            case "12":  retorno = largo == 31; // Location package
                        break;
            case "16":  retorno = largo == 37; // Alert Package
                        break;
            case "15":  retorno = true; // Package Command
                        break;
            default:    break;
        }
        return retorno;
    }
    
    /**
     * Verfies that the CRC which is in the last 2 bytes is right;
     * the 2 bytes don't be included in the calculate;
     * also ignores the 2 first bytes of the frame because are the start bit (Frame header);
     * @return boolean that indicates if the frame has a valid length with the check field
     */
    public boolean verifyCRC(){
        // The CRC occupies characters length-8 to length-4. Each getCRC argument is the frame's
        // byte count minus 6; for example, 36 characters is 18 bytes, giving 12.
        int largo = frame.length();
        boolean retorno = false;
        String check = null;
        switch(frameType)
        {
            case "01": if(36 == largo){ // Start Package
                            check = frame.substring(28, 32);
                            // equals is case-sensitive, and getCRC produces lowercase hex digits.
                            retorno = check.equals(getCRC(12));
                       }                               
                       break;
            case "13": if(30 == largo){ // Heartbeat
                       check = frame.substring(22, 26);
                       retorno = check.equals(getCRC(9));
                       }                       
                       break;
            case "12": if(72 == largo){ // Location package
                        check = frame.substring(64, 68);
                        log.info(check);
                        log.info(getCRC(30));
                        retorno = check.equals(getCRC(30));
                       }
                       break;
            case "16": if(84 == largo){
                            check = frame.substring(76, 80);
                            retorno = check.equals(getCRC(36));
                       } // Alert Package
                       break;
            case "15": retorno = true;// Package Command
                       break;
            default:    break;
        }
        return retorno;
    }
    
    /**
     * Calculates the CRC of the buffer, skipping the 2 header bytes
     * and the last 4 bytes
     * @param largo number of bytes used in the calculation
     * @return String with the CRC in hexadecimal
     */
    public String getCRC(int largo){
        // Assumes the backing array holds exactly this frame from index 0. A buffer longer than
        // largo+6 bytes overflows d; a shorter one leaves trailing zeros in d.
        byte[] b = buf.array();
        byte[] d = new byte[largo];
        for(int i = 2;i<b.length-4;i++){
            d[i-2] = b[i];                
        }

        CRC c = new CRC();
        c.set(d);
        // A negative int gives 8 hex digits, and substring(4, 8) keeps the low 16 bits. Zeros are
        // prepended up to four digits, so 0xab becomes "00ab".
        String check = Integer.toHexString(c.get());
        
        // Encontre la forma de que si me calcula mal el CRC
        // de por lo menos 4 digitos;
        if( check.length() > 4){
            check =  check.substring(4, 8);
        } 
        while( check.length() < 4){
            check =  "0" + check;
        }
        
        return check;
    }
    
    /**
     * Method that decode a coordenate from raw data
     * @param gradosHexa
     * @return float with the decoding of the coordenade
    */
    public float getGrados(String gradosHexa){
        // The raw value counts 1/30000 of a minute. For example, 1800000 is 60 minutes, which is
        // 1.0 degree. Eight hex digits above 7FFFFFFF throw NumberFormatException.
        float valor = Integer.parseInt(gradosHexa ,16);
        valor = valor/30000;
        valor = valor/60;
        return valor;
    }
    
    /**
     * Completes the string if the length is to small
    */
    public String completaString(String cadena, int largo){
        // Pads on the left with zeros. Strings already at or above largo are returned unchanged.
        while(cadena.length() < largo){
            cadena = "0" + cadena;
        }
        return cadena;
    }
    
    /**
     * Manage all the information decoded from the GPS message;
     * some fields are indicated in hexadecimal inside the frame so
     * this method makes all the decoding for a normal human being;
     * @param gps;
     * @param ctx;
    */
    public void guardaPosicion(Frame gps, ChannelHandlerContext ctx) throws SQLException{
        // Six single bytes give year, month, day, hour, minute and second. The year is not padded,
        // so a year byte of 5 yields "205".
        String fecha = frame.substring(8, 20);                
        String fechaLegible = "20" + Integer.parseInt(fecha.substring(0,2),16) + "-";
        fechaLegible += completaString(Integer.toString(Integer.parseInt(fecha.substring(2,4),16)),2) + "-";
        fechaLegible += completaString(Integer.toString(Integer.parseInt(fecha.substring(4,6),16)),2) + " ";
        fechaLegible += completaString(Integer.toString(Integer.parseInt(fecha.substring(6,8),16)),2) + ":";
        fechaLegible += completaString(Integer.toString(Integer.parseInt(fecha.substring(8,10),16)),2) + ":";
        fechaLegible += completaString(Integer.toString(Integer.parseInt(fecha.substring(10,12),16)),2);
        
        // Only the low hex digit of the byte at characters 20-22 is used.
        int nSatelites = Integer.parseInt(frame.substring(21, 22 ), 16);
        
        float latitud = getGrados(frame.substring(22, 30));
        float longitud = getGrados(frame.substring(30, 38));
        
        int velocidad = Integer.parseInt(frame.substring(38, 40), 16);
        
        // In the 16-bit word, position 4 (bit 11) set makes longitude negative. Position 5 (bit
        // 10) clear makes latitude negative. The low 10 bits give a heading from 0 to 1023.
        String curso = Integer.toBinaryString(Integer.parseInt(frame.substring(40, 44),16));
        curso = completaString(curso, 16);        
        if(curso.substring(4, 5).equals("1")){
            longitud = longitud*-1;
        }
        if(curso.substring(5, 6).equals("0")){
            latitud = latitud*-1;
        }
        
        int sentido = Integer.parseInt(curso.substring(6), 2);
        
        // The connection attachment must already be set. Its text is the imei written into the
        // SQL.
        String imei = ctx.getAttachment().toString();
        log.error("SELECT __receive_message_concox('"+imei+"','"+fechaLegible
                    +"',"+ nSatelites +"," + latitud + "," + longitud + "," + velocidad + ","+ sentido+ ")");
        boolean respuesta = new Data().saveLocation("SELECT __receive_message_concox('"+imei+"','"+fechaLegible
                    +"',"+ nSatelites +"," + latitud + "," + longitud + "," + velocidad + ","+ sentido+ ")");      
        if(respuesta==false){
            log.error("No se ha podido Guardar");
        }else{
            log.error("Buena respuesta BD");
        }                
    }
    
    /**
     * Manage all the information decoded from the GPS message;
     * as the previous method this also decode and register the innformation received;
     * but this is implemented only for alert message (Different structure as the normal message);
     * @param fr;
     * @param ctx;
    */
    public void guardaAlerta(Frame fr, ChannelHandlerContext ctx) throws SQLException{
        String fecha = frame.substring(8, 20);                
        String fechaLegible = "20" + Integer.parseInt(fecha.substring(0,2),16) + "-";
        
        float latitud = getGrados(frame.substring(22, 30));
        float longitud = getGrados(frame.substring(30, 38));
        
        int velocidad = Integer.parseInt(frame.substring(38, 40), 16);
        
        String curso = Integer.toBinaryString(Integer.parseInt(frame.substring(40, 44),16));
        curso = completaString(curso, 16);        
        if(curso.substring(4, 5).equals("1")){
            longitud = longitud*-1;
        }
        if(curso.substring(5, 6).equals("0")){
            latitud = latitud*-1;
        }
        int sentido = Integer.parseInt(curso.substring(6), 2);
        
        fechaLegible += completaString(Integer.toString(Integer.parseInt(fecha.substring(2,4),16)),2) + "-";
        fechaLegible += completaString(Integer.toString(Integer.parseInt(fecha.substring(4,6),16)),2) + " ";
        fechaLegible += completaString(Integer.toString(Integer.parseInt(fecha.substring(6,8),16)),2) + ":";
        fechaLegible += completaString(Integer.toString(Integer.parseInt(fecha.substring(8,10),16)),2) + ":";
        fechaLegible += completaString(Integer.toString(Integer.parseInt(fecha.substring(10,12),16)),2);
        
        // Positions 0 and 1 give movement and change. Positions 2-4 give the alert code, and codes
        // not listed leave tipoAlerta at 0.
        String information = Integer.toBinaryString(Integer.parseInt(frame.substring(62, 64),16));
        information = completaString(information, 8);
        
        int cerca = Integer.parseInt(frame.substring(64, 66),16);
        int anios = Integer.parseInt(frame.substring(66, 68),16);
        int llamadas = Integer.parseInt(frame.substring(68, 70),16);
        int mensajes = Integer.parseInt(frame.substring(70, 72),16);
        
        int movimiento = Integer.parseInt(information.substring(0, 1));
        int cambio = Integer.parseInt(information.substring(1, 2));
        String alerta = information.substring(2, 5);
        
        int tipoAlerta = 0;
        switch(alerta){
            case "100": tipoAlerta = 1;
                        break;
            case "011": tipoAlerta = 11; // desconexion
                        break;
            case "010": tipoAlerta = 10; // antirobo
                        break;
            case "001": tipoAlerta = 12; // panico
                        break;
        }
        
        String imei = ctx.getAttachment().toString();        
        boolean respuesta = new Data().saveLocation("SELECT __receive_alert_concox('"+imei+"',"
                    + tipoAlerta + ",'" + fechaLegible + "'," + latitud + "," + longitud + "," + velocidad + ","+ sentido+ ")");      
        if(respuesta==false){
            log.error("No se ha podido Guardar la alerta");
        }else{
            log.error("Se ha guardado la alerta");
        }                
    }
    
    /**
     * Cuts the imei out from the hexadecimal frame;
     * @param fr;
     * @return Object that will be used later as a string
    */
    public Object getImei(Frame fr){
        // Returns the 8 bytes at characters 8-24 as hex text.
        String imei = frame.substring(8, 24);                
        return imei;
    }
    
    /**
     * Reads the engine bit from the status byte and stores it if it changed
     * @param fr the frame object
     * @param ctx that contains the imei of the device as attachment
    */
    public void checkEngine(Frame fr, ChannelHandlerContext ctx){
        // The engine flag is position 6 of the padded status byte, which is bit 1. For example,
        // 0x46 is 01000110, so the engine is on.
        int intStatus = Integer.parseInt(frame.substring(8, 10),16);
        String status = Integer.toBinaryString(intStatus);  
        status = completaString(status, 8);
        String motor = status.substring(6, 7);
        boolean engine =false;
        if(motor.equals("1")){
            engine = true;
        }
        try {
            new Data().changeEngine(engine, ctx.getAttachment().toString());
        } catch (SQLException ex) {
            log.error(ex.getMessage());
        }
    }
    
    /**
     * Method that indicates the number of location frames received in this frame;
     * every location frame is 72 characters long
     * @return int indicating the number of frames received in this frame;
    */
    public int cuentaFrames(){
        // Integer division: 144 characters count as 2 frames, and 100 count as 1.
        return (frame.length() / 72);
    }
}
