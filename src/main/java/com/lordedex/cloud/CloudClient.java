/*
 * Sends Message objects to a remote endpoint through an API client built with the Google API
 * client library, converting each Message to the client's entity type and back. buildApi assembles
 * a fresh client for every request, so a credential passed to setInitializer applies to all later
 * calls. Each request first gets an exponential back-off policy and then, when an account is
 * selected, the credential's own setup.
 */
package com.lordedex.cloud;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.ExponentialBackOffPolicy;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.json.gson.GsonFactory;

import java.io.IOException;

public class CloudClient {
	static {
		// Runs once, when the class loads, and turns off HTTP keep-alive for the whole process
		// before any client is built.
		System.setProperty("http.keepAlive", "false");
	}

	private GoogleAccountCredential initializer;

	private com.google.b.a.a.a.a_2 buildApi() {
		// The caller's initializer is used only when it is set and has an account selected.
		final GoogleAccountCredential init = (initializer != null
				&& initializer.getSelectedAccountName() != null) ? initializer : null;

		// Back-off is set before the credential initializes the request, so both apply to every
		// request.
		HttpRequestInitializer requestInit = new HttpRequestInitializer() {
			@Override
	        public void initialize(HttpRequest httpRequest) {
	          httpRequest.setBackOffPolicy(new ExponentialBackOffPolicy());
	          // Pass down original initializer, if any
	          if (init != null) {
	        	  init.initialize(httpRequest);
	          }
			}
	    };
	    return new com.google.b.a.a.a.a_2.a_3(AndroidHttp.newCompatibleTransport(),
	        new GsonFactory(), requestInit)
	        .g("https://api-backend.example/_ah/api/")
	        .i("SampleApp").a();
	}

	public Message insertEntity(String kind, Message message) throws IOException {
		return Message.fromEntity(buildApi().i().c(kind,
				message.toEntity()).e());
	}

	public void setInitializer(GoogleAccountCredential initializer) {
		this.initializer = initializer;
	}

	public Message fetchEntity(String kind, Message message) throws IOException {
		com.google.b.a.a.a.a.a_2 pEntity =
				buildApi().i().a(kind, message.toEntity()).e();

		// A null result maps to null here, whereas insertEntity hands its result straight to
		// Message.fromEntity.
		return pEntity != null ? Message.fromEntity(pEntity) : null;
	}

	public Message updateEntity(String kind, Message message) throws IOException {
		com.google.b.a.a.a.a.a_2 pEntity =
				buildApi().i().b(kind, message.toEntity()).e();

		return pEntity != null ? Message.fromEntity(pEntity) : null;
	}
}
