package com.bridelin.storageServer.api;

import com.bridelin.common.api.VirtualServer;
import com.bridelin.security.api.Context;

import java.io.File;

/**
 * A lock-null resource: a name that is locked but holds no file.
 */
public class FileSystemNullResource extends FileSystemEntry {

    public FileSystemNullResource(VirtualServer p_server, String p_name, File p_file, Context p_context) {
        super(p_server, p_name, p_file, p_context);
    }
}
