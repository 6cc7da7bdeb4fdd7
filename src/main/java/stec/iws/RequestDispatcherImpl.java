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
  protected String uri, servletPath, pathInfo, queryString, extra;
  protected ServletImpl servlet;


  final public void forward (ServletRequest request, ServletResponse response)
    throws IOException, ServletException {
    Request req = (Request) request;
    Response resp = (Response) response;

    if (! resp.void_.else_) {
      // Buffer cannot be reset; fail if output has already been written.
      if (resp.goto_ != 0)
        throw new IllegalStateException
          (iws.z.getLocalString("err.unable_to_use"));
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

    Hashtable headers = resp.do_;
    int originalLength = resp.if__3 ();
    resp.flush ();
    int originalCount = resp.goto_;
    PrintWriter originalWriter = resp.new_;
    resp.goto_ = 0;
    resp.new_ = null;
    try {
      resp.do_ = new Hashtable();

      dispatcher (req, resp);
    } finally {
      resp.flush ();
      resp.goto_ = originalCount;
      resp.new_ = originalWriter;
      int append = resp.if__3 ();
      resp.do_ = headers;

      if (append > -1) {
        int newLength = originalLength + append;
        resp.setContentLength (newLength);
      }
    }
  }
    
  final public void dispatcher (Request req, Response resp) 
    throws IOException, ServletException {
    String originalURI = req.int_;
    String originalSPath = req.if_;
    String originalPInfo = req.new_;
    String originalQString = req.z;
    String originalExtra = req.f;
    Hashtable originalAttributes = req.a;

    resp.flush ();
    int o  = resp.goto_;
    PrintWriter originalWriter = resp.new_;

    req.int_ = this.uri;
    req.if_ = this.servletPath;
    req.new_ = this.pathInfo;
    req.z = this.queryString;
    req.f = this.extra;
    req.a = null;

    try {
      if (servlet.if_ instanceof SingleThreadModel) {
        synchronized (servlet.if_) {
          servlet.if_.service (req, resp);
        }
      } else {
        servlet.if_.service (req, resp);
      }
    } catch (UnavailableException e) {
      String sservlet = servlet.a.if_;
      int k = e.getUnavailableSeconds();
      ServletManager.a.put (sservlet, new Delay (k));
      if (e.isPermanent())
        ServletManager.unloadServlet (servlet.a.do_, sservlet);

      throw new ServletException(e.getMessage());
    } finally {
      req.int_ = originalURI;
      req.if_ = originalSPath;
      req.new_ = originalPInfo;
      req.z = originalQString;
      req.f = originalExtra;
      req.a = originalAttributes;
    }
  }
}
