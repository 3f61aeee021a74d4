package com.elvifen;

import java.lang.reflect.Array;
import java.util.Random;

public class JavaUtilities {

	private static final String mGuidAlphabet = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

	/**
	 * Each character is drawn uniformly from 62 symbols, so length 8 gives 62^8 possible values.
	 * Length 0 returns an empty string.
	 */
	public static String guidGenerator(int guidLen) {
		Random r = new Random();
		char[] guid = new char[guidLen];
		for(int i = 0; i < guidLen; i++){
			guid[i] = mGuidAlphabet.charAt(r.nextInt(mGuidAlphabet.length()));
		}
		return new String(guid);
	}
	
	/**
	 * Concatenates the two arrays of type T[] and returns a new array of type T[]
	 * @param <T>
	 * @param A
	 * @param B
	 * @return the concatenated array
	 */
	public static <T> T[] concat(T[] A, T[] B) {
		int aLen = A.length;
		int bLen = B.length;
		@SuppressWarnings("unchecked")
		T[] C= (T[]) Array.newInstance(A.getClass().getComponentType(), aLen+bLen);
		System.arraycopy(A, 0, C, 0, aLen);
		System.arraycopy(B, 0, C, aLen, bLen);
		return C;
	}
}
