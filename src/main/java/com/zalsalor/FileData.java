/*
 * Describes one file or folder to send: content stream, path, three timestamps, size and directory
 * flag.
 */
package com.zalsalor;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

/**
 * A file offered for transfer.
 */
public interface FileData {
    InputStream openReadStream() throws IOException;

    String getFilePath();

    Date getCreationTime();

    Date getLastWriteTime();

    Date getLastAccessTime();

    Long getSize();

    Boolean getIsDirectory();
}
