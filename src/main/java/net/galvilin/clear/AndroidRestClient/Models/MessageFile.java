/*
 * Describes a file attached to a message: its id, a name, an original name and a MIME type.
 * Members only store and return these values.
 */
package net.galvilin.clear.AndroidRestClient.Models;

/**
 * a class which wraps message file
 */
public class MessageFile {
    /**
     * mime type
     */
    private String MimeType;
    /**
     * file id
     */
    private long Id;
    /**
     * file name
     */
    private String Name;
    /**
     * original file name
     */
    private String OriginalName;

    public String getMimeType() {
        return MimeType;
    }

    public void setMimeType(String mimeType) {
        MimeType = mimeType;
    }

    public MessageFile() {
    }

    /**
     * MimeType is not a parameter here and stays null until setMimeType is called.
     */
    public MessageFile(long id, String name, String originalName) {
        Id = id;
        Name = name;
        OriginalName = originalName;
    }

    public long getId() {
        return Id;
    }

    public void setId(long id) {
        Id = id;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getOriginalName() {
        return OriginalName;
    }

    public void setOriginalName(String originalName) {
        OriginalName = originalName;
    }
}
