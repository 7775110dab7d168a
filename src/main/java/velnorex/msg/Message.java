package velnorex.msg;

import velnorex.log.logger;

import java.sql.SQLException;

import org.apache.log4j.Logger;
import org.jboss.netty.channel.ChannelHandlerContext;

/**
 * Message class that creates teh messages to be send manually by the server,
 * according with the message managed by the protocol;
 */
public class Message {
    private String protocol = null;
    private String serial = null;
    private byte[] mensaje = null;
    private logger logObject;
    private Logger log;
    
    /**
     * Constructor method that sets the command to be send according the data received
     * @param Tipo String that indicates the data received buy the Frame and "conected converted"
     */
    public Message(String Tipo) {
        // protocol chooses the reply in getMessage. For "13" and "16" the serial must already be
        // set; for "80" it holds the command number.
        protocol = Tipo;
    }
    
    /**
     * setter for the serial
     * @param numSerial String with the serial number
     */
     public void setSerial (String numSerial){
         this.serial = numSerial;
     }
     
    /**
     * Method that allows pass byte by byte the message previously constructed in String format
     * @param s contains the string tipe so this methon encodes it
     * @return byte array decoded from the hexadecimal string
     */
    public static byte[] hexStringToByteArray(String s) {
        // Odd-length input throws StringIndexOutOfBoundsException on the last charAt. Non-hex
        // characters count as -1, producing wrong bytes. For example, "0D0A" gives {0x0D, 0x0A}.
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }
    
    /**
     * Calculates and returns the cyclic redundancy check (CRC)
     * @param cont Array of byte that will contain the buffer from the TCP connection
     * @return String with the verification of the check
    */    
    public String getCRC(byte[] cont){
        CRC c = new CRC();
        c.set(cont);
        String check = Integer.toHexString(c.get());
                        
        // Formatted the same way as Frame.getCRC: low 16 bits, padded with zeros to four digits.
        if( check.length() > 4){
            check =  check.substring(4, 8);
        } 
        while( check.length() < 4){
            check =  "0" + check;
        }
        return check;
    }
    /**
     * Return the complete message according the protocol defined
     *  @return byte[] with the mensaje to send
     */
    public byte[] getMessage(){
        // An unknown protocol returns whatever mensaje already held, or null. A null protocol
        // throws NullPointerException.
        switch(protocol)
        {
            case "01":  mensaje = hexStringToByteArray("787805010001D9DC0D0A"); // Start Package
                        break;
            // The CRC covers the length byte, protocol and serial, but not the header. The length
            // 05 means protocol plus 2 serial bytes plus 2 CRC bytes, so the serial must be
            // exactly 4 hex characters.
            case "13":  String crc = getCRC(hexStringToByteArray("0513" + this.serial)); // Heartbeat
                        mensaje = hexStringToByteArray("78780513" + this.serial + crc + "0D0A");
                        break;
            case "16":  crc = getCRC(hexStringToByteArray("0516" + this.serial)); // Alert Package
                        mensaje = hexStringToByteArray("78780516" + this.serial + crc + "0D0A");
            
                        break;
            // The serial here is the decimal command number from checkOrdenes. Only "1" and "2"
            // have fixed frames; any other value leaves mensaje unchanged.
            case "80":  switch(this.serial){ // Package Command
                            case "1":   mensaje = hexStringToByteArray("787815800F0001A9584459442C3030303030302300A0DCF10D0A");
                                        return this.mensaje;
                            case "2":   mensaje = hexStringToByteArray("78781680100001A964484659442C3030303030302300A08B1B0D0A");
                                        return this.mensaje;
                        }
                        break;
        }
        return mensaje;
    }
    
    /**
     * Method that creates a command according the one received;
     * This method send the information recibes as a serial, and if the query has command retorns a true
     * so the framehandler can notify the gps
     * @param ctx the context that contains the connection to the GPS tracker
     * @return True if the query has a command FALSE if not
     * @throws SQLException for controlling the responses and the errors from SQL Language;
     */
    public boolean checkOrdenes(ChannelHandlerContext ctx) throws SQLException{       
        // A non-zero answer becomes the serial. getMessage only turns it into a command when
        // protocol is "80".
        int respuesta = new Data().busquedaOrdenes(ctx.getAttachment());
        
        if(respuesta != 0){
            setSerial(Integer.toString(respuesta));
            return true;
        }else{
            return false;
        }
    }
    
    /**
     * method that returns the serial set for this message
     * @return Alpha numerical String that contains the Serial Number
     */
    public Object getSerial(){
        return serial;
    }
}
