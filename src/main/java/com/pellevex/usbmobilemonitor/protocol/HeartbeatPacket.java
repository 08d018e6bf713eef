/*
 * Header-only request with command 9000. size and write fall through to Packet, so its eight bytes
 * are just the code and the length.
 */
package com.pellevex.usbmobilemonitor.protocol;

public class HeartbeatPacket extends Packet {
        /**
         * Header-only monitor list request: 8 bytes, code 9000, length 0.
         */
        public HeartbeatPacket() {
            length = 0;
            command.setCode(9000);
        }

        @Override
        public int size() {
            return super.size();
        }

        @Override
        public void write(byte[] buffer) {
            super.write(buffer);
        }
    }
