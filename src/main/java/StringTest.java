/*
 * Prints two numbers as four-digit hex, then a string split on '+'.
 */
import java.util.Arrays;

public class StringTest {
    public static void main(String[] args) {
        System.out.printf("%04X %04X", 0xAB02,0x8007);
        System.out.println(Arrays.toString("a+b+c".split("\\+")));
    }
}
