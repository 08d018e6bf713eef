/*
 * Builds a mode-0 SingleIntPacket (command 3000) that carries four ints after the mode: x, y,
 * action and reserved, at offsets 12 to 24.
 */
package com.pellevex.usbmobilemonitor.protocol;

public class DeviceRectPacket extends SingleIntPacket {

        public int x;
        public int y;
        public int action;
        public int reserved;

        public DeviceRectPacket() {
            mode = 0;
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
            		x, y, action, reserved
            }, buffer, super.size());
        }
}
