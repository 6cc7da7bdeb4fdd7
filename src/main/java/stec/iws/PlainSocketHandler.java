package stec.iws;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * PlainSocketHandler is used to provide ServerSocket and Socket handlers.
 */

public final class PlainSocketHandler extends SocketHandler {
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
    if (address == null) {
      // -1 leaves the backlog to the ServerSocket default.
      if (backlog == -1)
        return new ServerSocket(port);
      else
        return new ServerSocket(port, backlog);
    }
    else {
      // The address-binding constructor needs a backlog, so -1 becomes the default backlog.
      if (backlog == -1)
        backlog = Constants.DEFAULT_BACKLOG;
      // Accepts a host name or a literal IP; a name that cannot be resolved throws.
      return new ServerSocket(port, backlog, InetAddress.getByName(address));
    }
  }

  /**
   * Create a client socket.
   *
   * @param host The host to connect to.
   * @param port The port to connect to.
   * @exception Exception general error.
   * @return the Socket.
   */
  public final Socket getSocket(String host, int port) throws Exception {
    // Connects immediately, blocking until connected or failed.
    return new Socket(host, port);
  }
}
