/*
 * Stand-in for the legacy AdMob SDK (com.google.ads), which is not rebuilt here: the ad a listener
 * is told about.
 */
package com.google.ads;

public interface Ad {
}
