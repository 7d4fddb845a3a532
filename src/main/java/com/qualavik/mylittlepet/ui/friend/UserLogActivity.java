/*
 * Shows the guestbook of a profile: the user's own when no friendUid extra is passed, otherwise
 * the named friend's. Comment pages are fetched with GetCommentList, using the server's prevUid as
 * a cursor. Each page is filtered against the server block list and the local block list, then
 * placed above the rows already shown. New comments are posted with SetComment and removed with
 * DeleteComment. All three requests report back through onCommandCompleted, which routes each
 * result by its tag. pendingRequest stops two list loads from overlapping, and selectedComment
 * carries the row from the delete dialog through to the delete result.
 */
package com.qualavik.mylittlepet.ui.friend;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.qualavik.mylittlepet.animation.ViewAnimationHelper;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.BadWordFilter;
import com.qualavik.mylittlepet.manager.MyProfile;
import com.qualavik.mylittlepet.manager.ApiConfig;
import com.qualavik.mylittlepet.ui.common.BaseActivity;
import com.facebook.drawee.view.SimpleDraweeView;

import app.command.ApiRequest;
import app.command.Command;
import util.DateTimeUtils;
import util.Dialogs;
import util.JsonUtil;
import util.StringHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserLogActivity extends BaseActivity implements Command.CommandListener, View.OnClickListener, View.OnLongClickListener {
    /**
     * Null means the user's own guestbook. That single check also decides the title, the request
     * target, new-row marking, read-date updates and who may delete.
     */
    String friendUid;
    String friendName;
    ListView listView;
    /**
     * Paging cursor returned by the server. A null value makes the next list result count as a
     * reload.
     */
    String prevUid;
    /**
     * True only when the last page reported hasMore as "Y". getView uses it to decide whether to
     * fetch an older page.
     */
    boolean hasMore;
    ArrayAdapter<JSONObject> adapter;
    /**
     * Block list as one string from the server, taken only from reload responses and tested with
     * contains().
     */
    String blockList;
    /**
     * Non-null while a GetCommentList request is in flight; handleCommentList clears it.
     */
    ApiRequest pendingRequest;
    /**
     * Last-read time in milliseconds, captured at reload before the profile's value is replaced,
     * so rows newer than it can be marked new.
     */
    long lastReadLogDate;
    /**
     * Makes only the first list result after a reload write the read time back to the profile.
     */
    boolean resetReadDatePending;
    /**
     * Comment chosen for deletion, shared by showDeleteConfirm, deleteComment and
     * handleDeleteResult.
     */
    JSONObject selectedComment;

    @Override
    protected String getTrackingName() {
        return "방명록";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_log);

        friendUid = getIntent().getStringExtra("friendUid");
        friendName = getIntent().getStringExtra("friendName");

        initViews();
    }

    @Override
    public void onCommandCompleted(Command command) {
        // Results arriving after the activity is destroyed are ignored, so no dialog or view is
        // touched.
        if ( destroyed )
            return;
        // The progress dialog is hidden for every result, including errors, before the tag is
        // checked.
        Dialogs.hideProgress(this);
        // The tags are set where each request is built: 1 delete, 2 post, 3 list page.
        switch ( command.getTag() ) {
            case 1:
                handleDeleteResult((ApiRequest)command);
                break;
            case 2:
                handleSetCommentResult((ApiRequest)command);
                break;
            case 3:
                handleCommentList((ApiRequest)command);
                break;
        }
    }

    void initViews() {
        findViewById(R.id.btn_close).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        findViewById(R.id.btn_write_comment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A non-null banned message blocks posting and is shown to the user instead.
                String msg = MyProfile.getProfile().getBannedMessage();
                if ( msg != null ) {
                    Dialogs.showAlertOK(UserLogActivity.this, msg);
                } else {
                    submitComment();
                }
            }
        });

        listView = (ListView)findViewById(R.id.list_view);
        listView.setEmptyView(findViewById(R.id.layer_empty_view));
        loadComments(true);

        TextView tvTitle = (TextView)findViewById(R.id.tv_title);
        if ( friendUid == null ) {
            tvTitle.setText(Html.fromHtml(getString(R.string.comment_ui_my_comments)));
        } else {
            tvTitle.setText(Html.fromHtml( String.format(getString(R.string.comment_ui_friend_comments), friendName)));
        }

    }

    /**
     * Returns at once while another list request is pending, so a reload asked for during a page
     * load is dropped.
     */
    void loadComments(boolean isReload) {
        if ( pendingRequest != null )
            return;

        // The progress dialog appears only before the first page; later page loads run without it.
        if ( adapter == null ) {
            Dialogs.showProgress(this);
        }

        if ( isReload ) {
            prevUid = null;
            resetReadDatePending = true;
            // Snapshot taken before handleCommentList overwrites the profile's read date, so the
            // new-marking compares against the previous visit.
            lastReadLogDate = MyProfile.getUserActionData().getLastReadLogDate();
        }

        pendingRequest = new ApiRequest(this, ApiConfig.getAPIUrl("GetCommentList"));
        // The user's own member uid stands in when no friend is given.
        pendingRequest.addPostBodyVariable("targetUid", friendUid == null ? MyProfile.getInstance().getMemberUid() : friendUid);
        if ( prevUid != null )
            pendingRequest.addPostBodyVariable("prevUid", prevUid);

        pendingRequest.setTag(3);
        pendingRequest.setOnCommandResult(this);
        pendingRequest.execute();
    }

    void submitComment() {
        // Posting is ignored until the first page has created the adapter, which
        // handleSetCommentResult needs in order to append the new row.
        if ( adapter == null )
            return;

        EditText etComment = (EditText)findViewById(R.id.et_comment);
        String comment = etComment.getText().toString().trim();
        // Whitespace-only input is dropped silently after trim.
        if ( comment.length() == 0 )
            return;

        // The filter returns a message only when it finds a banned word; that message is shown and
        // nothing is sent.
        String filterResult = BadWordFilter.getInstance().checkBadWords(comment);
        if ( filterResult != null ) {
            Dialogs.showAlertOK(this, filterResult);
            return;
        }

        Dialogs.showProgress(this);
        ApiRequest req = new ApiRequest(this, ApiConfig.getAPIUrl("SetComment"));
        req.setOnCommandResult(this);
        String tmpFriendUid = friendUid;
        if ( tmpFriendUid == null )
            tmpFriendUid = MyProfile.getInstance().getMemberUid();
        req.addPostBodyVariable("targetUid", tmpFriendUid);
        req.addPostBodyVariable("comment", comment);
        req.setTag(2);
        req.execute();
    }

    void handleCommentList(ApiRequest req) {
        // Cleared before the error check, so a failed load does not block later loads.
        pendingRequest = null;

        if ( req.getErrorCode() != 0 ) {
            Dialogs.showAlertOK(this, req.getErrorMsg());
            return;
        }

        JSONObject body = req.getBody();
        hasMore = "Y".equals(JsonUtil.getJsonString(body, "hasMore"));
        // Must be read before prevUid is overwritten on the next line, because a null cursor marks
        // this result as a reload.
        boolean isReload = (prevUid == null);
        prevUid = JsonUtil.getJsonString(body, "prevUid", null);

        // 차단유저
        if ( isReload ) {
            // The block list is refreshed only on reload; page loads keep the list from the first
            // page.
            blockList = JsonUtil.getJsonString(body, "blockList", "");
        }

        // 방명록 데이터 배열
        JSONArray commentList = JsonUtil.getJsonArray(body, "commentList");
        // A missing array becomes empty, so the reload still clears the list and the read-date
        // logic still runs.
        if ( commentList == null )
            commentList = new JSONArray();

        // 새 방명록 표시 및 읽은 시간 갱신
        if ( friendUid == null ) {
            // For the user's own guestbook, regDate is in seconds and is scaled to milliseconds.
            // For example, regDate 1,700,000,100 becomes 1,700,000,100,000 ms, and with
            // lastReadLogDate 1,700,000,000,000 the row gets isNew. A zero last-read date marks
            // nothing.
            int count = commentList.length();
            long reg_date = 0;
            for (int ii = 0; ii < count; ii++) {
                JSONObject comment = JsonUtil.getJsonObject(commentList, ii);

                long tmp_regDate = JsonUtil.getJsonLong(comment, "regDate", 0) * 1000;
                if ( tmp_regDate > reg_date )
                    reg_date = tmp_regDate;

                if ( lastReadLogDate != 0 && tmp_regDate > lastReadLogDate ) {
                    try {
                        comment.put("isNew", 1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // The newest regDate on this page becomes the stored read time, or 0 if the page is
            // empty.
            if ( resetReadDatePending ) {
                resetReadDatePending = false;
                MyProfile.getUserActionData().resetReadLogDate(reg_date);
            }
        }

        // Captured before rows are inserted, so a page load can shift the selection by the number
        // of rows added above it.
        int oldPosition = listView.getLastVisiblePosition();

        if ( adapter == null ) {
            // Resource 0 is passed because getView inflates its own layouts.
            adapter = new ArrayAdapter<JSONObject>(this, 0) {
                @Override
                public int getViewTypeCount() {
                    // Two view types keep recycled rows matched to their layout: 0 for the user's
                    // own comments and 1 for everyone else's.
                    return 2;
                }

                @Override
                public int getItemViewType(int pos) {
                    JSONObject item = adapter.getItem(pos);
                    String regUid = JsonUtil.getJsonString(item, "regUid");
                    boolean isMyLog = MyProfile.getInstance().getMemberUid().equals(regUid);
                    if ( isMyLog )
                        return 0;
                    else
                        return 1;
                }

                @Override
                public View getView(int pos, View view, ViewGroup parent) {
                    JSONObject item = adapter.getItem(pos);

                    String regUid = JsonUtil.getJsonString(item, "regUid");
                    boolean isMyLog = MyProfile.getInstance().getMemberUid().equals(regUid);

                    // A recycled view is reused as is; getItemViewType ensures it came from the
                    // same layout.
                    if ( view == null ) {
                        if ( isMyLog )
                            view = inflateView(R.layout.row_log_item_mine);
                        else
                            view = inflateView(R.layout.row_log_item_friend);
                    }

                    SimpleDraweeView imageView = (SimpleDraweeView)view.findViewById(R.id.image_user_profile);
                    // Each optional view is null-checked, so a layout without it is simply
                    // skipped.
                    if ( imageView != null ) {
                        String imgPath = JsonUtil.getJsonString(item, "profileImage");
                        imageView.setImageURI( StringHelper.isEmpty(imgPath) ? null : Uri.parse(imgPath));
                    }
                    TextView tvName = (TextView)view.findViewById(R.id.tv_user_name);
                    if ( tvName != null )
                        tvName.setText(JsonUtil.getJsonString(item, "nickname"));

                    // 배지 보여주기
                    //   masterGrade 값을 보여준다
                    if ( !isMyLog ) {
                        // The grade badge is set only on other users' rows.
                        int masterGrade = JsonUtil.getJsonInt(item, "masterGrade", 0);
                        ImageView iv_masterGrade = (ImageView) view.findViewById(R.id.iv_master_grade);
                        ViewAnimationHelper.setMasterGrade(iv_masterGrade, masterGrade);
                    }

                    View newDot = view.findViewById(R.id.view_new_dot);
                    if ( newDot != null ) {
                        int isNew = JsonUtil.getJsonInt(item, "isNew", 0);
                        // isNew is set only by handleCommentList, so rows added by posting never
                        // show the dot.
                        newDot.setVisibility(isNew == 1 ? View.VISIBLE : View.GONE);
                    }

                    TextView tvLogContent = (TextView)view.findViewById(R.id.tv_log_content);
                    tvLogContent.setText(JsonUtil.getJsonString(item, "comment"));
                    // Long-press deletion is wired only where onLongClick would accept it: the
                    // user's own comments, or any comment on the user's own guestbook.
                    if ( isMyLog || friendUid == null ) {
                        tvLogContent.setTag(item);
                        tvLogContent.setOnLongClickListener(UserLogActivity.this);
                    }

                    TextView tvRegDate = (TextView)view.findViewById(R.id.tv_row_regdate);
                    String regDate = JsonUtil.getJsonString(item, "regDate");
                    // regDate is in seconds and is converted to milliseconds for the relative-time
                    // text.
                    String dateString = DateTimeUtils.getRecentTimeString(StringHelper.parseLong(regDate) * 1000);
                    tvRegDate.setText(dateString);

                    // 프로필 패널 열기
                    View layerProfile = view.findViewById(R.id.layer_profile_panel);
                    if ( layerProfile != null ) {
                        // The row's JSON object rides on the tag, so onClick can read regUid.
                        layerProfile.setOnClickListener(UserLogActivity.this);
                        layerProfile.setTag(item);
                    }

                    // Older pages sit at the top, so rendering any of the first five rows while
                    // more pages exist fetches the next one. The pendingRequest check prevents
                    // repeat requests while scrolling.
                    if ( hasMore && pos < 5 && pendingRequest == null) {
                        loadComments(false);
                    }

                    return view;
                }
            };
            listView.setAdapter(adapter);
        }

        // A reload replaces the whole list, so old rows are removed before the new page is
        // inserted.
        if ( isReload )
            adapter.clear();

        int count = commentList.length();
        int inserted = 0;

        for ( int ii=0; ii< count; ii++ ) {
            JSONObject comment = JsonUtil.getJsonObject(commentList, ii);
            String regUid = JsonUtil.getJsonString(comment, "regUid");
            // A commenter is skipped when their uid appears anywhere in the server block list
            // string. The user's own comments are never hidden by either block check.
            if ( blockList != null && blockList.contains(regUid) && !regUid.equals(MyProfile.getInstance().getMemberUid()) ) {
                continue;
            }

            if ( MyProfile.getBlockUser().isBlockedUser(regUid) && !regUid.equals(MyProfile.getInstance().getMemberUid()) ) {
                continue;
            }

            // Inserting each row at index 0 reverses the array order and places the page above the
            // existing rows. For example, [A, B, C] becomes C, B, A followed by the older rows.
            adapter.insert(comment, 0);
            inserted++;
        }

        // For example, with oldPosition 3 and 20 rows inserted, the selection moves to 23, which
        // is the row that was at 3.
        adapter.notifyDataSetChanged();
        // After a reload the list jumps to the bottom. After a page load it moves down by the rows
        // inserted to keep the rows that were visible before.
        if ( isReload )
            listView.setSelection(inserted -1);
        else
            listView.setSelection(oldPosition + inserted);
    }

    @Override
    public void onClick(View v) {
        // The tag is the comment JSON set on the profile panel in getView.
        JSONObject item = (JSONObject)v.getTag();
        Intent intent = new Intent(this, UserProfileActivity.class);
        String uid = JsonUtil.getJsonString(item, "regUid");
        if ( uid == null )
            return;

        // For the user's own comment no friendUid extra is added, the same convention this screen
        // uses for its own data.
        if ( !uid.equals(MyProfile.getInstance().getMemberUid()) ) {
             intent.putExtra("friendUid", uid);
        }

        startActivity(intent);
    }

    @Override
    public boolean onLongClick(View v) {
        JSONObject item = (JSONObject)v.getTag();
        String regUid = JsonUtil.getJsonString(item, "regUid");

        // 방명록 삭제
        //    - 내 프로필이 아니라면, 내가 쓴 글에만 Long Click하면 삭제 확인 후 삭제
        //    - 내 프로필이라면, 모든 글에 Long Click하면 삭제 확인 후 삭제
        if ( MyProfile.getInstance().getMemberUid().equals(regUid) || friendUid == null ) {
            showDeleteConfirm(item);
            return true;
        }

        return false;
    }

    void showDeleteConfirm(JSONObject item) {
        // Kept in a field because the dialog callback and the later result handler both need the
        // same object.
        selectedComment = item;
        Dialogs.showAlertConfirm(this, true, getString(R.string.comment_alert_confirm_delete),
                getString(R.string.common_button_delete), getString(R.string.common_button_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Runs only for the delete button; the cancel listener is null.
                        deleteComment();
                    }
                }, null);
    }

    void deleteComment() {
        Dialogs.showProgress(this);

        ApiRequest req = new ApiRequest(this, ApiConfig.getAPIUrl("DeleteComment"));
        req.setOnCommandResult(this);
        // Only the comment's commentUid is sent to the server.
        req.addPostBodyVariable("commentUid", JsonUtil.getJsonString(selectedComment, "commentUid"));
        req.setTag(1);
        req.execute();
    }

    void handleDeleteResult(ApiRequest req) {
        if ( req.getErrorCode() != 0 ) {
            Dialogs.showAlertOK(this, req.getErrorMsg());
            return;
        }

        // 로그를 삭제하고, 갱신한다.
        adapter.remove(selectedComment);
        // The row is removed by identity, using the same JSONObject that the adapter holds.
        adapter.notifyDataSetChanged();
    }

    void handleSetCommentResult(ApiRequest req) {
        // Guards against a result arriving before any page has created the adapter.
        if ( adapter == null )
            return;

        if ( req.getErrorCode() != 0 ) {
            // On failure the typed text is kept, and the list is reloaded once the alert is
            // dismissed.
            Dialogs.showAlertOK(this, req.getErrorMsg(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // 오류가 발생하면 로그를 다시 읽어온다.
                    loadComments(true);
                }
            });
            return;
        }

        EditText etComment = (EditText)findViewById(R.id.et_comment);
        // The input is cleared only after the server has accepted the comment.
        etComment.setText("");

        // 입력한 내용 갱신하기
        JSONObject body = req.getBody();
        // The response body is appended as a new bottom row, and count is its index, which is then
        // selected.
        int count = adapter.getCount();
        adapter.insert(body, count);
        adapter.notifyDataSetChanged();
        listView.setSelection(count);

        // The read time on the user's own guestbook moves to this post's time, scaled from seconds
        // to milliseconds, so the user's own comment is not marked new on the next reload.
        long reg_date = StringHelper.parseLong(JsonUtil.getJsonString(body, "regDate")) * 1000;
        if ( friendUid == null )
            MyProfile.getUserActionData().resetReadLogDate(reg_date);
    }
}
