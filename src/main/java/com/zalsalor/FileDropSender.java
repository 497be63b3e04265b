/*
 * Turns a Swing drop into one file batch. importData extracts the file list and calls sendFiles,
 * which walks each dropped path, wraps every entry with its attributes in a LocalFileData,
 * registers the array through Extensions.registerVirtualFiles and emits one TransferFilesMessage.
 * A failure is traced and the drop refused.
 */
package com.zalsalor;

import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.TransferHandler;

/**
 * Sends the files (and folders, with what they hold) dropped on the host's window to the guest:
 * it registers them with the virtual stream sender that serves their content and sends a
 * TransferFilesMessage that lists them.
 */
public class FileDropSender extends TransferHandler {
    private final VirtualStreamSender virtualStreamSender;
    private final Services.MessagePreparerListener messagePreparerListener;

    public FileDropSender(VirtualStreamSender virtualStreamSender, Services.MessagePreparerListener messagePreparerListener) {
        this.virtualStreamSender = virtualStreamSender;
        this.messagePreparerListener = messagePreparerListener;
    }

    @Override
    public boolean canImport(TransferSupport support) {
        return support.isDataFlavorSupported(DataFlavor.javaFileListFlavor);
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean importData(TransferSupport support) {
        try {
            // The cast holds because javaFileListFlavor delivers a List of File; an IOException
            // from sendFiles also lands in the catch.
            sendFiles((List<File>) support.getTransferable().getTransferData(DataFlavor.javaFileListFlavor));
            return true;
        } catch (Exception e) {
            Constants.ExceptionTraceSource.traceException(e);
            return false;
        }
    }

    public void sendFiles(List<File> files) throws IOException {
        List<FileData> fileDatas = new ArrayList<FileData>();
        for (File file : files) {
            // The dropped item's parent is the base, so each relative path starts with the dropped
            // name: dropping a folder photos yields photos, photos/a.jpg and so on.
            Path basePath = file.getAbsoluteFile().toPath().getParent();
            // Files.walk includes the start path itself, so a dropped plain file yields one entry,
            // and try-with-resources closes the walk's open directories.
            try (Stream<Path> paths = Files.walk(file.getAbsoluteFile().toPath())) {
                Iterator<Path> iterator = paths.iterator();
                while (iterator.hasNext()) {
                    Path path = iterator.next();
                    // Attributes are read once here, so the sizes and times sent describe each
                    // entry at drop time.
                    fileDatas.add(new LocalFileData(path, basePath.relativize(path).toString(), Files.readAttributes(path, BasicFileAttributes.class)));
                }
            }
        }
        // The message goes out only after every walk finishes, so an IOException in any dropped
        // item sends nothing.
        messagePreparerListener.messageReady(new Messages.TransferFilesMessage(FileAction.TRANSFER,
                Extensions.registerVirtualFiles(virtualStreamSender, fileDatas.toArray(new FileData[fileDatas.size()]), null)));
    }

    private static class LocalFileData implements FileData {
        private final Path path;
        private final String filePath;
        private final BasicFileAttributes attributes;

        LocalFileData(Path path, String filePath, BasicFileAttributes attributes) {
            this.path = path;
            this.filePath = filePath;
            this.attributes = attributes;
        }

        public InputStream openReadStream() throws IOException {
            return Files.newInputStream(path);
        }

        public String getFilePath() {
            return filePath;
        }

        public Date getCreationTime() {
            return new Date(attributes.creationTime().toMillis());
        }

        public Date getLastWriteTime() {
            return new Date(attributes.lastModifiedTime().toMillis());
        }

        public Date getLastAccessTime() {
            return new Date(attributes.lastAccessTime().toMillis());
        }

        public Long getSize() {
            // Directories report 0 instead of the file-system value, so only file bytes add to a
            // size total.
            return attributes.isDirectory() ? 0L : attributes.size();
        }

        public Boolean getIsDirectory() {
            return attributes.isDirectory();
        }
    }
}
