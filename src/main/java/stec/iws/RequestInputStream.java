/*
 * Wraps a connection's input for one request. Package helpers read header lines and raw bytes for
 * request parsing, and the public ServletInputStream methods hold a servlet to the body length
 * given by setBytesAvailable. Every successful helper read adds to bytesRead. If the handler has a
 * mirror stream and the source is not a ByteArrayInputStream, the bytes are also copied to that
 * mirror. setInput must run before any read, because it installs the stream and zeroes both
 * counters. Public reads return -1, null or 0 once bytesAvailable is used up; an end of input also
 * forces bytesAvailable to zero.
 */
package stec.iws;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletResponse;

final public class RequestInputStream extends ServletInputStream {
  private Request request;
  private InputStream in;
  /**
   * bytesRead counts every byte consumed from in, both headers and body; bytesAvailable is how
   * many body bytes a servlet may still read.
   */
  private long bytesRead, bytesAvailable;

  // fixed-size header buffer, allocated when a maximum header length is configured
  byte [] buffer;

  public RequestInputStream (Request request) {
    // A value of -1 means no limit; otherwise this one buffer is reused by readHeader for each
    // header, so every header line, including its line ending, must fit in it.
    if (iws.maxRequestHeaderLength != -1) {
      this.buffer = new byte[iws.maxRequestHeaderLength];
    }
    this.request = request;
  }

  // helper functions for Request
  final protected void setInput (InputStream i) {
    in = i;
    bytesRead = 0;
    bytesAvailable = 0;
  }

  final protected int readByte () throws IOException {
    int c = in.read();
    if (c != -1) {
      bytesRead++;
      if (request.handler.mirrorStream != null && ! (in instanceof ByteArrayInputStream)) {
        request.handler.mirrorStream.write (c);
      }
    }
    return c;
  }

  final protected int readBytes (byte [] b) throws IOException {
    return readBytes (b, 0, b.length);
  }

  final protected int readBytes (byte [] b, int offset, int length)
    throws IOException {
    int numRead = in.read (b, offset, length);
    if (numRead > 0) {
      bytesRead += numRead;
      if (request.handler.mirrorStream != null && ! (in instanceof ByteArrayInputStream)) {
        request.handler.mirrorStream.write (b, offset, numRead);
      }
    }
    return numRead;
  }

  final protected long skipBytes (long n) throws IOException {
    long s = in.skip (n);
    // Skipped bytes are counted but never copied to the mirror stream.
    if (s > 0)
      bytesRead += s;
    return s;
  }
  
  private final static byte [] growBuffer (byte [] b, int incr) {
    byte [] b2 = new byte [b.length + incr];
    System.arraycopy (b, 0, b2, 0, b.length);
    return b2;
  }
  
  /**
   * Builds one body line in a growable buffer, stripping the trailing LF and a CR just before it.
   * For example, body "ab\r\n" with 4 bytes available yields "ab" and adds 4 to bytesRead.
   */
  final protected String readBodyLine() throws IOException {
    byte [] b = new byte [1024];
    int offset = 0;
    int maxLen = 1024;

    while (true) {
      // reads no further than the body's remaining length
      int n = readLineBytes (b, offset, (int) Math.min (maxLen, bytesAvailable - offset));
      
      if (n == -1) {
        // null at the end of input, as with nothing left of the body
        if (offset == 0)
          return null;
        break;
      }

      if (n <= 0) {
        break;
      }
      
      offset += n;
      // Only LF ends a line; a lone CR stays in the text.
      if (b[offset-1] == '\n') {
        offset--;             
        if (offset > 0 && b[offset-1] == '\r') {
          offset--;
        }
        break;
      }

      // maxLen tracks the free space in b: after 900 bytes with no newline it is 124, below 128,
      // so it becomes 1148 and b grows to 2048.
      maxLen -= n;
      if (maxLen < 128) {
        maxLen += 1024;
        b = growBuffer (b, 1024);
      }
    }
    
    return new String (b, 0, offset);
  }

  final protected int readLineBytes (byte [] b, int offset, int len)
    throws IOException {
    int n = Utils.readLine (in, b, offset, len);
    if (n > 0) {
      bytesRead += n;
      if (request.handler.mirrorStream != null && ! (in instanceof ByteArrayInputStream)) {
        request.handler.mirrorStream.write (b, offset, n);
      }
    }
    return n;
  }

  /**
   * Reads one header line; first marks the request line, whose overflow sets status 414 instead of
   * 413. When multilineRequestHeaders is on, indented following lines are folded into this one.
   */
  final protected String readHeader(boolean first) throws IOException {
    byte [] b;
    int maxLen;
    if (iws.maxRequestHeaderLength == -1) {
      maxLen = 1024;
      b = new byte [maxLen];
    } else {
      maxLen = iws.maxRequestHeaderLength;
      b = buffer;
    }
    int offset = 0;

    boolean continuationFound = false;

    while (true) {
      int n = readLineBytes (b, offset, maxLen);

      if (n == -1) {
        break;
      }

      if (n <= 0) {
        continue;
      }
     
      offset += n;

      if (continuationFound) {  // RFC 2616 header folding
        // The folded line's first byte becomes one space and its other leading spaces and tabs are
        // removed by shifting the rest left. For example, "X-A: 1" followed by "  \t2\r\n" gives
        // offset 12, then 10, and finally "X-A: 1 2".
        int lineStart = offset - n;
        b[lineStart++] = ' ';           // collapse leading whitespace to one space
        boolean blank = true;
        for (int k = lineStart; k < offset; k++) {
          if (b[k] != ' ' && b[k] != '\t') {
            blank = false;
            System.arraycopy (b, k, b, lineStart, (offset - k));
            offset -= k - lineStart;
            break;
          }
        }
        // A line holding only spaces and tabs, with no line ending, is dropped entirely.
        if (blank) {
          offset -= n;
        }
        
        continuationFound = false;
      }
        
      if (b[offset-1] == '\n') {  
        offset--;               // remove newline
        if (offset > 0 && b[offset-1] == '\r') {
          offset--;             // remove carriage return
        }

        // An empty line, which ends the headers, is never checked for continuation. The peek uses
        // mark/reset, so in must support marking; the peeked byte is counted only when it is read
        // again.
        if (offset > 0 && iws.multilineRequestHeaders) {
          // check for continuation of header over multiple lines
          in.mark(1);
          int c = in.read();
          in.reset();
          if ((c == ' ') || (c == '\t')) {
            continuationFound = true;
          } else {
            break;
          }
        } else {
          break;
        }
      }

      // In fixed mode, maxLen is the space left in the shared buffer, and readLineBytes never
      // reads past it. With a limit of 10, a 10-byte line without LF leaves 0 and throws.
      maxLen -= n;
      if (iws.maxRequestHeaderLength == -1) {
        // managed buffer
        if (maxLen < 128) {
          maxLen += 1024;
          b = growBuffer (b, 1024);
        }
      } else if (maxLen <= 0) {
        // fixed size buffer
        if (first) {
          request.handler.response.setStatus (HttpServletResponse.SC_REQUEST_URI_TOO_LONG);
        } else {
          request.handler.response.setStatus (HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE);
        }
        throw new IOException(iws.localStrings.getLocalString("err.request_header_length_exceeds_maximum_request_header_length",String.valueOf(iws.maxRequestHeaderLength)));
      }
    }
    return new String (b, 0, offset);
  }

  /**
   * Set by the request parser to the body length; it bounds all public reads.
   */
  final protected void setBytesAvailable (long n) {
    bytesAvailable = n;
  }

  //..... END OF HELPER FUNCTIONS

  // servlet ServletInputStream implemented by stec.iws.RequestInputStream
  final public int read () throws IOException {
    if (bytesAvailable > 0) {
      int c = readByte ();

      if (c == -1) {
        bytesAvailable = 0;
      } else {
        bytesAvailable--;
      }
      return c;
    }
    return -1;
  }

  final public int read (byte [] b) throws IOException {
    return read (b, 0, b.length);
  }

  final public int read (byte [] b, int offset, int len) throws IOException {
    if (bytesAvailable > 0) {
      // Clamping keeps a servlet from reading past the body into whatever follows on the
      // connection.
      if (len > bytesAvailable)
        len = (int) bytesAvailable;

      int n = readBytes (b, offset, len);

      if (n == -1) {
        bytesAvailable = 0;
      } else {
        bytesAvailable -= n;
      }

      return n;
    }
    return -1;
  }

  final public long skip (long len) throws IOException {
    if (bytesAvailable > 0) {
      if (len > bytesAvailable)
        len = bytesAvailable;

      long n = skipBytes (len);

      if (n > 0) {
        bytesAvailable -= n;
      }
      return n;
    }
    return 0;
  }

  final public String readLine () throws IOException {
    if (bytesAvailable > 0) {
      long before = bytesRead;
      String line = readBodyLine ();

      if (line == null) {
        bytesAvailable = 0;
      } else {
        // The drop is measured through bytesRead, so the stripped line ending is counted as well.
        bytesAvailable -= bytesRead - before;
      }
      return line;
    }
    return null;
  }

  final public int readLine (byte [] b, int offset, int len) throws IOException{
    if (bytesAvailable > 0) {
      if (len > bytesAvailable)
        len = (int) bytesAvailable;

      int n = readLineBytes (b, offset, len);

      if (n == -1) {
        bytesAvailable = 0;
      } else {
        bytesAvailable -= n;
      }
      return n;
    }
    return -1;
  }

  final public void close () throws IOException {
    // the underlying connection input is left open
  }

  final public long getBytesRead () {
    return bytesRead;
  }

  final public long getBytesAvailable () {
    return bytesAvailable;
  }

  final public InputStream getInputStream () {
    return in;
  }

  /**
   * Unlike close, this closes the underlying connection input.
   */
  final void closeInput () throws IOException {
    in.close();
  }


}
