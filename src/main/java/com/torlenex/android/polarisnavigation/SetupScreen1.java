package com.torlenex.android.polarisnavigation;

/**
 * The screen the two map-download notifications open: the vector-map download screen, which shows
 * the download progress.
 */
public class SetupScreen1 extends MapDownloader {
}
