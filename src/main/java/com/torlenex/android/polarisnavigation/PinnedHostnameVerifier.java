/*
 * Checks TLS hostnames only for the map tile hosts. Each of the four verify overloads first checks
 * that the hostname exactly matches, by case-sensitive String.equals, one entry of
 * TileHosts.getHosts(). On a match it delegates to a shared BrowserCompatHostnameVerifier, so the
 * host must pass both the list check and the standard hostname check. On no match it rejects the
 * host, returning false from the SSLSession form and throwing SSLException from the other three.
 */
package com.torlenex.android.polarisnavigation;

import app.maps.tiles.TileHosts;

import java.io.IOException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;
import org.apache.http.conn.ssl.X509HostnameVerifier;

public class PinnedHostnameVerifier implements X509HostnameVerifier 
{
private static final X509HostnameVerifier DEFAULT_VERIFIER = new BrowserCompatHostnameVerifier();

@Override
public boolean verify(String hostname, SSLSession session) 
{
	String[]hosts = TileHosts.getHosts();
	for (String thisHost : hosts) {
		if (thisHost.equals(hostname)) return DEFAULT_VERIFIER.verify(hostname, session);
	}
	// With an empty host list, every hostname is rejected.
	return false;
}

@Override
public void verify(String hostname, SSLSocket socket) throws IOException 
{
	String[]hosts = TileHosts.getHosts();
	for (String thisHost : hosts) {
		if (thisHost.equals(hostname)) {
			DEFAULT_VERIFIER.verify(hostname, socket);
			return;
		}
	}
	throw new SSLException("Certificate not valid or has expired");
	
}

@Override
public void verify(String hostname, X509Certificate certificate) throws SSLException 
{
	String[]hosts = TileHosts.getHosts();
	for (String thisHost : hosts) {
		if (thisHost.equals(hostname)) {
			DEFAULT_VERIFIER.verify(hostname, certificate);
			return;
		}
	}
	throw new SSLException("Certificate not valid or has expired");
	
}

@Override
public void verify(String hostname, String[] commonNames, String[] subjectAlts)throws SSLException
{
	String[]hosts = TileHosts.getHosts();
	for (String thisHost : hosts) {
		if (thisHost.equals(hostname)) {
			DEFAULT_VERIFIER.verify(hostname, commonNames, subjectAlts);
			return;
		}
	}
	throw new SSLException("Certificate not valid or has expired");
}
}
