package stec.iws;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class CommandServlet extends HttpServlet {

   /**
    * Admin command endpoint; every reply is one status code line. Keep-alive is turned off first
    * so the connection ends after this reply, even when a shutdown follows.
    */
   public final void service(HttpServletRequest request,HttpServletResponse response) throws IOException,ServletException {

      ((Response)response).committed = true;
      ((Response)response).handler.keepAlive = false;
      PrintWriter out = response.getWriter();
      if (!iws.remoteAdminEnabled) {
         String remoteAddress = request.getRemoteAddr();
         // Unless remote admin is allowed, only the loopback address or the server's own local
         // address may send commands.
         if (!remoteAddress.equals(((Request)request).getLocalAddr()) && !remoteAddress.equals("127.0.0.1")) {
            out.println("403"); // permission denied
            out.flush();
            return;
         }
      }
      String id = request.getParameter("id");
      if (id == null) {
         id = "";
      }
      String pw = request.getParameter("pw");
      if (pw == null) {
         pw = "";
      }
      // A missing id or pw is compared as an empty string.
      if (!iws.verifyAdminLogin(id,pw)) {
         out.println("401"); // unauthorized
         out.flush();
         return;
      }
      String action = request.getParameter("action");
      if (action == null) {
         action = "";
      }
      if (action.equalsIgnoreCase("stop")) {
         // Flushed before shutdown so the client gets the reply.
         out.println("200"); // OK
         out.flush();
         iws.shutdown(Constants.STOP);
      }
      else if (action.equalsIgnoreCase("restart")) {
         if (iws.restartDisabled) {
            out.println("405"); // method not allowed
            out.flush();
         }
         else {
            out.println("200");
            out.flush();
            iws.shutdown(Constants.RESTART);
         }
      }
      else { // unknown command
         out.println("501"); // not implemented
         out.flush();
      }
   }
}
