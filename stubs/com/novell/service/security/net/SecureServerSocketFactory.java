/*
 * Stand-in for Novell's com.novell.service.security.net.SecureServerSocketFactory, which cannot
 * be had. Only the members NetwareSecureSocketHandler calls; sockets come from javax.net.ssl's
 * default SSLServerSocketFactory. Properties set on it are kept but not applied.
 */
package com.novell.service.security.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Properties;

import javax.net.ssl.SSLServerSocketFactory;

public class SecureServerSocketFactory {
	private static final SecureServerSocketFactory DEFAULT = new SecureServerSocketFactory();

	private final Properties properties = new Properties();

	public static SecureServerSocketFactory getDefault() {
		return DEFAULT;
	}

	public void setServerSocketProperty(String name, String value) {
		properties.setProperty(name, value);
	}

	public ServerSocket createServerSocket(int port) throws IOException {
		return SSLServerSocketFactory.getDefault().createServerSocket(port);
	}

	public ServerSocket createServerSocket(int port, int backlog) throws IOException {
		return SSLServerSocketFactory.getDefault().createServerSocket(port, backlog);
	}

	public ServerSocket createServerSocket(int port, int backlog, InetAddress address) throws IOException {
		return SSLServerSocketFactory.getDefault().createServerSocket(port, backlog, address);
	}
}
