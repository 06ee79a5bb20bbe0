package uk.co.talsatra.util;

import java.util.concurrent.ThreadLocalRandom;

/**
 * String helpers for paths and generated keys.
 */
public class StringUtil {

	private static final String ALPHANUMERICS =
			"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

	/**
	 * @param path
	 * @return the path with repeated separators collapsed and ending in exactly one separator, so
	 *         that a name can be appended to it
	 */
	public static String normalizePath(final String path) {
		return (path + "/").replaceAll("/+", "/");
	}

	/**
	 * @param length
	 * @return random letters and digits of the given length
	 */
	public static String generateRandomString(final int length) {
		ThreadLocalRandom random = ThreadLocalRandom.current();
		StringBuilder builder = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			builder.append(ALPHANUMERICS.charAt(random.nextInt(ALPHANUMERICS.length())));
		}
		return builder.toString();
	}
}
