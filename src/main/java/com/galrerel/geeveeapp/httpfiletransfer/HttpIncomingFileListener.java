/*
 * Callbacks from HttpIncomingFileJobV2, keyed by SID: percentage progress, plus success, error
 * with a cause, or cancel.
 */
package com.galrerel.geeveeapp.httpfiletransfer;

public interface HttpIncomingFileListener {
	public void onSuccessfullyIncomingFile(String from, String filepath, String SID);
	public void onProgress(String SID, int percent);
	public void onErrorIncomingFile(String from, String filepath, String SID, String errorcause);
	public void onCancelledIncomingFile(String from, String filepath, String SID);
}
