package com.lordedex.cloud;

import android.app.Application;
import android.content.Context;
import android.os.Handler;

import com.lordedex.service.ServiceHelper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class MessageClient extends CloudClient {
	protected final Application application;
	protected final Map<String, Object> attributes = new HashMap<String, Object>();

	/**
	 * Creates a new {@link MessageClient} bound to the application of the
	 * given context.
	 * 
	 * @param context
	 */
	public MessageClient(Context context) {

		// Holds the application context, not the given one. It stays null when context is null,
		// and the tasks then send a null app id.
		this.application = (Application) (context != null ? context.getApplicationContext() : null);

	}

	/**
	 * Posts a {@link Message} to the cloud asynchronously. The callback is
	 * posted to the calling thread once the task is complete.
	 */
	public void insertAsync(final Message message, ResponseCallback<Message> callback) {
		new CloudTask<Message, Message>(message, callback) {

			@Override
			protected Message doInBackground(Message input) throws IOException {
				// The app id is passed in the kind position of the request.
				String appId = (application != null) ? ServiceHelper.getAppId(application) : null;

				return insertEntity(appId, input);
			}
		}.start();
	}

	public void fetchAsync(final Message message, ResponseCallback<Message> callback) {
		new CloudTask<Message, Message>(message, callback) {

			@Override
			protected Message doInBackground(Message input) throws IOException {
				String appId = (application != null) ? ServiceHelper.getAppId(application) : null;

				return fetchEntity(appId, input);
			}
		}.start();
	}

	public void updateAsync(final Message message, ResponseCallback<Message> callback) {
		new CloudTask<Message, Message>(message, callback) {

			@Override
			protected Message doInBackground(Message input) throws IOException {
				String appId = (application != null) ? ServiceHelper.getAppId(application) : null;

				return updateEntity(appId, input);
			}
		}.start();
	}

	/**
	 * Runs one request on a new thread. Each async call starts its own thread.
	 */
	abstract class CloudTask<Param, Result> extends Thread {

		final ResponseCallback<Result> callback;
		final Param input;
		final Handler handler;

		CloudTask(Param input, ResponseCallback<Result> callback) {
			this.callback = callback;
			this.input = input;
			// Created on the calling thread, so results are delivered to that thread's Looper. An
			// Android Handler built on a thread without a Looper throws.
			handler = new Handler();
		}

		/**
		 * Executed on the background thread, this method performs the query to
		 * the cloud. An exception thrown during this method's execution is
		 * passed to the callback if it has been provided.
		 */
		protected abstract Result doInBackground(Param input) throws IOException;

		/**
		 * Runs on a background thread.
		 */
		@Override
		public void run() {
			IOException error = null;
			Result result = null;
			try {
				result = doInBackground(input);
			} catch (IOException e) {
				error = e;
			} catch (RuntimeException e) {
				error = new IOException(e);
			}
			// With no callback the result and any error are dropped.
			if (callback != null) {
				final IOException errorLocal = error;
				final Result resultLocal = result;
				// The result and error are copied into finals so the posted Runnable can capture
				// them.
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (errorLocal == null) {
							callback.onSuccess(resultLocal);
						} else {
							callback.onError(errorLocal);
						}
					}
				});

			}
		}
	}
}
