/*
 * Calls a local HTTP service with one PUT per operation and decodes the JSON reply into a response
 * class. RpcClient wraps an HttpClient bound to one host and port from a Configuration. The
 * defaults are localhost, port 8321, a 5-second connect timeout and a 90-second read timeout. The
 * outer class builds one RpcClient with those defaults, and each public method maps one path to
 * one response type.
 */
package amazon.emr.metrics;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.httpclient.methods.PutMethod;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InstanceControllerRpcClient {
	
	static final Logger logger = 
			LoggerFactory.getLogger(InstanceControllerRpcClient.class);

	static class RpcClient {
		
		static class Configuration {
			/**
			 * Both timeouts are in milliseconds and are handed to the connection manager in the
			 * RpcClient constructor.
			 */
			int connectionTimeout = 5000;
			int soTimeout = 90000;
			String hostName = "localhost";
			int port = 8321;
			public String getHostName() {
				return hostName;
			}
			public void setHostName(String value) {
				hostName = value;
			}
			public int getPort() {
				return port;
			}
			public void setPort(int value) {
				port = value;
			}
			public int getConnectionTimeout() {
				return connectionTimeout;
			}
			public void setConnectionTimeout(int value) {
				connectionTimeout = value;
			}
			public int getSoTimeout() {
				return soTimeout;
			}
			public void setSoTimeout(int value) {
				soTimeout = value;
			}
		}
		
		/**
		 * A single-connection manager owned by this client; its timeouts are set before the
		 * HttpClient is built on it.
		 */
		SimpleHttpConnectionManager connMgr = new SimpleHttpConnectionManager();
		HttpClient client;
		
		public RpcClient(Configuration config) {
			connMgr.getParams().setConnectionTimeout(config.getConnectionTimeout());
			connMgr.getParams().setSoTimeout(config.getSoTimeout());
			client = new HttpClient(connMgr);
			client.getHostConfiguration().setHost(config.getHostName(), config.getPort());
		}
		
		/**
		 * Sends a PUT with no body to the path and parses the reply with Gson into returnType. On
		 * a non-200 status, err is recorded and the body is still parsed, but the finally block
		 * then throws err, so the caller gets the status-code exception. Any other failure is
		 * rethrown as a RuntimeException carrying the path and message.
		 */
		public <T> T call(String method, Class<T> returnType) {
			PutMethod httpMethod = new PutMethod(method);
			RuntimeException err = null;
			try {
				client.executeMethod(httpMethod);
				if (httpMethod.getStatusCode() != 200) {
					err = new RuntimeException(
							"RPC " + method + " error status code=" + httpMethod.getStatusCode() + 
							" response=" + httpMethod.getResponseBodyAsString());
				}
				return RpcClient.fromGson(httpMethod.getResponseBodyAsString(), returnType);
			} catch (Exception e) {
				throw new RuntimeException("RPC " + method + " error " + e.getMessage());
			} finally {
				// Releases the connection and closes every idle one, so no connection is kept
				// between calls.
				httpMethod.releaseConnection();
				connMgr.closeIdleConnections(0);
				if (err != null) {
					throw err;
				}
			}
		}
		
		public static Configuration newDefaultConfiguration() {
			return new Configuration();
		}

		public static <T> T fromGson(String jsonString, Class<T> cl) {
	        return createJsonBuilder().fromJson(jsonString, cl);
	    }
		
		public static Gson createJsonBuilder() {
			// Builds a new Gson on every call; no instance is shared between parses.
			return new GsonBuilder().disableHtmlEscaping().create();
		}
		
	}
	
    /**
     * Gson fills fields by matching JSON member names; a missing member leaves the default, e.g.
     * id stays 0.
     */
    public static class PingResponse {
    	public int id = 0;
    	public String localStartupState;
    }

    public static class GetPolicyResponse {
    	public String bucket;
    	public String keyPrefix;
    	public String accessKey;
    	public String policy;
    	public String signature;
    }

    public static class SupportedProducts {
    	public String[] supportedProducts;
    }

	RpcClient client;
	
	/**
	 * Each instance gets its own connection manager aimed at the default host and port.
	 */
	public InstanceControllerRpcClient() {
		client = new RpcClient(RpcClient.newDefaultConfiguration());
	}

	public PingResponse ping() {
		return client.call("/ping", PingResponse.class);
	}

	public GetPolicyResponse getPolicy() {
		return client.call("/getPolicy", GetPolicyResponse.class);
	}

	public SupportedProducts getSupportedProducts() {
		return client.call("/supportedProducts", SupportedProducts.class);
	}

}
