/*
 * Serves as the base for per-section caches that persist their state as an Android Bundle in an
 * app-private file. On load, the saved file is read, or the login bundle is used when no file is
 * found, and the subclass's restoreState rebuilds its fields. On a server update, the subclass's
 * applyJson merges the JSON before the section is saved again. A serial number travels with the
 * data under "txno" in both the file and the JSON.
 */
package com.qualavik.mylittlepet.data.cache;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONObject;

import util.FileUtils;
import util.JsonUtil;

public abstract class FileBackedCache {
    protected int serial;

    protected abstract void restoreState(Bundle bundle) throws Throwable;
    protected abstract void applyJson(JSONObject data, boolean bLogin);
    protected abstract void saveState(Bundle bundle);
    public abstract String getSectionKey();

    protected String getFilePath(Context context) {
        // For example, the section key "items" gives <filesDir>/MP_items.dat, so each subclass
        // needs a distinct key to get its own file.
        return context.getFilesDir() + "/MP_" + getSectionKey() + ".dat";
    }

    public void clear(Context context) {
        FileUtils.deleteFileWthBackup(getFilePath(context));
    }

    public int getSerial() {
        return serial;
    }

    public void loadFromFile(Context context, Bundle fromLogin) {
        String filePath = getFilePath(context);
        // 파일에서 일단 읽고
        Bundle bundle = FileUtils.readBundleFromFile(getClass().getClassLoader(), filePath);
        // The saved file takes precedence; the login bundle is used only when no file could be
        // read.
        if(bundle == null) {
            bundle = fromLogin;
        }
        serial = 0;

        try {
            serial = bundle.getInt("txno");
            restoreState(bundle);
        }
        catch(Throwable ex) {
            ex.printStackTrace();
            // 여기서 에러가 나면 기본 초기 데이터 상태로 복구를 시도한다
            if(bundle != null) {
                try { restoreState(null); } catch(Throwable y) { y.printStackTrace(); }
            }
        }
    }

    public boolean saveToFile(Context context) {
        return saveToFile(context, false);
    }

    public void update(Context context, JSONObject data, boolean bLogin) {
        // The server's txno replaces the local serial before the data is applied; a missing txno
        // gives 0.
        serial = JsonUtil.getJsonInt( data, "txno", 0);
        applyJson(data, bLogin);
        saveToFile(context);
    }

    public boolean saveToFile(Context context, boolean bIncTxno) {
        // The serial is incremented before the bundle is built, so the file stores the new value.
        if(bIncTxno)
            ++serial;

        try {
            String filePath = getFilePath(context);
            Bundle bundle = new Bundle();
            bundle.putInt("txno", serial);
            saveState(bundle);
            FileUtils.saveBundleToFile(bundle, filePath);
            return true;
        }
        catch(Throwable ex) {
            ex.printStackTrace();
            return false;
        }
    }

}
