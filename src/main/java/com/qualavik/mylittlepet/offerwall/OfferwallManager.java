/*
 * Keeps one process-wide registry of offerwall adapters keyed by their getName value, filled by
 * init, and forwards each host lifecycle call to every registered adapter. Lookups by name feed
 * the tab list. needEmbed and handleOnActivityResult ask each adapter in turn and stop at the
 * first one that says yes. Until init runs the registry is empty, so getAdapter returns null and
 * the handlers do nothing.
 */
package com.qualavik.mylittlepet.offerwall;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

//
// OfferwallManager - 오퍼월 매니저
//
// 모든 오퍼월 어댑터를 가지고 있으면서 애플리케이션 라이프 사이클 관련 이벤트를
// 각 오퍼월 어댑터에 전달하는 역할
//
public class OfferwallManager
{
    static OfferwallManager instance;

    /**
     * Each class needs an accessible no-argument constructor for newInstance; its position here
     * does not set tab order, which comes from the cached free-offerwall list.
     */
    Class[] adapterClasses = new Class[] {
            TapjoyOfferwall.class,
            SupersonicOfferwall.class,
            FyberOfferwallAdapter.class,
            PersonalyOfferwall.class,
            TapResearchOfferwall.class,
    };

    /**
     * This is a HashMap, so the order in which adapters receive calls is unspecified.
     */
    HashMap<String, OfferwallAdapter> adapters = new HashMap<>();

    public static OfferwallManager getInstance()
    {
        if(instance == null)
            instance = new OfferwallManager();

        return instance;
    }

    OfferwallManager()
    {
    }

    public void init(Context applicationContext)
    {
        for(Class cls : adapterClasses) {
            try {
                // A class that fails to construct or initialize is printed and skipped, and the
                // rest stay registered; an adapter whose name is already present replaces the
                // earlier one.
                OfferwallAdapter oa = (OfferwallAdapter) cls.newInstance();
                oa.initApplication(applicationContext);
                adapters.put(oa.getName(), oa);
            }
            catch(Throwable t) {
                t.printStackTrace();
            }
        }
    }

    public OfferwallAdapter getAdapter(String name)
    {
        return adapters.get(name);
    }

    public void handleOnCreate(Activity activity)
    {
        for(OfferwallAdapter adapter : adapters.values())
            adapter.onCreate(activity);
    }

    public void handleOnDestroy()
    {
        for(OfferwallAdapter adapter : adapters.values())
            adapter.onDestroy();
    }

    public void handleOnStart()
    {
        for(OfferwallAdapter adapter : adapters.values())
            adapter.onStart();
    }

    public void handleOnStop()
    {
        for(OfferwallAdapter adapter : adapters.values())
            adapter.onStop();
    }

    public void handleOnPause() {
        for(OfferwallAdapter adapter : adapters.values())
            adapter.onPause();
    }

    public void handleOnResume() {
        for(OfferwallAdapter adapter : adapters.values())
            adapter.onResume();
    }

    public boolean handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        // Stops at the first adapter that returns true; if several would claim a result, which one
        // wins depends on map order.
        for(OfferwallAdapter adapter : adapters.values()) {
            if(adapter.onActivityResult(requestCode, resultCode, data))
                return true;
        }
        return false;
    }

    public boolean needEmbed(String info)
    {
        for(OfferwallAdapter adapter : adapters.values()) {
            if(adapter.needEmbed(info))
                return true;
        }
        return false;
    }
}
