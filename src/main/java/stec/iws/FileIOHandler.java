/*
 * Implements IOHandler over a local java.io.File, with each method delegating to the File and
 * Utils supplying the item value and a fallback canonical path.
 */
package stec.iws;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class FileIOHandler implements IOHandler {
    
    protected File file;
    
    public FileIOHandler(String pathName) {
        file = new File(pathName);
    }
    
    public FileIOHandler(String parent, String child) {
        file = new File(parent, child);
    }
    
    /**
     * The parent is cast to FileIOHandler, so a handler of another type throws ClassCastException;
     * IOManager only routes non-archive parents here.
     */
    public FileIOHandler(IOHandler parent, String child) {
        file = new File(((FileIOHandler) parent).file, child);
    }
    
    public final InputStream getInputStream() throws IOException {
        return new FileInputStream(file);
    }
    
    public final String getItem() throws IOException {
        return Utils.getItem(file);
    }
    
    public final long lastModified() {
        return file.lastModified();
    }
    
    public final long length() {
        return file.length();
    }
    
    public final boolean exists() {
        return file.exists();
    }
    
    /**
     * File.list returns null when the path is not a directory.
     */
    public final String[] list() {
    	return file.list();
    }

    /**
     * If File.getCanonicalPath throws, such as an IOException or SecurityException, Utils computes
     * the path from the raw path string instead.
     */
    public final String getCanonicalPath() throws IOException {
        try {
            return file.getCanonicalPath();
        }
        catch (Exception e) {
            return Utils.getCanonicalPath(file.getPath());
        }
    }

    public final boolean isDirectory() {
        return file.isDirectory();
    }
    
    public final boolean isFile() {
        return file.isFile();
    }
    
    public final boolean isAbsolute() {
        return file.isAbsolute();
    }

}
