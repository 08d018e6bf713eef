/*
 * Command-3000 packet whose body starts with one mode int at offset 8; subclasses append their own
 * fields after it and set length.
 */
package com.pellevex.usbmobilemonitor.protocol;

public class SingleIntPacket extends Packet {

        public int mode;

        /**
         * length stays 0 unless a subclass sets it.
         */
        public SingleIntPacket() {
            command.setCode(3000);
        }

        @Override
        public int size() {
            return super.size() + 4;
        }

        @Override
        public void write(byte[] buffer) {
            assert (mode == 0 || mode == 1 || mode == 2);
            super.write(buffer);
            writeInts(new int[]{mode}, buffer, super.size());
        }

    }
