/*
 * Bundles one picked file with its display name, path, MIME type and a thumbnail. Path can be set
 * but not read here; the other four fields have matching getters and setters.
 */
package net.galvilin.clear.AndroidRestClient.Models;

import android.graphics.Bitmap;

import java.io.File;

/**
 * A file picked for sending: its name, path, MIME type (kept as Extension), the file and a
 * thumbnail.
 */
public class Media {
    private String Name;
    private String Path;
    private String Extension;
    private File File;
    /**
     * The decoded Bitmap stays in memory for as long as this Media object is reachable.
     */
    private Bitmap Thumbnail;

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public void setPath(String path) {
        Path = path;
    }

    public String getExtension() {
        return Extension;
    }

    public void setExtension(String extension) {
        Extension = extension;
    }

    public File getFile() {
        return File;
    }

    public void setFile(File file) {
        File = file;
    }

    public Bitmap getThumbnail() {
        return Thumbnail;
    }

    public void setThumbnail(Bitmap thumbnail) {
        Thumbnail = thumbnail;
    }
}
