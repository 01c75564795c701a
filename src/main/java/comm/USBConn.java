/*
 * Opens the device by fixed vendor and product ids through the libusb Java wrapper and moves raw
 * bytes over one bulk IN and one bulk OUT endpoint. The handle is static, so all instances share
 * one open device.
 */
package comm;

import ch.ntb.usb.Device;
import ch.ntb.usb.LibusbJava;
import ch.ntb.usb.USB;

public class USBConn {
	static final short idVendor = 0x3112;
	static final short idProduct = 0x0105;
	static final int IN_EP = (0x80|0x02);
	static final int OUT_EP = 0x05;
	final static int readTimeout  = 500; // ms
	final static int writeTimeout = 500; // ms
	static Device dev;
	
	public int openUSB() throws Exception{
		dev = USB.getDevice(idVendor, idProduct);
		
		// Pending input is drained in 64-byte reads with a 1 ms timeout until nothing arrives or a
		// read throws. Without this, leftover bytes would be taken as replies.
		dev.open(1, 0, -1);
		// descarta lo que haya pendiente de lectura
		try{  byte[] buf = new byte[64];
	    	  while(readBytes(buf, 64,0, 1) != 0);
	     }catch( Exception exc){}
		return 0;
	}
	
	public void closeUSB() {
		try {
			dev.close();
			dev.reset();
		} catch (Exception e) {
		} 
		// no hago nada, exceptions por si ya esta cerrado.
	}
	/**
	 * offset indexes buf, and a timeout of 0 becomes 1 ms.
	 */
	public int readBytes(byte[] buf, int length, int offset, int timeout) throws Exception{
		final byte[] b = new byte[length];
		if(timeout == 0) timeout = 1;
		int rxed = dev.readBulk(IN_EP, b, length, timeout, false);
		for(int i = 0; i < rxed; i++) buf[i+offset] = b[i];
		return rxed;
	}
	public int writeBytes(byte[] buf, int length, int offset, int timeout) throws Exception{
		final byte[] b = new byte[length];
		for(int i=0; i < length; i++) b[i] = buf[offset+i];
		return dev.writeBulk(OUT_EP, b, length, timeout, false);
	}
	
	public  String getDescription(){
		return "USB";
	}
	public static boolean libraryFound(){
		try{
			LibusbJava.usb_find_busses();	
			return true;
		}catch(Error e){
			
		} catch(Exception e){
			
		}
		return false;
	}
}
