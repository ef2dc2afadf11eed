package com.calririx.numbertrainer;

/**
 * Declares no members and has only the implicit default constructor.
 */
public class Utils {
}
