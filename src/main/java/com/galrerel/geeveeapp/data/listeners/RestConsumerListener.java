package com.galrerel.geeveeapp.data.listeners;

import com.galrerel.geeveeapp.utils.RestUtils;

/**
 * Interface of the listeners of methods on
 * the rest manager which return their result
 * asynchronously.
 */
public interface RestConsumerListener {

	/**
	 * Called on success from a RestCommand
	 * result: a generic object containing whatever
	 *        object the RestCommand was
	 *        supposed to retrieve or save.
	 */
	public void responseSuccess (Object result);

	/**
	 * Called on error from the rest manager.
	 * error: the error that occurred.
	 */
	public void responseError (RestUtils.RestError error);
}
