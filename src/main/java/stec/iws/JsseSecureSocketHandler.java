/*
 * Builds TLS server sockets from keystore.ini settings, and client sockets from the platform's
 * default SSL factory. getServerSocket checks the Java version and reloads the config into fields
 * on every call. It then registers the configured provider, loads the keystore, builds key
 * managers and an SSLContext, and creates the socket with the optional backlog and bind address.
 * Finally it applies the cipher suites and client-auth setting. loadConfig must run before the
 * rest of the setup, because it resets the fields to their defaults before reading the file.
 */
package stec.iws;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.Hashtable;

import javax.net.ServerSocketFactory;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocketFactory;

import stec.lang.DString;

public final class JsseSecureSocketHandler extends SocketHandler {
    
    private boolean needClientAuth;
    private String protocol;
    private String keyAlgorithm;
    private String keystorePath;
    private String keystoreType;
    private String keystorePassword;
    private String providerClass;
    private String [] cipherSuites;
    private String [] extraCipherSuites;
    
    public final ServerSocket getServerSocket(int port, int backlog, String bindAddress) throws Exception {
        checkJavaVersion();
        loadConfig();
        // The provider is created by reflection; Security.addProvider does nothing if a provider
        // of the same name is already installed, so repeated calls do not add duplicates.
        Security.addProvider((Provider) Class.forName(providerClass).newInstance());
        KeyStore ks = KeyStore.getInstance(keystoreType);
        // The same password unlocks both the keystore and its keys.
        ks.load(new FileInputStream(keystorePath), keystorePassword.toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(keyAlgorithm);
        kmf.init(ks, keystorePassword.toCharArray());
        SSLContext sc = SSLContext.getInstance(protocol);
        // Null trust managers and a null random source make SSLContext use the JSSE defaults.
        sc.init(kmf.getKeyManagers(), null, null);
        ServerSocketFactory ssf = sc.getServerSocketFactory();
        ServerSocket ss; 
        // A backlog of -1 means unspecified: without a bind address the factory's own default
        // applies, while the bind-address form always takes a backlog, so
        // Constants.DEFAULT_BACKLOG stands in.
        if (bindAddress == null) {
            if (backlog == -1)
                ss = ssf.createServerSocket(port);
            else
                ss = ssf.createServerSocket(port, backlog);
        }
        else {
            if (backlog == -1)
                backlog = Constants.DEFAULT_BACKLOG;
            ss = ssf.createServerSocket(port, backlog, InetAddress.getByName(bindAddress));
        }
        SSLServerSocket sss = (SSLServerSocket) ss;
        // Without a cipher_suites setting the provider's defaults stay enabled.
        if (cipherSuites != null)
            sss.setEnabledCipherSuites(cipherSuites);
        sss.setNeedClientAuth(needClientAuth);
        return sss;
    }
    
	private final void loadConfig() throws Exception {
		// defaults
		needClientAuth = false;
		protocol = "TLS";
		keyAlgorithm = "SunX509";
		keystorePath = "./config/keystore.db";
		keystoreType = "JKS";
		keystorePassword = "password";
		providerClass = "com.sun.net.ssl.internal.ssl.Provider";
		// These values are read as single strings, and each key overrides its default only when
		// present.
		Hashtable props = Utils.load("./config/keystore.ini");
		Object o = props.get("protocol");
		if (o != null)
			protocol = (String) o;
		o = props.get("key_algorithm");
		if (o != null)
			keyAlgorithm = (String) o;
		// Any value other than y, in either case, turns client authentication off.
		o = props.get("authenticate_client");
		if (o != null)
			if (((String) o).equalsIgnoreCase("y"))
				needClientAuth = true;
			else
				needClientAuth = false;
		o = props.get("keystore_file");
		if (o != null)
			keystorePath = (String) o;
		// A relative path is normalised and then joined to the base directory; if it starts with a
		// dot, as in "./config/keystore.db", the dot is dropped first, giving
		// "/config/keystore.db".
		if (!Utils.isAbsolute(keystorePath)) {
			keystorePath = Utils.normalizeURI(keystorePath);
			if (keystorePath.charAt(0) == '.')
				keystorePath = keystorePath.substring(1);
			keystorePath = Utils.concatURIs(iws.getBaseDirectory(), keystorePath);
		}
		o = props.get("keystore_type");
		if (o != null)
			keystoreType = (String) o;
		o = props.get("keystore_password");
		if (o != null)
			keystorePassword = (String) o;
		o = props.get("provider_classfile");
		if (o != null)
			providerClass = (String) o;
		// Comma-separated list with each suite name trimmed; the array is only built when the
		// count is positive.
		o = props.get("cipher_suites");
		if (o != null) {
			String toParse = ((String) o).trim();
			int len = DString.dcount(toParse, ',');
			if (len > 0) {
				cipherSuites = new String[len];
				for (int i = 0; i < len; i++)
					cipherSuites[i] = DString.extract(toParse, ',', i).trim();
			}
		}
	}

    /**
     * The configured keystore is not used here; loadConfig is not called and the default factory
     * is used.
     */
    public final Socket getSocket(String host, int port) throws Exception {
        checkJavaVersion();
        return ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(host, port);
    }
    
    private final void checkJavaVersion() throws Exception {
        String version = System.getProperty("java.version");
        // Fails when the version starts with "1." and the next character sorts below '2'; a
        // version string that does not start with "1." always passes.
        if (version.startsWith("1.") && version.charAt(2) < '2')
            throw new Exception(iws.localStrings.getLocalString("err.ssl_requires_java_version"));
    }

}
