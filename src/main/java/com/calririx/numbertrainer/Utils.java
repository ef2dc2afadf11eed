/*
 * Declares an empty public class with no members.
 */
package com.calririx.numbertrainer;

public class Utils {
}
