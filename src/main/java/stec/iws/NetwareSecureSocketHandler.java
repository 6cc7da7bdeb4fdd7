package stec.iws;

import com.novell.service.security.net.SecureServerSocketFactory;
import com.novell.service.security.net.SecureSocketFactory;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * NetwareSecureSocketHandler is used to provide secure ServerSocket
 * and Socket handlers.  NetwareSecureSocketHandler uses
 * <code>com.novell.service.security.net.SecureServerSocketFactory</code> and
 * <code>com.novell.service.security.net.SecureSocketFactory</code> ssl socket
 * libraries.
 *
 * @see PlainSocketHandler
 */

public final class NetwareSecureSocketHandler extends SocketHandler {
  /**
   * Create a server socket.
   *
   * @param port the port on which the socket will listen.  Specify
   * a value of zero to use any available port.
   * @param backlog the desired maximum length of the queue for incoming
   * connections.  If a connection indication arrives when the
   * queue is full, the connection is refused.  Specify a value
   * of -1 if you want to use the default backlog configuration for
   * this version of Java.
   * @param address the ServerSocket's IP address.  Specify null if you
   * want to use the default IP address for this ServerSocket.
   * @exception Exception general error.
   * @return the ServerSocket.
   */
  public final ServerSocket getServerSocket(int port, int backlog, String address) throws Exception {
    // This is the shared default factory; the properties below are set on it every time a socket
    // is created.
    SecureServerSocketFactory ssf = SecureServerSocketFactory.getDefault();
    // get server properties if any
    Object value = parameters.get("server_properties");
    if (value != null) {
      // The value names a properties file. Each entry is set on the factory before creation, so it
      // applies to this socket.
      Hashtable properties = Utils.load(((String[])value)[0]);
      Enumeration names = properties.keys();
      while (names.hasMoreElements()) {
        String name = (String)names.nextElement();
        ssf.setServerSocketProperty(name, (String)properties.get(name));
      }
    }
    // create the ServerSocket
    if (address == null) {
      // -1 lets the factory use its own default backlog.
      if (backlog == -1)
        return ssf.createServerSocket(port);
      else
        return ssf.createServerSocket(port, backlog);
    }
    else {
      // Binding to an address needs an explicit backlog, so -1 becomes the default backlog here.
      if (backlog == -1)
        backlog = Constants.DEFAULT_BACKLOG;
      return ssf.createServerSocket(port, backlog, InetAddress.getByName(address));
    }
  }

  /**
   * Create an SSL client socket.
   *
   * @param host The host to connect to.
   * @param port The port to connect to.
   * @exception Exception general error.
   * @return the Socket.
   */
  public final Socket getSocket(String host, int port) throws Exception {
    // This is the shared default factory; client properties are applied before connecting.
    SecureSocketFactory sf = SecureSocketFactory.getDefault();
    // get client properties if any
    Object value = parameters.get("client_properties");
    if (value != null) {
      // The value names a properties file, loaded on every call.
      Hashtable properties = Utils.load(((String[])value)[0]);
      Enumeration names = properties.keys();
      while (names.hasMoreElements()) {
        String name = (String)names.nextElement();
        sf.setSocketProperty(name, (String)properties.get(name));
      }
    }
    return sf.createSocket(host, port);
  }
}
