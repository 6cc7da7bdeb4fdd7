/*
 * Holds one uploaded file's client-side path, local path, content type and bytes; same-package
 * code fills the protected fields, and the getters expose them.
 */
package stec.iws;

public final class FileUpload {

    protected String remoteFilePath;
    protected String localFilePath;
    protected String contentType;
    protected byte[] buffer;

    public final String getRemoteFilePath() {
        return remoteFilePath;
    }
    
    public final String getLocalFilePath() {
        return localFilePath;
    }
    
    public final String getContentType() {
        return contentType;
    }
    
    public final byte[] getBuffer() {
        return buffer;
    }

}
