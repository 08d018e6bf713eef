/*
 * Mode-2 SingleIntPacket (command 3000) that carries action, pointerId, x and y at offsets 12, 16,
 * 20 and 24.
 */
package com.pellevex.usbmobilemonitor.protocol;

public class RectPacket extends SingleIntPacket {

        public int action;
        public int pointerId;
        public int x;
        public int y;

        public RectPacket() {
        	mode = 2;
        	// The 28-byte total minus the 8-byte header gives length 20.
        	length = size() - Packet.headerSize();
        }

        @Override
        public int size() {
            return super.size() + 16;
        }

        @Override
        public void write(byte[] buffer) {
            super.write(buffer);
            writeInts(new int[]{
            		action, pointerId, x, y
            }, buffer, super.size());
        }
    }
