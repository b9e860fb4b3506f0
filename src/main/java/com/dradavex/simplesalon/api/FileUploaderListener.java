/*
 * Callbacks that FileUploader calls on the main thread after an upload succeeds or fails.
 */
package com.dradavex.simplesalon.api;

public interface FileUploaderListener {
    public void didUploadFile();
    public void didFailUploadFile();
}
