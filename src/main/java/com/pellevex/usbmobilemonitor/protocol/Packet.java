/*
 * Base of every message: an 8-byte header holding the command code and then the body length, both
 * little-endian ints. Static helpers let subclasses write their bodies after the header and read
 * ints while parsing. Subclasses extend size and write by appending at super.size(). A received
 * packet is read here first, then handed to a subclass through the copy constructor.
 */
package com.pellevex.usbmobilemonitor.protocol;

import java.util.Arrays;

public class Packet {

    public int length;
    public Command command = new Command();

    public Packet() {}

    public Packet(Packet packet) {
        this();
        // The Command object is shared, not copied, so a later setCode call affects both packets.
        this.command = packet.command;
        this.length = packet.length;
    }

    public final int read(byte[] buffer) {
        try {
            // An unknown code makes setCode throw, so read returns 0. A buffer shorter than 8
            // bytes leaves the code set but still returns 0.
            command.setCode(readInt(buffer, 0));
            length = readInt(buffer, 4);
            return 1;
        }catch (Exception e) {
            return 0;
        }
    }

    protected static void writeInts(int[] values, byte[] buffer, int offset) {
        for (int i=0; i<values.length; i++) {
            buffer[i * 4 + offset] = (byte) (values[i] & 0xFF);
            buffer[i * 4 + offset + 1] = (byte) ((values[i] & 0xFF00) >>> 8);
            buffer[i * 4 + offset + 2] = (byte) ((values[i] & 0xFF0000) >>> 16);
            buffer[i * 4 + offset + 3] = (byte) ((values[i] & 0xFF000000) >>> 24);
        }
    }

    protected static void writeShorts(short[] values, byte[] buffer, int offset) {
        for (int i=0; i<values.length; i++) {
            buffer[i * 2 + offset] = (byte) (values[i] & 0xFF);
            buffer[i * 2 + offset + 1] = (byte) ((values[i] & 0xFF00) >>> 8);
        }
    }

    public static int headerSize() {
        return 8;
    }

    protected  static int readInt(byte []buffer, int startAt) {
        int b0, b1, b2, b3;
        b0 = buffer[startAt];
        b1 = buffer[startAt+1];
        b2 = buffer[startAt+2];
        b3 = buffer[startAt+3];
        // Java bytes are signed, so negative values are lifted into 0-255 before shifting; for
        // example, bytes 0x01, 0x02, 0, 0 give 0x0201 = 513.
        if (b0 < 0)
            b0 += 256;
        if (b1 < 0)
            b1 += 256;
        if (b2 < 0)
            b2 += 256;
        if (b3 < 0)
            b3 += 256;
        return (b3 << 24) | (b2 << 16) | (b1 << 8) | b0;
    }

    public int size() {
        return headerSize();
    }

    public void write(byte[] buffer) {
        try {
            writeInts(new int[] {
                    command.getCode(), length
            }, buffer, 0);
        }
        catch (IndexOutOfBoundsException ioe) {
            ioe.printStackTrace();
        }
    }

    public int parse(byte []buffer, int startIndex) {
        // The header is read at startIndex, with the same results as read.
        return read(Arrays.copyOfRange(buffer, startIndex, Math.min(startIndex + 8, buffer.length)));
    }
}
