/*
 * Stand-in for the legacy AdMob SDK (com.google.ads): a request for an ad, and why none came.
 */
package com.google.ads;

public class AdRequest {

	public enum ErrorCode {
		NO_FILL, NETWORK_ERROR
	}
}
