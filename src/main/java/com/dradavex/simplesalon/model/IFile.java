/*
 * Builds a description of an uploaded file from a server JSON object whose keys differ from the
 * field names. For example, "name" fills title, "path" fills fileURL and "filesize_bytes" fills
 * fileSize. Unlike the other model types, this one is not Parcelable.
 */
package com.dradavex.simplesalon.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Represents an uploaded file attached to a visit. Can be an image
 * or a file of another type.
 */
public class IFile {
    public String visitID = "";
    public String fileType = "image";

    public boolean isImage = true;
    public String thumbnailURL = "";
    public String fileURL = "";

    public List<String> tags = new ArrayList<>();

    public String title = "";
    public String uploadDate = "";
    public long fileSize = 0;
    public String fileSizeText = "";
    public String ext = "";

    public IFile() {
    }

    /**
     * Every key except "tags" must be present, or construction throws. A JSON null is stored as
     * the text "null" through toString.
     */
    public IFile(JSONObject jsonFileObject) throws Exception {
        this.visitID = jsonFileObject.get("visitID").toString();
        this.fileType = jsonFileObject.get("resourceType").toString();
        this.title = jsonFileObject.get("name").toString();
        this.isImage = jsonFileObject.getBoolean("isImage");
        this.fileURL = jsonFileObject.get("path").toString();
        this.thumbnailURL = jsonFileObject.get("thumbnail_path").toString();
        this.fileSize = jsonFileObject.getLong("filesize_bytes");
        this.fileSizeText = jsonFileObject.get("filesize").toString();
        this.ext = jsonFileObject.get("ext").toString();
        this.uploadDate = jsonFileObject.get("created").toString();

        // A missing or non-array "tags" value leaves the list empty; otherwise each element is
        // added as a string, in array order.
        if (jsonFileObject.optJSONArray("tags") != null) {
            for (int i=0; i < jsonFileObject.getJSONArray("tags").length(); i++) {
                String tagName = jsonFileObject.getJSONArray("tags").getString(i);
                tags.add(tagName);
            }
        }
    }
}
