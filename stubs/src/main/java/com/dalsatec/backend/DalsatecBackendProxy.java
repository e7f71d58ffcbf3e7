// Stand-in for the backend manager's interface for its proxies; the backend manager is not part
// of this code.
package com.dalsatec.backend;

import org.json.JSONObject;

public interface DalsatecBackendProxy {
	JSONObject callBackend(JSONObject input);
}
