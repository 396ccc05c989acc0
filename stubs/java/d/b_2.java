/*
 * Stand-in for the grid-reference precision of the OS grid library the older build bundled
 * (obfuscated as d.b_2).
 */
package d;

public enum b_2 {
	TEN_DIGITS
}
