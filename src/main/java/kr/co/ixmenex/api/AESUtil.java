package kr.co.ixmenex.api;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * AES encryption of a text (AES-128, CBC, PKCS5 padding).
 */
public class AESUtil {

	/**
	 * Encrypts the text with the key and IV picked by the two numbers: the SHA-256 digest of the
	 * text "keyNo:ivNo" (UTF-8), whose first 16 bytes are the key and last 16 bytes the IV.
	 * Returns a JSONObject whose "Value" is the Base64 (no line breaks) of the encrypted bytes.
	 */
	public static JSONObject encrypt(String text, int keyNo, int ivNo) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
			IllegalBlockSizeException, BadPaddingException, JSONException {
		// For keyNo 3 and ivNo 7 the digested text is "3:7", and for keyNo -3 it is "-3:7".
		// SHA-256 gives 32 bytes, split 16 and 16.
		byte[] digest = MessageDigest.getInstance("SHA-256").digest((keyNo + ":" + ivNo).getBytes(StandardCharsets.UTF_8));
		// A 16-byte key selects AES-128.
		SecretKeySpec key = new SecretKeySpec(digest, 0, 16, "AES");
		IvParameterSpec iv = new IvParameterSpec(digest, 16, 16);

		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		try {
			cipher.init(Cipher.ENCRYPT_MODE, key, iv);
		} catch (InvalidAlgorithmParameterException e) {
			// the IV is always 16 bytes; reported as a key error for the callers' throws list
			throw new InvalidKeyException(e);
		}
		// PKCS5 padding always adds 1 to 16 bytes. A 5-byte text encrypts to 16 bytes, and a
		// 16-byte text encrypts to 32.
		byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));

		JSONObject result = new JSONObject();
		result.put("Value", Base64.encodeToString(encrypted, Base64.NO_WRAP));
		return result;
	}
}
