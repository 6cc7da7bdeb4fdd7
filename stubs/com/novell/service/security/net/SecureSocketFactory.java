/*
 * Stand-in for Novell's com.novell.service.security.net.SecureSocketFactory, which cannot be
 * had. Only the members NetwareSecureSocketHandler calls; sockets come from javax.net.ssl's
 * default SSLSocketFactory. Properties set on it are kept but not applied.
 */
package com.novell.service.security.net;

import java.io.IOException;
import java.net.Socket;
import java.util.Properties;

import javax.net.ssl.SSLSocketFactory;

public class SecureSocketFactory {
	private static final SecureSocketFactory DEFAULT = new SecureSocketFactory();

	private final Properties properties = new Properties();

	public static SecureSocketFactory getDefault() {
		return DEFAULT;
	}

	public void setSocketProperty(String name, String value) {
		properties.setProperty(name, value);
	}

	public Socket createSocket(String host, int port) throws IOException {
		return SSLSocketFactory.getDefault().createSocket(host, port);
	}
}
