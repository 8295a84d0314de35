/*
 * Connects a Unity game to the NGA ad SDK for rewarded-style video ads and interstitial ("insert")
 * ads. The constructor reads the app id and debug flag from the CIS config into static fields, and
 * onActivityCreated stores the activity and starts SDK init. These must run before any load call,
 * because every load builds its properties from s_mainActivity and s_appid. Init*Ad stores a
 * position id and requests an ad. The SDK answers through the two listeners, which hold the ready
 * controller that Is*Cached and Show* consult, and forward show, click, close and complete events
 * to the Unity object "NGAdManager".
 */
package com.gallaria.ngad;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import cn.sirius.nga.NGASDK;
import cn.sirius.nga.NGASDKFactory;
import cn.sirius.nga.properties.NGAInsertController;
import cn.sirius.nga.properties.NGAInsertListener;
import cn.sirius.nga.properties.NGAInsertProperties;
import cn.sirius.nga.properties.NGAVideoController;
import cn.sirius.nga.properties.NGAVideoListener;
import cn.sirius.nga.properties.NGAVideoProperties;
import cn.sirius.nga.properties.NGAdController;

import com.gallaria.cisframework.CISApplication;
import com.gallaria.cisframework.ICIScustomSDK;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

public class CISNGAd implements ICIScustomSDK {

    /**
     * The position id must be stored before LoadVideoAd runs, because every later reload,
     * including the one in onErrorAd, reads m_videoPosId.
     */
    public void InitVideoAd(String posId)
    {
        m_videoPosId=posId;
        Log.d("CISNGAd"," init video with id:" + posId);
        LoadVideoAd();

    }

    public void LoadVideoAd()
    {
        Log.d(TAG, "start load video");

        // A new properties object is built on each load; the activity and app id come from the
        // static fields set by onActivityCreated and the constructor.
        NGAVideoProperties props = new NGAVideoProperties(s_mainActivity, s_appid, m_videoPosId);
        props.setListener(mVideoAdListener);

        // loadAd returns nothing useful here; the ad arrives through mVideoAdListener.onReadyAd,
        // and until then mVideoController stays null.
        NGASDK ngasdk = NGASDKFactory.getNGASDK();
        ngasdk.loadAd(props);
    }

    public boolean IsVideoCached()
    {
        // Without a controller (nothing ready yet, or cleared after a close or error) the answer
        // is false, and the SDK cache is not asked.
        if(mVideoController!=null)
            return mVideoController.hasCacheAd();
        else
            return false;
    }

    public void ShowVideoAd()
    {
        // With no controller the call is only logged; no load is started, so the caller must load
        // again.
        if(mVideoController!=null)
        mVideoController.showAd();
        else
            Log.d(TAG,"video controller is null: skip showAD");
    }

    public void InitInsertAd(String posId)
    {
        m_InsertPosId=posId;
        Log.d("CISNGAd"," init insert ad with id:" + posId);
        LoadInsertAd();

    }

    public void LoadInsertAd()
    {
        Log.d(TAG, "start load insert ad");

        // A load is requested only while no insert controller is held, so a ready ad is not
        // requested twice. onCloseAd and onErrorAd clear the controller, which lets this run
        // again.
        if(mInsertController==null) {
            mInsertProperties = new NGAInsertProperties(s_mainActivity, s_appid, m_InsertPosId, null);
            mInsertProperties.setListener(mInsertAdListener);

            NGASDK ngasdk = NGASDKFactory.getNGASDK();
            ngasdk.loadAd(mInsertProperties);
        }
    }

    public boolean IsInsertCached()
    {
        // Insert readiness is judged by controller presence alone; onReadyAd sets it, and close or
        // error clears it.
        if(mInsertController!=null)
            return true;
        else
            return false;
    }

    public void ShowInsertAd()
    {
        if(mInsertController!=null)
            mInsertController.showAd();
        else
            Log.d(TAG,"insertad controller is null: skip showAD");
    }

    public void CloseInsertAd()
    {
        // cancelAd is called before closeAd on the held controller; with no controller nothing
        // happens.
        if(mInsertController!=null) {
            mInsertController.cancelAd();
            mInsertController.closeAd();
        }
    }


    private NGAInsertProperties mInsertProperties;
    private NGAInsertController mInsertController;
    private NGAVideoController  mVideoController;

    private String m_InsertPosId;
    private String m_videoPosId;

    /**
     * These statics are shared by every instance: the constructor writes the app id and debug
     * flag, onActivityCreated writes the activity, and initSdk writes s_ngasdk.
     */
    private static Activity s_mainActivity;
    private static String s_appid;
    private static boolean s_isDebug;
    private static NGASDK s_ngasdk;

    /**
     * The newest constructed object becomes the static instance. s_isDebug is true only when the
     * Debug value is exactly "true", so "TRUE" gives false.
     */
    public CISNGAd() {
        instance = this;

        s_appid = CISApplication.GetConfigData("com.gallaria.ngad.CISNGAd", "APP_ID");
        String  debug = CISApplication.GetConfigData("com.gallaria.ngad.CISNGAd", "Debug");

        Log.d("CISNGAD", "appid: " + s_appid + " isdebug: " + debug);
        s_isDebug = debug.equals("true") ? true : false;
    }

    @Override
    public void onCreate(Application myApplication){}

    @Override
    public void onActivityCreated(Activity activity)
    {
        s_mainActivity=activity;
        // isInited reflects the SDK callback: it is true after success and false after failure,
        // and only failure prints the stack trace.
        initSdk(activity, new NGASDK.InitCallback() {
            @Override
            public void success() {
                isInited = true;
            }

            @Override
            public void fail(Throwable throwable) {
                throwable.printStackTrace();
                isInited = false;
            }
        });
    }

    @Override
    public void onActivityStarted(Activity activity){}

    @Override
    public void onActivityResumed(Activity activity){}

    @Override
    public void onActivityPaused(Activity activity){}

    @Override
    public void onActivityStopped(Activity activity){}

    @Override
    public void onActivityDestroyed(Activity activity)
    {
    }



    /**
     * The init map carries the keys "appId" and "debugMode" from the static config; the outcome
     * comes back through initCallback, not through a return value.
     */
    private static void initSdk(Activity activity, NGASDK.InitCallback initCallback) {
        NGASDK ngasdk = NGASDKFactory.getNGASDK();

        Map<String, Object> initParams = new HashMap<String, Object>();
        initParams.put("appId", s_appid);
        initParams.put("debugMode", s_isDebug);

        //初始化
        ngasdk.init(activity, initParams, initCallback);

        s_ngasdk = ngasdk;
    }

    public boolean isInited = false;
    private static String TAG="CISNGAd";

    public static CISNGAd instance;

    /**
     * Keeps mVideoController in step with the SDK and relays viewer events to Unity by method
     * name.
     */
    NGAVideoListener mVideoAdListener = new NGAVideoListener() {


        //开始展示
        @Override
        public void onShowAd() {
            Log.d(TAG, "video on showing");
            UnityPlayer.UnitySendMessage("NGAdManager", "onShowVideoAd","");
        }

        //点击
        @Override
        public void onClickAd() {
            Log.d(TAG, "video on click");
            UnityPlayer.UnitySendMessage("NGAdManager", "onClickVideoAd","");
        }

        //关闭
        @Override
        public void onCloseAd() {
            // Destroying and nulling the controller makes IsVideoCached false and ShowVideoAd
            // skip. No reload happens on close, so the caller must call LoadVideoAd for the next
            // video.
            if (mVideoController != null) {
                mVideoController.destroyAd();
                mVideoController = null;
            }
            Log.d(TAG, "video close");
            UnityPlayer.UnitySendMessage("NGAdManager", "onCloseVideoAd","");
        }

        @Override
        public void onErrorAd(int errCode, String errMsg) {
            if (mVideoController != null) {
                mVideoController.destroyAd();
                mVideoController = null;
            }
            Log.d(TAG, "video ad error:" + String.format("onErrorAd code=%s, message=%s", errCode, errMsg));
            // An error triggers a fresh load at once with the same position id, so a ready ad can
            // appear later without the caller asking.
            LoadVideoAd();
        }

        @Override
        public void onRequestAd() {
            Log.d(TAG, "video on request");
        }

        @SuppressWarnings("unchecked")
        @Override
        public <T extends NGAdController> void onReadyAd(T controller) {
            // The cast assumes the SDK hands this listener a video controller.
            mVideoController = (NGAVideoController) controller;
            Log.d(TAG, " video ad ready");
        }

        @Override
        public void onCompletedAd() {
            Log.d(TAG, " load video complete");
            // Unity receives "onCompleteAd", without "Video" in the name, unlike the other video
            // events.
            UnityPlayer.UnitySendMessage("NGAdManager", "onCompleteAd","");
        }

    };

    /**
     * The mirror of the video listener for insert ads; it only sets and clears mInsertController
     * and never destroys it.
     */
    NGAInsertListener mInsertAdListener = new NGAInsertListener() {
        //开始展示
        @Override
        public void onShowAd() {
            Log.d(TAG, "insert ad on showing");
            UnityPlayer.UnitySendMessage("NGAdManager", "onShowInsertAd","");
        }

        @Override
        public void onRequestAd() {
            Log.d(TAG, "insertAd on request");
        }

        @SuppressWarnings("unchecked")
        @Override
        public <T extends NGAdController> void onReadyAd(T controller) {
            mInsertController = (NGAInsertController) controller;
            Log.d(TAG, " insert ad ready");
        }

        @Override
        public void onCloseAd() {
            // Clearing the controller re-enables LoadInsertAd's request guard.
            mInsertController=null;
            Log.d(TAG, "insert ad close");
            UnityPlayer.UnitySendMessage("NGAdManager", "onCloseInsertAd","");
        }

        @Override
        public void onErrorAd(int errCode, String errMsg) {
            // On error the controller is cleared and the error logged; no reload is made and Unity
            // is not told.
            mInsertController=null;
            Log.d(TAG, "insert ad error:" + String.format("onErrorAd code=%s, message=%s", errCode, errMsg));
        }

        @Override
        public void onClickAd() {
            Log.d(TAG, "insert on click");
            UnityPlayer.UnitySendMessage("NGAdManager", "onClickInsertAd","");
        }
    };

}
