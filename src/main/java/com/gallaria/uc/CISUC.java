/*
 * Binds the UC game SDK to the CIS framework's login, in-app purchase and message-dispatch
 * protocols. onActivityCreated stores the activity and registers this object under the name
 * "com.gallaria.uc" with IAP, Login and the dispatcher, and records that name in shared
 * preferences for quit handling. Receive_SDKInit starts the UC SDK and registers the event
 * receiver. Login, payment and exit requests call the UC SDK, which answers through the receiver's
 * subscribed methods. Each request saves the dispatcher message id on arrival, and the matching
 * callback uses it with SetNextSendMsgId, so the reply reaches the original caller; a null id
 * means nothing is pending, and the callback drops its result.
 */
package com.gallaria.uc;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;

import cn.gundam.sdk.shell.even.SDKEventReceiver;
import cn.gundam.sdk.shell.even.Subscribe;
import cn.gundam.sdk.shell.exception.AliLackActivityException;
import cn.gundam.sdk.shell.exception.AliNotInitException;
import cn.gundam.sdk.shell.open.ParamInfo;
import cn.gundam.sdk.shell.open.UCOrientation;
import cn.gundam.sdk.shell.param.SDKParams;
import cn.uc.gamesdk.UCGameSdk;

import com.gallaria.cisframework.APIResult;
import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.CISApplication;
import com.gallaria.cisframework.Defines;
import com.gallaria.cisframework.ICIScustomSDK;
import com.gallaria.cisframework.protocol.IAPProtocol;
import com.gallaria.cisframework.protocol.LoginProtocol;

import java.util.HashMap;

public class CISUC implements ICIScustomSDK, CISApiDispatcher.CISApiProtocol, IAPProtocol.IIAPProtocol,
		LoginProtocol.ILoginProtocol {

	private static final String TAG = "CISUC";
	/**
	 * Written by the receiver's init handlers with the real init outcome; not read within this
	 * class.
	 */
	private boolean m_initRes;
	private boolean m_init = false;
	private String PROTOCOL = "com.gallaria.uc";
		
	// PurchaseRequest
	IAPProtocol.PurchaseRequest m_purchaseReq = null;
	
	private Activity m_Activity;
	
    /**
     * These pending reply ids are set when a request arrives and cleared once its answer is sent;
     * m_QuitMsgID is never cleared.
     */
    private Long m_PurchaseMsgID;	
    private Long m_loginMsgID;
    private Long m_QuitMsgID;
    
	@Override
	public void onCreate(Application myApplication) {
	}

	@Override
	public void onActivityCreated(Activity activity) {
		m_Activity = activity;
		// The same PROTOCOL string names this SDK for IAP, Login, the dispatcher and the quit
		// preference, so all four must stay equal.
		IAPProtocol.RegisterProtocol(PROTOCOL, this);
		LoginProtocol.RegisterProtocol(PROTOCOL, this);
		CISApiDispatcher.RegistReceiver(PROTOCOL, this);
		
		//for quit stuff
		CISApplication.getSharedPrefernce()
		.edit()
		.putString("com.gallaria.sdk.quitgame.proto", PROTOCOL)
		.apply();
	}

	@Override
	public void onActivityStarted(Activity activity) {
	}

	@Override
	public void onActivityResumed(Activity activity) {

	}

	@Override
	public void onActivityPaused(Activity activity) {

	}

	@Override
	public void onActivityStopped(Activity activity) {

	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		// m_init is reset, so a later Receive_SDKInit registers the receiver again.
		UCGameSdk.defaultSdk().unregisterSDKEventReceiver(receiver);
		m_init = false;
	}
	
	//------------- IIAPProtocol ----------------------------------------------
	
	@Override
	public void Receive_SDKInit(HashMap map, Defines.ProtocolCategory category) {
		
		// Receive_SDKInit can arrive once per category (Login and IAP), but registration and SDK
		// init run only once until the activity is destroyed. m_init becomes true even if initSdk threw,
		// so init is not retried.
		if (!m_init) {
			// Config values are keyed by this class's name. Any isLandscape value other than
			// exactly "false" selects landscape, so "true" and "False" both give landscape.
			String appID = CISApplication.GetConfigData(getClass().getName(), "APP_ID");
			String isLandscape = CISApplication.GetConfigData(getClass().getName(), "isLandscape");
			UCLog("appID: " + appID + " isLandscape: " + isLandscape);

			// 注册 SDK 事件监听 
			UCGameSdk.defaultSdk().registerSDKEventReceiver(receiver); 
			// 创建初始化参数信息类 
			ParamInfo  gameParamInfo  = new  ParamInfo();  
			// 设置创建的游戏 ID 
			gameParamInfo.setGameId(Integer.parseInt(appID));
			// 设置游戏在 UC 内横屏或竖屏的展示方式
			UCOrientation uo = isLandscape.equals("false") ? UCOrientation.PORTRAIT : UCOrientation.LANDSCAPE;
			gameParamInfo.setOrientation(uo); 
			// 创建初始化参数 
			SDKParams  initParams  = new  SDKParams();  
			// 设置初始化参数信息 
			initParams.put("gameParams",  gameParamInfo);  
			// 调用初始化接口接口 
			try {  
				// Only AliLackActivityException is caught here; whether init succeeded arrives
				// later through onInitSucc or onInitFailed.
				UCGameSdk.defaultSdk().initSdk(m_Activity , initParams);  
			} catch (AliLackActivityException e) {
				e.printStackTrace();
			}
			
			m_init = true;
		}
		// Success is reported right away for the calling category. For IAP, onInitSucc or
		// onInitFailed sends a second result once the SDK answers.
		UCLog("Receive_SDKInit: " + map + category);
		
		if(category == Defines.ProtocolCategory.Login)
			LoginProtocol.Send_SDKInitResult(LoginProtocol.LoginSDKEnum.UCLoginSDKInfo.toString(), true, null);
		
		if(category == Defines.ProtocolCategory.IAP)
			IAPProtocol.Send_SDKInitResult(IAPProtocol.IAPSDKEnum.UCIAPSDKInfo.toString(), true, null);
		
	}
	
	@Override
	public CISApiDispatcher.CISApiMessage Receive_GetSDKId(Defines.ProtocolCategory category) {
		// Any category other than IAP or Login returns null.
		switch (category) {
		case IAP:
			return IAPProtocol.Ret_GetSDKIdRet(IAPProtocol.IAPSDKEnum.UCIAPSDKInfo.toString());
		case Login:
			return IAPProtocol.Ret_GetSDKIdRet(LoginProtocol.LoginSDKEnum.UCLoginSDKInfo.toString());
		}
		
		return null;

	}
	
	@Override
	public void Receive_LoginRequest(HashMap options) {
		// The id is saved because the login result comes back later through onLoginSucc. The catch
		// blocks below reply at once with SDK_AUTH_FAILED, using the same id.
		m_loginMsgID = CISApiDispatcher.MsgCtx().MessageId;
		
		try
		{
		// 这里通过平台界面进行用户账户登录
		UCGameSdk.defaultSdk().login(m_Activity, null);
		}catch(AliLackActivityException ex1)
		{
			CISApiDispatcher.SetNextSendMsgId(m_loginMsgID);
			LoginProtocol.Send_LoginRequestResult(
					APIResult.Error(LoginProtocol.CISLoginRetCode.SDK_AUTH_FAILED.getValue(), ex1.toString(), 0));
		}catch(AliNotInitException ex2)
		{
			CISApiDispatcher.SetNextSendMsgId(m_loginMsgID);
			LoginProtocol.Send_LoginRequestResult(
					APIResult.Error(LoginProtocol.CISLoginRetCode.SDK_AUTH_FAILED.getValue(), ex2.toString(), 0));
		}
	}
	
	@Override
	public void Receive_Logout() {
		try{
		  // Both exceptions are swallowed, and no logout result is sent.
		  UCGameSdk.defaultSdk().logout(m_Activity, null);
		}catch(AliLackActivityException ex1)
		{
			
		}catch(AliNotInitException ex2)
		{
			
		}
	}
	
	@Override
	public void Receive_PurchaseProduct(final IAPProtocol.PurchaseRequest req) {
		
		UCLog("purchase req: " + req.toString());
		// The id and request are kept for onPaySucc and onPayFail, so a second purchase before a
		// callback overwrites them.
		m_PurchaseMsgID = CISApiDispatcher.MsgCtx().MessageId;
		m_purchaseReq = req;
		SDKParams params = new SDKParams();
		// product_name and notify_url come from req.extra, and notify_url is passed only when
		// present. attach_info carries the CIS order id. cp_order_id is the fixed prefix followed
		// by the current millisecond time, so a clock of 123456 gives "2016000123456".
		String productName = (String)req.extra.get("product_name");
		String purchURL = (String)req.extra.get("notify_url");
		params.put("product_name", productName);
		params.put("order_amount",  String.valueOf(req.price));  
		params.put("attach_info", req.cisOrderID);
		params.put("cp_order_id", "2016000" + System.currentTimeMillis());  
		if(purchURL != null)
		{
		params.put("notify_url",  purchURL);
		}
		// An exception here answers the request with a failed purchase.
		try {
			UCGameSdk.defaultSdk().pay(m_Activity, params);
		} catch (Exception e) {
			e.printStackTrace();
			UCLog("charge failed - Exception: " + e.toString() + "\n");
			CISApiDispatcher.SetNextSendMsgId(m_PurchaseMsgID);
			IAPProtocol.Send_OnPurchaseResult(APIResult.Error(IAPProtocol.CISIAPRetCode.PurchaseFailed.getValue(), e.toString(), 0));
			// Clearing the pending state makes a late pay callback return early.
			m_PurchaseMsgID = null;
			m_purchaseReq = null;
		}

	}
	
	@Override
	public void Receive_RestorePurchase() {
	}
	
	@Override
	public void Receive_ConfirmPurchase(IAPProtocol.TransactionInfo trans) {
		
	}
	
	//----------------------------------------- CISApiDispatcher.CISApiProtocol ---------------------------------------------
	@Override
	public CISApiDispatcher.CISApiMessage processMessageCall(String aTag, CISApiDispatcher.CISApiMessage aMsg) {
		// Every synchronous call gets null; only processMessage handles messages.
		return null;
	}
	
	@Override
	public void processMessage(String name, CISApiDispatcher.CISApiMessage msg)
	{
		// Only "SDKQuitGame" is handled; its id is kept so SendQuitMsg can answer after the UC
		// exit dialog returns.
		switch (name) {
			case "SDKQuitGame":
			{
				UCLog("SDKQuitGame");
				m_QuitMsgID = msg.MessageId;
				exit();
				break;
			}
			default:
				break;
		}
	}
	
	
	//----------------------------------------- local functions -------------------------------------------------------------

	
	
	private SDKEventReceiver receiver = new SDKEventReceiver() {
		
		@Subscribe(event = 4)
		private void onLoginSucc(String sid) {
						// The reply is sent on the UI thread. An empty sid or no pending login
						// sends nothing, and the id is nulled before sending, so a repeated
						// callback is ignored. The token is the sid and ptype is "uc".
						m_Activity.runOnUiThread(new Runnable(){

							@Override
							public void run() {
								if (!TextUtils.isEmpty(sid)) 
								{
									if (m_loginMsgID != null) {
										CISApiDispatcher.SetNextSendMsgId(m_loginMsgID);
										m_loginMsgID = null;
										LoginProtocol.CISLoginUserData loginData = new LoginProtocol.CISLoginUserData();
										loginData.token = sid;
										loginData.ptype = "uc";
										LoginProtocol.Send_LoginRequestResult(APIResult.Success(loginData));
									}
								}
							}
							
						});
		}
		
		@Subscribe(event = 15)
		private void onExit(String arg1) {
			UCLog("ON_EXIT_SUCC");
			// Confirmed exit and canceled exit both reply through SendQuitMsg, differing only in
			// the quit flag.
			SendQuitMsg(true); // just tell me do u want to quit
		}
		
		@Subscribe(event = 16)
		private void onExitCanceled(String arg1) {
			SendQuitMsg(false); // just tell me do u want to quit
		}
		
		@Subscribe(event = 7)
		private void onPaySucc(Bundle data) {
			UCLog("Pay Success: callback data = " + data.getString("response"));
			data.getString("response");
			// The bundle is changed in place by adding "result"; the rest of this method does not
			// read it.
			data.putString("result", "00");
			UCLog("pay succ"+data);
			
			// A pay result with no pending request is logged and dropped.
			if(m_PurchaseMsgID == null)
				return;
			
			CISApiDispatcher.SetNextSendMsgId(m_PurchaseMsgID);
			IAPProtocol.TransactionInfo trans = new IAPProtocol.TransactionInfo();
			// The transaction carries the original request so the receiver can match it; ptype
			// marks the provider as UC.
			trans.purchaseRequest = m_purchaseReq;
			trans.ptype = IAPProtocol.IAPProviderType.UC;
			
			IAPProtocol.Send_OnPurchaseResult(APIResult.Success(trans));
			
			m_purchaseReq = null;
			m_PurchaseMsgID = null;
		}
		@Subscribe(event = 8)
		private void onPayFail(String message) {
			UCLog("pay exit");

			if(m_PurchaseMsgID == null)
				return;
			
			CISApiDispatcher.SetNextSendMsgId(m_PurchaseMsgID);
			// The failure message from the SDK is passed through as the error text.
			IAPProtocol.Send_OnPurchaseResult(APIResult.Error(IAPProtocol.CISIAPRetCode.PurchaseFailed.getValue(), message, 8));
			m_PurchaseMsgID = null;
			m_purchaseReq = null;
		}
		@Subscribe(event = 1)
		private void onInitSucc() {
			UCLog("onInitSucc");
			// Unlike Receive_SDKInit's immediate reply, these two handlers report the SDK's actual
			// init outcome, for IAP only.
			m_initRes = true;
			IAPProtocol.Send_SDKInitResult(IAPProtocol.IAPSDKEnum.UCIAPSDKInfo.toString(), true, null);
		}
		@Subscribe(event = 2)
		private void onInitFailed(String arg1) {
			UCLog("onInitFailed");
			m_initRes = false;
			IAPProtocol.Send_SDKInitResult(IAPProtocol.IAPSDKEnum.UCIAPSDKInfo.toString(), false, null);
		}
		
	};
	

	/**
	 * All logging goes through CISApplication.LogD under the "CISUC" tag.
	 */
	private void UCLog(String message) {
		CISApplication.LogD(TAG, message);
	}
	
	//----------------------------------------- quit game stuff -----------------------------------------
	public void exit() { 
		// The exit outcome arrives through onExit or onExitCanceled; if the call throws, the stack
		// trace is printed and no quit reply is sent.
		try {
			//调用退出接口，在 SDK 事件监听器中获取退出的回调 
			UCGameSdk.defaultSdk().exit(m_Activity, null);  
		} catch (Exception e) { 
			e.printStackTrace();  
		} 
	} 
	
	private void SendQuitMsg(boolean b) {
		// The reply uses the name "SDKQuitGame", the id saved in processMessage, and a "quit"
		// boolean telling the caller whether to leave the game.
		CISApiDispatcher.CISApiMessage retMsg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "SDKQuitGame");
		retMsg.SetMsgId(m_QuitMsgID); // set the sending callback id
		retMsg.putProperty("quit", b);
		CISApiDispatcher.SendMessage(retMsg);
	}
		
}
