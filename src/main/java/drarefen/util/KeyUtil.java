/*
 * Makes random short codes and SSO token ids, checks those tokens, and computes a letter-and-digit
 * checksum. A token joins a random UUID to an HMAC of that UUID and a user id. Validation
 * recomputes the HMAC with the same key, so a token only passes for the user it was made for and,
 * with a random key, only in the process that made it.
 */
package drarefen.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import drarefen.db.ConfigAgent;

import org.apache.commons.lang3.StringUtils;

public class KeyUtil {
	
	/**
	 * Secret of the SSO token check: sso_key of service_config.xml, shared by the servers that
	 * check each other's tokens, or else a random key made at start, known to this process only.
	 */
	private static final byte[] ssoKey;
	
	static {
		// Runs at class load, so ConfigAgent must answer before any method here is used.
		String key = ConfigAgent.getConfigValue("sso_key");
		if (StringUtils.isEmpty(key)) {
			ssoKey = new byte[32];
			new SecureRandom().nextBytes(ssoKey);
		} else {
			ssoKey = key.getBytes(StandardCharsets.UTF_8);
		}
	}
	
	public static String genLen8Key()
	{
		String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
		char[] rtn = new char[8];
		// 32 hex characters; each output char sums the characters at i, 8+i, 16+i and 24+i and
		// takes the result mod 62: four '0' chars give 192, and 192 mod 62 = 6 selects 'G'.
		String key = UUID.randomUUID().toString().replaceAll("-", "");
		char[] ba = key.toCharArray();
		for(char i=0;i<8;i++)
		{
			rtn[i] = alphabet.charAt((ba[i]+ba[8+i]+ba[16+i]+ba[24+i])%62);
		}
		return ""+rtn[0]+rtn[1]+rtn[2]+rtn[3]+rtn[4]+rtn[5]+rtn[6]+rtn[7];
	}
	
	public static String genVerifyCode()
	{
		String alphabet = "0123456789";
		char[] rtn = new char[5];
		String key = UUID.randomUUID().toString().replaceAll("-", "");
		char[] ba = key.toCharArray();
		for(char i=0;i<5;i++)
		{
			// Same folding mod 10 over the first five positions: four '0' chars give 192 and the
			// digit '2'.
			rtn[i] = alphabet.charAt((ba[i]+ba[8+i]+ba[16+i]+ba[24+i])%10);
		}
		return ""+rtn[0]+rtn[1]+rtn[2]+rtn[3]+rtn[4];
	}
	
	public static String genSSOTkId(String uid)
	{
		String uuid = UUID.randomUUID().toString().replaceAll("-", "");
		// token format: uuid-check, split again in validSSOTkId
		return uuid+"-"+genSSOTkIdCheck(uuid, uid);
	}
	
	public static boolean validSSOTkId(String tkId, String uid)
	{
		// Splits at the first dash; the UUID part has its dashes stripped, so the remainder is the
		// whole check. A tkId without a dash fails, and a null tkId throws.
		int dashPos = tkId.indexOf("-");
		if (dashPos < 0) return false;
		String uuid = tkId.substring(0, dashPos);
		String check = tkId.substring(dashPos+1);
		if (check.equals(genSSOTkIdCheck(uuid, uid)))
			return true;
		else
			return false;
	}
	
	public static String genSSOTkIdCheck(String uuid, String uid)
	{
		// HMAC-SHA256 under ssoKey, so no one without the key can make a check for a user id
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(ssoKey, "HmacSHA256"));
			// Output is 64 lowercase hex characters; the UUID and user id are joined with a dash
			// before hashing.
			return HexFormat.of().formatHex(mac.doFinal((uuid + "-" + uid).getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
	
	public static String genCheckSum(String str1, String str2)
	{
		// Product of the two sums as decimal text: "AB" and "1" give 131 and 49, so the result is
		// "6419".
		return String.valueOf(genPreCheckSum(str1) * genPreCheckSum(str2));
	}

	public static int genPreCheckSum(String str)
	{
		String strUpper = str.toUpperCase();
		
		int sumStrCheck = 0;
		// Upper-cases first so lower-case letters count; characters absent from mapping add
		// nothing: "ab-1" gives 65+66+49 = 180.
		for (int i=0; i<strUpper.length(); i++)
		{
			String key = strUpper.substring(i, i+1);
			if (mapping.containsKey(key))
				sumStrCheck += mapping.get(key).intValue();
		}
		
		return sumStrCheck;
	}
	
    private static Map<String, Integer> mapping;
    
    static {
    	mapping = new HashMap<String, Integer>();
    	mapping.put("A", 65);
    	mapping.put("B", 66);
    	mapping.put("C", 67);
    	mapping.put("D", 68);
    	mapping.put("E", 69);
    	mapping.put("F", 70);
    	mapping.put("G", 71);
    	mapping.put("H", 72);
    	mapping.put("I", 73);
    	mapping.put("J", 74);
    	mapping.put("K", 75);
    	mapping.put("L", 76);
    	mapping.put("M", 77);
    	mapping.put("N", 78);
    	mapping.put("O", 79);
    	mapping.put("P", 80);
    	mapping.put("Q", 81);
    	mapping.put("R", 82);
    	mapping.put("S", 83);
    	mapping.put("T", 84);
    	mapping.put("U", 85);
    	mapping.put("V", 86);
    	mapping.put("W", 87);
    	mapping.put("X", 88);
    	mapping.put("Y", 89);
    	mapping.put("Z", 90);
    	mapping.put("0", 48);
    	mapping.put("1", 49);
    	mapping.put("2", 50);
    	mapping.put("3", 51);
    	mapping.put("4", 52);
    	mapping.put("5", 53);
    	mapping.put("6", 54);
    	mapping.put("7", 55);
    	mapping.put("8", 56);
    	mapping.put("9", 57);
    }
}
