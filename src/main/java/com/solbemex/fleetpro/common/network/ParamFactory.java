/*
 * Builds the JSON request bodies, as strings, that the app posts for chat, task, account and
 * nearby-site calls, each naming one of the remote method names declared below. Two styles are
 * used: the chat builders concatenate fragments made by JSONUtil and wrap the result once with
 * JSONUtil.format, while the login, site, deal and account builders assemble org.json objects of
 * the form {"method": ..., "params": [ {...} ]}. Many builders read the signed-in user's id, phone
 * number, nickname, icon and password from UserDataManager and the device registration id from
 * MobileNowApp, so those must be populated before the call. The returned strings are what
 * RequestManager.sendRequest posts.
 */
package com.solbemex.fleetpro.common.network;

import android.location.Location;

import com.solbemex.fleetpro.common.AppProfile;
import com.solbemex.fleetpro.common.MobileNowApp;
import com.solbemex.fleetpro.common.account.model.LockCardRequestNode;
import com.solbemex.fleetpro.common.teamchat.contact.Group;
import com.solbemex.fleetpro.common.teamchat.contact.MemberManager;
import com.solbemex.fleetpro.common.teamchat.register.UserDataManager;
import com.solbemex.fleetpro.common.teamchat.talk.MsgData;
import com.solbemex.fleetpro.common.util.JSONUtil;
import com.solbemex.fleetpro.common.util.Util;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no state of its own; every builder is static and reads the singletons at call time, so the
 * same call can give different output after the user data changes.
 */
public class ParamFactory {
    // chat
    public static final String METHOD_REGISTER_USER = "messageservice.registerUser";
    /**
     * Each constant is sent verbatim as the "method" value of a body, so editing one changes the
     * request actually sent; login uses the auth prefix while the other chat calls use
     * messageservice.
     */
    public static final String METHOD_LOGIN = "auth.deviceLogin";
    public static final String METHOD_LOGOUT = "messageservice.logout";
    public static final String METHOD_SEND_MESSAGE = "messageservice.sendMessage";
    public static final String METHOD_GET_MESSAGE = "messageservice.getMessage";
    public static final String METHOD_UPDATE_USER = "messageservice.updateUser";
    public static final String METHOD_GET_CONTACT = "messageservice.getContactList";
    public static final String METHOD_UPDATE_CONTACT_PTN = "messageservice.updateContactPtnForUser";
    public static final String METHOD_CREATE_GROUP = "messageservice.createChatGroup";
    public static final String METHOD_GET_GROUP = "messageservice.getChatGroup";
    public static final String METHOD_ADD_CONTACT = "messageservice.searchAndAddContact";
    public static final String METHOD_APPROVE_CONTACT = "messageservice.approveContactRequest";
    public static final String METHOD_REJECT_CONTACT = "messageservice.rejectContactRequest";
    public static final String METHOD_ADD_USER_TO_GROUP = "messageservice.addUserToChatGroup";
    public static final String METHOD_LEAVE_GROUP = "messageservice.leaveChatGroup";
    public static final String METHOD_UPDATE_LOCATION = "messageservice.updateLocation";
    public static final String METHOD_MARK_RECEIVED = "messageservice.markMessageReceived";

    // task
    public static final String METHOD_ACCEPT_TASK = "task.acceptTask";
    public static final String METHOD_ASSIGN_TASK = "task.assignTask";
    public static final String METHOD_CANCEL_TASK = "task.cancelTask";
    public static final String METHOD_CREATE_TASK = "task.createTask";
    public static final String METHOD_LIST_TASK = "task.listTask";
    public static final String METHOD_READ_TASK = "task.readTask";
    public static final String METHOD_REJECT_TASK = "task.rejectTask";
    public static final String METHOD_START_TASK = "task.startTask";
    public static final String METHOD_COMPLETE_TASK = "task.completeTask";
    public static final String METHOD_SUMMARIZE_TASK = "task.summarizeTaskStatus";

    //account
    public static final String METHOD_ACCOUNT_LOGIN = "account.accountLogin";
    public static final String METHOD_GET_ACCESS_TOKEN = "account.getAccessToken";
    public static final String METHOD_GET_ACCOUNT = "account.getAccount";
    public static final String METHOD_GET_CARDS = "account.getCards";
    public static final String METHOD_GET_INVOICES = "account.getInvoices";
    public static final String METHOD_GET_DRIVERS = "account.getDrivers";
    public static final String METHOD_GET_LOCK_REASONS = "account.getCardLockReasons";
    public static final String METHOD_LOCK_CARD = "account.lockCards";
    public static final String METHOD_UNLOCK_CARD = "account.unlockCards";
    public static final String METHOD_RESET_DRIVER_ID = "account.resetDriverIds";
    //poi
    public static final String  METHOD_GET_SITES="poi.findNearbySite";
    /**
     * The poi names are used by getFetchPoiParam and getFeatchDealsParam.
     */
    public static final String  METHOD_GET_DEALS="poi.findActiveDeal";


    /**
     * param factory
     */
    static public String getRegisterParam(String account) {
        // Builds three fragments in order (the method, the local contact phone list and a user
        // node) and concatenates them. Each fragment except the last uses an And variant of
        // JSONUtil, and the user node, which comes last, uses formatSuper.
        StringBuffer paramValue;
        // method
        String method = null;
        method = JSONUtil.formatAnd("method", METHOD_REGISTER_USER);

        // Phone
        String ptns = Util.getLocalPtnString();
        String ptnList = JSONUtil.formatArrayAnd("contactPtnList", ptns);

        // user
        String userParam = null;
        // device
        StringBuffer userValue = new StringBuffer(getDeviceNode());
        // getDeviceNode ends with formatSuper rather than formatSuperAnd, so the separator before
        // the ptn entry is appended by hand here.
        userValue.append(",");

        userValue.append(JSONUtil.formatAnd("ptn", UserDataManager.getInstance().getPTN()));
        userValue.append(JSONUtil.formatAnd("userName", UserDataManager.getInstance().getNickname()));
        userValue.append(JSONUtil.formatAnd("email", account));
        userValue.append(JSONUtil.formatAnd("image", UserDataManager.getInstance().getUserIconData(true)));
        // Password is the last entry of the user node, so it uses format rather than formatAnd; a
        // field added after it must switch this call to formatAnd.
        userValue.append(JSONUtil.format("password", UserDataManager.getInstance().getPassword()));
        userParam = JSONUtil.formatSuper("user", userValue.toString());

        paramValue = new StringBuffer(method);
        paramValue.append(ptnList);
        paramValue.append(userParam);
        return JSONUtil.format(paramValue.toString());
    }

    /**
     * Unlike getRegisterParam, the device node goes last inside the user node, so no comma is
     * added by hand. emailVerified is always sent as the string "false", and the caller's
     * contactPtnList is used instead of the local phone list.
     */
    static public String getUpdateUserParam(String contactPtnList) {
        StringBuffer paramValue = new StringBuffer();
        paramValue.append(JSONUtil.formatAnd("method", METHOD_UPDATE_USER));

        paramValue.append(JSONUtil.formatArrayAnd("contactPtnList", contactPtnList));

        StringBuffer userValue = new StringBuffer();
        userValue.append(JSONUtil.formatAnd("id", UserDataManager.getInstance().getUserID()));
        userValue.append(JSONUtil.formatAnd("emailVerified", "false"));
        userValue.append(JSONUtil.formatAnd("ptn", UserDataManager.getInstance().getPTN()));
        userValue.append(JSONUtil.formatAnd("userName", UserDataManager.getInstance().getNickname()));
        userValue.append(JSONUtil.formatAnd("image", UserDataManager.getInstance().getUserIconData(true)));

        userValue.append(getDeviceNode());
        paramValue.append(JSONUtil.formatSuper("user", userValue.toString()));

        return JSONUtil.format(paramValue.toString());
    }

    /**
     * Builds {"method": auth.deviceLogin, "params": [ {loginName, password, applicationVersion,
     * device} ]}. The params array and the inner object are attached to their parents before they
     * are filled; org.json keeps the added instances, so the later puts still appear in o.
     */
    static public String getLoginParam(String account) {
        JSONObject o = new JSONObject();

        try {
            o.put("method",METHOD_LOGIN);
            JSONArray params = new JSONArray();
            o.put("params", params);
            JSONObject temp = new JSONObject();
            params.put(temp);
            temp.put("loginName",account);
            temp.put("password", UserDataManager.getInstance().getPassword());
            temp.put("applicationVersion", AppProfile.getInstance().getAppVersion());

            JSONObject device = new JSONObject();
            device.put("deviceRegistryToken", MobileNowApp.getInstance().getRegisterID());
            // platformId is the fixed int 0 here, while getDeviceNode writes the long 0L for the
            // same field; the device block otherwise repeats getDeviceNode's three fields.
            device.put("platformId", 0);
            device.put("deviceHardwareCode", Util.getAndroidId());
            temp.put("device",device);
        }catch(Exception e)
        {

        }
        // Any exception from a put is swallowed and whatever was added before it is returned, so
        // no exception reaches the caller.
        return o.toString();
    }

    static public String getLogoutParam() {
        StringBuffer paramValue = new StringBuffer();
        paramValue.append(JSONUtil.formatAnd("method", METHOD_LOGOUT));

        // The user id is the only entry after the method, so it uses the non-And form.
        paramValue.append(JSONUtil.format("userId", UserDataManager.getInstance().getUserID()));

        return JSONUtil.format(paramValue.toString());
    }

    /**
     * The message node carries either chatGroupId or receiverIdList. A send model equal to
     * MsgData.SEND_GROUP picks the group id, and any other value sends the receiver ids as an
     * array.
     */
    static public String getSendMsgParam(MsgData data) {
        StringBuffer paramValue;
        paramValue = new StringBuffer();
        paramValue.append(JSONUtil.formatAnd("method", METHOD_SEND_MESSAGE));

        StringBuffer msgValue = new StringBuffer(JSONUtil.formatAnd("messageDuration", data.getVoiceLength()));
        if (data.getSendModel() == MsgData.SEND_GROUP) {
            msgValue.append(JSONUtil.formatAnd("chatGroupId", data.getReceiveGroupID()));
        } else {// single users
            msgValue.append(JSONUtil.formatArrayAnd("receiverIdList", data.getReceiveUserID()));
        }
        msgValue.append(JSONUtil.formatAnd("content", data.getMsgData()));
        msgValue.append(JSONUtil.formatAnd("senderId", data.getSenderID()));
        msgValue.append(JSONUtil.formatAnd("messageType", data.getType()));
        msgValue.append(JSONUtil.formatAnd("sendModel", data.getSendModel()));
        // clientSendTime is stamped when the body is built, not when the message was composed, and
        // is the last entry of the node.
        msgValue.append(JSONUtil.format("clientSendTime", (System.currentTimeMillis())));
        // formatSuperAnd, not formatSuper, because ignoreError still follows the message node at
        // the top level.
        String msg = JSONUtil.formatSuperAnd("message", msgValue.toString());
        paramValue.append(msg);
        paramValue.append(JSONUtil.format("ignoreError", "true"));

        return JSONUtil.format(paramValue.toString());
    }

    /**
     * msgIDs goes straight to formatArray, so the caller supplies the ids already joined in the
     * form JSONUtil takes; the array is the last entry, so it uses the non-And form.
     */
    static public String getMarkMsgParam(String msgIDs) {
        StringBuffer paramValue = new StringBuffer();
        paramValue.append(JSONUtil.formatAnd("method", METHOD_MARK_RECEIVED));
        paramValue.append(JSONUtil.formatAnd("userId", UserDataManager.getInstance().getUserID()));

        paramValue.append(JSONUtil.formatArray("messageIdList", msgIDs));
        return JSONUtil.format(paramValue.toString());
    }

    /**
     * Sends the user's own position and, in userIdsNeedGetLatestGps, the ids MemberManager
     * currently lists. location must not be null, since its getters are called without a check.
     */
    static public String getUpdateLocationParam(Location location) {
        StringBuffer paramValue = new StringBuffer();
        paramValue.append(JSONUtil.formatAnd("method", METHOD_UPDATE_LOCATION));
        paramValue.append(JSONUtil.formatAnd("ignoreError", "true"));
        paramValue.append(JSONUtil.formatAnd("senderId", UserDataManager.getInstance().getUserID()));
        // sendTime is the phone clock at build time, while gpsTime below is the fix time from the
        // Location, so the two can differ.
        paramValue.append(JSONUtil.formatAnd("sendTime", System.currentTimeMillis()));
        paramValue.append(
                JSONUtil.formatArrayAnd("userIdsNeedGetLatestGps", MemberManager.getInstance().getMembersID()));

        StringBuffer gpsValue = new StringBuffer(JSONUtil.formatAnd("velocity", location.getSpeed()));
        gpsValue.append(JSONUtil.formatAnd("gpsTime", location.getTime()));
        gpsValue.append(JSONUtil.formatAnd("longitude", location.getLongitude()));
        // Latitude is last inside the gps node, and the gps node is last at the top level, so both
        // use the non-And forms.
        gpsValue.append(JSONUtil.format("latitude", location.getLatitude()));
        paramValue.append(JSONUtil.formatSuper("gps", gpsValue.toString()));

        return JSONUtil.format(paramValue.toString());
    }

    /**
     * The creator id is always the signed-in user and is not taken from group; memberList is the
     * last entry of the chatGroup node.
     */
    static public String getCreateGroupParam(Group group) {

        StringBuffer paramValue = new StringBuffer();
        paramValue.append(JSONUtil.formatAnd("method", METHOD_CREATE_GROUP));

        StringBuffer groupValue = new StringBuffer();
        groupValue.append(JSONUtil.formatAnd("name", group.getName()));
        groupValue.append(JSONUtil.formatAnd("creatorUserId", UserDataManager.getInstance().getUserID()));
        groupValue.append(JSONUtil.formatArray("memberList", group.getMembersIDString()));
        paramValue.append(JSONUtil.formatSuper("chatGroup", groupValue.toString()));

        return JSONUtil.format(paramValue.toString());
    }

    static public String getLeaveGroupParam(String groupID) {

        StringBuffer paramValue = new StringBuffer();
        paramValue.append(JSONUtil.formatAnd("method", METHOD_LEAVE_GROUP));
        paramValue.append(JSONUtil.formatAnd("userId", UserDataManager.getInstance().getUserID()));
        paramValue.append(JSONUtil.format("chatGroupId", groupID));

        return JSONUtil.format(paramValue.toString());
    }

    /**
     * Unlike the leave call, this body carries no userId of its own; only the group id and the ids
     * to add are sent.
     */
    static public String getAddUserToGroupParam(String groupID, String addMembersID) {

        StringBuffer paramValue = new StringBuffer();
        paramValue.append(JSONUtil.formatAnd("method", METHOD_ADD_USER_TO_GROUP));
        paramValue.append(JSONUtil.formatAnd("chatGroupId", groupID));
        paramValue.append(JSONUtil.formatArray("userIdList", addMembersID));

        return JSONUtil.format(paramValue.toString());
    }

    /**
     * Re-reads the phone list from Util.getLocalPtnString at call time, the same source
     * getRegisterParam uses.
     */
    static public String getUpdateContactPtnParam() {

        StringBuffer paramValue = new StringBuffer();
        paramValue.append(JSONUtil.formatAnd("method", METHOD_UPDATE_CONTACT_PTN));
        String ptns = Util.getLocalPtnString();
        paramValue.append(JSONUtil.formatArrayAnd("contactPtnList", ptns));

        paramValue.append(JSONUtil.format("userId", UserDataManager.getInstance().getUserID()));

        return JSONUtil.format(paramValue.toString());
    }

    /**
     * The account string is sent under contactName, next to the signed-in user's id.
     */
    static public String getAddContactParam(String account) {

        StringBuffer paramValue = new StringBuffer();
        paramValue.append(JSONUtil.formatAnd("method", METHOD_ADD_CONTACT));
        paramValue.append(JSONUtil.formatAnd("userId", UserDataManager.getInstance().getUserID()));

        paramValue.append(JSONUtil.format("contactName", account));

        return JSONUtil.format(paramValue.toString());
    }

    /**
     * Approve and reject build the same shape and differ only in the method name; the ids go in an
     * array under requestorIdList.
     */
    static public String getApproveContactParam(String approveIDs) {

        StringBuffer paramValue = new StringBuffer();
        paramValue.append(JSONUtil.formatAnd("method", METHOD_APPROVE_CONTACT));
        paramValue.append(JSONUtil.formatAnd("userId", UserDataManager.getInstance().getUserID()));

        paramValue.append(JSONUtil.formatArray("requestorIdList", approveIDs));

        return JSONUtil.format(paramValue.toString());
    }

    static public String getRejectContactParam(String rejectIDs) {
        StringBuffer paramValue = new StringBuffer();
        paramValue.append(JSONUtil.formatAnd("method", METHOD_REJECT_CONTACT));
        paramValue.append(JSONUtil.formatAnd("userId", UserDataManager.getInstance().getUserID()));

        paramValue.append(JSONUtil.formatArray("requestorIdList", rejectIDs));
        return JSONUtil.format(paramValue.toString());
    }

    /**
     * Returns a "device" node made with formatSuper rather than formatSuperAnd, so callers either
     * place it last, as getUpdateUserParam does, or append their own comma, as getRegisterParam
     * does.
     */
    static public String getDeviceNode() {
        String token = JSONUtil.formatAnd("deviceRegistryToken", MobileNowApp.getInstance().getRegisterID());
        String platform = JSONUtil.formatAnd("platformId", 0L);
        String hardwareID = JSONUtil.format("deviceHardwareCode", Util.getAndroidId());
        return JSONUtil.formatSuper("device", (token + platform + hardwareID));
    }

    /**
     * Passes lat, lon, distance, start and limit through unchanged, together with the network name
     * from AppProfile. org.json rejects NaN or infinite doubles, so a NaN lat makes its put throw;
     * with the catch below, the params object then holds only network.
     */
    static public String getFetchPoiParam(double lat, double lon, int distance, int start, int limit) {
        JSONObject o = new JSONObject();

        try {
            o.put("method",METHOD_GET_SITES);
            JSONArray params = new JSONArray();
            o.put("params", params);
            JSONObject temp = new JSONObject();
            params.put(temp);
            temp.put("network",AppProfile.getInstance().getAppPoiNetworkName());
            temp.put("lat",lat );
            temp.put("lon",lon);
            temp.put("distance",distance );
            temp.put("start",start);
            temp.put("limit",limit);

        }catch(Exception e)
        {

        }
        return o.toString();
    }

    /**
     * Sends only the site id, as an int, in the same method/params shape.
     */
    static public String getFeatchDealsParam(int siteId) {
        JSONObject o = new JSONObject();

        try {
            o.put("method",METHOD_GET_DEALS);
            JSONArray params = new JSONArray();
            o.put("params", params);

            JSONObject temp = new JSONObject();
            params.put(temp);
            temp.put("siteId",siteId );
        }catch(Exception e)
        {

        }
        return o.toString();
    }

    /**
     * Uses the username and password given by the caller, not the ones in UserDataManager. Putting
     * a null value with org.json removes the key, so a null username yields a params object
     * without username.
     */
    static public String getAccessTokenParam(String  username,String passwd) {
        JSONObject o = new JSONObject();

        try {
            o.put("method",METHOD_GET_ACCESS_TOKEN);
            JSONArray params = new JSONArray();
            o.put("params", params);

            JSONObject temp = new JSONObject();
            params.put(temp);
            temp.put("username",username );
            temp.put("password",passwd );
        }catch(Exception e)
        {

        }
        return o.toString();
    }

    /**
     * Same shape as getAccessTokenParam, with accessToken in place of password; the account
     * builders below repeat this username and accessToken pair.
     */
    static public String getGetAccountParam(String  username,String token)
    {
        JSONObject o = new JSONObject();

        try {
            o.put("method",METHOD_GET_ACCOUNT);
            JSONArray params = new JSONArray();
            o.put("params", params);

            JSONObject temp = new JSONObject();
            params.put(temp);
            temp.put("username",username );
            temp.put("accessToken",token );
        }catch(Exception e)
        {

        }
        return o.toString();
    }


    /**
     * The ids are copied one by one into customerIds. A null list still sends an empty array, so
     * the key is present either way.
     */
    static public String getGetCardsParam(String  username, String token, List<String> ids)
    {
        JSONObject o = new JSONObject();

        try {
            o.put("method",METHOD_GET_CARDS);
            JSONArray params = new JSONArray();
            o.put("params", params);

            JSONObject temp = new JSONObject();
            params.put(temp);
            temp.put("username",username );
            temp.put("accessToken",token );
            JSONArray idlist=new JSONArray();
            if(ids!=null) {
                for (int i = 0; i < ids.size(); i++) {
                    idlist.put(ids.get(i));
                }
            }

            temp.put("customerIds", idlist);

        }catch(Exception e)
        {

        }
        return o.toString();
    }

    /**
     * Same as getGetCardsParam, except that the ids go under billGroupIds.
     */
    static public String getGetInvoicesParam(String  username, String token, List<String> ids)
    {
        JSONObject o = new JSONObject();

        try {
            o.put("method",METHOD_GET_INVOICES);
            JSONArray params = new JSONArray();
            o.put("params", params);

            JSONObject temp = new JSONObject();
            params.put(temp);
            temp.put("username",username );
            temp.put("accessToken",token );
            JSONArray idlist=new JSONArray();
            if(ids!=null) {
                for (int i = 0; i < ids.size(); i++) {
                    idlist.put(ids.get(i));
                }
            }

            temp.put("billGroupIds", idlist);

        }catch(Exception e)
        {

        }
        return o.toString();
    }

    /**
     * Each request's toJson() string is parsed back into a JSONObject, so it nests as an object
     * and not as a quoted string. If one fails to parse, the catch ends the build before
     * lockCardList is put. For example, with three requests and a bad second one, the body has
     * username and accessToken but no lockCardList.
     */
    static public String getLockCardParam(String  username, String token, List<LockCardRequestNode> lockRequests)
    {
        JSONObject o = new JSONObject();

        try {
            o.put("method",METHOD_LOCK_CARD);
            JSONArray params = new JSONArray();
            o.put("params", params);

            JSONObject temp = new JSONObject();
            params.put(temp);
            temp.put("username",username );
            temp.put("accessToken",token );
            JSONArray idlist=new JSONArray();
            if(lockRequests!=null && lockRequests.size()>0) {
                for (int i = 0; i <lockRequests.size(); i++) {
                    JSONObject one=new JSONObject(lockRequests.get(i).toJson());
                    idlist.put(one);
                }
            }

            temp.put("lockCardList", idlist);

        }catch(Exception e)
        {

        }
        return o.toString();
    }

    /**
     * The employee ids go in as integers under empIdsList, and a null list sends an empty array.
     */
    static public String  getResetDriverIdparam(String  username, String token, List<Integer> employIds) {

        JSONObject o = new JSONObject();

        try {
            o.put("method",METHOD_RESET_DRIVER_ID);
            JSONArray params = new JSONArray();
            o.put("params", params);

            JSONObject temp = new JSONObject();
            params.put(temp);
            temp.put("username",username );
            temp.put("accessToken",token );
            JSONArray idlist=new JSONArray();
            if(employIds!=null) {
                for (int i = 0; i < employIds.size(); i++) {
                    idlist.put(employIds.get(i));
                }
            }

            temp.put("empIdsList", idlist);

        }catch(Exception e)
        {

        }
        return o.toString();
    }

}
