/*
 * Prints a byte array as a hex dump through KCaseLogging: a centred title banner, then rows of 16
 * bytes labelled with their 1-based positions, each row followed by its raw bytes.
 */
package eldelor.jce.util;

import com.eldelor.KCaseLogging;

import java.io.IOException;

public class dump {

	public static void print(byte[] src, String title, int len)
		throws IOException {

		byte[] msg = new byte[len];
		byte[] buf = new byte[128];

		for(int j = 0; j < len; j++)
			msg[j] = 0;
		// src must not be longer than len or arraycopy throws; a shorter src leaves the rest of
		// msg as zeros.
		System.arraycopy(src, 0, msg, 0, src.length);

		for(int j = 0; j < 128; j++)
			buf[j] = 0;

		KCaseLogging.println("================================================================");

		// Centres the title in 60 columns, e.g. a 20-character title gives (60-20)/2 = 20 spaces.
		int indent = (60 - title.length())/2;

		for(int j = 0; j < indent; j++)
			buf[j] = 32;
		KCaseLogging.println(new String(buf, 0, indent) + "=======>>> " + title + " <<<=======");

		KCaseLogging.println("================================================================");
		KCaseLogging.print("0001:0016|  ");
		for(int j = 1; j <= len; j++){
			int hex = msg[j-1];
			// Byte values 0 to 15 would print as one hex digit, so a leading zero keeps each
			// column two wide.
			if( (hex < 16) && (hex >= 0) )
				KCaseLogging.print("0"+Integer.toHexString(msg[j-1] & 0xFF) + " "); 
			else 
				KCaseLogging.print(Integer.toHexString(msg[j-1] & 0xFF) + " "); 

		  	if(j%8==0) KCaseLogging.print("  ");
		  	if(j%16==0) {
			 	System.out.write(msg, j-16, 16);
			  	KCaseLogging.println("\n");

			 	if(j<100){
					KCaseLogging.print("00"+(j+1)+":");
					if(j+16>=100)
					  KCaseLogging.print("0"+(j+16)+"|  ");
					else
					  KCaseLogging.print("00"+(j+16)+"|  ");
				}
			 	if(j>=100) {
					KCaseLogging.print((j+1<1000 ? "0" : "")+(j+1)+":");
					if(j+16<1000)
					  KCaseLogging.print("0"+(j+16)+"|  ");
					else
					  KCaseLogging.print(""+(j+16)+"|  ");
			 	}
		  	}
		}
		KCaseLogging.println("================================================================");
	}//end of method print
}//end of class dump
