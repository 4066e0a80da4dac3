/*
 * Volley HTTP stack that routes its connections through a fixed proxy host and port.
 */
package com.prilatec.tcb.utils;

import com.android.volley.toolbox.HurlStack;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

public class ProxiedHurlStack extends HurlStack {

	@Override
	protected HttpURLConnection createConnection(URL url) throws IOException {
		Properties systemProperties = System.getProperties();

		// These are JVM-wide system properties, so every later HttpURLConnection in the process
		// uses this proxy too.
		systemProperties.setProperty("http.proxyHost","10.10.9.34");
		systemProperties.setProperty("http.proxyPort","808");

		// Open the connection with the proxy settings above
		return (HttpURLConnection) url.openConnection();
	}
}
