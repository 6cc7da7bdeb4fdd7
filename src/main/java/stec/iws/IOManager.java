/*
 * Chooses which IOHandler implementation serves a path: an archive handler or a local-file
 * handler, picked by a global flag, by a .jar or .zip suffix on the base, or by the parent's own
 * type.
 */
package stec.iws;

import java.io.IOException;

public final class IOManager {
    
    /**
     * Only iws.runningFromArchive decides here; the path itself is not examined.
     */
    public static final IOHandler getHandler(String normalizedUri) throws IOException {
        IOHandler file;
        
        if (iws.runningFromArchive)
            file = new ArchiveIOHandler(normalizedUri);
        else
            file = new FileIOHandler(normalizedUri);
 
         return file;
    }
    
    // .jar and .zip bases are read through an archive handler
    public static final IOHandler getHandler(String baseDir, String subDir) throws IOException {
        IOHandler file;
 
        // The suffix test ignores case through lowercasing, so "LIB.JAR" also selects the archive
        // handler.
        String baseLC = baseDir.toLowerCase();
        if (baseLC.endsWith(".jar") || baseLC.endsWith(".zip"))
            file = new ArchiveIOHandler(baseDir, subDir);
        else
            file = new FileIOHandler(baseDir, subDir);
       
        return file;
    }
    
    /**
     * The child takes its parent's kind, which matches the FileIOHandler constructor's cast of its
     * parent.
     */
    public static final IOHandler getHandler(IOHandler parent, String subDir) throws IOException {
        IOHandler file;
     
        if (parent instanceof ArchiveIOHandler)
            file = new ArchiveIOHandler(parent, subDir);
        else
            file = new FileIOHandler(parent, subDir);
        
        return file;
    }
    
}
