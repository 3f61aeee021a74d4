/*
 * Sends a JSON object as the UTF-8 body of a PUT or POST and returns the raw HttpResponse; both
 * entry points share executeRequest.
 */
package com.elvifen;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONObject;

public class JsonClient {
	
	public static HttpResponse doPut(String url, JSONObject json) throws ClientProtocolException, IOException {
		HttpPut httpPut = new HttpPut(url);
		return executeRequest(httpPut, json);
	}

	public static HttpResponse doPost(String url, JSONObject json) throws ClientProtocolException, IOException {
		HttpPost httpPost = new HttpPost(url);
		return executeRequest(httpPost, json);
	}

	/**
	 * Each call builds a new DefaultHttpClient with a 30-second connection timeout; that is the
	 * only timeout set here. The response entity is left for the caller to read.
	 */
	private static HttpResponse executeRequest(HttpEntityEnclosingRequestBase req, JSONObject json) throws ClientProtocolException, IOException {
		req.addHeader("Accept", "application/json");
		req.addHeader("Content-Type", "application/json");

		StringEntity entity = new StringEntity(json.toString(), "UTF-8");
		entity.setContentType("application/json");

		req.setEntity(entity);

		HttpClient httpClient = new DefaultHttpClient();

		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 30000);

		return httpClient.execute(req);
		
	}

}
