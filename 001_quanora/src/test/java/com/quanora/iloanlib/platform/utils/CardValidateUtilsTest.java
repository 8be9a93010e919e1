/*
 * Checks CardValidateUtils.checkIdcard with one 18-character number that passes with either case
 * of its final X. The same number is rejected with a changed last character, at 17 or 19
 * characters, with a letter among the digits, and as null.
 */
package com.quanora.iloanlib.platform.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The ID number rule (18 characters, MOD 11-2 check character).
 */
public class CardValidateUtilsTest {

	@Test
	public void checksLengthDigitsAndCheckCharacter() {
		assertTrue(CardValidateUtils.checkIdcard("11010519491231002X"));
		assertTrue(CardValidateUtils.checkIdcard("11010519491231002x"));
		assertFalse(CardValidateUtils.checkIdcard("110105194912310021"));
		assertFalse(CardValidateUtils.checkIdcard("11010519491231002"));
		assertFalse(CardValidateUtils.checkIdcard("11010519491231002X1"));
		assertFalse(CardValidateUtils.checkIdcard("1101051949A231002X"));
		assertFalse(CardValidateUtils.checkIdcard(null));
	}
}
