/*
 * Holds the one-byte command and reply codes of the device protocol: NConn sends Start followed by
 * one of these codes and expects OK back, while any other reply counts as a rejection.
 */
package comm;

class Cmds {
	/**
	 * Each code goes through intToByte, so values of 128 and above such as 0xF0 keep their bit
	 * pattern in a signed byte (-16).
	 */
	public static final byte GetMaxFatalErrors 	= myCast.intToByte(0x21);
	public static final byte GetFatalError 		= myCast.intToByte(0x20);
	public static final byte ClearFatalErrorLog = myCast.intToByte(0x22);
	
	public static final byte Start			= myCast.intToByte(0x57);
	public static final byte GetVersion		= myCast.intToByte(0x58);
	public static final byte ResetCPU 		= myCast.intToByte(0x60);
	public static final byte FactoryReset 	= myCast.intToByte(0x70);
	public static final byte SetMusPasswd 	= myCast.intToByte(0x71);
	public static final byte SetBufPasswd 	= myCast.intToByte(0x72);
	public static final byte SetConfPasswd 	= myCast.intToByte(0x73);
	public static final byte FactoryResetMus= myCast.intToByte(0x80);
	public static final byte ClearBuffer 	= myCast.intToByte(0x81);
	public static final byte SetIPConfig	= myCast.intToByte(0x90);
	public static final byte GetIPConfig	= myCast.intToByte(0x91);
	public static final byte GetMaxLicenses = myCast.intToByte(0xA0);
	public static final byte LicenseDelete  = myCast.intToByte(0xA1);
	public static final byte LicenseGetDescr= myCast.intToByte(0xA2);
	public static final byte LicenseAdd   	= myCast.intToByte(0xA3);
	public static final byte GetUID        	= myCast.intToByte(0xB0);
	public static final byte OK				= myCast.intToByte(0xF0);
	public static final byte Err			= myCast.intToByte(0xF1);
}
