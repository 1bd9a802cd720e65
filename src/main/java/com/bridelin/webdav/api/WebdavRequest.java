package com.bridelin.webdav.api;

import com.bridelin.storageServer.api.InvalidRequestException;

/**
 * A WebDAV request in the terms of the storage.
 */
public interface WebdavRequest {

    /**
     * The full entry name that the request URI names, such as /a/b.txt.
     */
    String getEntryName();

    /**
     * The full entry name that the Destination header names.
     */
    String getDestinationName() throws InvalidRequestException;

    /**
     * The content type of the entry, from the servlet context's mime map.
     */
    String getContentType();

    /**
     * False when the servlet serves no change.
     */
    boolean isReadWrite();
}
