/*
 * Runs one form-encoded HTTP POST on its own thread. The constructor only stores the request and
 * its two callbacks, and start() does the work off the caller's thread. A successful reply is seen
 * only by the response handler. Any exception, including one thrown inside that handler, becomes a
 * single message on mHandler instead.
 */
package u153.uth.uth210;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

// Posts the params form-encoded to url on its own thread and hands the reply to mResHandler.
// A request that fails sends mHandler "reV" = "httpF".
public class ServerRequest extends Thread {
	String url;
	HashMap<Object, Object> param;
	ResponseHandler<String> mResHandler;
	Handler mHandler;

	public ServerRequest(String url, HashMap<Object, Object> param, ResponseHandler<String> mResHandler, Handler mHandler) {
		this.url = url;
		this.param = param;
		this.mResHandler = mResHandler;
		this.mHandler = mHandler;
	}

	@Override
	public void run() {
		// A new client is made for each run, and the finally block shuts its connection manager
		// down whether execute returned or threw.
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			List<NameValuePair> nameValue = new ArrayList<NameValuePair>();
			// A null map, key or value throws here, inside the try, so it also ends as the "httpF"
			// message and no request is sent.
			for (Map.Entry<Object, Object> e : param.entrySet()) {
				nameValue.add(new BasicNameValuePair(e.getKey().toString(), e.getValue().toString()));
			}
			HttpPost post = new HttpPost(url);
			post.setEntity(new UrlEncodedFormEntity(nameValue, "UTF-8"));
			client.execute(post, mResHandler);
		} catch (Exception e) {
			Message message = mHandler.obtainMessage();
			Bundle bundle = new Bundle();
			bundle.putString("reV", "httpF");
			message.setData(bundle);
			mHandler.sendMessage(message);
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
}
