/*
 * Lets the user edit their nickname and profile photo and sends both to the server. onCreate
 * restores any pending camera URI, fills the nickname from the stored profile, then lets a saved
 * SNS profile file override the nickname and supply a downloaded photo. A chosen photo goes from
 * the source dialog to the camera or gallery, then onActivityResult, then a background decode, and
 * lands in photoBitmap and thumbnailBitmap, which saveProfile uploads. The server reply comes back
 * through onCommandCompleted, which updates MyProfile and closes the screen.
 */
package com.qualavik.mylittlepet.ui.main;

import util.Dialogs;
import util.FileUtils;
import com.qualavik.appframework.util.ImageUtil;
import util.JsonUtil;
import util.StringHelper;

import app.command.ApiRequest;
import app.command.Command;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.qualavik.mylittlepet.global.Constants;
import com.qualavik.mylittlepet.global.MyProfile;
import com.qualavik.mylittlepet.manager.PetUtils;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.sns.SNSFriend;
import com.qualavik.mylittlepet.ui.common.BaseActivity;
import com.qualavik.mylittlepet.ui.home.PetService;

import java.io.File;

import org.json.JSONObject;

/**
 * 프로필 닉네임 및 사진 변경 기능을 제공하는 액티비티
 */
public class UpdateProfileActivity extends BaseActivity implements Command.CommandListener, View.OnClickListener {

    /**
     * Used as a case label in onCommandCompleted, which works because a final int field with a
     * constant initializer is a compile-time constant.
     */
    final int defaultTag = 1;

    //카메라 캡쳐용 임시 URI
    Uri captureUri;

    //선택된 프로필 이미지와 썸네일
    Bitmap photoBitmap;
    /**
     * Always set together with photoBitmap in showPhotos, and uploaded only when photoBitmap is
     * non-null.
     */
    Bitmap thumbnailBitmap;

    //SNS 프로필 정보를 저장해 두는 임시 파일 경로
    public static String getUpdateFilename(Context context) {
        // The file sits in the app's private files directory, and loadPendingProfile deletes it
        // after each read attempt.
        return context.getFilesDir() + "/lastSNSProfile.dat";
    }

    @Override
    protected String getTrackingName() {
        return "프로필 업데이트";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //OnSavedInstanceState 에서 저장해놓은 캡쳐 uri 가 있으면 읽어온다.
        if (savedInstanceState != null) {
            String s = savedInstanceState.getString("captureUri");
            if (s != null)
                captureUri = Uri.parse(s);
        }

        setContentView(R.layout.activity_update_profile);
        // Must follow setContentView, because findViewById finds nothing before the layout is set.
        initViews();

        //SNS 정보가 파일에 저장되어있으면 불러온다
        loadPendingProfile();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        //액티비티를 닫으면 펫 서비스를 다시 시작한다.
        PetService.Companion.startService(this, null);
    }

    //OnSavedInstanceState 에서 캡쳐 uri 를 보존한다.
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only set while a camera capture was started.
        if (captureUri != null)
            outState.putString("captureUri", captureUri.toString());
    }

    //화면 각 객체 초기화
    void initViews() {
        // setNickname cuts this value to 16 characters before showing it.
        setNickname(MyProfile.INSTANCE.getMpProfile().getNickname(false));
        findViewById(R.id.btn_ok).setOnClickListener(this);
        findViewById(R.id.btn_close).setOnClickListener(this);
        findViewById(R.id.btn_edit_profile_image).setOnClickListener(this);
        findViewById(R.id.iv_profile).setOnClickListener(this);
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_close:
                finish();
                break;

            case R.id.btn_ok:
                saveProfile();
                break;

            // The edit button and the profile image both open the same source dialog.
            case R.id.btn_edit_profile_image:
            case R.id.iv_profile:
                showPhotoSourceDialog();
                break;
        }
    }

    //프로필 업데이트 서버 전달
    void saveProfile() {
        // Trimming makes a name of only spaces count as empty.
        String nickname = ((EditText) findViewById(R.id.edit_nickname)).getText().toString().trim();
        if (nickname.length() == 0)
            Dialogs.showAlertOK(this, "닉네임을 입력해 주세요.");
        else {
            // This progress dialog is hidden in onProfileSaved.
            Dialogs.showProgress(this);
            ApiRequest command = new ApiRequest(this, PetUtils.getAPIUrl("SetProfile"));
            command.setTag(defaultTag);
            // The nickname travels with the command, so onProfileSaved applies exactly what was
            // sent even if the field is edited later.
            command.setData(nickname);
            command.setOnCommandResult(this);
            command.addPostBodyVariable("nickname", nickname);
            // With no new photo, only the nickname is posted and the current profile image stays
            // on the server side.
            if (photoBitmap != null) {
                command.addJPGBitmapVariable("image", photoBitmap);
                command.addJPGBitmapVariable("thumb", thumbnailBitmap);
            }
            command.execute();
        }
    }

    @Override
    public void onCommandCompleted(Command cmd) {
        switch(cmd.getTag()) {
            case defaultTag:
                onProfileSaved((ApiRequest) cmd);
                break;
        }
    }

    //변경된 프로필 정보 적용 완료
    void onProfileSaved(ApiRequest command) {
        // The progress dialog is hidden first, whatever the outcome.
        Dialogs.hideProgress(this);
        if (command.getErrorCode() != 0)
            Dialogs.showAlertOK(this, command.getErrorMsg());
        else if (command.getErrorCode() != 0)
            Dialogs.showAlertOK(this, command.getErrorMsg());
        else {
            String nickname = (String)command.getData();
            JSONObject body = command.getBody();
            // With no response body, picURL is null and the stored profile image URL is left
            // unchanged.
            String picURL = body != null ? JsonUtil.getJsonString(body, "profileImage") : null;

            MyProfile.INSTANCE.getMpProfile().changeNickname(nickname);
            if (picURL != null)
                MyProfile.INSTANCE.getMpProfile().setProfileImage(picURL);
            // The screen closes only after the user dismisses the confirmation.
            Dialogs.showAlertOK(this, "설정되었습니다.", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
        }
    }

    //프로필 닉네임을 설정하는 함수
    void setNickname(String name) {
        //닉네임은 최대 16자까지만 사용한다.
        if (name.length() > 16)
            name = name.substring(0, 16);

        // For example, a 20-character name keeps its first 16 characters and the cursor is placed
        // at position 16, after the last one.
        EditText editNickname = (EditText)findViewById(R.id.edit_nickname);
        editNickname.setText(name);
        editNickname.setSelection(name.length());
    }

    //새로운 프로필 사진을 촬영하거나 선택하는 액티비티 실행
    void launchPhotoPicker(boolean bCapture) {
        // Clearing the URI keeps a gallery pick from reusing an older camera URI, so
        // loadPickedImage reads the gallery result from the intent instead.
        captureUri = null;
        if (bCapture) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            String imgName = Constants.INSTANCE.getNewPhotoFilename(true, ".jpg");
            File file = new File(imgName);
            // The camera app writes the full photo to this file, and the same URI is read back in
            // loadPickedImage.
            captureUri = Uri.fromFile(file);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
            intent.putExtra("return-data", true);
            // Both branches use request code 3, which onActivityResult matches.
            startActivityForResult(intent, 3);
        }
        else {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intent, 3);
        }
    }

    /** 촬영 또는 선택한 사진을 읽어온다. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 3: { //촬영 or 갤러리 선택 후 복귀
                // A cancelled pick leaves the current photo and fields unchanged.
                if (resultCode == RESULT_OK) {
                    loadPickedImage(data);
                }
            }
            break;

            default:
                // Results for any other request code are passed on to the base class.
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /* 촬영 혹은 선택된 이미지를 읽어와 썸네일을 만든다. */
    void loadPickedImage (Intent data) {
        // After a camera capture captureUri is already set, while after a gallery pick it is null
        // and the chosen image's URI comes from the result intent.
        if (captureUri == null)
            captureUri = data.getData();

        Dialogs.showProgress(this);

        new AsyncTask<Void, Void, Void>() {
            Bitmap bitmap, thumb;
            @Override
            protected Void doInBackground(Void... params) {
                // Decoding runs off the main thread with 1024 by 1024 arguments, and the results
                // are kept in the task's own fields until onPostExecute.
                bitmap = ImageUtil.INSTANCE.decodeBitmapFromUri(getApplicationContext(), captureUri, 1024, 1024, false, false);
                if (bitmap != null) {
                    // A thumbnail is made at size 160 only when decoding worked, so thumb stays
                    // null after a failed decode.
                    thumb = ImageUtil.INSTANCE.createThumbnail(bitmap, 160);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                Dialogs.hideProgress(UpdateProfileActivity.this);
                // If either bitmap is missing, the earlier photo is kept and a low-memory alert is
                // shown.
                if (bitmap != null && thumb != null) {
                    showPhotos(bitmap, thumb);
                }
                else {
                    Dialogs.showAlertOK(UpdateProfileActivity.this, getString(R.string.photo_alert_low_memory));
                }
            }
        }.execute();
    }

    /* 읽어온 사진과 썸네일을 저장하고 화면에 표시한다. */
    void showPhotos(Bitmap bitmap, Bitmap thumb) {
        // These fields are what saveProfile uploads as image and thumb.
        photoBitmap = bitmap;
        thumbnailBitmap = thumb;
        ((ImageView)findViewById(R.id.iv_profile)).setImageBitmap(photoBitmap);
    }

    /* 프로필 이미지를 새로 변경하기 위해 촬영 혹은 사진 선택 다이얼로그 표시 */
    void showPhotoSourceDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.photo_button_select_photo));
        builder.setItems(R.array.method_take_photo, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Item index 1 launches the camera and any other index opens the gallery, so this
                // depends on the item order in method_take_photo.
                launchPhotoPicker(which == 1);
            }
        });
        builder.show();
    }

    //temp파일에 저장해 놓은 SNS 정보를 읽어오는 함수.
    void loadPendingProfile() {
        //temp 파일이름을 가져와서, bundle을 읽어들이고, 이후 temp 파일을 삭제한다.
        String filename = getUpdateFilename(this);
        // The rest of the method only runs if a bundle was read from the file.
        Bundle bundle = FileUtils.readBundleFromFile(getClassLoader(), filename);
        if (bundle != null) {
            SNSFriend sns = new SNSFriend(bundle, "SAM_Me");
            // The nickname and photo are applied only when the SNS profile has a non-empty object
            // id.
            if (StringHelper.isEmpty(sns.getObjId()) == false) {
                setNickname(sns.getName());

                String picUrl = sns.getProfileUrl();
                if (StringHelper.isEmpty(picUrl) == false)
                    downloadProfileImage(picUrl);
            }
        }
        // The file is deleted whether or not it held a usable profile, so a pending profile is
        // applied at most once.
        FileUtils.deleteFile(filename);
    }

    //SNS 프로필로부터 이미지를 다운로드한다.
    void downloadProfileImage(String url) {
        Dialogs.showProgress(this);

        new AsyncTask<String, Void, Void>() {
            Bitmap bitmap, thumb;
            @Override
            protected Void doInBackground(String... params) {
                String filename =Constants.INSTANCE.getNewPhotoFilename(true, ".jpg");
                // The image is downloaded off the main thread and stored under a new photo file
                // name.
                bitmap = ImageUtil.INSTANCE.downloadImageFromUrl(params[0], filename, false);
                if (bitmap != null) {
                    // The thumbnail is made at size 160, the same as for a picked photo.
                    thumb = ImageUtil.INSTANCE.createThumbnail(bitmap, 160);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                Dialogs.hideProgress(UpdateProfileActivity.this);
                showPhotos(bitmap, thumb);
            }
        }.execute(url);
    }
}
