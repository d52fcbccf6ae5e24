/*
 * Decodes single two-byte EUC characters through a reusable CharsetDecoder. It also offers static
 * helpers for UTF-8 conversion and lenient integer parsing.
 */
package com.dalritra.gof2d.utils;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;

public class GofStringUtil
{
	private CharBuffer cBuffer;
	private ByteBuffer bBuffer;
	private CharsetDecoder cDecoder;
	
	public GofStringUtil(int whichEuc)
	{
		String encoding;
		
		// Any value other than EUC_KR, EUC_CH included, selects EUC_JP.
		if(whichEuc == EUC_KR)
			encoding = "EUC_KR";
		else
			encoding = "EUC_JP";
		
		Charset decodeCharSet = Charset.forName(encoding);
		assert decodeCharSet != null;
		
		cDecoder = decodeCharSet.newDecoder();
		
		// Every decode call reuses both buffers, so threads must not decode through one instance
		// at the same time.
		bBuffer = ByteBuffer.allocate(2);
		cBuffer = CharBuffer.allocate(1);
	}
	
	public static final int EUC_KR = 1;
	public static final int EUC_JP = 2;
	public static final int EUC_CH = 3;

	public char decode(byte b1, byte b2) {
		cBuffer.clear();

		bBuffer.clear();
		bBuffer.put(b1);
		bBuffer.put(b2);
		bBuffer.flip();

		// The char buffer holds one char, so two ASCII bytes decode to just the first byte's char.
		CoderResult r = cDecoder.decode(bBuffer, cBuffer,
			/* endOfInput */true);
		if (r.isMalformed() || r.isUnmappable()) {
			return '\0';
		}

		cBuffer.flip();
		return cBuffer.charAt(0);
	}
	
	
	public static String utf8string(byte [] bytes)
	{
		String str;
		try {
			str = new String(bytes, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			assert false : e.getMessage();
			str = "";
		}
		return str;
	}
	public static byte[] utf8bytes(String str) {
		byte[] bytes;
		try {
			bytes = str.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			assert false : e.getMessage();
			bytes = new byte[0];
		}
		return bytes;
	}
	
	/**
	 * Returns adefault for null, empty or unparsable text. Integer.parseInt does not trim, so "
	 * 12" also gives adefault.
	 */
	static public int parseInt(String astr, int adefault) {
		if (astr != null && astr.length() >= 1) {
			try {
				adefault = Integer.parseInt(astr);
			} catch (Exception e) {
			}
		}
		return adefault;
	}	
}
