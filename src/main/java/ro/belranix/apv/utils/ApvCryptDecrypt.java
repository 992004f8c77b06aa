/*
 * Reversible pair. Encrypt XORs each character with the repeating key and Base64-encodes the
 * result. Decrypt Base64-decodes and XORs each byte with the key character at the same position.
 * Both start the key at index 0, so one side's output is the other's input.
 */
package ro.belranix.apv.utils;

import android.util.Base64;

public class ApvCryptDecrypt {
	
	 private static String KEY_XOR_ENC_DEC = "XOR_KEY_PLACEHOLDER";
				
	 public static String Encrypt(String strToEncrypt){
		 
		 //Xor the string with KEY_XOR_ENC_DEC
		 StringBuilder strBuilderEncrypt= new StringBuilder();
		 // The key repeats: character i uses key index i modulo the key length.
		 for(int i=0; i<strToEncrypt.length(); i++)
			 strBuilderEncrypt.append((char)(strToEncrypt.charAt(i)^KEY_XOR_ENC_DEC.charAt(i%KEY_XOR_ENC_DEC.length())));		 
		 String b64EncodedStr = Base64.encodeToString(strBuilderEncrypt.toString().getBytes(), Base64.DEFAULT);	 
	     return b64EncodedStr;
	 }
	 
	 public static String Decrypt(String strToDecrypt){
		 StringBuilder strBuilderDecrypt = new StringBuilder();
		 byte[] b64DecodedBytes = Base64.decode(strToDecrypt, Base64.DEFAULT);
		 for (int i=0; i<b64DecodedBytes.length; i++)
			 strBuilderDecrypt.append((char)(b64DecodedBytes[i]^KEY_XOR_ENC_DEC.charAt(i%KEY_XOR_ENC_DEC.length())));
		 
		 return strBuilderDecrypt.toString();
	 }
}
