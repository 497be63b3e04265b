package com.zalsalor;

import java.io.File;

/**
 * Where received files go, and what the user is shown of their progress.
 */
public interface FileTransferHandler {
    File getDirectory(boolean isTransfer);

    void onFileBatchBegin(FileAction action);

    void onFileBegin(FileAction action, String absolutePath);

    void onFileBatchProgress(FileAction action, int fileCount, long totalBatchSize, long totalSoFarBatch, String filePath, int fileNumber, Long fileSize, long totalSoFarFile);

    void onFileCompleted(FileAction action, String absolutePath);

    void onFileBatchEnd(FileAction action, String baseDirectoryPath);
}
