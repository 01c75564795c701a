/*
 * Reports the application name and version, and gives the update interface its integer version and
 * update base URL; version 1.10 prints as "v1.10", minor 5 would print "v1.05", and the integer
 * form is 110.
 */
package app;

import webupdate.AppUpdate;

public class App implements AppUpdate {
public static final int MajorVersion = 1;
public static final int MinorVersion = 10;

public static String getVersionString(){
	return NombreApp + " v"+MajorVersion+"."+String.format("%1$02d", MinorVersion);
}
public int getIntVersion(){
	return getIntVersion(MajorVersion, MinorVersion);
}
public int getIntVersion(int major, int minor){
	return major*100 + minor;  // permite todos los minores menores a 100.
}
public String getWebUpgradeBase(){
	return "http://www.updates.example/soporte/nep/upg/setup";
}
	
public static final String NombreApp = "Nexo E&P Setup";
}
