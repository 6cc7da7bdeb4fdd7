/*
 * Servlet output stream that forwards bytes to a replaceable target and counts them since the last
 * target change. The public write, flush and close methods call Response.commit first so headers
 * precede the body, while the protected helpers write without committing and are what commit uses
 * for the headers themselves. Every write is copied to the handler's mirrorStream when one is set
 * and the target is not an in-memory buffer.
 */
package stec.iws;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletOutputStream;

public final class ResponseOutputStream extends ServletOutputStream
{
  private Response response;
  private long bytesWritten;
  private OutputStream target;

  public ResponseOutputStream(Response r)
  {
    response = r;
  }

  protected final void setTarget(OutputStream os)
  {
    target = os;
    // getBytesWritten therefore counts only bytes sent to the current target.
    bytesWritten = 0L;
  }

  protected final void writeByte(int i)
    throws IOException
  {
    target.write(i);
    bytesWritten += 1L;
    if ((response.handler.mirrorStream != null) && (!(target instanceof ByteArrayOutputStream)))
      response.handler.mirrorStream.write(i);
  }

  protected final void writeBytes(byte[] buf)
    throws IOException
  {
    target.write(buf);
    bytesWritten += buf.length;
    if ((response.handler.mirrorStream != null) && (!(target instanceof ByteArrayOutputStream)))
      response.handler.mirrorStream.write(buf);
  }

  protected final void writeRange(byte[] buf, int start, int size)
    throws IOException
  {
    target.write(buf, start, size);
    bytesWritten += size;
    if ((response.handler.mirrorStream != null) && (!(target instanceof ByteArrayOutputStream)))
      response.handler.mirrorStream.write(buf, start, size);
  }

  protected final void writeString(String s)
    throws IOException
  {
    // Encodes with the platform default charset, not the response charset used by the writer.
    byte[] buf = s.getBytes();
    target.write(buf);
    bytesWritten += buf.length;
    if ((response.handler.mirrorStream != null) && (!(target instanceof ByteArrayOutputStream)))
      response.handler.mirrorStream.write(buf);
  }

  protected final void writeChar(char c)
    throws IOException
  {
    // Only the low 8 bits of the char are written.
    target.write(c);
    bytesWritten += 1L;
    if ((response.handler.mirrorStream != null) && (!(target instanceof ByteArrayOutputStream)))
      response.handler.mirrorStream.write(c);
  }

  protected final void writeNewline()
    throws IOException
  {
    writeByte('\r');
    writeByte('\n');
  }

  protected final void writeLine(String s)
    throws IOException
  {
    writeString(s);
    writeNewline();
  }

  protected final void flushTarget()
    throws IOException
  {
    target.flush();
  }

  public final void write(int i)
    throws IOException
  {
    response.commit();
    writeByte(i);
  }

  public final void write(byte[] buf)
    throws IOException
  {
    response.commit();
    writeBytes(buf);
  }

  public final void write(byte[] buf, int start, int size)
    throws IOException
  {
    response.commit();
    writeRange(buf, start, size);
  }

  public final void flush()
    throws IOException
  {
    response.commit();
    flushTarget();
  }

  public final void close()
    throws IOException
  {
    response.commit();
    // The target is flushed but not closed; closeTarget closes it.
    flushTarget();
  }

  public final long getBytesWritten()
  {
    return bytesWritten;
  }

  public final OutputStream getOutputStream()
  {
    return target;
  }

  final void closeTarget()
    throws IOException
  {
    target.close();
  }
}
