/*
 * Callbacks for an outgoing upload's outcome and progress; HttpOutgoingFileJobV2 passes the
 * recipient as the first argument of each outcome method.
 */
package com.galrerel.geeveeapp.httpfiletransfer;

public interface HttpOutgoingFileListener {
	public void onSuccessfullyOutgoingFile(String from, String filepath, String sid);
	public void onErrorOutgoingFile(String from, String filepath, String sid, String why);
	public void onCancelledOutgoingFile(String from, String filepath, String sid);
	public void onProgress(String sid, int progress);
}
