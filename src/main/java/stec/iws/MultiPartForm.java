package stec.iws;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

/**
 * MultiPartForm is used to parse multipart MIME forms.  Multipart MIME forms
 * are most often used to post or upload data and/or files to a web server.
 *
 * Multipart MIME forms are described in RFC 1867
 * (Form-based File Upload in HTML).
 *
 * MultiPartForm allows servlets to handle fileupload. A fileupload is an HTTP POST
 * request that is encoded as a MIME message with type
 * <code>multipart/form-data</code>.
 *
 * A form field element for file upload looks like this:
 *
 * <pre>
 *   &lt;input type="file" name="datafile" size="40"&gt;
 * </pre>
 *
 * The <code>method</code> attribute must be set to <code>POST</code> and the
 * <code>enctype</code> attribute must be set to
 *
 * <pre>
 *   &lt;form enctype="multipart/form-data" method="post"&gt;
 * </pre>
 *
 * <code>MultiPartForm</code> parses MIME encoded data that is of type
 * <code>multipart/form-data</code>.
 */
public final class MultiPartForm {
  /**
   * Matched case-sensitively, and the boundary runs to the next ';', without its quotes;
   * "multipart/form-data; boundary=\"xyz\"; a=b" gives "xyz".
   */
  private static final String BOUNDARY_PREFIX = "boundary=";
  /**
   * Passing -1 as maxUploadLength skips the length check.
   */
  private static final int NO_LIMIT = -1;

  /**
   * Parse a multipart MIME form.
   *
   * Uploaded files are stored in FileUpload objects, as byte buffers when
   * uploadDir is null, otherwise as files in uploadDir.
   *
   * @param request the request object corresponding to the incoming request.
   * @param uploadDir the directory uploaded files are written to, or null.
   * @param maxUploadLength the maximum content length, or -1 for no limit.
   * @exception Exception multipart form upload error.
   * @return a Hashtable containing all the objects parsed.  The keys correspond to the
   * names of each of the submitted objects.  The values are Vectors of String or
   * FileUpload objects.
   */
  public static final Hashtable parse(HttpServletRequest request, String uploadDir,
                                      int maxUploadLength) throws Exception {
    // just use the default charset
    return parse(request, uploadDir, maxUploadLength, null);
  }

  /**
   * Parse a multipart MIME form using the provided character set.
   *
   * @param request the request object corresponding to the incoming request.
   * @param uploadDir the directory uploaded files are written to, or null.
   * @param maxUploadLength the maximum content length, or -1 for no limit.
   * @param charset the character set to use when parsing the request.
   * @exception Exception multipart form upload error.
   * @return a Hashtable containing all the objects parsed.  The keys correspond to the
   * names of each of the submitted objects.  The values are Vectors holding the
   * String or FileUpload objects submitted under that name.
   */
  public static final Hashtable parse(HttpServletRequest request, String uploadDir,
                                      int maxUploadLength, String charset) throws Exception {
    // check the method type
    String methodName = request.getMethod();
    // Any case of POST is accepted, for example "post".
    if (!methodName.equalsIgnoreCase("POST"))
      throw new Exception(iws.localStrings.getLocalString(
        "err.unsupported", "Method-Type", methodName));

    // check the content type
    String contentTypeHeader = request.getContentType();
    if (contentTypeHeader == null)
      throw new Exception(iws.localStrings.getLocalString(
        "err.field_was_not_found", "Content-Type"));
    // Needs the semicolon right after the type, so a bare "multipart/form-data" with no parameters
    // is rejected.
    if (!contentTypeHeader.toLowerCase().startsWith("multipart/form-data;"))
      throw new Exception(iws.localStrings.getLocalString(
        "err.unsupported", "Content-Type", contentTypeHeader));

    // check content length
    if (maxUploadLength != NO_LIMIT) {
      int contentLength = request.getContentLength();
      // The servlet API gives -1 for an unknown length, which always passes this check.
      if (contentLength > maxUploadLength)
        throw new Exception(iws.localStrings.getLocalString(
          "err.request_content_length_exceeds_maximum_request_content_length",
          String.valueOf(contentLength), String.valueOf(maxUploadLength)));
    }

    // find the boundary in the Content-Type header
    int pos = contentTypeHeader.indexOf(BOUNDARY_PREFIX);
    if (pos == -1)
      throw new Exception(iws.localStrings.getLocalString(
        "err.content_boundary_was_not_found", BOUNDARY_PREFIX));

    String contentBoundary = contentTypeHeader.substring(pos + BOUNDARY_PREFIX.length());
    if (contentBoundary.indexOf(';') != -1)
      contentBoundary = contentBoundary.substring(0, contentBoundary.indexOf(';'));
    contentBoundary = contentBoundary.trim();
    if (contentBoundary.length() > 1 && contentBoundary.startsWith("\"")
        && contentBoundary.endsWith("\""))
      contentBoundary = contentBoundary.substring(1, contentBoundary.length() - 1);
    if (contentBoundary == null)
      throw new Exception(iws.localStrings.getLocalString(
        "err.content_boundary_was_not_found", BOUNDARY_PREFIX));

    if (contentBoundary.length() == 0)
      throw new Exception(iws.localStrings.getLocalString(
        "err.content_boundary_was_not_found", BOUNDARY_PREFIX));

    // begin processing the incoming request content
    contentBoundary = "--" + contentBoundary;
    // For boundary "xyz" this is "--xyz--", which marks the last part.
    String closeBoundary = contentBoundary + "--";
    int read = 0;
    ServletInputStream requestStream = request.getInputStream();

    // readLine fills at most 8192 bytes, so a longer line arrives in several pieces.
    byte[] currentLine = new byte[8192]; // current line being read
    // One byte more, for the LF of a CRLF split between two pieces (see the data loops).
    byte[] prevLine = new byte[8192 + 1]; // previous line that was read
    ByteArrayOutputStream tempBuffer = new ByteArrayOutputStream();
    Hashtable multiData = new Hashtable();
    int currentBufLen = currentLine.length;
    int prevLineBufLen = currentBufLen;

    int initialLength;
    if ((initialLength = requestStream.readLine(currentLine, 0, currentBufLen)) == -1)
      throw new Exception(iws.localStrings.getLocalString(
        "err.unexpected_end_of_input_stream_while_searching_for_content"));
    // omit CRLF
    initialLength = stripLineEnd(currentLine, initialLength);

    // The body must open with a boundary line, otherwise nothing is parsed.
    if (!(new String(currentLine, 0, initialLength)).startsWith(contentBoundary))
      throw new Exception(iws.localStrings.getLocalString(
        "err.content_boundary_was_not_found", contentBoundary));

    // Each pass handles one part; the stream is positioned just after a boundary line.
    while ((read = requestStream.readLine(currentLine, 0, currentBufLen)) != -1) {
      boolean foundContentDisposition = false;
      String headerLine = null;
      String line = null;
      // read lines until the Content-Disposition header is found
      while (read != -1) {
        // omit CRLF
        read = stripLineEnd(currentLine, read);
        // process line; with a charset, bytes are kept as ISO-8859-1 chars for the names below
        headerLine = charset == null ? new String(currentLine, 0, read)
          : new String(currentLine, 0, read, "ISO-8859-1");
        // The lowercase copy is only used to find keywords; the names are cut from headerLine at
        // the same positions, so their case is kept.
        line = headerLine.toLowerCase();
        if (line.startsWith("content-disposition")) {
          foundContentDisposition = true;
          break;
        }
        // advance to next line
        read = requestStream.readLine(currentLine, 0, currentBufLen);
      }

      if (!foundContentDisposition)
        throw new Exception(iws.localStrings.getLocalString(
          "err.unexpected_end_of_input_stream_while_searching_for_content"));

      int nameStartPos = 0;
      int nameEndPos = 0;
      int filenameStartPos = 0;
      int filenameEndPos = 0;

      if (!line.startsWith("content-disposition"))
        throw new Exception(iws.localStrings.getLocalString(
          "err.invalid_content_header", headerLine));

      // find position of name= keyword in Content-Disposition header
      pos = line.indexOf(';');
      if (pos == -1)
        throw new Exception(iws.localStrings.getLocalString(
          "err.invalid_content_header", headerLine));
      // The search starts after the first ';'. 6 is the length of name=" so form-data; name="a"
      // yields a.
      nameStartPos = line.indexOf("name=\"", pos);
      nameEndPos = line.indexOf("\"", nameStartPos + 6);
      if (nameStartPos == -1 || nameEndPos == -1)
        throw new Exception(iws.localStrings.getLocalString(
          "err.invalid_content_header", headerLine));
      String fieldName = headerLine.substring(nameStartPos + 6, nameEndPos);
      if (charset != null) {
        // The ISO-8859-1 chars give back the bytes, which are decoded with the requested charset.
        byte[] b = fieldName.getBytes("ISO-8859-1");
        fieldName = new String(b, 0, b.length, charset);
      }

      // find position of filename= keyword in Content-Disposition header
      filenameStartPos = line.indexOf("filename=\"", nameEndPos);
      filenameEndPos = line.indexOf("\"", filenameStartPos + 10);
      String filename = null;
      // With no filename keyword the part is a plain field. filename="" yields an empty string,
      // meaning no file was chosen.
      if (filenameStartPos != -1 && filenameEndPos != -1) {
        filename = headerLine.substring(filenameStartPos + 10, filenameEndPos);
        if (charset != null) {
          byte[] b = filename.getBytes("ISO-8859-1");
          filename = new String(b, 0, b.length, charset);
        }
      }

      // read next line which might contain the content type of this field
      if ((read = requestStream.readLine(currentLine, 0, currentBufLen)) == -1)
        throw new Exception(iws.localStrings.getLocalString(
          "err.unexpected_end_of_input_stream_while_searching_for_content"));
      // omit CRLF
      read = stripLineEnd(currentLine, read);
      String dataContentType = null;
      line = new String(currentLine, 0, read);
      // read content type line (if it exists)
      if (line.toLowerCase().startsWith("content-type")) {
        // 13 is the length of "content-type:", so "Content-Type: image/png" gives "image/png".
        dataContentType = line.substring(13).trim();
        // read next line which should be an empty line
        if ((read = requestStream.readLine(currentLine, 0, currentBufLen)) == -1)
          throw new Exception(iws.localStrings.getLocalString(
            "err.unexpected_end_of_input_stream_while_searching_for_content"));
        // omit CRLF
        read = stripLineEnd(currentLine, read);
        line = new String(currentLine, 0, read);
      }
      else
        dataContentType = "application/octet-stream";
      // A blank line must separate the part headers from the data.
      if (line.length() != 0)
        throw new Exception(iws.localStrings.getLocalString(
          "err.invalid_content_header", line));

      // process the data

      Object data = null;

      // the Content-Disposition did not contain a filename keyword.  Therefore
      // we will consider this a string data field
      if (filename == null) {
        // The same buffer is reused for every field, so it has to be emptied first.
        tempBuffer.reset();
        // Each line is written one step late, only after the next line proves not to be a
        // boundary. That way the CRLF before the boundary can be cut from the last data line:
        // "a\r\nb\r\n--xyz" stores "a\r\nb".
        int prevLineLen = requestStream.readLine(prevLine, 0, prevLineBufLen);
        if (prevLineLen != -1) {
          while ((read = requestStream.readLine(currentLine, 0, currentBufLen)) != -1) {
            // check if CRLF + start of next line is a new boundary
            line = new String(currentLine, 0, read);
            if (line.startsWith(contentBoundary))
              break;
            // A lone LF after a piece ending in CR joins it, so the CRLF before a boundary is cut whole.
            if (read == 1 && currentLine[0] == '\n' && prevLine[prevLineLen - 1] == '\r') {
              prevLine[prevLineLen++] = '\n';
              continue;
            }
            tempBuffer.write(prevLine, 0, prevLineLen);
            // Copied because both buffers are reused; prevLine must keep its bytes while
            // currentLine is refilled.
            System.arraycopy(currentLine, 0, prevLine, 0, read);
            prevLineLen = read;
          }

          // remove CRLF that is associated with the boundary and write remaining data
          tempBuffer.write(prevLine, 0, stripLineEnd(prevLine, prevLineLen));
        }
        // parse the field's data
        if (charset == null)
          data = tempBuffer.toString();
        else {
          byte[] b = tempBuffer.toByteArray();
          data = new String(b, 0, b.length, charset);
        }
      }
      else {
        // field is a file (since its filename was specified)
        OutputStream output = null;
        try {
          // the user did not select a file to upload
          if (filename.length() == 0) {
            // No file was chosen: the data is skipped up to the next boundary, and nothing is
            // added to the result.
            line = null;
            while ((read = requestStream.readLine(currentLine, 0, currentBufLen)) != -1) {
              // check if CRLF + start of next line is a new boundary
              line = new String(currentLine, 0, read);
              if (line.startsWith(contentBoundary))
                break;
            }
            data = null;
          }
          else {
            String uploadFileName = null;
            FileUpload fileUpload = new FileUpload();
            fileUpload.contentType = dataContentType;
            fileUpload.remoteFilePath = filename;

            // if uploadDir is not specified, place file into an in-memory stream
            if (uploadDir == null)
              output = new ByteArrayOutputStream();
            else {
              // The file is written under uploadDir using only the last segment of the client's
              // path.
              uploadFileName = buildUploadPath(uploadDir, filename);
              output = new BufferedOutputStream(new FileOutputStream(uploadFileName));
            }

            // read upload data
            int prevLineLen = requestStream.readLine(prevLine, 0, prevLineBufLen);
            if (prevLineLen != -1) {
              while ((read = requestStream.readLine(currentLine, 0, currentBufLen)) != -1) {
                // check if CRLF + start of next line is a new boundary
                line = new String(currentLine, 0, read);
                if (line.startsWith(contentBoundary))
                  break;
                if (read == 1 && currentLine[0] == '\n' && prevLine[prevLineLen - 1] == '\r') {
                  prevLine[prevLineLen++] = '\n';
                  continue;
                }
                output.write(prevLine, 0, prevLineLen);
                System.arraycopy(currentLine, 0, prevLine, 0, read);
                prevLineLen = read;
              }

              // remove CRLF that is associated with the boundary and write remaining data
              output.write(prevLine, 0, stripLineEnd(prevLine, prevLineLen));
            }
            // Without an uploadDir the whole file is kept in memory as a byte array.
            if (uploadDir == null)
              fileUpload.buffer = ((ByteArrayOutputStream)output).toByteArray();
            else
              fileUpload.localFilePath = uploadFileName;
            data = fileUpload;
          }
        }
        finally {
          // Only file streams are closed, even when reading fails; the in-memory stream needs no
          // close.
          if (uploadDir != null && output != null)
            output.close();
        }
      }
      // A skipped empty file upload adds no entry, so its field name is absent from the result.
      if (data != null) {
        // if there are multiple values use a vector
        Vector dataList = null;
        // Repeated field names collect their values in order of appearance.
        if (multiData.containsKey(fieldName)) {
          dataList = (Vector)multiData.get(fieldName);
          dataList.addElement(data);
        }
        else {
          dataList = new Vector();
          dataList.addElement(data);
        }
        multiData.put(fieldName, dataList);
      }

      // determine if this is the last field in the form
      if (read == -1)
        throw new Exception(iws.localStrings.getLocalString(
          "err.unexpected_end_of_input_stream_while_searching_for_content"));
      else {
        // read holds the boundary line that ended the data; a closing boundary ends parsing,
        // otherwise the next part follows.
        line = new String(currentLine, 0, read);
        if (line.startsWith(closeBoundary))
          break;
      }
    }
    return multiData;
  }

  /**
   * Backslashes count as separators too, so "C:\docs\a.txt" and "docs/a.txt" both keep "a.txt".
   * replace keeps the length, so pos is also valid in remoteFilePath.
   */
  private static final String buildUploadPath(String uploadDir, String remoteFilePath)
    throws IOException {
    String filePath, fileName = remoteFilePath.replace('\\', '/');
    int pos = fileName.lastIndexOf('/');
    // file did not contain any path delimiters
    if (pos == -1)
      filePath = Utils.concatPaths(uploadDir, remoteFilePath);
    // file included a relative path, remove it
    else
      filePath = Utils.concatPaths(uploadDir, remoteFilePath.substring(pos + 1));
    // All separators are turned into the platform's own.
    return filePath.replace('/', File.separatorChar).replace('\\', File.separatorChar);
  }

  // strip a trailing LF or CRLF from the line
  private static final int stripLineEnd(byte[] b, int read) {
    // Expects read of at least 1. A chunk with no LF, such as part of a line longer than the
    // buffer, is returned unchanged.
    if (b[read - 1] == '\n') {
      read--;
      // special case, if the second to last byte is \r then strip it
      if (read > 0 && b[read - 1] == '\r')
        read--;
    }
    return read;
  }
}
