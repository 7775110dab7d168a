/*
 * Checks Message.getCRC against the four-digit checksums carried by three fixed frames, each body
 * given without its 7878 header, checksum and 0d0a trailer.
 */
package velnorex.msg;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CRCTest {

    /** The CRC of Message's fixed frames, as getCRC formats it */
    @Test
    public void matchesMessageFixedFrames() {
        Message m = new Message("01");
        assertEquals("d9dc", m.getCRC(Message.hexStringToByteArray("05010001")));
        assertEquals("dcf1", m.getCRC(Message.hexStringToByteArray("15800F0001A9584459442C3030303030302300A0")));
        assertEquals("8b1b", m.getCRC(Message.hexStringToByteArray("1680100001A964484659442C3030303030302300A0")));
    }
}
