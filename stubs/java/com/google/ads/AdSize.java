/*
 * Stand-in for the legacy AdMob SDK (com.google.ads): the banner size.
 */
package com.google.ads;

public enum AdSize {
	BANNER
}
