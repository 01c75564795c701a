/*
 * Converts between ints 0 to 255 and signed bytes with the same bits, such as 240 and -16.
 */
package comm;

public class myCast {

public static byte intToByte(int i){
	if(i < 128) return (byte) i;
	return (byte) (i - 256);
}

public static int byteToInt(byte i){
	if(i >= 0) return i;
	return i + 256;
}

}
