/*
 * Holds the state of one downloadable attachment: where and under what name it lives, its File
 * handle, the preview and full byte contents, the id of the message it belongs to and that
 * message's MessageView. It only stores values, which callers set and read.
 */
package com.pririZa.clear.HelperClasses;

import java.io.File;

public class DownloadableFile {
    /**
     * Points back to the MessageView that shows this file. MessageView can hold this object in
     * turn, but neither setter links the other side.
     */
    public MessageView container;
    private String filesDir;
    private String fileName;
    private String mode;
    public File file;
    /**
     * Preview and full contents are separate arrays. The setters store the caller's array by
     * reference, so later writes to that array show through here.
     */
    public byte[] previewFileBytes;
    public byte[] fullFileBytes;
    /**
     * Public like container and file, so it can be reached with or without the accessor. It is 0
     * until set.
     */
    public long msgID;

    public String getFilesDir() {
        return filesDir;
    }

    public void setFilesDir(String filesDir) {
        this.filesDir = filesDir;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public byte[] getPreviewFileBytes() {
        return previewFileBytes;
    }

    public void setPreviewFileBytes(byte[] previewFileBytes) {
        this.previewFileBytes = previewFileBytes;
    }

    public byte[] getFullFileBytes() {
        return fullFileBytes;
    }

    public void setFullFileBytes(byte[] fullFileBytes) {
        this.fullFileBytes = fullFileBytes;
    }

    public long getMsgID() {
        return msgID;
    }

    public void setMsgID(long msgID) {
        this.msgID = msgID;
    }

    public MessageView getContainer() {
        return container;
    }

    public void setContainer(MessageView container) {
        this.container = container;
    }
}
