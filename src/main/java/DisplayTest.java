import com.bosch.pmt.hmi.display.I2CLCD;
import com.pi4j.io.i2c.I2CBus;
import com.pi4j.io.i2c.I2CDevice;
import com.pi4j.io.i2c.I2CFactory;

import java.util.Date;

public class DisplayTest {
    public static void main(String[] args) {
        int iicDevId = 1;

        if(args!=null && args.length==1) {
            iicDevId = Integer.parseInt(args[0]);
        }

        I2CDevice _device = null;
        I2CLCD _lcd = null;

        try {
            I2CBus bus = I2CFactory.getInstance(iicDevId);
            System.out.println("Using I2C Dev:" + bus.getFileName());
            _device = bus.getDevice(0x27);
            _lcd = new I2CLCD(_device);
            _lcd.init();

            _lcd.backlight(true);

            _lcd.display_string_pos("Hello, world!", 1, 0);

            int l=0;

            while(true) {
                Thread.sleep(800L);
                _lcd.display_string(new Date().toString(),l+1);
                l++;
                // l runs 0, 1, 2, 3, 0, so the line written goes 1, 2, 3, 4, 1.
                l%=4;
            }
        } catch (Exception ex) {
            // The loop has no other exit, so any exception ends the program after printing it.
            System.out.println(ex.toString());
        }

    }
}
