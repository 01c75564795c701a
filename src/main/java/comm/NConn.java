/*
 * Drives the device over USB with a request-reply protocol: each operation sends a two-byte header
 * of Start plus the command, waits for a one-byte OK and then exchanges its payload. Connect must
 * run first, since every method uses the conn it creates, and Close releases it. Multi-byte
 * numbers travel least significant byte first. Replies come back as fixed-size blocks,
 * zero-terminated text or a length-prefixed string, and short reads or device errors surface as
 * exceptions.
 */
package comm;

import java.net.Inet4Address;

public class NConn {
public static final int ErrLicenseNotValid = 11;
public static final int ErrNoMoreLicenses = 10;
public static final int ErrExists 		  = 12;

public static final int MUS_PASSWD_MAX_LENGTH = 20;
public static final int BUF_PASSWD_MAX_LENGTH = 20;
public static final int CONF_PASSWD_MAX_LENGTH = 20;
public static final int LICENSE_DESCR_MAX_LENGTH = 40;

USBConn conn;

/**
 * A short write counts as failure; 1000 is the write timeout in milliseconds.
 */
private void sendCmd(byte cmd) throws Exception{
	final byte[] buf = new byte[2]; 
	buf[0] = Cmds.Start;
	buf[1] = cmd;
	
	if(conn.writeBytes(buf, buf.length,0, 1000) != buf.length) throw new Exception("Error enviando");
}
private void waitForOK() throws Exception{
	final byte[] rx = new byte[1]; 
	if(conn.readBytes(rx, 1, 0, 1500) != 1) throw new Exception("Error esperando confirmación.");
	if(rx[0] != Cmds.OK){
		throw new Exception("El equipo rechazó el comando.");
	}
}	
public void Connect() throws Exception{	
	conn = new USBConn();	
	conn.openUSB();
}
public void Close(){
	if(conn != null){
		conn.closeUSB();
		conn = null;
	}
}

/**
 * The device must acknowledge the bare command before any payload is sent or read, because
 * waitForOK throws otherwise.
 */
private void sendSingleCommand(byte cmd) throws Exception {
	sendCmd(cmd);
	waitForOK();
}
public void resetCPU() throws Exception{
	sendSingleCommand(Cmds.ResetCPU);
}
public void clearBuffer() throws Exception{
	sendSingleCommand(Cmds.ClearBuffer);
}
public void resetFactoryAll() throws Exception{
	sendSingleCommand(Cmds.FactoryReset);
}
public void resetFactoryMusic() throws Exception{
	sendSingleCommand(Cmds.FactoryResetMus);
}
/**
 * The 12-byte payload is ip, mask and gateway, 4 bytes each in the order getAddress returns them.
 * A null gateway leaves its bytes at zero. A second OK confirms the payload.
 */
public void setIPConfig(Inet4Address ip, Inet4Address mask, Inet4Address gateway) throws Exception{
	sendSingleCommand(Cmds.SetIPConfig);
	final byte [] data = new byte[12];
	for(int i =0; i < 4; i++){
		data[i] = ip.getAddress()[i];
	}

	for(int i =0; i < 4; i++){
		data[4 + i] = mask.getAddress()[i];
	}

	if(gateway != null) for(int i =0; i < 4; i++){
		data[8 + i] = gateway.getAddress()[i];
	}

	conn.writeBytes(data, data.length,0, 1000);
	waitForOK();
}
/**
 * Reads back the same 12-byte layout that setIPConfig writes and returns ip, mask and gateway in
 * that order.
 */
public Inet4Address [] getIPConfig() throws Exception{
	Inet4Address [] ret = new Inet4Address[3];
	sendSingleCommand(Cmds.GetIPConfig);
	final byte [] buf = new byte[12];
	if(conn.readBytes(buf, buf.length, 0, 1000) != buf.length) throw new Exception("Error leyendo configuración  IP.");
	
	byte[] ip = new byte [4];
	for(int i=0; i < 4; i++) ip[i] = buf[i];
	
	byte[] mask = new byte [4];
	for(int i=0; i < 4; i++) mask[i] = buf[4 + i];
	
	byte[] gw = new byte [4];
	for(int i=0; i < 4; i++) gw[i] = buf[8 + i];
	
	ret[0] = (Inet4Address) Inet4Address.getByAddress(ip);
	ret[1] = (Inet4Address) Inet4Address.getByAddress(mask);
	ret[2] = (Inet4Address) Inet4Address.getByAddress(gw);
	
	return ret;
}

/**
 * Passwords go out as a fixed block of max_length bytes, one low byte per char and zero-padded, so
 * "abc" with limit 20 becomes 3 bytes plus 17 zeros. The length is checked before anything is
 * sent.
 */
private void sendPassword(String pass, byte cmd, int max_length) throws Exception{
	if(pass.length() > max_length) throw new Exception("La contraseña no puede tener más de " + max_length + " caracteres.");
	
	byte[] tx = new byte[max_length];
	for(int i = 0; i < pass.length(); i++) tx[i] = (byte) pass.charAt(i);
	for(int i = pass.length(); i < max_length; i++) tx[i] = 0; // completo cada caracter mas con 0.
	
	sendSingleCommand(cmd);
	
	conn.writeBytes(tx, tx.length,0, 1000);
	waitForOK();
}
public void setMusicPassword(String pass) throws Exception{
	sendPassword(pass, Cmds.SetMusPasswd, MUS_PASSWD_MAX_LENGTH);
}
public void setBufPassword(String pass) throws Exception{
	sendPassword(pass, Cmds.SetBufPasswd, BUF_PASSWD_MAX_LENGTH);
}
public void setConfPassword(String pass) throws Exception{
	sendPassword(pass, Cmds.SetConfPasswd, CONF_PASSWD_MAX_LENGTH);
}
/**
 * The count is one unsigned byte, so it ranges from 0 to 255.
 */
public int getMaxLicenses() throws Exception{
	sendSingleCommand(Cmds.GetMaxLicenses);
	int ret = 0;
	
	byte []  rx = new byte[1]; 
	if(conn.readBytes(rx, 1, 0, 1000) != 1) throw new Exception("Error leyendo de dispositivo.");
	ret = myCast.byteToInt(rx[0]);
	
	return ret;
}

/**
 * The status is a 4-byte little-endian number where 0 means success. For example, bytes 0A 00 00
 * 00 give 10, the no-more-licenses code. Other unknown codes are reported by number.
 */
private void waitForOKInt() throws Exception{
	final byte[] rx = new byte[4]; 
	if(conn.readBytes(rx, 4, 0, 1500) != 4) throw new Exception("Error esperando confirmación.");
	int ret = myCast.byteToInt(rx[0]);
	ret += myCast.byteToInt(rx[1])*256;
	ret += myCast.byteToInt(rx[2])*256*256;
	ret += myCast.byteToInt(rx[3])*256*256*256;
	if(ret != 0){
		if(ret == ErrNoMoreLicenses) throw new Exception("Se ha alcanzado el número máximo de licencias por equipo.");	
		else if(ret == ErrLicenseNotValid) throw new Exception("La licencia ingresada no es válida.");
		else if(ret == ErrExists) throw new Exception("La licencia que intenta instalar ya está activada en este equipo.");
		else throw new Exception("Error durante comando: "+ret);
	}
 } 
// Obtiene descripción de la licencia.
public String getLicenseDescription(int num) throws Exception{
	// Only the low byte of num is sent. A first reply byte of 0 marks an empty slot and yields
	// null. Otherwise the text ends at the first zero byte or at the last byte received, which is
	// at most 40.
	sendSingleCommand(Cmds.LicenseGetDescr);
	
	byte[] tx = new byte[1];
	tx[0] = myCast.intToByte(num & 0xFF);
	conn.writeBytes(tx, tx.length,0, 1000);
	
	byte [] rx = new byte[LICENSE_DESCR_MAX_LENGTH];
	int rxed = conn.readBytes(rx, rx.length, 0, 1000);
	if(rxed <= 0) throw new Exception("Error leyendo de dispositivo.");
	if(rx[0] == 0) return null;
	String ret = "";
	
	for(int i = 0; i < rxed; i++){
		if(rx[i] == 0) break;
		ret += (char) myCast.byteToInt(rx[i]);
	}
	return ret;
}

/**
 * Only the low 32 bits of license are sent, lowest byte first. The 4-byte status reply reports
 * invalid, duplicate or excess licenses.
 */
public void addLicense(long license) throws Exception{
	sendSingleCommand(Cmds.LicenseAdd);
	
	byte [] tx4 = new byte[4];
	tx4[0] = myCast.intToByte((int) (license & 0xFF) );			// bits 0-7
	tx4[1] = myCast.intToByte((int) ((license >> 8) & 0xFF) );	// bits 8-15
	tx4[2] = myCast.intToByte((int) ((license >> 16) & 0xFF) );  // bits 16-23
	tx4[3] = myCast.intToByte((int)  (license >> 24) & 0xFF );	// bits 24-31
	
	conn.writeBytes(tx4, tx4.length,0, 1000);
	waitForOKInt();
}
public void deleteLicense(int num) throws Exception{
	sendSingleCommand(Cmds.LicenseDelete);
	byte[] tx = new byte[1];
	tx[0] = myCast.intToByte(num & 0xFF);
	conn.writeBytes(tx, tx.length,0, 1000);

	waitForOKInt();

}
/**
 * Obtiene el número de serie del equipo a partir de su UID (entero de 32 bits).
 * @throws Exception en caso de cualquier error de comunicación.
 */
public String getSerialString() throws Exception{
 // Left-pads to 5 digits and prefixes "EP1", so UID 42 gives "EP100042". A number with more digits
 // is kept whole because addz is then negative.
 String sser = String.valueOf(getSerial());
 int addz = 5- sser.length();
 for(int i = 0; i < addz; i++) sser = "0" + sser;
 
 return "EP1" + sser;
}
/**
 * Builds the 4 bytes little-endian in a long, so the full 32-bit value stays non-negative.
 */
private long getSerial() throws Exception{
	long ret = 0;
	sendSingleCommand(Cmds.GetUID);

	byte [] rx = new byte[4];
	if(conn.readBytes(rx, rx.length, 0, 1000) != rx.length) throw new Exception("Error leyendo de dispositivo.");
	
	ret = (long) myCast.byteToInt(rx[0]);
	ret += (long) 256*(myCast.byteToInt(rx[1]));
	ret += (long) 256*256*(myCast.byteToInt(rx[2]));
	ret += (long) 256*256*256*(myCast.byteToInt(rx[3]));
	
	return ret;
}
/**
 * Returns every byte received, up to 46, one char per byte, without stopping at zeros.
 */
public String getVersion() throws Exception{
	sendSingleCommand(Cmds.GetVersion);
	
	int maxLength = 46;
	
	byte [] rx = new byte[maxLength];
	int rxed = conn.readBytes(rx, rx.length, 0, 1000);
	if(rxed <= 0) throw new Exception("Error leyendo de dispositivo.");
	
	String s = "";
	for(int i = 0; i < rxed; i++){  s+= (char) myCast.byteToInt(rx[i]); }

	return s;
}

public int getMaxFatalErrors() throws Exception{
	sendSingleCommand(Cmds.GetMaxFatalErrors);

	int ret = 0;
	
	byte []  rx = new byte[1]; 
	if(conn.readBytes(rx, 1, 0, 1000) != 1) throw new Exception("Error leyendo de dispositivo.");
	ret = myCast.byteToInt(rx[0]);
	
	return ret;
}
public void clearFatalErrors()
		throws Exception{
	sendSingleCommand(Cmds.ClearFatalErrorLog);
	
	waitForOK();
}

/**
 * Sends the entry index, then reads a 2-byte little-endian length. A length of 0 returns null
 * before the 0 byte that requests the text is sent.
 */
public String getFatalError(int num)
		throws Exception{
	sendSingleCommand(Cmds.GetFatalError);
	
	byte [] tx = new byte[1]; 
	tx[0] = myCast.intToByte(num & 0xFF);
	conn.writeBytes(tx, tx.length,0, 1000);
	
	int length = 0;
	byte []  rx = new byte[2]; 
	int rxed = conn.readBytes(rx, rx.length, 0, 1000); 
	if(rxed != rx.length) throw new Exception("Error leyendo de dispositivo.");
	
	length = myCast.byteToInt(rx[0]);
	length += 256*myCast.byteToInt(rx[1]);
	
	if(length == 0) return null;
	
	tx[0] = 0; // confirma pedir cadena.
	conn.writeBytes(tx, 1 ,0, 1000);

	// lee en bloques de max_packet_size			
	final int MAX_PACKET_SIZE = 64;
	byte [] strdata = new byte[length];
	int i;
	
	// Full 64-byte blocks are read first, then one partial block, each at its offset. For example,
	// a length of 150 reads blocks at 0 and 64, then 22 bytes at 128.
	for(i = 0; i < (length / MAX_PACKET_SIZE); i++){
		int rr = conn.readBytes(strdata, MAX_PACKET_SIZE,  MAX_PACKET_SIZE*i, 1000);
		if(rr != MAX_PACKET_SIZE){
			throw new Exception("Error leyendo de dispositivo 3 "+i+" "+rr+" .");
		}

	}
	// demás
	if((length % MAX_PACKET_SIZE) != 0){
		int rr = conn.readBytes(strdata, length % MAX_PACKET_SIZE,  MAX_PACKET_SIZE*i, 1000);
		if(rr != (length % MAX_PACKET_SIZE)){
			throw new Exception("Error leyendo de dispositivo 4.");
		}
	}
	
	String s = "";
	for(i = 0; i < length; i++){ s += (char) myCast.byteToInt(strdata[i]); }

	return s;
}


}
