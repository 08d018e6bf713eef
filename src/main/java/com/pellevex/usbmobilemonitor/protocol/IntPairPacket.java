package com.pellevex.usbmobilemonitor.protocol;

public class IntPairPacket extends Packet {

        /**
         * The index defaults to 7 when the no-argument constructor is used.
         */
        public int index = 7;
        public int value = 0;

        public IntPairPacket() {
            length = 8;
            command.setCode(5000);
        }

        public IntPairPacket(int key, int value) {
            this();
            this.index = key;
            this.value = value;
        }

        @Override
        public int size() {
            // 8-byte header plus two ints, 16 bytes in all, matching length 8.
            return super.size() + 8;
        }

        @Override
        public void write(byte[] buffer) {
            super.write(buffer);
            writeInts(new int[] {
            		index, value
            }, buffer, super.size());
        }
}
