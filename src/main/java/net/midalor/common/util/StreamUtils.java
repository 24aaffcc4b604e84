package net.midalor.common.util;

import java.io.InputStream;
import java.util.Scanner;

/**
 * <p> Static methods used to work with streams.
 * </p>
 */
public class StreamUtils
		{
	/**
		* Method used to read any stream and return a String.
		* @param in
		* @return String
		*/
	public static String readStream(InputStream in) {
			// "\\A" matches only at the start of input, so next() returns the whole stream. An
			// empty stream makes next() throw. The caller closes the stream.
			return new Scanner(in).useDelimiter("\\A").next();
		}
		}
