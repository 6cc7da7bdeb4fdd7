/*
 * Runs a target servlet on behalf of another by temporarily replacing the request's URI, servlet
 * path, path info, query string, raw URI and parameter table with this dispatcher's values,
 * calling the servlet, and restoring them afterwards. Before dispatching, forward clears the
 * buffered output, or refuses if unbuffered output has already begun. Include swaps out the
 * response's headers, writer and output state so the target writes into the same stream, then puts
 * them back and sums the content lengths. Both go through dispatcher, which also records how long
 * a servlet is unavailable and unloads it if it is permanently unavailable.
 */
package stec.iws;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.SingleThreadModel;
import javax.servlet.UnavailableException;

final public class RequestDispatcherImpl implements RequestDispatcher {
  /**
   * Target values copied into the request for the length of one dispatch.
   */
  protected String uri, servletPath, pathInfo, queryString, rawUri;
  protected ServletImpl servlet;


  final public void forward (ServletRequest request, ServletResponse response)
    throws IOException, ServletException {
    Request req = (Request) request;
    Response resp = (Response) response;

    if (! resp.handler.buffered) {
      // Buffer cannot be reset; fail if output has already been written.
      if (resp.outputState != Response.STATE_NONE)
        throw new IllegalStateException
          (iws.localStrings.getLocalString("err.unable_to_use"));
    } else {
      // discard buffered output before forwarding
      resp.reset();
    }

    dispatcher (req, resp);
  }

  final public void include (ServletRequest request, ServletResponse response)
    throws IOException, ServletException {
    Request req = (Request) request;
    Response resp = (Response) response;

    Hashtable headers = resp.headers;
    int originalLength = resp.contentLengthHeader ();
    // Flushing first sends the caller's pending output under its own writer and state before the
    // included servlet takes over.
    resp.flush ();
    int originalOutputState = resp.outputState;
    PrintWriter originalWriter = resp.writer;
    resp.outputState = Response.STATE_NONE;
    resp.writer = null;
    try {
      // A fresh table keeps the included servlet's header changes out of the caller's response;
      // only its content length is read back below.
      resp.headers = new Hashtable();

      dispatcher (req, resp);
    } finally {
      resp.flush ();
      resp.outputState = originalOutputState;
      resp.writer = originalWriter;
      int includedLength = resp.contentLengthHeader ();
      resp.headers = headers;

      // A length of -1 means it is unset, so the sum is set only when both are known, e.g. 100
      // before and 40 included gives 140.
      if (includedLength > -1 && originalLength > -1) {
        resp.setContentLength (originalLength + includedLength);
      }
    }
  }
    
  final public void dispatcher (Request req, Response resp) 
    throws IOException, ServletException {
    String originalURI = req.requestUri;
    String originalSPath = req.servletPath;
    String originalPInfo = req.pathInfo;
    String originalQString = req.queryString;
    String originalRawUri = req.rawUri;
    Hashtable originalParameters = req.parameters;

    req.requestUri = this.uri;
    req.servletPath = this.servletPath;
    req.pathInfo = this.pathInfo;
    req.queryString = this.queryString;
    req.rawUri = this.rawUri;
    // Clearing the table keeps the target from seeing the caller's parameters; the finally block
    // restores the caller's table.
    req.parameters = null;

    try {
      // Synchronizing on the instance lets only one thread at a time run service on a
      // SingleThreadModel servlet.
      if (servlet.servlet instanceof SingleThreadModel) {
        synchronized (servlet.servlet) {
          servlet.servlet.service (req, resp);
        }
      } else {
        servlet.servlet.service (req, resp);
      }
    } catch (UnavailableException e) {
      String servletName = servlet.config.servletName;
      // The servlet's name maps to a Delay built from the unavailable seconds; permanent
      // unavailability also unloads the servlet from its context.
      ServletManager.delays.put (servletName, new Delay (e.getUnavailableSeconds()));
      if (e.isPermanent())
        ServletManager.unloadServlet (servlet.config.servletContext, servletName);

      // Only the message is carried over to the ServletException, not the original exception.
      throw new ServletException(e.getMessage());
    } finally {
      req.requestUri = originalURI;
      req.servletPath = originalSPath;
      req.pathInfo = originalPInfo;
      req.queryString = originalQString;
      req.rawUri = originalRawUri;
      req.parameters = originalParameters;
    }
  }
}
