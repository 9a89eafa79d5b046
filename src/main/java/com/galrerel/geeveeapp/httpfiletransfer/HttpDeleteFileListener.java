/*
 * Callbacks from HttpDeleteFileJob, each keyed by the xmlid given to deleteFile.
 */
package com.galrerel.geeveeapp.httpfiletransfer;

public interface HttpDeleteFileListener {
	public void onSuccefullyDeletedFile(String xmlid);
	public void onErrorDeletingFile(String xmlid);
}
