/*
 * Performs one HTTP request per instance as a command. execute calls startRequest, which defers
 * itself through a DelayedCommand whenever it is not on the main looper. On the main looper it
 * registers the instance in a static list and hands the network work to a ThreadCommand. That
 * worker's thread builds the request from url, headers and body settings, reads the whole body
 * into response and passes it to onResponse. When the worker reports completion, finish fires this
 * command and drops it from the list, while cancel tears down the call, the worker and any pending
 * retry.
 */
package app.command;

import android.os.Looper;
import android.util.Pair;

import com.qualavik.appframework.network.HttpCommand;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.AppState;

import util.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class SimpleHttp extends BaseCommand {
    /**
     * Holds every request from its main-thread start until its Fire or cancel, so in-flight
     * instances stay referenced by this static list.
     */
    static ArrayList<SimpleHttp> activeRequests = new ArrayList<SimpleHttp>();
    ThreadCommand worker;
    protected String url;
    Call call;
    String response;
    String errorMsg;
    OkHttpClient client;
    DelayedCommand mainThreadCommand;
    ArrayList<Pair<String, String>> headers;
    HashMap<String, String> postParams;
    String postContent;
    String postMediaType;
    /**
     * Set by the first Fire so later calls return early and completion is reported at most once.
     */
    boolean fired;

    public SimpleHttp(String theUrl) {
        url = theUrl;
    }

    @Override
    public void Fire() {
        if (fired)
            return;
        fired = true;
        super.Fire();
        activeRequests.remove(this);
    }

    public void addHeader(String name, String value) {
        if (headers == null)
            headers = new ArrayList<Pair<String, String>>();
        headers.add(new Pair<String, String>(name, value));
    }

    @Override
    public void cancel() {
        // The call is cancelled before the worker is joined: OkHttp then makes the blocking
        // execute throw, so the join below doesn't wait for the full response.
        if (call != null) {
            call.cancel();
            call = null;
        }
        if (worker != null) {
            worker.cancel();
            worker = null;
        }
        if (mainThreadCommand != null) {
            mainThreadCommand.cancel();
            mainThreadCommand = null;
        }
        activeRequests.remove(this);
    }

    void finish() {
        Fire();
    }

    @Override
    public void execute() {
        startRequest();
    }

    void startRequest() {
        Looper myLooper = Looper.myLooper();
        Looper mainLooper = Looper.getMainLooper();
        // Off the main looper nothing is registered or started yet; the delayed command's
        // completion calls startRequest again, which repeats this check.
        if (myLooper != mainLooper) {
            // Retry from the main thread
            mainThreadCommand = new DelayedCommand(1L);
            mainThreadCommand.setOnCommandResult(new Command.CommandListener() {
                @Override
                public void onCommandCompleted(Command command) {
                    mainThreadCommand = null;
                    startRequest();
                }
            });
            mainThreadCommand.execute();
            return;
        }

        activeRequests.add(this);
        client = HttpCommand.Companion.getHttpClient(0L);
        worker = new ThreadCommand() {
            @Override
            public void handleCommand() {
                if (isCancelled())
                    return;

                if (Logger.canLog) {
                    Logger.writeLog(Logger.TAG_COMM, "SimpleHttp : " + url);
                }

                Request.Builder builder = new Request.Builder().url(url);
                if (headers != null)
                    for (Pair<String, String> ent : headers)
                        builder.addHeader(ent.first, ent.second);

                // A raw string body takes priority over form parameters; with neither set the
                // request is a GET.
                if (postContent != null) {
                    builder.post(RequestBody.create(MediaType.parse(postMediaType), postContent));
                } else if (postParams != null) {
                    // With an empty map no part is added and no body is set, so the request falls
                    // back to the builder's default GET.
                    MultipartBody.Builder builderForm = new MultipartBody.Builder().setType(MultipartBody.FORM);
                    for (String key : postParams.keySet()) {
                        String value = postParams.get(key);
                        if (Logger.canLog) {
                            Logger.writeLog(Logger.TAG_COMM, key + " : " + value);
                        }
                        builderForm.addFormDataPart(key, value);
                    }
                    // A multipart body needs at least one part
                    if (!postParams.isEmpty())
                        builder.post(builderForm.build());
                } else
                    builder.get();

                Call newCall = client.newCall(builder.build());
                // Stored so cancel on another thread can abort the blocking execute below.
                call = newCall;
                try {
                    // On failure, from either execute or reading the body, response keeps its
                    // prior value (null for a fresh instance) and errorMsg is set instead.
                    response = newCall.execute().body().string();
                } catch (IOException e) {
                    e.printStackTrace();
                    setErrorCode(3001);
                    if (Logger.canLog) {
                        Logger.writeLog(Logger.TAG_COMM, "Request Failed : " + e);
                    }
                    return;
                }

                // After a cancel, onResponse is skipped even if a body arrived.
                if (isCancelled())
                    return;

                // Any throwable from a subclass parser is recorded as code 3002; either way
                // handleCommand returns normally and completion still follows.
                try {
                    onResponse(response);
                } catch (Throwable e) {
                    e.printStackTrace();
                    setErrorCode(3002);
                    if (Logger.canLog) {
                        Logger.writeLog(Logger.TAG_COMM, "Request Failed : " + e);
                    }
                }
            }
        };
        // Runs when the worker reports completion, also after an error code was set, so finish
        // fires for failures too and callers must check getErrorMsg.
        worker.setOnCommandResult(new Command.CommandListener() {
            @Override
            public void onCommandCompleted(Command command) {
                worker = null;
                finish();
            }
        });
        worker.execute();
    }

    // Subclasses handle the response body here
    protected void onResponse(String response) throws Exception {

    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public String getResult() {
        return response;
    }

    /**
     * Code 3001 maps to the server-error string and any other code, including 3002, to the
     * no-connection string; the code itself goes into the inherited errorCode field.
     */
    void setErrorCode(int errCode) {
        errorMsg = null;
        switch (errCode) {
            case 3001:
                errorMsg = AppState.getInstance().getContext().getString(R.string.json_err_server_error);
                break;
            default:
                errorMsg = AppState.getInstance().getContext().getString(R.string.json_err_no_connection);
                break;
        }
        errorCode = errCode;
    }

    /**
     * Keeps the caller's map itself, so changes made before the worker thread reads it still reach
     * the request.
     */
    public void setPostParams(HashMap<String, String> postParams) {
        this.postParams = postParams;
    }

    /**
     * Takes priority over any form parameters; mediaType is parsed with MediaType.parse when the
     * request is built.
     */
    public void setPostString(String content, String mediaType) {
        postContent = content;
        postMediaType = mediaType;
    }

}
