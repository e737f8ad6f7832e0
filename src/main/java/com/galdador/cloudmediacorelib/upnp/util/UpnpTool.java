/*
 * Static helpers for UPnP work: adding named arguments to an action's ArgumentList, converting
 * clock-style time strings to seconds, converting between strings and input streams, and writing
 * text dumps under a fixed external storage folder. The methods share no state and can be called
 * in any order.
 */
package com.galdador.cloudmediacorelib.upnp.util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.cybergarage.upnp.Argument;
import org.cybergarage.upnp.ArgumentList;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.ssdp.SSDPPacket;

public final class UpnpTool
{
	final private static String tag="UpnpTool";
	private final static boolean DBG = false;

	public UpnpTool(){}
	
	public static void printDeviceDetailInfo(Device dev){
	}
	
	public static void printAllDevice(Device dev)
	{
	}
	
	public static void printArgContent(String tag, ArgumentList argList, String actionType){
	}
	 
	/**
	 * A null list or name makes every addArg overload return without adding anything; the String
	 * overload passes a null value through to the Argument.
	 */
	public static void addArg( ArgumentList args, String name, String value ){
		 if( args == null || name == null ) {
			 return;
		 }
		 Argument arg = new Argument();
		 arg.setName( name );
		 arg.setValue( value );
		 args.add( arg );
	}
	 
	public static void addArg( ArgumentList args, String name, int value ){
		 if( args == null || name == null ) {
			 return;
		 }
		 Argument arg = new Argument();
		 arg.setName( name );
		 arg.setValue( value );
		 args.add( arg );
	}
	 
	public static void addArg( ArgumentList args, String name, boolean value ){
		 if( args == null || name == null ) {
			 return;
		 }
		 Argument arg = new Argument();
		 arg.setName( name );
		 arg.setValue( value );
		 args.add( arg );
	}

	public static void printSsdpPacket(SSDPPacket ssdpPacket) {
	}

	/**
	 * Returns seconds for "S", "M:S" or "H:M:S". It returns -1 for null input, for more than three
	 * parts, or for any unparsable part, and logs the bad input.
	 */
	public static long getTimeSecond(String time) {

		if( time == null ) {
			return -1;
		}
		
		long second = -1;
		String [] strTimeArray =  time.split(":");
		if (strTimeArray != null) {
			try {
				int size = strTimeArray.length;
				if (size == 1) {
					second = Long.parseLong(strTimeArray[0]);
				} else if (size == 2) {
					second = 60 * Long.parseLong(strTimeArray[0]) +
							Long.parseLong(strTimeArray[1]);
				} else if (size == 3) {
					// Only the first two characters of the seconds part are kept, which drops a
					// fraction: "01:02:03.500" gives 3600 + 120 + 3 = 3723.
					second = Long.parseLong(strTimeArray[0]) * 60 * 60 +
							Long.parseLong(strTimeArray[1]) * 60 +
							Long.parseLong(strTimeArray[2].substring(0, Math.min(2 , strTimeArray[2].length())));
				} else {
					Logger.i(tag, "getTimeSecond() wrong time format. time=" + time);
				}
			} catch (Exception e) {
				Logger.i(tag, "getTimeSecond() wrong time format. time=" + time);
			}
		}
		
		return second;
	}
	
	public static InputStream String2InputStream(String str) { 
	    // The bytes come from the platform default charset, and a null str throws
	    // NullPointerException.
	    ByteArrayInputStream stream = new ByteArrayInputStream(str.getBytes());
	    return stream;
	}
	
	public static String inputStream2String(InputStream stream)
	{  
	    // Decodes with the platform default charset and rewrites every line ending as a single
	    // "\n", so the result ends with a newline unless the stream is empty.
	    BufferedReader in = new BufferedReader(new InputStreamReader(stream)); 
	    StringBuffer buffer = new StringBuffer(); 
	  
	    String line = "";

		try {
			while ((line = in.readLine()) != null) {
			    buffer.append(line).append("\n"); 
			}
		} catch (IOException e) {
			// The exception is only printed, and the lines read before it are still returned.
			e.printStackTrace();
		} 

	    return buffer.toString();
	}  
	
	public static void createFile(String fileName, byte[] data){
		try {
			String out=new String(data,"UTF-8");
			// The UTF-8 decoded text goes to fileName plus ".txt" in that folder, overwriting any
			// existing file. FileWriter then re-encodes it with the default charset.
			File file= new File("/sdcard/clear.fi/"+fileName+".txt");
			try {
	            // Create file 
	            FileWriter fstream = new FileWriter(file);
	           
	            try {
	                fstream.write(out);
	                fstream.flush();
	            } finally {
	                //Close the output stream
	                fstream.close();
	            }
	    }catch (IOException e){
	            e.printStackTrace();
	    }
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
	}
	
	public static void createFile(String fileName, String out){
		
		// A missing folder or any other write failure raises an IOException, which is printed and
		// not rethrown.
		File file= new File("/sdcard/clear.fi/"+fileName+".txt");
		try {
            // Create file 
            FileWriter fstream = new FileWriter(file);
           
            try {
                fstream.write(out);
                fstream.flush();
            } finally {
                //Close the output stream
                fstream.close();
            }
    }catch (IOException e){
            e.printStackTrace();
    }
	}
}
