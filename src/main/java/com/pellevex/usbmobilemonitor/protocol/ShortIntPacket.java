/*
 * Mode-1 SingleIntPacket (command 3000) that carries a key code as a short, a reserved short and a
 * keyUp int.
 */
package com.pellevex.usbmobilemonitor.protocol;

public class ShortIntPacket extends SingleIntPacket {
        public short keyCode;

        public short reserved;
        
        public int keyUp;

        public ShortIntPacket() {
        	mode = 1;
        	// The 20-byte total minus the 8-byte header gives length 12.
        	length = size() - Packet.headerSize();
        }

        @Override
        public int size() {
            return super.size() + 8;
        }

        @Override
        public void write(byte[] buffer) {
            // Layout: mode at offset 8, keyCode and reserved shorts at 12 and 14, and keyUp at 16.
            super.write(buffer);
            writeShorts(new short[]{keyCode, reserved}, buffer, super.size());
            // keyUp starts 4 bytes in, just past the two 2-byte shorts.
            writeInts(new int[]{keyUp}, buffer, super.size() +4);
        }
    }
