package com.lordedex.cloud;

import java.io.IOException;

/**
 *
 * Callback for asynchronous cloud requests. {@code #onError(IOException)} is
 * triggered in all failure cases, {@code onSuccess} otherwise.
 * 
 * @param <T>
 *            The type of the response value - that is, the value returned by
 *            the callback in the case of a success.
 */
public abstract class ResponseCallback<T>  {

	/**
	 * Triggered if the request fails.
	 * 
	 * @param error An IOException explaining the error.
	 */
	public void onError(IOException error) {
	}

    /**
     * Can receive null when fetch or update returns no entity. The empty default onError means
     * errors are ignored unless it is overridden.
     */
    public abstract void onSuccess(T value);
}
