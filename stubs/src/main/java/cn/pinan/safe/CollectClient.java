package cn.pinan.safe;

import android.content.Context;
import android.os.Build;
import android.util.Base64;

import org.json.JSONObject;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the closed security-collection SDK: for each started tag with a listener it collects
 * plain device facts on a background thread and hands them on as Base64 JSON.
 */
public class CollectClient {

	private static CollectClient instance;

	private final Context context;
	private final Map<String, ICollectDataListener> listeners = new HashMap<String, ICollectDataListener>();
	private final Map<String, Boolean> started = new HashMap<String, Boolean>();
	private final Map<String, String> userNames = new HashMap<String, String>();

	private CollectClient(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized CollectClient getInstance(Context context) {
		if (instance == null) {
			instance = new CollectClient(context);
		}
		return instance;
	}

	public void init() {
	}

	public synchronized void start(String tag) {
		started.put(tag, true);
		collect(tag);
	}

	public synchronized void stop(String tag) {
		started.remove(tag);
	}

	public synchronized void setCollectDataList(ICollectDataListener listener, String tag) {
		listeners.put(tag, listener);
		collect(tag);
	}

	public synchronized void setUsrName(String name, String tag) {
		userNames.put(tag, name);
	}

	private void collect(final String tag) {
		final ICollectDataListener listener = listeners.get(tag);
		if (listener == null || !started.containsKey(tag)) {
			return;
		}
		final String user = userNames.get(tag);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject data = new JSONObject();
					data.put("brand", Build.BRAND);
					data.put("model", Build.MODEL);
					data.put("release", Build.VERSION.RELEASE);
					data.put("package", context.getPackageName());
					data.put("user", user == null ? "" : user);
					data.put("time", System.currentTimeMillis());
					listener.collectComplete(Base64.encodeToString(data.toString().getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
}
