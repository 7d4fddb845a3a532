/*
 * Fetches a history list from the server and shows it in a ListView. onCreate wires the close
 * button and calls requestHistory, which shows a progress dialog and sends an ApiRequest tagged
 * with requestTag. onCommandCompleted hides the progress and, for that tag, passes the result to
 * showHistory, which shows an alert on error or builds an adapter whose rows bindRow fills.
 */
package com.qualavik.mylittlepet.ui.petpark;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.PetUtils;
import com.qualavik.mylittlepet.ui.common.BaseActivity;

import app.command.ApiRequest;
import app.command.Command;

import util.Dialogs;
import util.JsonUtil;
import util.DateTimeUtils;
import util.StringHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class CookieHistoryActivity extends BaseActivity implements Command.CommandListener {

    /**
     * Matches a completed command back to the request sent in requestHistory.
     */
    final int requestTag = 1;

    @Override
    protected String getTrackingName() {
        return "쿠키 히스토리";
    }

    void showHistory(ApiRequest request)
    {
        if(request.getErrorCode() != 0)
        {
            Dialogs.showAlertOK(this, request.getErrorMsg());
            return;
        }

        JSONArray history = JsonUtil.getJsonArray(request.getBody(), "history");
        // Without a "history" array no adapter is set, so the list stays empty and no message is
        // shown.
        if(history == null) return;

        int length = history.length();
        // ArrayAdapter takes an array, so each element is read by index into one.
        JSONObject[] historyarray = new JSONObject[length];
        for(int i=0;i<length;i++)
            historyarray[i] = JsonUtil.getJsonObject(history, i);

        ListView view = (ListView)findViewById(R.id.list_view);
        // Resource id 0 is passed because getView inflates and binds rows itself, so the adapter's
        // own inflation is never used.
        view.setAdapter(new ArrayAdapter<JSONObject>(this, 0, historyarray)
        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled row is reused as is; a new one is inflated only when none is given.
                if(convertView == null)
                {
                    convertView = inflateView(R.layout.row_cookie_history);
                }

                JSONObject couponObj = getItem(position);
                bindRow(convertView, couponObj);
                return convertView;
            }
        });
    }

    void bindRow(View rowView, JSONObject jsonHistory)
    {
        int cookieValue = JsonUtil.getJsonInt(jsonHistory, "cookie", 0);
        TextView howToUse = rowView.findViewById(R.id.tv_row_title);
        howToUse.setText(JsonUtil.getJsonString(jsonHistory, "text"));

        // regDate is given in seconds
        long regDate = StringHelper.parseLong(JsonUtil.getJsonString(jsonHistory, "regDate")) * 1000;
        String regDateText = DateTimeUtils.getRecentTimeString(regDate);

        TextView regDateView = (TextView)rowView.findViewById(R.id.tv_row_regdate);
        regDateView.setText(regDateText);

        TextView cookieCountView = (TextView)rowView.findViewById(R.id.tv_cookie_count);
        // The sign goes after the magnitude: -5 shows "5-", 3 shows "3+", and 0 shows "0+".
        cookieCountView.setText(cookieValue < 0 ? (-cookieValue) + "-" : cookieValue + "+");
        // Negative values get one colour; zero and positive values get the other.
        cookieCountView.setTextColor(cookieValue < 0 ? 0xFFFFCC00: 0xFF43ACFD);
    }

    @Override
    public void onCommandCompleted(Command command) {
        // Hidden for any completed command, before the tag is checked.
        Dialogs.hideProgress(this);

        int tag = command.getTag();
        if(tag == requestTag)
            showHistory((ApiRequest)command);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cookie_history);

        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The history is requested again each time the activity is created.
        requestHistory();
    }

    void requestHistory()
    {
        Dialogs.showProgress(this);

        ApiRequest req = new ApiRequest(this, PetUtils.getAPIUrl("GetCookieHistory"));
        req.setOnCommandResult(this);
        req.setTag(requestTag);
        req.execute();
    }
}
