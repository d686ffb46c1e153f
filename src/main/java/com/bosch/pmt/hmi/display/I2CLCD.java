/*
 * Sends each LCD instruction or character as two 4-bit halves, each half a pair of expander writes
 * that raise and then drop EN with the RS mode and the current backlight bit OR'd in. init() must
 * run first to reach 4-bit mode; the display methods then set a DDRAM address and stream
 * characters as data.
 */
package com.bosch.pmt.hmi.display;

import com.pi4j.io.i2c.I2CDevice;

import java.io.IOException;

/**
 * 20x4 HD44780 character LCD behind a PCF8574 backpack, in 4-bit mode. PCF8574 bit 0 = RS,
 * bit 1 = RW, bit 2 = EN, bit 3 = backlight, bits 4-7 = D4-D7.
 */
public class I2CLCD {
    private static final int RS = 0x01;
    private static final int EN = 0x04;
    private static final int BACKLIGHT = 0x08;
    // DDRAM start of rows 1 to 4
    private static final int[] ROW_STARTS = {0x00, 0x40, 0x14, 0x54};

    private final I2CDevice device;
    private int backlight;

    public I2CLCD(I2CDevice device) {
        this.device = device;
    }

    /**
     * Reset nibbles 3, 3, 3, 2 into 4-bit mode, then function set 2 lines, display on, clear,
     * entry mode left to right; the pauses cover the LCD's slowest instructions.
     */
    public void init() throws IOException, InterruptedException {
        for (int nibble : new int[]{0x30, 0x30, 0x30, 0x20}) {
            writeNibble(nibble, 0);
            Thread.sleep(5);
        }
        for (int command : new int[]{0x28, 0x0C, 0x01, 0x06}) {
            write(command, 0);
            Thread.sleep(2);
        }
    }

    /**
     * Sets or clears the backlight bit, which every later write keeps.
     */
    public void backlight(boolean on) throws IOException {
        backlight = on ? BACKLIGHT : 0;
        device.write((byte) backlight);
    }

    public void display_string(String text, int row) throws IOException {
        display_string_pos(text, row, 0);
    }

    /**
     * Row 1 to 4; pos is added to the row's start.
     */
    public void display_string_pos(String text, int row, int pos) throws IOException {
        // Row 3, pos 5 gives 0x80 | (0x14 + 5) = 0x99, the set-DDRAM-address command; a row
        // outside 1 to 4 throws ArrayIndexOutOfBoundsException, and neither pos nor text length is
        // checked against the 20 columns.
        write(0x80 | (ROW_STARTS[row - 1] + pos), 0);
        for (char c : text.toCharArray()) {
            write(c, RS);
        }
    }

    private void write(int value, int mode) throws IOException {
        writeNibble(value & 0xF0, mode);
        // 0x28 is sent as 0x20 then 0x80; only the low 8 bits of value reach the LCD.
        writeNibble((value << 4) & 0xF0, mode);
    }

    // The LCD latches D4-D7 and RS when EN falls.
    private void writeNibble(int nibble, int mode) throws IOException {
        device.write((byte) (nibble | mode | backlight | EN));
        device.write((byte) (nibble | mode | backlight));
    }
}
