/*
 * Abstracts a file-like resource so FileIOHandler and ArchiveIOHandler are read the same way;
 * FileCache keys on getCanonicalPath and uses lastModified and length to detect stale entries.
 */
package stec.iws;

import java.io.IOException;
import java.io.InputStream;

public interface IOHandler {
    
    public InputStream getInputStream() throws IOException;
    public String getItem() throws IOException;
    public long lastModified();
    public long length();
    public boolean exists();
    public String[] list();
    public String getCanonicalPath() throws IOException;
    public boolean isDirectory();
    public boolean isFile();
    public boolean isAbsolute();
    
}
