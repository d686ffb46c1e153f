// Stand-in for the I2C bus and the 20x4 HD44780 LCD behind its PCF8574 backpack at 0x27, for a
// machine with no I2C: the device decodes what the LCD would receive and prints its four rows.
// main installs it and runs DisplayTest.

import com.pi4j.io.i2c.I2CBus;
import com.pi4j.io.i2c.I2CDevice;
import com.pi4j.io.i2c.I2CFactory;
import com.pi4j.io.i2c.I2CFactoryProvider;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class LcdStandIn implements I2CFactoryProvider {
    public static void main(String[] args) {
        I2CFactory.setFactory(new LcdStandIn());
        DisplayTest.main(args);
    }

    @Override
    public I2CBus getBus(int busNumber) {
        return new I2CBus() {
            @Override
            public I2CDevice getDevice(int address) {
                // Any address gets a new blank Lcd, so contents do not carry over between
                // getDevice calls, unlike a real display.
                return new Lcd();
            }

            @Override
            public String getFileName() {
                return "stand-in i2c-" + busNumber;
            }

            @Override
            public int getFileDescriptor() {
                // Fixed -1 where pi4j's bus reports its open device file's descriptor.
                return -1;
            }

            @Override
            public void close() {
            }
        };
    }

    static class Lcd implements I2CDevice {
        private final byte[] ddram = new byte[128];
        private int pendingNibble = -1;
        private int address;
        private boolean enable;
        private boolean fourBit;
        private boolean written;

        Lcd() {
            Arrays.fill(ddram, (byte) ' ');
        }

        // PCF8574 bit 0 = RS, bit 2 = EN, bits 4-7 = D4-D7; the LCD latches them when EN falls.
        @Override
        public void write(byte b) {
            if (enable && (b & 0x04) == 0) {
                latch(b >> 4 & 0x0F, (b & 0x01) != 0);
            }
            enable = (b & 0x04) != 0;
        }

        // 8-bit until a function set with DL = 0, then two nibbles a byte, high first.
        private void latch(int nibble, boolean data) {
            if (!fourBit) {
                execute(nibble << 4, data);
            } else if (pendingNibble < 0) {
                pendingNibble = nibble;
            } else {
                execute(pendingNibble << 4 | nibble, data);
                pendingNibble = -1;
            }
        }

        private void execute(int value, boolean data) {
            if (data) {
                ddram[address] = (byte) value;
                address = (address + 1) & 0x7F;
                written = true;
                return;
            }
            // Only clear, home, set-DDRAM-address and function set are decoded; display control,
            // entry mode and shifts are ignored, as are the backlight and RW bits.
            if (value >= 0x80 || value == 0x01) {
                show();
            }
            if (value >= 0x80) {
                address = value & 0x7F;
            } else if (value == 0x01) {
                Arrays.fill(ddram, (byte) ' ');
                address = 0;
            } else if ((value & 0xFE) == 0x02) {
                address = 0;
            } else if ((value & 0xE0) == 0x20) {
                fourBit = (value & 0x10) == 0;
            }
        }

        private void show() {
            if (!written) {
                return;
            }
            written = false;
            for (int start : new int[]{0x00, 0x40, 0x14, 0x54}) {
                System.out.println("|" + new String(ddram, start, 20, StandardCharsets.ISO_8859_1) + "|");
            }
        }

        @Override
        public void write(byte[] buffer, int offset, int size) {
            // This and every read throw here, where pi4j transfers over the bus.
            throw new UnsupportedOperationException();
        }

        @Override
        public void write(int address, byte b) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void write(int address, byte[] buffer, int offset, int size) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int read() {
            throw new UnsupportedOperationException();
        }

        @Override
        public int read(byte[] buffer, int offset, int size) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int read(int address) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int read(int address, byte[] buffer, int offset, int size) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int read(byte[] writeBuffer, int writeOffset, int writeSize, byte[] readBuffer, int readOffset, int readSize) {
            throw new UnsupportedOperationException();
        }
    }
}
