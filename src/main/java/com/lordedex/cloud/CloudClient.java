package com.lordedex.cloud;

import com.google.a.a.c.f;
import com.google.a.a.c.p;
import com.google.a.a.c.r;

import java.io.IOException;

public class CloudClient {
	static {
		// Disables HTTP keep-alive for the whole process before any connection is opened.
		System.setProperty("http.keepAlive", "false");
	}

	private com.google.a.a.b.a.a.b.a.a_2 initializer;

	/**
	 * A new client is built on every call, so a change to the initializer takes effect on the next
	 * request.
	 */
	private com.google.b.a.a.a.a_2 buildApi() {
		// The caller's initializer is used only when both it and its a() result are non-null.
		final com.google.a.a.b.a.a.b.a.a_2 init = (initializer != null
				&& initializer.a() != null) ? initializer : null;

		r requestInit = new r() {
			@Override
	        public void a(p httpRequest) {
	          httpRequest.a(new f());
	          // Pass down original initializer, if any
	          if (init != null) {
	        	  init.a(httpRequest);
	          }
			}
	    };
	    return new com.google.b.a.a.a.a_2.a_3(com.google.a.a.a.a.a.a_2.a(),
	        new com.google.a.a.d.a.a_2(), requestInit)
	        .g("https://api-backend.example/_ah/api/")
	        .i("SampleApp").a();
	}

	public Message2 insertEntity(String kind, Message2 message) throws IOException {
		return Message2.fromEntity(buildApi().i().c(kind,
				message.toEntity()).e());
	}

	public void setInitializer(com.google.a.a.b.a.a.b.a.a_2 initializer) {
		this.initializer = initializer;
	}

	public Message2 fetchEntity(String kind, Message2 message) throws IOException {
		com.google.b.a.a.a.a.a_2 pEntity =
				buildApi().i().a(kind, message.toEntity()).e();

		// Null when the call returns no entity.
		return pEntity != null ? Message2.fromEntity(pEntity) : null;
	}

	public Message2 updateEntity(String kind, Message2 message) throws IOException {
		com.google.b.a.a.a.a.a_2 pEntity =
				buildApi().i().b(kind, message.toEntity()).e();

		return pEntity != null ? Message2.fromEntity(pEntity) : null;
	}
}
