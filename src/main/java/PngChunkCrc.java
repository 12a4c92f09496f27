/**
 * Computes a table-driven, reflected 32-bit CRC. The static block builds the polynomial from its
 * bit positions and then a 256-entry table; update folds in bytes one at a time from an all-ones
 * register; getValue returns the complement without changing the register, so it can be read
 * partway through.
 */
public final class PngChunkCrc
{

    public final int getValue()
    {
        return ~crc;
    }

    private void updateByte(byte b)
    {
        int index = (crc ^ b) & 0xff;
        // Masking after the signed shift clears the copied sign bits, giving crc >>> 8.
        int shifted = crc >> 8 & 0xffffff;
        crc = crcTable[index] ^ shifted;
    }

    public final void update(byte buffer[], int offset, int length)
    {
        for(int i = 0; i < length; i++)
        {
            updateByte(buffer[i + offset]);
        }

    }

    private int crc = -1;
    private static final int crcTable[] = new int[256];
    private static final byte polyBits[] = {
            0, 1, 2, 4, 5, 7, 8, 10, 11, 12,
            16, 22, 23, 26
    };

    // Builds the reflected polynomial from its bit positions, then the byte lookup table.
    static
    {
        int poly = 0;
        for(int i = 0; i < 14; i++)
        {
            poly |= 1 << 31 - polyBits[i];
        }

        for(int i = 0; i < 256; i++)
        {
            int value = i;
            for(int j = 0; j < 8; j++)
            {
                int shifted = value >> 1 & 0x7fffffff;
                if((value & 1) != 0)
                {
                    value = poly ^ shifted;
                } else
                {
                    value = shifted;
                }
            }

            crcTable[i] = value;
        }

    }
}
