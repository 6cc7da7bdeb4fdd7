/*
 * Stand-in for com.sun.net.ssl.internal.ssl.Provider, the default provider_classfile of
 * JsseSecureSocketHandler, which Java 9 and later no longer hold. It is named like the JDK's
 * own JSSE provider (SunJSSE), so Security.addProvider refuses it and the installed one stays
 * in charge. It offers no services.
 */
package com.sun.net.ssl.internal.ssl;

public final class Provider extends java.security.Provider {
	private static final long serialVersionUID = 1L;

	public Provider() {
		super("SunJSSE", "1.0", "Stand-in for the JDK's JSSE provider");
	}
}
