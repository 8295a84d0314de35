/*
 * Connects the framework's SMS protocol to the Mob SMS SDK and, when configured, to a phone-number
 * verification module loaded by reflection. onCreate registers this object with the protocol, and
 * the framework then calls the Receive_ methods. SMS events reach this class only after
 * Receive_SDKInit registers the event handler. Each request saves the dispatcher's current message
 * id in a field. When the answer arrives from the SDK handler or a verification callback, the code
 * restores that id with SetNextSendMsgId, sends the result and nulls the field, so a request gets
 * at most one reply and answers with no pending id are dropped. A successful preverification is
 * what opens the phone-number verification path.
 */
package com.gallaria.mob;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.gallaria.cisframework.APIError;
import com.gallaria.cisframework.APIResult;
import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.CISApplication;
import com.gallaria.cisframework.Defines;
import com.gallaria.cisframework.ICIScustomSDK;
import com.gallaria.cisframework.protocol.SMSProtocol;
import com.mob.MobSDK;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CISMobSDK implements ICIScustomSDK, SMSProtocol.ISMSProtocol {
    private static final String TAG = "CISMobSDK";
    /**
     * Set as the provider on every result built by the SMS event handler.
     */
    private static final String PROVIDER_SMS = "sharesdk";
    private static final String PROVIDER_PNV = "mobsecverify";

    /*短信回调实例*/
    private EventHandler smsEventHandler = null;

    /**
     * Pending message ids, one per request kind. Null means nothing is waiting, and late callbacks
     * check this before replying.
     */
    private Long RequestVerificationMsgID;
    private Long RequestPreVerificationMsgID;
    private Long RefreshSMSCountryCodeMsgID;


    /**
     * The zone and phone of the pending SMS request, saved so the success event can echo them
     * back. They are cleared once used.
     */
    private String m_zone;
    private String m_phone;

    private final static String PROTOCOL_SMS = "com.gallaria.mob.sms";

    /**
     * Stays null when secverify is disabled or the reflective load fails. The preVerify and Verify
     * methods then answer with the not-enabled error.
     */
    private ISecVerifyInterface secVerifyImpl;

    private boolean isSecverifyEnabled;
    /**
     * Holds the success flag of the most recent preverification callback. A PhoneNumber request is
     * refused while it is false.
     */
    private boolean isSecverifyAvailable;

    /**
     * Makes a second init call cheap. onActivityDestroyed resets it.
     */
    private boolean isInited = false;

    @Override
    public void Receive_SDKInit(HashMap map, Defines.ProtocolCategory category) {
        if (category == Defines.ProtocolCategory.SMS) {
            if(isInited) {
                // A repeated init reports success again without re-registering the handler or
                // re-reading config.
                SMSProtocol.Send_SDKInitResult(SMSProtocol.SMSSDKEnum.MobSMSSDKInfo.toString(), true, null);
                return;
            }

            MobSDK.init(CISApplication.getApplication());
            // Only the exact string "true" enables secverify. A missing value or any other text
            // leaves it disabled.
            isSecverifyEnabled = "true".equals(CISApplication.GetConfigData(this.getClass().getName(), "SecVerifyEnabled"));
            if(isSecverifyEnabled) {
                try {
                    // If the class is absent or is not an ISecVerifyInterface, secVerifyImpl stays
                    // null while isSecverifyEnabled can still be true.
                    Class clazz = Class.forName("com.gallaria.mob.secverify.CISMobSecVerify");
                    Object obj = clazz.newInstance();
                    if (obj instanceof ISecVerifyInterface) {
                        secVerifyImpl = (ISecVerifyInterface) obj;
                    }
                }
                catch (Exception e) {
                    Log.e(TAG, "Init CISMobSecVerify faied" ,e);
                }
            }

            Log.d(TAG, "onCreate: is SecverifyEnabled= " + isSecverifyEnabled);
            String appKey = (String) map.get("SMS_ID");
            String appSecret = (String) map.get("SMS_TOKEN");
            // The secret is masked in the log, and only its presence is shown.
            CISApplication.LogD(TAG, "init appKey: " + appKey + "    appSecret:" + (appSecret != null ? "***" : null));

            // The key and secret are only checked for null here before the handler is registered.
            if (appKey != null && appSecret != null) {
                // GetSMSCallbackHandler hands back the existing handler when there is one, so one
                // instance is shared.
                SMSSDK.registerEventHandler(GetSMSCallbackHandler());
                SMSProtocol.Send_SDKInitResult(SMSProtocol.SMSSDKEnum.MobSMSSDKInfo.toString(), true, null);
                MobSDK.submitPolicyGrantResult(true, null);
                isInited = true;
            } else {
                CISApplication.LogE(TAG, "appKey or appSecret is null. Abort.");
                SMSProtocol.Send_SDKInitResult(SMSProtocol.SMSSDKEnum.MobSMSSDKInfo.toString(), false, null);
            }
        }
    }

    @Override
    public CISApiDispatcher.CISApiMessage Receive_GetSDKId(Defines.ProtocolCategory category) {
        if (category == Defines.ProtocolCategory.SMS) {
            return SMSProtocol.Ret_GetSDKIdRet("MobSMSSDKInfo");
        }
        return null;
    }

    @Override
    public CISApiDispatcher.CISApiMessage Receive_GetSupportedVerifyType() {
        ArrayList<SMSProtocol.CISSMSVerifyType> types = new ArrayList<>();
        if(isSecverifyEnabled)
            types.add(SMSProtocol.CISSMSVerifyType.PhoneNumber);
        types.add(SMSProtocol.CISSMSVerifyType.SMS);
        return SMSProtocol.Ret_GetSupportedVerifyTypeRet(types);
    }

    /**
     * Creates the handler lazily and caches it in smsEventHandler, which onActivityDestroyed
     * clears.
     */
    private EventHandler GetSMSCallbackHandler() {
        if (smsEventHandler != null)
            return smsEventHandler;

        //处理回调函数
        return smsEventHandler = new EventHandler() {
            @Override
            public void afterEvent(int event, int result, Object data) {
                Log.d(TAG, "event = " + event + "  result = " + result);
                // Prefilled with the SMS type and provider so every branch below reports them.
                SMSProtocol.CISSMSVerificationResult ret = new SMSProtocol.CISSMSVerificationResult();
                ret.usedType = SMSProtocol.CISSMSVerifyType.SMS;
                ret.provider = PROVIDER_SMS;
                if (result == SMSSDK.RESULT_COMPLETE) {
                    if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE) //成功获取验证码
                    {
                        // All three values must still be pending. Otherwise the event is dropped
                        // with no reply.
                        if (RequestVerificationMsgID == null || m_phone == null || m_zone == null)
                            return;

                    // Restoring the id routes this reply to the original request. Nulling the id
                    // right after stops a duplicate event from replying twice.
                    CISApiDispatcher.SetNextSendMsgId(RequestVerificationMsgID);
                    RequestVerificationMsgID = null;
                    ret.errcode = SMSProtocol.CISSMSRetCode.SUCCESS;
                    ret.phone = m_phone;
                    ret.zone = m_zone;
                    m_phone = null;
                    m_zone = null;
                    SMSProtocol.Send_RequestVerificationResult(APIResult.Success(ret));
                } else if (event == SMSSDK.EVENT_GET_SUPPORTED_COUNTRIES) {
                    if (RefreshSMSCountryCodeMsgID == null)
                        return;

                    CISApiDispatcher.SetNextSendMsgId(RefreshSMSCountryCodeMsgID);
                    RefreshSMSCountryCodeMsgID = null;

                    //这个可以用于展示国家列表
                    ArrayList<HashMap<String, Object>> countries = (ArrayList<HashMap<String, Object>>) data;
                    CISApplication.LogD(TAG, "国家列表" + data.toString());
                    SMSProtocol.Send_RefreshSMSCountryCodeResult(countries);
                }
            } else if (result == SMSSDK.RESULT_ERROR) {
                    CISApplication.LogE(TAG, "SMSSDK.RESULT_ERROR");
                    if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE) {        //请求验证码
                        if (RequestVerificationMsgID == null)
                            return;

                        CISApiDispatcher.SetNextSendMsgId(RequestVerificationMsgID);
                        RequestVerificationMsgID = null;
                        String errorMsg = ((Throwable) data).getMessage();
                        Log.d(TAG, "errorMsg = " + errorMsg);
                        // Stays Unknown when the error message is not JSON with an integer
                        // "status".
                        int status = Defines.APICommonError.Unknown.getValue();
                        try {
                            // For example, a message of {"status":603} sets status to 603, which
                            // maps to ER_SMS_INVALID_PHONE_NUMBER below.
                            status = new JSONObject(errorMsg).getInt("status");
                        }
                        catch (JSONException e) {
                            // Only this exact message text counts as a network error. Any other
                            // non-JSON text keeps Unknown.
                            if(errorMsg.equals("Unable to resolve host \"code.sms.mob.com\": No address associated with hostname")) {
                                status = Defines.APICommonError.NetworkError.getValue();
                            }
                            e.printStackTrace();
                        }

                        // Statuses 467, 472, 600 and 601 all map to ER_SMS_FREQUENCY_LIMIT. For
                        // example, 600 gives FREQUENCY_LIMIT, while a status not listed here, such
                        // as 500, gives ER_SMS_SEND_FAIL.
                        if (status == 467 || status == 472) {
                            ret.errcode = SMSProtocol.CISSMSRetCode.ER_SMS_FREQUENCY_LIMIT;
                        } else if (status == 603) {
                            ret.errcode = SMSProtocol.CISSMSRetCode.ER_SMS_INVALID_PHONE_NUMBER;
                        } else if (status == 600 || status == 601) {
                            ret.errcode = SMSProtocol.CISSMSRetCode.ER_SMS_FREQUENCY_LIMIT;
                        } else {
                            ret.errcode = SMSProtocol.CISSMSRetCode.ER_SMS_SEND_FAIL;
                        }
                        Log.d(TAG, "Get RequestVerificationMsgID = " + RequestVerificationMsgID);
                        // The error carries the mapped code, the raw SDK message and the numeric
                        // status. ret adds the code plus the SMS type and provider.
                        SMSProtocol.Send_RequestVerificationResult(APIResult.Error(APIError.create(ret.errcode.getValue(), errorMsg, status), ret));
                        } else if (event == SMSSDK.EVENT_GET_SUPPORTED_COUNTRIES && RefreshSMSCountryCodeMsgID != null) {
                            // A failed country request is answered with no list.
                            CISApiDispatcher.SetNextSendMsgId(RefreshSMSCountryCodeMsgID);
                            RefreshSMSCountryCodeMsgID = null;
                            SMSProtocol.Send_RefreshSMSCountryCodeResult(null);
                        }
                    }
                }
            };
    }

    @Override
    public void Receive_RefreshSMSCountryCode() {
        // A second refresh made before the reply replaces this id, so only the latest request is
        // answered.
        RefreshSMSCountryCodeMsgID = CISApiDispatcher.MsgCtx().MessageId;
        SMSSDK.getSupportedCountries();
    }

    @Override
    public void Receive_RequestVerification(SMSProtocol.CISSMSVerifyType verifyType, String zone, String phone, String language, HashMap settings) {

        // The id is saved before branching so that every branch, including the immediate failures,
        // can answer it.
        RequestVerificationMsgID = CISApiDispatcher.MsgCtx().MessageId;

        if(verifyType == SMSProtocol.CISSMSVerifyType.SMS) {
            //请求验证码
            CISApplication.LogD(TAG, "GetCode zone :" + zone + " phone: " + phone);
            m_zone = zone;
            m_phone = phone;
            SMSSDK.getVerificationCode(zone, phone, language, null);
        } else if(verifyType == SMSProtocol.CISSMSVerifyType.PhoneNumber) {
            // This flag only becomes true after Receive_RequestPNVPreverification's callback
            // reports success.
            if(!isSecverifyAvailable) {
                CISApiDispatcher.SetNextSendMsgId(RequestVerificationMsgID);
                RequestVerificationMsgID=null;
                SMSProtocol.Send_RequestVerificationResult(GetSendSMSFailedResul("PreVerify is required to be called first."));
            } else {
                Verify();
            }
        } else {
            CISApiDispatcher.SetNextSendMsgId(RequestVerificationMsgID);
            RequestVerificationMsgID=null;
            SMSProtocol.Send_RequestVerificationResult(GetSendSMSFailedResul(String.format("Verify Type {%s} not Supported", verifyType.toString())));
        }
    }

    /**
     * Builds a failure whose code and status are both the ER_SMS_SEND_FAIL value. The result
     * leaves usedType and provider unset.
     */
    private APIResult<SMSProtocol.CISSMSVerificationResult> GetSendSMSFailedResul(String msg)
    {
        SMSProtocol.CISSMSVerificationResult ret = new SMSProtocol.CISSMSVerificationResult();
        ret.errcode = SMSProtocol.CISSMSRetCode.ER_SMS_SEND_FAIL;
        return APIResult.Error(APIError.create(ret.errcode.getValue(), String.format(msg), ret.errcode.getValue()), ret);
    }

    @Override
    public void Receive_RequestPNVPreverification() {
        // Saved so the asynchronous preverify callback can answer this request.
        RequestPreVerificationMsgID = CISApiDispatcher.MsgCtx().MessageId;
        preVerify();
    }


    /**
     * Shared by preVerify and Verify when the module is disabled or did not load.
     */
    private APIError GetSecVerifyNotEnabledError()
    {
        SMSProtocol.CISSMSRetCode errcode = SMSProtocol.CISSMSRetCode.ER_SMS_SEND_FAIL;
        return APIError.create(errcode.getValue(), "SecVerify is not enabled", errcode.getValue());
    }

    private void preVerify()
    {
        // Without the module, the reply is sent at once instead of through a callback.
        if(!isSecverifyEnabled || secVerifyImpl == null)
        {
            CISApiDispatcher.SetNextSendMsgId(RequestPreVerificationMsgID);
            RequestPreVerificationMsgID=null;
            SMSProtocol.Send_PNVPreVerificationResult(APIResult.Error(GetSecVerifyNotEnabledError()));
            return;
        } else {
            secVerifyImpl.preVerify(new ISecVerifyInterface.CISPreVerificationCallBack() {
                @Override
                public void OnCallback(APIResult<SMSProtocol.CISSMS_PreVerificationResult> result) {

                    // A callback arriving with no pending id sends nothing, but it still updates
                    // availability below.
                    if (RequestPreVerificationMsgID != null) {
                        CISApiDispatcher.SetNextSendMsgId(RequestPreVerificationMsgID);
                        RequestPreVerificationMsgID = null;
                        SMSProtocol.Send_PNVPreVerificationResult(result);
                    }
                    // The last callback decides whether PhoneNumber requests are accepted, whether
                    // it succeeded or failed.
                    isSecverifyAvailable = result.success;
                }
            });
        }
    }

    private void Verify()
    {
        // Same guard as preVerify. The error result here carries ER_SMS_SEND_FAIL as its code.
        if(!isSecverifyEnabled || secVerifyImpl == null)
        {
            CISApiDispatcher.SetNextSendMsgId(RequestVerificationMsgID);
            RequestVerificationMsgID=null;
            SMSProtocol.CISSMSVerificationResult ret = new SMSProtocol.CISSMSVerificationResult();
            ret.errcode = SMSProtocol.CISSMSRetCode.ER_SMS_SEND_FAIL;
            SMSProtocol.Send_RequestVerificationResult(APIResult.Error(GetSecVerifyNotEnabledError(), ret));
            return;
        } else {
            SMSProtocol.CISSMSVerificationResult ret = new SMSProtocol.CISSMSVerificationResult();
            ret.usedType = SMSProtocol.CISSMSVerifyType.PhoneNumber;
            ret.provider = PROVIDER_PNV;
            secVerifyImpl.verify(new ISecVerifyInterface.CISRequestVerificationCallBack() {
                @Override
                public void OnCallback(APIResult<SMSProtocol.CISSMSVerificationResult> result) {

                    // A late or repeated callback is ignored once the request has been answered.
                    if (RequestVerificationMsgID == null)
                        return;

                    CISApiDispatcher.SetNextSendMsgId(RequestVerificationMsgID);
                    RequestVerificationMsgID = null;
                    // The module's result is forwarded unchanged, with its own type and provider.
                    SMSProtocol.Send_RequestVerificationResult(result);
                }
            });
        }
    }

    @Override
    public void onCreate(Application application) {
        // Registration under PROTOCOL_SMS is what lets the framework deliver the Receive_ calls to
        // this object.
        SMSProtocol.RegisterProtocol(PROTOCOL_SMS, this);
    }

    /**
     * These lifecycle hooks do nothing. Only onActivityDestroyed acts.
     */
    @Override
    public void onActivityCreated(Activity activity) {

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
        // Any destroyed activity unregisters the handler. Nulling it makes the next
        // GetSMSCallbackHandler call build a new one, and the next init registers it.
        if(smsEventHandler == null)
            return;

        SMSSDK.unregisterEventHandler(smsEventHandler);
        smsEventHandler = null;
        // With isInited false, the next Receive_SDKInit runs the full path again, including
        // MobSDK.init and the reflective secverify load.
        isInited = false;
    }
}
