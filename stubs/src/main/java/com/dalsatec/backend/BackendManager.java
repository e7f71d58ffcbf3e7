// Stand-in for the backend manager's start, which is not part of this code: it reads a request
// JSON from the file named on its command line, loads the proxy named by the request's
// "className", calls it and prints the answer.
package com.dalsatec.backend;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;

public class BackendManager {

	public static void main(String[] args) throws Exception {
		JSONObject request = new JSONObject(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
		DalsatecBackendProxy proxy = (DalsatecBackendProxy) Class.forName(request.getString("className")).getDeclaredConstructor().newInstance();
		System.out.println(proxy.callBackend(request));
	}
}
