/*
 * Finds attachment files under an extraction directory and opens them, and works out a content
 * type from a file name. getContent first tries the stored path as it is. On Windows, or when the
 * default encoding is Cp1252, it then retries with the name re-decoded as Cp1252 from UTF-8,
 * ISO-8859-1 and default-charset bytes. The first candidate that exists is used. A missing file
 * and an oversized file both give null.
 */
package com.peltetia.qtest.migrate.hpqc.parser.service;

import com.peltetia.qtest.migrate.common.util.LogUtil;

import eu.medsea.mimeutil.MimeType;
import eu.medsea.mimeutil.MimeUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Iterator;

import org.slf4j.Logger;
import org.springframework.stereotype.Service;

@Service
public class AttachmentParser {
    private static final Logger LOG = LogUtil.getLogger();

    /**
     * 20 * 1024 * 1024 = 20,971,520 bytes. A file of exactly that size is still opened.
     */
    private static final long MAX_FILE_SIZE = 20 * 1024 * 1024;// 20 MB

    private static final String OS = System.getProperty("os.name").toLowerCase();

    /**
     * Get attachment content.
     * 
     * @return Return content when there exists a corresponding attachment on file system. Otherwise return null.
     */
    public InputStream getContent(String extractPath, String attachmentPath) throws IOException {
        Path path = getPathToAttachment(extractPath, attachmentPath);

        // Directly found, not need to try other encodings
        if (path != null && Files.exists(path)) {
            // The returned stream is open, and closing it is left to the caller.
            return Files.size(path) <= MAX_FILE_SIZE ? Files.newInputStream(path) : null;
        }

        // only try to find out coresponding file name when the file is failed to be found
        if (isCp1252Encoding()) {
            // Each retry reads the name's bytes again as Cp1252. For example, "é" in UTF-8 is the
            // bytes C3 A9, which read as Cp1252 give "Ã©".
            path = getPathToAttachment(extractPath, getCp1252EncodeValue(attachmentPath, "UTF-8"));
            if (path != null && Files.exists(path)) {
                return Files.size(path) <= MAX_FILE_SIZE ? Files.newInputStream(path) : null;
            }

            path = getPathToAttachment(extractPath, getCp1252EncodeValue(attachmentPath, "ISO-8859-1"));
            if (path != null && Files.exists(path)) {
                return Files.size(path) <= MAX_FILE_SIZE ? Files.newInputStream(path) : null;
            }

            path = getPathToAttachment(extractPath, getCp1252EncodeValue(attachmentPath, null));
            if (path != null && Files.exists(path)) {
                return Files.size(path) <= MAX_FILE_SIZE ? Files.newInputStream(path) : null;
            }
        }

        return null;
    }

    /**
     * Get content type based on file name via extension detection.
     */
    public String getContentType(String fileName) {
        try {
            // probeContentType returns null when it cannot tell, which maps to
            // application/octet-stream. Only an exception falls through to MimeUtil.
            String contentType = Files.probeContentType(Paths.get(fileName));
            if (null != contentType) {
                return contentType;
            } else {
                return "application/octet-stream";
            }
        } catch (Exception e) {
            LOG.warn("Error while get contentType by filename:{}. try to get with MimeUtil.", e.getMessage());
            MimeUtil.registerMimeDetector("eu.medsea.mimeutil.detector.MagicMimeMimeDetector");
            Collection<?> contentTypes = MimeUtil.getMimeTypes(fileName);
            Iterator<?> iterator = contentTypes.iterator();
            if (iterator.hasNext()) {
                MimeType mimeType = (MimeType) iterator.next();
                return mimeType.getMediaType();
            } else {
                return "application/octet-stream";
            }
        }
    }

    private Path getPathToAttachment(String extractPath, String attachmentPath) {
        try {
            // Paths.get throws InvalidPathException for characters the file system rejects.
            // Returning null makes getContent skip that candidate.
            return Paths.get(extractPath, attachmentPath);
        } catch (Exception e) {
            return null;
        }
    }

    private boolean isCp1252Encoding() {
        // Any os.name containing "win" counts, and so does a cp1252 default encoding in any letter
        // case.
        return "cp1252".equals(System.getProperty("file.encoding").toLowerCase()) || (OS.indexOf("win") >= 0);
    }

    private String getCp1252EncodeValue(String value, String sourceEncode) {
        try {
            // With a null source encoding, the bytes come from the platform default charset. If a
            // charset is unsupported, the value comes back unchanged, so that retry repeats a
            // lookup already tried.
            return sourceEncode == null ? new String(value.getBytes(), "Cp1252")
                    : new String(value.getBytes(sourceEncode), "Cp1252");
        } catch (Exception ex) {
            return value;
        }
    }
}
