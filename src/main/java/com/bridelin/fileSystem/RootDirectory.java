/*
 * Models a virtual server's top folder as a directory entry whose full name is always "/";
 * FileSystem.findEntry builds it for that name.
 */
package com.bridelin.fileSystem;

import com.bridelin.common.api.VirtualServer;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemDirectory;

import java.io.File;

/**
 * The top folder of a virtual server, named /.
 */
public class RootDirectory extends FileSystemDirectory {

    public RootDirectory(VirtualServer p_server, File p_file, Context p_context) {
        super(p_server, "/", p_file, p_context);
    }
}
