/*
 * Holds one state value with the time string that goes with it.
 */
package com.seldarex.smartice;

public class SIStateChange {
	long state;
	String time;
}
