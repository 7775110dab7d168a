package velnorex.msg;

/**
 * CRC-ITU of the protocol (CRC-16/X.25): reflected polynomial 0x8408,
 * the register starts at 0xFFFF and is inverted at the end
 */
public class CRC {
    private int crc;

    /**
     * Calculates the CRC of the given bytes
     * @param datos bytes covered by the check
     */
    public void set(byte[] datos) {
        int registro = 0xFFFF;
        for (byte b : datos) {
            registro ^= b & 0xFF;
            for (int i = 0; i < 8; i++) {
                registro = (registro & 1) != 0 ? (registro >>> 1) ^ 0x8408 : registro >>> 1;
            }
        }
        crc = ~registro;
    }

    /**
     * Returns the inverted register, not masked to 16 bits; the CRC
     * is in the last 4 of its 8 hex digits
     * @return int
     */
    public int get() {
        return crc;
    }
}
