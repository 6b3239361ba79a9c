package com.torrodex.client.util;

import java.util.Random;

// Keeps the characters of a string shifted by a random offset while stored in memory.
public final class SecureStrings
{
	private static final Random RANDOM = new Random();
	private final char[] chars;
	/**
	 * Each instance gets its own offset in 0..99, fixed at construction.
	 */
	private final int offs = RANDOM.nextInt(100);
	
	public SecureStrings(final String password)
	{
		this.chars = password.toCharArray();
		// Char arithmetic wraps modulo 65536, so subtracting the same offset always restores the
		// exact original.
		for (int i = 0; i < chars.length; i++)
			chars[i] += offs;
	}
	
	@Override
	public String toString()
	{
		// restore the original characters, build the string, then shift the stored characters again
		for (int i = 0; i < chars.length; i++)
			chars[i] -= offs;
		final String tmp = new String(chars);
		for (int i = 0; i < chars.length; i++)
			chars[i] += offs;
		
		return tmp;
	}
}
