/*
 * Holds accepted sockets in a first-in, first-out list shared between threads: enqueue appends one
 * and wakes all waiters, and dequeue blocks until one is available and removes the oldest.
 */
package stec.iws;

import java.io.IOException;
import java.net.Socket;
import java.util.Vector;

final class RequestQueue {
  private Vector queue;
  
  protected RequestQueue () {
    queue = new Vector();
  }

  protected RequestQueue (int initQueueSize) {
    queue = new Vector (initQueueSize);
  }

  protected final synchronized void enqueue (Socket s) throws IOException {
    queue.addElement (s);
    notifyAll();
  }

  protected final synchronized Socket dequeue () {
    while (queue.size() == 0) {
      try {
        wait();
      } catch (InterruptedException e) {
        // An interrupt returns null only during shutdown; otherwise the thread waits again.
        if (iws.shutdownRequested)
          return null;
      }
    }

    Socket s = (Socket) queue.elementAt(0);
    queue.removeElementAt (0);
    return s;
  }
}
