/*
 * Read-only servlet configuration holding a name, a context and a table from parameter names to
 * String[] values. Single lookups return the first value, multi-value lookups return the stored
 * array, and getInitParameters returns the table itself.
 */
package stec.iws;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

public final class ServletConfigImpl
  implements ServletConfig
{
  protected String servletName;
  protected ServletContextImpl servletContext;
  protected Hashtable initParameters;

  public ServletConfigImpl(String servletName, ServletContextImpl servletContext, Hashtable initParameters)
  {
    this.servletName = servletName;
    this.servletContext = servletContext;
    this.initParameters = initParameters;
  }

  public final String getInitParameter(String name)
  {
    Object valObj = initParameters.get(name);
    // A missing name gives null; otherwise the first stored value, so an empty array would throw
    // ArrayIndexOutOfBoundsException.
    return valObj == null ? null : ((String[])valObj)[0];
  }

  public final String[] getInitParameterValues(String name)
  {
    Object valObj = initParameters.get(name);
    // The stored array is returned as is, so a caller's changes show in later lookups.
    return valObj == null ? null : (String[])valObj;
  }

  public final Enumeration getInitParameterNames()
  {
    return initParameters.keys();
  }

  public final Hashtable getInitParameters()
  {
    return initParameters;
  }

  public final ServletContext getServletContext()
  {
    return servletContext;
  }

  public final String getServletName()
  {
    return servletName;
  }
}
