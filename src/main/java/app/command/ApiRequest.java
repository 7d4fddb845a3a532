/*
 * Builds and runs one HTTP request whose reply is a JSON object with errorCode, errorMsg, optional
 * body and version fields, then reports the outcome to the listener set on it. Constructors fill a
 * multipart form with fields sent on every call, callers add fields, files, images or a JSON body,
 * and execute() moves to the main looper, runs the blocking call in a ThreadCommand and arms a 20
 * s timeout. Static state shared by all requests holds a reused app-update reply, per-URL
 * maintenance replies and test switches. After a success, a newer server data version triggers a
 * nested GetRawData request before the listener is called.
 */
package app.command;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.qualavik.mylittlepet.data.MString;
import com.qualavik.mylittlepet.data.Problem;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.AppState;
import com.qualavik.mylittlepet.manager.MyProfile;
import com.qualavik.mylittlepet.manager.PetUtils;
import com.qualavik.mylittlepet.manager.ProblemStore;
import com.qualavik.mylittlepet.manager.RawDataCache;

import com.qualavik.appframework.base.AppInstance;

import util.FileUtils;
import util.Logger;
import util.StringHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiRequest extends BaseCommand {
	/**
	 * One maintenance reply for a URL, stamped with the time it was received so startRequest can
	 * reuse it for 10 seconds.
	 */
	static class CachedResponse {
		public CachedResponse(long timestamp, JSONObject response) {
			this.timestamp = timestamp;
			this.response = response;
		}

		long timestamp;
		JSONObject response;
	}

	/**
	 * Local codes for transport and parse failures, kept apart from the codes the server puts in
	 * errorCode (97 and 98 are handled below).
	 */
	public static final int ERR_JSON_SERVER_NO_RESPNSE = 3001;
	// Json parsing error 관련
	public static final int ERR_JSON_INVALID_FORMAT = 3002;

	/**
	 * Set by the first Fire so the listener runs only once, even when the timeout and the network
	 * thread both finish.
	 */
	boolean isFired;
	/**
	 * True when the reply's data version is newer than the cached raw data; read by
	 * requestRawDataIfNeeded.
	 */
	boolean needsRawDataUpdate;

	/**
	 * Requests between startRequest and Fire or cancel.
	 */
	static ArrayList<ApiRequest> activeRequests = new ArrayList<>();
	static OkHttpClient defaultClient;
	static boolean testMaintenanceMode;
	static boolean testUpdateMode;
	/**
	 * Keyed by request URL; filled when a reply has errorCode 98 and cleared for that URL by any
	 * other reply.
	 */
	static HashMap<String, CachedResponse> maintenanceCache = new HashMap<>();
	/**
	 * Last reply with errorCode 97; while set, every request returns it without touching the
	 * network.
	 */
	static JSONObject appUpdateResponse;

	DelayedCommand maintenanceTimeout;
	DelayedCommand mainThreadWait;

	ApiRequest rawDataRequest;
	boolean isRawDataRequest;

	Context context;
	@SuppressWarnings("unused")
	String url;
	@SuppressWarnings("unused")
	JSONObject body;
	@SuppressWarnings("unused")
	int dataVersion;
	Problem problem;
	String errorMsg;
	OkHttpClient client;
	Request.Builder requestBuilder;
	MultipartBody.Builder formBuilder;
	JSONObject postJsonBody;
	Call call;
	@SuppressWarnings("CanBeFinal")
	int requestMessageId;
	JSONObject testResult;
	ThreadCommand threadCommand;

	public static OkHttpClient getClient(long timeout) {
		return getSecureHttpClient(timeout);
	}

	/**
	 * A timeout of 0 shares one lazily built client with a 5 s connect timeout; any other value
	 * builds a new client with that connect timeout. The read timeout is 15 s in both cases.
	 */
	public static OkHttpClient getSecureHttpClient(long timeout) {
		if (timeout == 0) {
			if (defaultClient == null) {
				OkHttpClient.Builder builder = new OkHttpClient.Builder();
				builder.connectTimeout(5000, TimeUnit.MILLISECONDS).readTimeout(15000, TimeUnit.MILLISECONDS);
				defaultClient = builder.build();
			}
			return defaultClient;
		}

		OkHttpClient.Builder builder = new OkHttpClient.Builder();
		builder.connectTimeout(timeout, TimeUnit.MILLISECONDS).readTimeout(15000, TimeUnit.MILLISECONDS);

		return builder.build();
	}

	///////////////////////////////////////////////////////////////////////////
	//
	//	    MARK    :   Create Request
	//

	public ApiRequest(Context context, String url) {
		initWithUrl(context, url);
		// -- 클라이언트 설정
		this.client = getClient(0);
	}

	public ApiRequest(Context context, String url, long timeout) {
		initWithUrl(context, url);
		// -- 클라이언트 설정
		this.client = getClient(timeout);
	}

	public ApiRequest(Context context, String url, JSONObject body) {
		initRequest(context, url, body);
		// -- 클라이언트 설정
		this.client = getClient(0);
	}

	void initWithUrl(Context context, String url) {
		initRequest(context, url, null);
	}

	/**
	 * Every request gets a fresh message id, used to match its delayed test reply on the shared
	 * handler.
	 */
	void initRequest(Context context, String url, JSONObject requestData) {
		requestMessageId = BaseCommand.nextId();
		this.context = context;
		this.url = url;

		if (Logger.canLog) {
			Logger.writeLog(Logger.TAG_COMM, "JSON Request : " + url);
		}

		// -- 리퀘스트 생성
		requestBuilder = new Request.Builder();
		requestBuilder.url(url);

		Locale deviceLoc = Locale.getDefault();

		if (Logger.canLog) {
			Logger.writeLog(Logger.TAG_COMM, "JSON Request : " + url);
		}

		// -- 모든 url에 추가되는 파라미터
		addPostBodyVariable("os", "A"); //os
		addPostBodyVariable("market", "GS"); //market
		addPostBodyVariable("nation", MString.CREATOR.getCountryCode().toUpperCase()); // country code
		addPostBodyVariable("langType", deviceLoc.getLanguage());
		addPostBodyVariable("deviceId", AppInstance.INSTANCE.getUdId());
		addPostBodyVariable("ticket", getTicket(AppInstance.INSTANCE.getUdId()));
		addPostBodyVariable("version", AppState.getInstance().getVersion());
		addPostBodyVariable("timeOffset", getTimeOffset());

		// memberUid is sent only once the profile has a non-empty value.
		String memberUid = MyProfile.getInstance().getMemberUid();
		if (!StringHelper.isEmpty(memberUid)) {
			addPostBodyVariable("memberUid", memberUid);
		}
	}

	/**
	 * Created on first use, so every field added afterwards, including the common ones, goes into
	 * the same form.
	 */
	void ensureFormBuilder() {
		if (formBuilder == null) {
			formBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
		}
	}

	///////////////////////////////////////////////////////////////////////////
	//
	//	    MARK    :   Add Post Variable
	//

	@SuppressWarnings("unused")
	public void addBitmapVariable(String name, Bitmap bitmap) {
		addBitmapVariable(name, bitmap, true);
	}

	@SuppressWarnings("unused")
	public void addBitmapVariable(String name, Bitmap bitmap, boolean isJPGFormat) {
		addBitmapVariable(name, bitmap, 85, isJPGFormat);
	}

	@SuppressWarnings("unused")
	public void addJPGBitmapVariable(String name, Bitmap bitmap) {
		addBitmapVariable(name, bitmap, 85);
	}

	@SuppressWarnings("unused")
	public void addJPGBitmapVariable(String name, Bitmap bitmap, int quality) {
		addBitmapVariable(name, bitmap, quality);
	}

	@SuppressWarnings("unused")
	public void addBitmapVariable(String name, Bitmap bitmap, int quality) {
		addBitmapVariable(name, bitmap, quality, true);
	}

	/**
	 * The image is compressed in memory and sent as one form part named image.jpg or image.png;
	 * quality is passed to compress even for PNG.
	 */
	public void addBitmapVariable(String name, Bitmap bitmap, int quality, boolean isJPGFormat) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		if (isJPGFormat) {
			// -- JPG로 포맷 변환
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bos);
		} else {
			// -- PNG로 포맷 변환
			bitmap.compress(Bitmap.CompressFormat.PNG, quality, bos);
		}

		byte b[] = bos.toByteArray();

		if (Logger.canLog) {
			Logger.writeLog(Logger.TAG_COMM, name + "=Image Width : " + bitmap.getWidth() + ", Height : " + bitmap.getHeight() + ", Quality : " + quality + ", Size : " + StringHelper.getCommaNumber(b.length));
		}

		ensureFormBuilder();

		// -- 폼 데이터 추가
		formBuilder.addFormDataPart(name, isJPGFormat ? "image.jpg" : "image.png", RequestBody.create(MediaType.parse(isJPGFormat ? "image/jpeg" : "image/png"), b));
	}

	/**
	 * A null filename is ignored. The MIME type comes from the lower-cased extension, for example
	 * photo.JPEG gives image/jpeg and data.bin gives application/octet-stream; the part's filename
	 * is the URL-encoded path, or the raw path if encoding fails.
	 */
	public void addPostBodyFileVariable(String name, String filename) {
		if (filename == null) {
			return;
		}

		if (Logger.canLog) {
			Logger.writeLog(Logger.TAG_COMM, name + "=" + filename + ", Size : " + FileUtils.getFileSize(filename));
		}

		ensureFormBuilder();

		String encodeFname = filename;
		String lowFname = filename.toLowerCase();

		try {
			encodeFname = URLEncoder.encode(filename, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		if (lowFname.endsWith(".png")) {
			formBuilder.addFormDataPart(name, encodeFname, RequestBody.create(MediaType.parse("image/png"), new File(filename)));
		}
		else if (lowFname.endsWith(".jpg") || lowFname.endsWith(".jpeg")) {
			formBuilder.addFormDataPart(name, encodeFname, RequestBody.create(MediaType.parse("image/jpeg"), new File(filename)));
		}
		else {
			formBuilder.addFormDataPart(name, encodeFname, RequestBody.create(MediaType.parse("application/octet-stream"), new File(filename)));
		}
	}

	public void addPostBodyVariable(String name, String value) {
		ensureFormBuilder();
		// A null value is sent as an empty string; the log still shows null.
		formBuilder.addFormDataPart(name, value != null ? value : "");

		if (Logger.canLog) {
			Logger.writeLog(Logger.TAG_COMM, name + "=" + value);
		}
	}

	/**
	 * When set, this JSON replaces the whole form as the POST body, so the common fields added at
	 * construction are not sent.
	 */
	public void addPostJSONBody(JSONObject json) {
		postJsonBody = json;

		if (Logger.canLog) {
			Logger.writeLog(Logger.TAG_COMM, json.toString());
		}
	}

	///////////////////////////////////////////////////////////////////////////
	//
	//	    MARK    :   Internal Routine
	//

	public static String getTicket(String openUDID)
	{
		// Example: "abcdef" has length 6, so i runs 0 to 2; i=0 copies bytes[5] into bytes[0] and
		// i=2 copies bytes[3] into bytes[2], giving "fbddef", whose SHA-1 is returned as 40
		// lowercase hex digits. A null id gives "", and a missing algorithm leaves the result "".
		String result = "" ;
		if (openUDID == null) return "" ;
		// -- 앞쪽 절반의 짝수 위치 바이트를 대칭 위치의 바이트로 바꾼 뒤 SHA-1 해시
		byte[] bytes = openUDID.getBytes() ;
		int length = bytes.length ;
		for (int i = 0; i < length / 2; i++)
			if (i % 2 == 0)
				bytes[i] = bytes[length - i - 1] ;

		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1") ;
			byte[] hash = md.digest(bytes);
			for (int i = 0; i < hash.length; i++)
				result += String.format("%02x", hash[i]);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace() ;
		}

		return result ;
	}

	public static String getTimeOffset() {
		TimeZone timezone = TimeZone.getDefault();
		// Whole hours from UTC, truncated by integer division: +9:00 gives "9", +5:30 gives "5".
		return "" + (timezone.getOffset(System.currentTimeMillis()) / (1000 * 60 * 60));
	}

	public static boolean isMaintenanceAPI(String apiUrl) {
		return maintenanceCache.containsKey(apiUrl);
	}

	public static boolean isNeedAppUpdate() {
		return appUpdateResponse != null;
	}

	/**
	 * A nested GetRawData request copies its error into this request only when it fails, then
	 * fires this one; without a pending update this request fires at once.
	 */
	void requestRawDataIfNeeded() {
		if (needsRawDataUpdate && !isRawDataRequest) {
			rawDataRequest = new ApiRequest(AppState.getInstance().getContext(), PetUtils.getAPIUrl("GetRawData"));
			rawDataRequest.addPostBodyVariable("type", "pet,item,heart,heartReward,achievementReward,theme,mission");
			rawDataRequest.isRawDataRequest = true;
			rawDataRequest.setOnCommandResult(new CommandListener() {
				@Override
				public void onCommandCompleted(Command command) {
					if (command.getErrorCode() != 0) {
						errorCode = command.getErrorCode();
						errorMsg = rawDataRequest.errorMsg;
					}
					Fire();
				}
			});

			rawDataRequest.execute();
		} else {
			Fire();
		}
	}

	///////////////////////////////////////////////////////////////////////////
	//
	//	    MARK    :   Execute
	//

	@Override
	public void cancel() {
		// Stops every pending piece (timeout, worker, main-thread wait, nested request, HTTP call)
		// without calling the listener.
		cancelTimeout();

		if (threadCommand != null) {
			threadCommand.cancel();
			threadCommand = null;
		}

		if (mainThreadWait != null) {
			mainThreadWait.cancel();
			mainThreadWait = null;
		}

		if (rawDataRequest != null) {
			rawDataRequest.cancel();
			rawDataRequest = null;
		}

		activeRequests.remove(this);

		Call call2 = call;
		if (call2 == null) {
			return;
		}
		call2.cancel();
		call = null;
	}

	/**
	 * After notifying the listener, any recorded problem is written to the ProblemStore.
	 */
	@Override
	public void Fire() {
		if (isFired)
			return;
		isFired = true;

		super.Fire();
		activeRequests.remove(this);

		if (problem != null) {
			ProblemStore.getInstance().writeProblem(problem);
		}
	}

	@Override
	public void execute() {
		startRequest();
	}

	/**
	 * On success, a normal request may first fetch raw data; the GetRawData request itself stores
	 * its body in the RawDataCache under the parsed data version. Errors go straight to Fire.
	 */
	void finishRequest() {
		if (errorCode == 0) {
			if (isRawDataRequest == false) {
				requestRawDataIfNeeded();
				return;
			}
			RawDataCache.getInstance().updateRawData(AppState.getInstance().getContext(), body, dataVersion);
		}

		Fire();
	}

	/**
	 * Off the main looper the start is retried through a 1 ms DelayedCommand on the shared
	 * handler, and the check repeats each time it runs.
	 */
	void startRequest() {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			mainThreadWait = new DelayedCommand(1);
			mainThreadWait.setOnCommandResult(new CommandListener() {
				@Override
				public void onCommandCompleted(Command command) {
					mainThreadWait = null;
					startRequest();
				}
			});
			mainThreadWait.execute();
			return;
		}

		// A cached app-update reply wins over a maintenance reply; either one is loaded as the
		// test result and skips the network.
		activeRequests.add(this);

		// -- Update가 필요한 상태면 업데이트 응답 재사용
		if (isNeedAppUpdate()) {
			if (Logger.canLog) {
				Logger.writeLog(Logger.TAG_COMM, "Update Response Reused!!");
			}
			setTestResultData(appUpdateResponse);
		}
		// -- 점검 상태면 응답 재사용
		else {
			CachedResponse cache = maintenanceCache.get(url);
			// Example: a 98 reply cached at t is reused for a request at t+9 s but not at t+10 s.
			if (cache != null && System.currentTimeMillis() - cache.timestamp < 10 * 1000) {
				if (Logger.canLog) {
					Logger.writeLog(Logger.TAG_COMM, "Maintenance Response Reused!!");
				}

				setTestResultData(cache.response);
			}
		}

		// -- 테스트용 API 결과 처리
		if (testResult != null) {
			// Canned replies are delivered 10 ms later through handleCommandMessage, with no
			// worker thread and no timeout.
			sendMessage(obtainMessage(requestMessageId, 0, 0), 10);
			return;
		}

		threadCommand = new ThreadCommand() {

			@Override
			public void handleCommand() {
				if (isCancelled()) {
					return;
				}
				// Runs on the worker thread, so the body is chosen and the Request built only at
				// execution time, after all fields were added.
				if (postJsonBody != null) {
					requestBuilder.post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), postJsonBody.toString()));
				} else if (formBuilder != null) {
					requestBuilder.post(formBuilder.build());
				} else {
					requestBuilder.get();
				}

				// -- 리퀘스트
				call = client.newCall(requestBuilder.build());

				// -- 응답 받음
				JSONObject json;
				String jsonString;
				try {
					// Transport failures set code 3001 and stop; the completion listener still
					// runs and finishRequest then fires with that error.
					Response response = call.execute();
					jsonString = response.body().string();
					if (Logger.canLog) {
						Logger.writeLog(Logger.TAG_COMM, "Response : " + jsonString);
					}
				} catch (IOException e) {
					e.printStackTrace();
					setError(ERR_JSON_SERVER_NO_RESPNSE);

					if (Logger.canLog) {
						Logger.writeLog(Logger.TAG_COMM, "Request Failed : " + e);
					}

					return;
				}

				// A cancel during the blocking call skips parsing.
				if (isCancelled()) {
					return;
				}

				// -- Json 파싱
				try {
					json = new JSONObject(jsonString);
					parseResponse(json, true);
				} catch (JSONException e) {
					e.printStackTrace();
					setError(ERR_JSON_INVALID_FORMAT);

					if (Logger.canLog) {
						Logger.writeLog(Logger.TAG_COMM, "Request Failed : " + e);
					}

					return;
				}
			}
		};

		// Whichever of this listener and the timeout comes first delivers the result; isFired
		// keeps the later one from firing the listener again.
		threadCommand.setOnCommandResult(new CommandListener() {
			@Override
			public void onCommandCompleted(Command command) {
				cancelTimeout();
				finishRequest();
			}
		});

		threadCommand.execute();

		startTimeout();
	}

	/**
	 * Called with true for network replies, where the test switches can overwrite errorCode and
	 * the shared update and maintenance caches are refreshed, and with false for canned replies,
	 * which leave those caches untouched.
	 */
	void parseResponse(JSONObject json, boolean isTest) throws JSONException {
		if (Logger.canLog) {
			Logger.writeLog(Logger.TAG_COMM, json.toString());
		}

		if (isTest) {
			// -- 점검 테스트
			if (testMaintenanceMode) {
				json.put("errorCode", 98);
				json.put("errorMsg", "테스트 점검 중");
			}
			// -- 업데이트 테스트
			else if (testUpdateMode) {
				json.put("errorCode", 97);
				json.put("errorMsg", "테스트 업데이트");
			}
		}

		// A reply without errorCode or errorMsg throws, which the caller reports as an invalid
		// format.
		errorCode = json.getInt("errorCode");
		errorMsg = json.getString("errorMsg");

		if (isTest) {
			appUpdateResponse = errorCode == 97 ? json : null;

			if (errorCode == 98) {
				maintenanceCache.put(url, new CachedResponse(System.currentTimeMillis(), json));
			} else {
				maintenanceCache.remove(url);
			}
		}

		// -- 바디
		try {
			if (json.has("body")) {
				body = json.getJSONObject("body");
			}
			// Takes the second dot-separated part of the version string, for example "1.23.0"
			// gives 23; a missing version is swallowed, leaving the earlier values in place.
			dataVersion = Integer.parseInt(json.getString("version").split("\\.")[1]);
			needsRawDataUpdate = RawDataCache.getInstance().getDataVersion() < dataVersion;
		} catch (JSONException e) {
		}
	}

	/**
	 * Maps local codes to user messages; any unknown code gets the no-connection message.
	 */
	void setError(int err) {
		switch (err) {
		case ERR_JSON_SERVER_NO_RESPNSE:
			errorMsg = context.getString(R.string.json_err_server_error);
			break;

		case ERR_JSON_INVALID_FORMAT:
			errorMsg = context.getString(R.string.json_err_invalid_format);
			break;

		default:
			errorMsg = context.getString(R.string.json_err_no_connection);
			break;
		}

		errorCode = err;
	}

	// -- for timeout
	void startTimeout() {
		cancelTimeout();
		// Overall limit of 20 s for the whole request; on expiry it reports 3001 and finishes.
		maintenanceTimeout = new DelayedCommand(20000);
		maintenanceTimeout.setOnCommandResult(new CommandListener() {
			@Override
			public void onCommandCompleted(Command command) {
				maintenanceTimeout = null;
				setError(ERR_JSON_SERVER_NO_RESPNSE);

				finishRequest();
			}
		});

		maintenanceTimeout.execute();
	}

	void cancelTimeout() {
		if (maintenanceTimeout != null) {
			maintenanceTimeout.cancel();
			maintenanceTimeout = null;
		}
	}

	///////////////////////////////////////////////////////////////////////////
	//
	//	    MARK    :   Data
	//

	public JSONObject getBody() {
		return body;
	}

	public int getDataVersion() {
		return dataVersion;
	}

	/**
	 * Non-zero codes are appended, for example "Server error(3001)".
	 */
	public String getErrorMsg() {
		if (errorCode == 0)
			return errorMsg ;
		else
			return errorMsg + "(" + errorCode + ")";
	}

	public String getUrl() {
		return url;
	}

	///////////////////////////////////////////////////////////////////////////
	//
	//	    MARK    :   For Testing
	//

	@SuppressWarnings("unused")
	public void setTestResult(String assetName) {
		// Reads the asset in 4096-byte chunks; unparsable JSON leaves the test result null, so the
		// request goes to the network.
		InputStream is = null;
		try {
			is = context.getResources().getAssets().open(assetName);

			StringBuffer buffer = new StringBuffer();
			final int LINE_SIZE = 4096;
			byte[] b = new byte[LINE_SIZE];
			int readed;
			while ((readed = is.read(b)) != -1) {
				buffer.append(new String(b, 0, readed));
			}

			JSONObject json = null;
			try {
				json = new JSONObject(buffer.toString());
			} catch (JSONException e) {
			}

			setTestResultData(json);

		} catch (IOException e) {
			e.printStackTrace();
		}

		FileUtils.safeCloseInputStream(is);
	}

	@SuppressWarnings("WeakerAccess")
	public void setTestResultData(JSONObject json) {
		testResult = json;
	}

	/**
	 * Affects every later network reply in the process, since the flag is static.
	 */
	public static void setTestMainTenance(boolean isTest) {
		testMaintenanceMode = isTest;
		Toast toast = Toast.makeText(AppState.getInstance().getContext(), isTest ? "유지보수 On" : "유지보수 Off", Toast.LENGTH_SHORT);
		toast.show();
	}

	@SuppressWarnings("unused")
	public static void setTestUpdate(boolean isTest) {
		testUpdateMode = isTest;
		Toast toast = Toast.makeText(AppState.getInstance().getContext(), isTest ? "업데이트 On" : "업데이트 Off", Toast.LENGTH_SHORT);
		toast.show();
	}

	///////////////////////////////////////////////////////////////////////////
	//
	//	    MARK    :   BaseCommand Overriding
	//

	// -- 테스트 응답 처리
	@Override
	public void handleCommandMessage(Message message) {
		// The shared handler delivers messages for any command here; only this request's own id is
		// handled.
		if (message.what != requestMessageId) return;

		// -- Json 파싱
		try {
			// Parse failures are reported as 3002 with the localized message; either way the
			// request continues through the raw-data check.
			parseResponse(testResult, false);
		} catch (JSONException e) {
			e.printStackTrace();
			errorCode = ERR_JSON_INVALID_FORMAT;
			errorMsg = context.getResources().getString(R.string.json_err_invalid_format);
		}

		requestRawDataIfNeeded();
	}
}
