// Stand-in for Firebase Performance Monitoring's HTTP wrapper
// (com.google.firebase.perf.network.FirebasePerfHttpClient): it measures nothing and hands each
// request on to the HttpClient.
package com.google.firebase.perf.network;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;

public class FirebasePerfHttpClient {

	public static HttpResponse execute(HttpClient client, HttpUriRequest request) throws IOException {
		return client.execute(request);
	}

	public static HttpResponse execute(HttpClient client, HttpUriRequest request, HttpContext context)
			throws IOException {
		return client.execute(request, context);
	}

	public static HttpResponse execute(HttpClient client, HttpHost target, HttpRequest request,
			HttpContext context) throws IOException {
		return client.execute(target, request, context);
	}
}
