package com.quanora.iloanlib.platform.utils;

/**
 * 身份证号码校验 (GB 11643-1999): 18 characters, 17 digits and a check character computed
 * with ISO 7064 MOD 11-2 ('X' stands for 10).
 */
public class CardValidateUtils {

	private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
	private static final char[] CHECK_CODES = {'1', '0', 'X', '9', '8', '7', '6', '5', '4', '3', '2'};

	/**
	 * @return true for a well-formed 18-character ID number whose check character matches
	 *         (lower-case 'x' accepted); false for null and anything else
	 */
	public static boolean checkIdcard(String idcard) {
		if (idcard == null || idcard.length() != 18) {
			return false;
		}
		int sum = 0;
		for (int i = 0; i < 17; i++) {
			char c = idcard.charAt(i);
			if (c < '0' || c > '9') {
				return false;
			}
			sum += (c - '0') * WEIGHTS[i];
		}
		return Character.toUpperCase(idcard.charAt(17)) == CHECK_CODES[sum % 11];
	}
}
