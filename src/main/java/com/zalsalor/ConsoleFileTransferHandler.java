/*
 * Reports incoming files on standard output and puts them in the folder named by the
 * FilesDirectory setting, whatever isTransfer says. Each batch start resets the printed tenth, so
 * the first progress call of a batch prints a line.
 */
package com.zalsalor;

import java.io.File;

/**
 * Puts received files in the folder of the FilesDirectory setting (environment variables written
 * as %NAME% are expanded) and prints their progress.
 */
public class ConsoleFileTransferHandler implements FileTransferHandler {
    /**
     * -1 matches no tenth reached by a progress count of zero or more.
     */
    private long printedTenth = -1;

    public File getDirectory(boolean isTransfer) {
        return new File(Extensions.expandEnvironmentVariables(ConfigurationSettingsProvider.getConfigurationSettingValue(Constants.FilesDirectoryKey)));
    }

    public void onFileBatchBegin(FileAction action) {
        printedTenth = -1;
    }

    public void onFileBegin(FileAction action, String absolutePath) {
        System.out.println("Receiving " + absolutePath);
    }

    /**
     * Prints a line at each tenth of the batch.
     */
    public void onFileBatchProgress(FileAction action, int fileCount, long totalBatchSize, long totalSoFarBatch, String filePath, int fileNumber, Long fileSize, long totalSoFarFile) {
        // An empty batch counts as 100% and so avoids dividing by zero. For example, 4500 of 10000
        // bytes gives 45 and tenth 4, and a later 4600 stays at tenth 4 and prints nothing.
        long percent = totalBatchSize == 0 ? 100 : totalSoFarBatch * 100 / totalBatchSize;
        if (percent / 10 != printedTenth) {
            printedTenth = percent / 10;
            System.out.println(String.format("File %d of %d, %s: %d of %d bytes; batch %d%%", fileNumber, fileCount, filePath, totalSoFarFile, fileSize, percent));
        }
    }

    public void onFileCompleted(FileAction action, String absolutePath) {
        // Reports a failure when no file exists at the path once the transfer completes.
        System.out.println((new File(absolutePath).exists() ? "Received " : "Failed to receive ") + absolutePath);
    }

    public void onFileBatchEnd(FileAction action, String baseDirectoryPath) {
        System.out.println("Files received in " + baseDirectoryPath);
    }
}
