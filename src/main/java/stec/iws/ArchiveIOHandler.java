package stec.iws;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * IOHandler for one entry inside a zip archive. An empty entry path stands for the archive root,
 * which always exists and is reported as a directory.
 */
public final class ArchiveIOHandler implements IOHandler {

   private ZipFile zipFile = null;
   private ZipEntry zipEntry = null;
   protected String archivePath,entryPath;
   protected boolean absolute;

   public ArchiveIOHandler(String archivePath,String entryPath) throws IOException {

      open(Utils.getCanonicalPath(archivePath),entryPath);
   }

   public ArchiveIOHandler(String path) throws IOException {

      if (Utils.isAbsolute(path)) {
         // An absolute path inside the base directory loses that prefix, leaving the part inside
         // the archive. Every branch opens iws.baseDirectory as the archive.
         if (Utils.getCanonicalPath(path).startsWith(iws.baseDirectory)) {
            path = path.substring(iws.baseDirectory.length());
            open(iws.baseDirectory,path);
         }
         else {
            open(iws.baseDirectory,path);
         }
      }
      else {
         open(iws.baseDirectory,path);
      }
   }

   public ArchiveIOHandler(IOHandler base,String path) throws IOException {

      // base must itself be an ArchiveIOHandler, or the cast fails. The path is resolved against
      // the base entry inside the same archive file.
      path = Utils.concatPaths(((ArchiveIOHandler)base).entryPath,path);
      open(((ArchiveIOHandler)base).archivePath,path);
   }

   private final void open(String archivePath,String path) throws IOException {
      
      this.archivePath = archivePath;
      
      // Normalize entry path
      
      path = path.replace('\\','/');
      // absolute is recorded before leading slashes are stripped below. An empty path counts as
      // absolute, meaning the archive root.
      if (path.length() == 0) {
         absolute = true;
      }
      else if (path.charAt(0) == '/') {
         absolute = true;
      }
      else {
         absolute = false;
      }
      // Repeatedly strips a leading '/', './' or '../' so an entry name never starts above the
      // archive root; inner segments are left alone. Example: '/../a/./b' becomes 'a/./b'.
      for (boolean changed=true; changed; ) {
         if (path.length() == 0) {
            changed = false;
         }
         else if (path.charAt(0) == '/') {
            path = path.substring(1);
            changed = true;
         }
         else if (path.startsWith("./")) {
            path = path.substring(2);
            changed = true;
         }
         else if (path.startsWith("../")) {
            path = path.substring(3);
            changed = true;
         }
         else {
            changed = false;
         }
      }
      entryPath = path;
      
      // Create a zip file object
      
      zipFile = new ZipFile(new File(this.archivePath));
      
      // See if we can find this file
      
      zipEntry = zipFile.getEntry(path);
      // Zip directory entries carry a trailing '/', so a failed lookup retries with it. entryPath
      // takes the slash too, so list() matches only children.
      if (zipEntry == null) {
         zipEntry = zipFile.getEntry(path + '/');
         if (zipEntry != null) {
            entryPath += '/';
         }
      }
      else if (zipEntry.getSize() == 0 && !path.endsWith("/")) {
         ZipEntry dirEntry = zipFile.getEntry(path + '/');
         if (dirEntry != null) {
            zipEntry = dirEntry;
            entryPath += '/';
         }
      }
   }

   public final InputStream getInputStream() throws IOException {

      if (zipEntry == null) {
         throw new FileNotFoundException();
      }
      return zipFile.getInputStream(zipEntry);
   }

   public final String getItem() throws IOException {

      if (zipEntry == null) {
         return null;
      }
      return Utils.getItem(getInputStream());
   }

   public final long lastModified() {

      if (entryPath.length() == 0) {
         return new File(archivePath).lastModified();
      }
      if (zipEntry == null) {
         return -1L;
      }
      return zipEntry.getTime();
   }

   public final long length() {

      if (entryPath.length() == 0) {
         return 0L;
      }
      if (zipEntry == null) {
         return -1L;
      }
      return zipEntry.getSize();
   }

   public final boolean exists() {

      if (entryPath.length() == 0) {
         return true;
      }
      if (zipEntry == null) {
         return false;
      }
      return true;
   }

   /**
    * Returns the direct children of entryPath, matched case-insensitively. Deeper entries are
    * skipped and directories lose their slash: for 'a/', 'a/b/' yields 'b', 'a/b/c' yields
    * nothing.
    */
   public final String[] list() {

      Vector itemVector = new Vector();
      
      String lowerCasePattern = entryPath.toLowerCase();
      int patternLength = lowerCasePattern.length(); // pattern was normalized earlier
      
      for (Enumeration entries = zipFile.entries(); entries.hasMoreElements(); ) {
         String filePath = ((ZipEntry)entries.nextElement()).getName();
         String lowerCaseFilePath = filePath.toLowerCase();
         if (lowerCaseFilePath.startsWith(lowerCasePattern) && lowerCaseFilePath.length() > patternLength) {
            String tail = filePath.substring(patternLength);
            int index = tail.indexOf('/');
            if (index == -1) {
               itemVector.addElement(tail);
            }
            else if (index == tail.length() - 1) {
               itemVector.addElement(tail.substring(0,index));
            }
         }
      }
      
      String[] result = new String[itemVector.size()];
      itemVector.copyInto(result);
      return result;
   }

   public final String getCanonicalPath() throws IOException {

      if (zipEntry == null) {
         return Utils.normalizePath(Utils.concatPaths(archivePath,entryPath));
      }
      else {
         return Utils.normalizePath(Utils.concatPaths(archivePath,zipEntry.getName()));
      }
   }

   public final boolean isDirectory() {
   
      if (entryPath.length() == 0) {
         return true;
      }
      if (zipEntry == null) {
         return false;
      }
      return zipEntry.isDirectory();
   }
      
   public final boolean isFile() {
   
      if (zipEntry == null) {
         return false;
      }
      return !zipEntry.isDirectory();
   }

   /**
    * Closes the archive at most once: zipFile is nulled afterwards, and close errors are ignored.
    */
   public final synchronized void destroy() {

      if (zipFile != null) {
         try {
            zipFile.close();
         }
         catch (Exception e) {
         }
         zipFile = null;
      }
   }
   
   public final boolean isAbsolute() {
   
      return absolute;
   }
}
