/*
 * Builds each outgoing request of the app and passes it, with the caller's RequestListener, to
 * RequestManager.sendRequest against one of seven static endpoint URLs. setUrl maps one of four
 * server names to a full set of endpoints. It runs through init from the name stored under
 * KEY_SERVER, or is called directly, and it must run before any send method because the URL fields
 * stay null until then. Teamchat calls build JSON text through ParamFactory and JSONUtil, and most
 * of them are wrapped into one batch call by addBull. Account, provisioning, login, task and
 * location calls instead fill a typed request object, put it as the single entry of an RPCRequest
 * params list and serialise it with toJson. Session id, user id and stored update times come from
 * the shared UserDataManager state at the moment each request is built.
 */
package com.solbemex.fleetpro.common.network;

import android.location.Location;
import android.util.Log;

import com.solbemex.fleetpro.common.AppProfile;
import com.solbemex.fleetpro.common.MobileNowApp;
import com.solbemex.fleetpro.common.account.model.Card;
import com.solbemex.fleetpro.common.account.model.LockCardRequestNode;
import com.solbemex.fleetpro.common.database.DataManager;
import com.solbemex.fleetpro.common.gpsreader.GPSManager;
import com.solbemex.fleetpro.common.login.LoginManager;
import com.solbemex.fleetpro.common.network.RequestManager.RequestListener;
import com.solbemex.fleetpro.common.request.AcceptTaskRequest;
import com.solbemex.fleetpro.common.request.AccountLoginRequest;
import com.solbemex.fleetpro.common.request.CancelTaskRequest;
import com.solbemex.fleetpro.common.request.CompleteTaskRequest;
import com.solbemex.fleetpro.common.request.CreateComRequest;
import com.solbemex.fleetpro.common.request.CreateComUserRequest;
import com.solbemex.fleetpro.common.request.CreateTaskRequest;
import com.solbemex.fleetpro.common.request.GetAccountRequest;
import com.solbemex.fleetpro.common.request.GetCardLockReasonsRequest;
import com.solbemex.fleetpro.common.request.GetCardsRequest;
import com.solbemex.fleetpro.common.request.GetCompanyUserRequest;
import com.solbemex.fleetpro.common.request.GetDriversRequest;
import com.solbemex.fleetpro.common.request.GetLastLocationRequest;
import com.solbemex.fleetpro.common.request.GetLastTaskEventRequest;
import com.solbemex.fleetpro.common.request.GetTemplateRequest;
import com.solbemex.fleetpro.common.request.ListTaskEventRequest;
import com.solbemex.fleetpro.common.request.ListTaskRequest;
import com.solbemex.fleetpro.common.request.LockCardRequest;
import com.solbemex.fleetpro.common.request.LoginRequest;
import com.solbemex.fleetpro.common.request.LogoutRequest;
import com.solbemex.fleetpro.common.request.RPCRequest;
import com.solbemex.fleetpro.common.request.ReadTaskRequest;
import com.solbemex.fleetpro.common.request.RejectTaskRequest;
import com.solbemex.fleetpro.common.request.RequestContext;
import com.solbemex.fleetpro.common.request.StartTaskRequest;
import com.solbemex.fleetpro.common.request.SummarizeTaskStatusRequest;
import com.solbemex.fleetpro.common.request.TemplateList;
import com.solbemex.fleetpro.common.request.UnlockCardRequest;
import com.solbemex.fleetpro.common.request.UpdateCompanyUserRequest;
import com.solbemex.fleetpro.common.request.UpdateTaskRequest;
import com.solbemex.fleetpro.common.settings.Perference;
import com.solbemex.fleetpro.common.tasks.model.Company;
import com.solbemex.fleetpro.common.tasks.model.CompanyAdmin;
import com.solbemex.fleetpro.common.tasks.model.Device;
import com.solbemex.fleetpro.common.tasks.model.LoginCredentials;
import com.solbemex.fleetpro.common.tasks.model.Task;
import com.solbemex.fleetpro.common.tasks.model.User;
import com.solbemex.fleetpro.common.teamchat.contact.Group;
import com.solbemex.fleetpro.common.teamchat.register.UserDataManager;
import com.solbemex.fleetpro.common.teamchat.talk.MsgData;
import com.solbemex.fleetpro.common.teamchat.talk.MsgManager;
import com.solbemex.fleetpro.common.util.JSONUtil;
import com.solbemex.fleetpro.common.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Used as a process-wide singleton through getInstance. Endpoint selection lives in the static URL
 * fields, so any instance sees the same endpoints.
 */
public class Proxyer {
	final public String TAG = Proxyer.class.getCanonicalName();
	/**
	 * These are server names, not addresses: setUrl compares its argument against them and stores
	 * the name under the KEY_SERVER data key, so the choice survives restarts and init can
	 * reselect it.
	 */
	public static final String SERVER_PRODUCTION = "SERVER_PRODUCTION";
	public static final String SERVER_DEV = "SERVER_DEV";
	public static final String SERVER_QA = "SERVER_QA";
	public static final String SERVER_STAGING = "SERVER_STAGING";
	
	/**
	 * Each server has one group of seven endpoints that setUrl switches together. The
	 * forgot-password entry carries its action in the query string instead of being a JSON-RPC
	 * path like the other six.
	 */
	public static final String SERVER_TEAMCHAT_QA = "http://203.0.113.10:9016/messageserver/rest/jsonrpc.do";
	public static final String SERVER_FORGOT_PWD_QA = "http://203.0.113.10:9016/messageserver/rest/verify.do?action=forgotpassword";
	public static final String SERVER_POI_QA = "http://203.0.113.10:9016/poi/rest/jsonrpc.do";
	/**
	 * The accounting, profile, job and login QA entries hold the same values as their staging
	 * counterparts, so only teamchat, forgot-password and POI differ between those two modes.
	 */
	public static final String SERVER_ACCOUNTING_QA = "http://api.staging.service-host.example/account/rest/jsonrpc.do";
	public static final String SERVER_PROFILE_QA = "http://api.staging.service-host.example/prov/rest/jsonrpc.do";
	public static final String SERVER_JOB_QA = "http://api.staging.service-host.example/task/rest/jsonrpc.do";
	public static final String SERVER_LOGIN_QA = "http://api.staging.service-host.example/auth/rest/jsonrpc.do";
	
	public static final String SERVER_TEAMCHAT_STAGING = "http://api.staging.service-host.example/messageserver/rest/jsonrpc.do";
	public static final String SERVER_FORGOT_PWD_STAGING = "http://api.staging.service-host.example/messageserver/rest/verify.do?action=forgotpassword";
	public static final String SERVER_POI_STAGING = "http://api.staging.service-host.example/poi/rest/jsonrpc.do";
	public static final String SERVER_ACCOUNTING_STAGING = "http://api.staging.service-host.example/account/rest/jsonrpc.do";
	public static final String SERVER_PROFILE_STAGING = "http://api.staging.service-host.example/prov/rest/jsonrpc.do";
	public static final String SERVER_JOB_STAGING = "http://api.staging.service-host.example/task/rest/jsonrpc.do";
	public static final String SERVER_LOGIN_STAGING = "http://api.staging.service-host.example/auth/rest/jsonrpc.do";
	
	/**
	 * Six of the seven DEV entries share one value, so in that mode those services all reach a
	 * single endpoint, and only forgot-password differs.
	 */
	public static final String SERVER_TEAMCHAT_DEV = "http://10.224.144.22:8080/mobilenow/rest/jsonrpc.do";
	public static final String SERVER_FORGOT_PWD_DEV = "http://192.168.56.1:8080/mobilenow/rest/verify.do?action=forgotpassword";
	public static final String SERVER_POI_DEV = "http://10.224.144.22:8080/mobilenow/rest/jsonrpc.do";
	public static final String SERVER_ACCOUNTING_DEV = "http://10.224.144.22:8080/mobilenow/rest/jsonrpc.do";
	public static final String SERVER_PROFILE_DEV = "http://10.224.144.22:8080/mobilenow/rest/jsonrpc.do";
	public static final String SERVER_JOB_DEV = "http://10.224.144.22:8080/mobilenow/rest/jsonrpc.do";
	public static final String SERVER_LOGIN_DEV = "http://10.224.144.22:8080/mobilenow/rest/jsonrpc.do";
	
	public static final String SERVER_TEAMCHAT_PRODUCTION = "https://api.service-host.example/messageserver/rest/jsonrpc.do";
	public static final String SERVER_FORGOT_PWD_PRODUCTION = "https://api.service-host.example/messageserver/rest/verify.do?action=forgotpassword";
	public static final String SERVER_POI_PRODUCTION = "https://api.service-host.example/poi/rest/jsonrpc.do";
	public static final String SERVER_ACCOUNTING_PRODUCTION = "https://api.service-host.example/account/rest/jsonrpc.do";
	public static final String SERVER_PROFILE_PRODUCTION = "https://api.service-host.example/prov/rest/jsonrpc.do";
	public static final String SERVER_JOB_PRODUCTION = "https://api.service-host.example/task/rest/jsonrpc.do";
	public static final String SERVER_LOGIN_PRODUCTION = "https://api.service-host.example/auth/rest/jsonrpc.do";
	
	/**
	 * These are the active endpoints read by every send method. They are written only by setUrl,
	 * always as a complete set of seven, and are null until setUrl has run once with a non-null
	 * name.
	 */
	public static String serverTeamchatURL;
	public static String serverForgotPwdURL;
	public static String serverPOIURL;
	public static String serverAccountingURL;
	public static String serverProfileURL;
	public static String serverJobURL;
	public static String serverLoginURL;
	
	/**
	 * Reselects the server stored under KEY_SERVER, defaulting to production when nothing is
	 * stored. On first launch the stored value is null, so setUrl sees a change: it clears all app
	 * data, saves SERVER_PRODUCTION and resets the login flag. On later launches the stored name
	 * matches, so nothing is wiped.
	 */
	public void init() {
		String url = DataManager.getInstance().getString("KEY_SERVER");
		if (url == null) {
			url = SERVER_PRODUCTION;
		}
		
		setUrl(url);
	}
	
	/**
	 * Created eagerly when the class loads, so getInstance never returns null and needs no
	 * locking. Calling init is still a separate step before any request is sent.
	 */
	static Proxyer instance = new Proxyer();
	public static Proxyer getInstance() {
		return instance;
	}
	
	Proxyer() {
		
	}
	
	/**
	 * A null name is ignored entirely: the URLs keep their old values, nothing is cleared and
	 * KEY_SERVER is unchanged. Matching uses contentEquals, so the name must equal one of the four
	 * constants exactly, case included.
	 */
	public void setUrl(String url) {
		if (url != null) {
			if (url.contentEquals(SERVER_QA)) {
				serverTeamchatURL = SERVER_TEAMCHAT_QA;
				serverForgotPwdURL = SERVER_FORGOT_PWD_QA;
				serverPOIURL = SERVER_POI_QA;
				serverAccountingURL = SERVER_ACCOUNTING_QA;
				serverJobURL = SERVER_JOB_QA;
				serverLoginURL = SERVER_LOGIN_QA;
				serverProfileURL = SERVER_PROFILE_QA;
			} else if (url.contentEquals(SERVER_DEV)) {
				serverTeamchatURL = SERVER_TEAMCHAT_DEV;
				serverForgotPwdURL = SERVER_FORGOT_PWD_DEV;
				serverPOIURL = SERVER_POI_DEV;
				serverAccountingURL = SERVER_ACCOUNTING_DEV;
				serverJobURL = SERVER_JOB_DEV;
				serverLoginURL = SERVER_LOGIN_DEV;
				serverProfileURL = SERVER_PROFILE_DEV;
			} else if (url.contentEquals(SERVER_STAGING)) {
				serverTeamchatURL = SERVER_TEAMCHAT_STAGING;
				serverForgotPwdURL = SERVER_FORGOT_PWD_STAGING;
				serverPOIURL = SERVER_POI_STAGING;
				serverAccountingURL = SERVER_ACCOUNTING_STAGING;
				serverJobURL = SERVER_JOB_STAGING;
				serverLoginURL = SERVER_LOGIN_STAGING;
				serverProfileURL = SERVER_PROFILE_STAGING;
			} else if (url.contentEquals(SERVER_PRODUCTION)) {
				serverTeamchatURL = SERVER_TEAMCHAT_PRODUCTION;
				serverForgotPwdURL = SERVER_FORGOT_PWD_PRODUCTION;
				serverPOIURL = SERVER_POI_PRODUCTION;
				serverAccountingURL = SERVER_ACCOUNTING_PRODUCTION;
				serverJobURL = SERVER_JOB_PRODUCTION;
				serverLoginURL = SERVER_LOGIN_PRODUCTION;
				serverProfileURL = SERVER_PROFILE_PRODUCTION;
			} else {
				serverTeamchatURL = SERVER_TEAMCHAT_PRODUCTION;
				serverForgotPwdURL = SERVER_FORGOT_PWD_PRODUCTION;
				serverPOIURL = SERVER_POI_PRODUCTION;
				serverAccountingURL = SERVER_ACCOUNTING_PRODUCTION;
				serverJobURL = SERVER_JOB_PRODUCTION;
				serverLoginURL = SERVER_LOGIN_PRODUCTION;
				serverProfileURL = SERVER_PROFILE_PRODUCTION;
			}
			
			// switching to another server wipes the local data and forces a new login
			String preUrl = DataManager.getInstance().getString("KEY_SERVER");
			// The comparison uses the name passed in, not the chosen URLs, and it happens after
			// the URL fields were already replaced. Calling setUrl again with the current name
			// therefore keeps the local data and login state.
			if (preUrl == null || !url.contentEquals(preUrl)) {
				// Data is cleared before the new name is stored, and the login flag is dropped
				// afterwards, so the app treats the user as logged out for the new server.
				MobileNowApp.getInstance().clearAllData();
				DataManager.getInstance().put("KEY_SERVER", url);
				LoginManager.getInstance().setLoginFlag(false);
			}
			// This runs on every non-null call, changed or not, so the preference side always
			// follows the latest name given.
			Perference.getInstance().updateSupportBaseURl(url);
			
			// Logs only the teamchat endpoint as a marker of which server set is active.
			Log.v(MobileNowApp.TAG, MobileNowApp.TAG_LOG + serverTeamchatURL);
		}
	}

	/**
	 * Runs registerUser on a new thread for each call and returns as soon as the thread starts.
	 * Results come back only through the listener, and two calls made close together may finish in
	 * either order.
	 */
	public void sendRegisterRequest(
			final RequestListener listener,
			final String account,
			final boolean bUpdate) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				registerUser(listener, account, bUpdate);
			}
		}).start();
	}

	/**
	 * Same pattern as sendRegisterRequest: each call starts its own thread that builds and sends
	 * the message, and the caller returns right after start().
	 */
	public void sendMsg(final MsgData data, final RequestListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				sendMessage(data, listener);
			}
		}).start();
	}

	/**
	 * Builds its JSON by hand instead of through addBull, so this call carries only the user id,
	 * with no requestContext or session id. The pieces nest inside out: a user id object, then a
	 * params array around it, then the method entry prepended, then one more JSONUtil.format
	 * around the whole.
	 */
	public void unregisterID(RequestListener listener) {
		String value = JSONUtil.format("userId", UserDataManager.getInstance().getUserID());
		value = JSONUtil.format(value);
		value = JSONUtil.formatArray("params", value);
		value = JSONUtil.formatAnd("method", "messageservice.unRegisterUser") + value;
		value = JSONUtil.format(value);

		RequestManager.getInstance().sendRequest(serverTeamchatURL, value, listener, true);
	}

	/**
	 * Also bypasses addBull. The params array holds a single value formatted from an empty string,
	 * and no session or user id is attached.
	 */
	public void requestAllDevice(RequestListener listener) {
		String value = JSONUtil.formatAnd("method", "messageservice.getAllUsers");
		value += JSONUtil.formatArray("params", JSONUtil.format(""));
		value = JSONUtil.format(value);

		RequestManager.getInstance().sendRequest(serverTeamchatURL, value, listener, true);
	}

	/**
	 * Fetches messages and, in the same call, reports the ids that MsgManager.getReceiveID returns
	 * under the messageIdListNeedMarkedRecieved field. The user id and that list form the one
	 * params object.
	 */
	public void requestMsg(RequestListener listener) {
		String value = JSONUtil.formatAnd("userId", UserDataManager.getInstance().getUserID());
		value += JSONUtil.formatArray("messageIdListNeedMarkedRecieved", MsgManager.getInstance().getReceiveID());
		// The params object is formatted before the method entry is prepended, so the method
		// appears ahead of params in the final text.
		value = JSONUtil.formatAnd("method", "messageservice.getMessage") + JSONUtil.formatArray("params", JSONUtil.format(value));
		value = JSONUtil.format(value);

		RequestManager.getInstance().sendRequest(serverTeamchatURL, value, listener, true);
	}

	/**
	 * Sends a register sub-request and a login sub-request in one batch, in that order.
	 */
	public void registerUser(
			RequestListener listener,
			String account,
			boolean bUpdate) {
		String regParam = ParamFactory.getRegisterParam(account);
		String loginParam = ParamFactory.getLoginParam(account);
		
		// With bSendUser false no userId enters the context, and with bUpdate false lastUpdateTime
		// is -1. Only this call passes false for bSendUser, since the account is being registered
		// here.
		String reqData = addBull(regParam + "," + loginParam, false, false);

		RequestManager.getInstance().sendRequest(serverTeamchatURL, reqData, listener, false);
	}
	
	/**
	 * This teamchat overload takes prebuilt contact text; the overload taking a User goes to the
	 * profile server instead.
	 */
	public void updateUser(
			String contactPtns,
			RequestListener listener) {
		String value = ParamFactory.getUpdateUserParam(contactPtns);

		String reqData = addBull(value, false, true);

		RequestManager.getInstance().sendRequest(serverTeamchatURL, reqData, listener, true);
	}
	
	/**
	 * Registers a new company with its admin login and this device on the profile endpoint. No
	 * requestContext is set, because no session id is read here.
	 */
	public void createCompany(RequestListener listener, String comName, 
							 String account, String ptn, String password) {
		RPCRequest r = new RPCRequest();
		r.setMethod("provision.createCompany");
		
		CreateComRequest request = new CreateComRequest();
		
		// The device is identified by its push registry token and its Android id; login builds the
		// same device block.
		Device dev = new Device();
		dev.setDeviceRegistryToken(MobileNowApp.getInstance().getRegisterID());
		dev.setDeviceHardwareCode(Util.getAndroidId());
		dev.setPlatformId(0);
	
		Company company = new Company();
		company.setCompanyName(comName);
		company.setExternalSystem(AppProfile.getInstance().getExternalSystem());
		company.remoteAuthDisabled(true);
		
		// There are two fixed slots: slot 0 holds the email login and slot 1 the PTN, and both get
		// the same password. A slot whose identifier is null stays null in the array that is sent.
		LoginCredentials[] credentials = new LoginCredentials[2];
		if(account != null) {
			credentials[0] = new LoginCredentials(account, 
								"EMAIL");
			credentials[0].setPwd(password);
		}
		
		if(ptn != null) {
			credentials[1] = new LoginCredentials(ptn, 
								"PTN");
			credentials[1].setPwd(password);
		}
		
		CompanyAdmin admin = new CompanyAdmin();
		admin.setLoginCredentials(credentials);
		admin.setDevice(dev);
		
		company.setCompanyAdmin(admin);
		
		request.setCompany(company);
		
		List<Object> listObject = new ArrayList<Object>();
		listObject.add(request);
		r.setParams(listObject);
		
		// The last argument to sendRequest is false here, as on every RPCRequest-based call in
		// this class. Most teamchat calls pass true.
		RequestManager.getInstance().sendRequest(serverProfileURL, r.toJson(), listener, false);
	}
	
	/**
	 * Authenticates on the login endpoint with the login name, password, app version and this
	 * device's identity. No requestContext is set.
	 */
	public void login(RequestListener listener, String account, String pwd) {
		RPCRequest r = new RPCRequest();
		r.setMethod("auth.deviceLogin");
		
		LoginRequest request = new LoginRequest();
		
		Device dev = new Device();
		dev.setDeviceRegistryToken(MobileNowApp.getInstance().getRegisterID());
		dev.setDeviceHardwareCode(Util.getAndroidId());
		dev.setPlatformId(0);
		
		request.setDevice(dev);
		request.setApplicationVersion(AppProfile.getInstance().getAppVersion());
		
		request.setLoginName(account);
		request.setPassword(pwd);
		
		List<Object> listObject = new ArrayList<Object>();
		listObject.add(request);
		r.setParams(listObject);
		
		RequestManager.getInstance().sendRequest(serverLoginURL, r.toJson(), listener, false);
	}
	
	/**
	 * Sends only the stored session id and the default update time. Unlike most calls, this
	 * context carries no user id.
	 */
	public void logout(RequestListener listener) {
		RPCRequest r = new RPCRequest();
		r.setMethod("auth.logout");
		
		LogoutRequest request = new LogoutRequest();
		
		RequestContext requestContext = new RequestContext();
		String sessionId = UserDataManager.getInstance().getSessionID();
		requestContext.setSessionId(sessionId);
		requestContext.setLastUpdateTime(UserDataManager.getInstance().getDefaultTime());
		
		request.setRequestContext(requestContext);
		
		List<Object> listObject = new ArrayList<Object>();
		listObject.add(request);
		r.setParams(listObject);
		
		RequestManager.getInstance().sendRequest(serverLoginURL, r.toJson(), listener, false);
	}
	
	/**
	 * This profile-server overload wraps the given User in an updateCompanyUser request, together
	 * with a full context and the app version.
	 */
	public void updateUser(User user, 
			RequestListener listener) {
		RPCRequest r = new RPCRequest();
		r.setMethod("provision.updateCompanyUser");
		
		UpdateCompanyUserRequest request = new UpdateCompanyUserRequest();
		request.setCompanyUser(user);
		
		RequestContext requestContext = new RequestContext();
		String sessionId = UserDataManager.getInstance().getSessionID();
		requestContext.setSessionId(sessionId);
		requestContext.setLastUpdateTime(UserDataManager.getInstance().getDefaultTime());
		// The user id is added only when a user is cached; otherwise the context still goes out
		// with the session id and time. The same rule holds in each method below that reads
		// getUser.
		User u = UserDataManager.getInstance().getUser();
		if (u != null) {
			requestContext.setUserId(u.getId());
		}
		
		request.setApplicationVersion(AppProfile.getInstance().getAppVersion());
		request.setRequestContext(requestContext);
		
		List<Object> listObject = new ArrayList<Object>();
		listObject.add(request);
		r.setParams(listObject);
		
		RequestManager.getInstance().sendRequest(serverProfileURL, r.toJson(), listener, false);
	}
	
	/**
	 * Builds the message parameters and sends them in a batch that carries the session id, the
	 * user id and lastUpdateTime -1. sendMsg runs this on a worker thread, but direct callers run
	 * it on their own thread.
	 */
	public void sendMessage(MsgData data, RequestListener listener) {
		String value = ParamFactory.getSendMsgParam(data);

		String reqData = addBull(value, false, true);
		
		RequestManager.getInstance().sendRequest(serverTeamchatURL, reqData, listener, true);
	}

	/**
	 * Reports a location to the teamchat endpoint, not the POI one, through the same batch
	 * wrapper.
	 */
	public void updateLocation(Location location, RequestListener listener) {
		String locString = ParamFactory.getUpdateLocationParam(location);

		String reqData = addBull(locString, false, true);

		RequestManager.getInstance().sendRequest(serverTeamchatURL, reqData, listener, true);
	}

	public void sendMsgConfirm(RequestListener listener) {
		String receiveID = MsgManager.getInstance().getReceiveID();
		// Returns without sending and without calling the listener when there are no received ids
		// to confirm, whether null or empty, so callers must not wait for a callback in that case.
		if (receiveID == null || receiveID.length() < 1) {
			return;
		}

		String reqData = addBull(ParamFactory.getMarkMsgParam(receiveID), false, true);
		
		RequestManager.getInstance().sendRequest(serverTeamchatURL, reqData, listener, true);
	}
	
	/**
	 * Group changes go out as single batch entries with the session id and user id, and with
	 * lastUpdateTime -1 because bUpdate is false.
	 */
	public void createGroup(Group group, RequestListener listener) {
		String param = ParamFactory.getCreateGroupParam(group);

		String reqData = addBull(param, false, true);
		
		RequestManager.getInstance().sendRequest(serverTeamchatURL, reqData, listener, true);
	}
	
	public void leaveGroup(String groupID, RequestListener listener) {
		String param = ParamFactory.getLeaveGroupParam(groupID);

		String reqData = addBull(param, false, true);
		
		RequestManager.getInstance().sendRequest(serverTeamchatURL, reqData, listener, true);
	}
	
	public void addUserToGroup(String groupID, String newMemberId, RequestListener listener) {
		String param = ParamFactory.getAddUserToGroupParam(groupID, newMemberId);

		String reqData = addBull(param, false, true);
		
		RequestManager.getInstance().sendRequest(serverTeamchatURL, reqData, listener, true);
	}

	/**
	 * Adds the contact and confirms received ids in one batch, in that order. bUpdate is true, so
	 * the context carries the stored teamchat update time instead of -1.
	 */
	public void addContact(String account, RequestListener listener) {
		String receiveID = MsgManager.getInstance().getReceiveID();
		String userParam = ParamFactory.getAddContactParam(account);
		String msgParam = ParamFactory.getMarkMsgParam(receiveID);
		String param = userParam + "," + msgParam;

		String reqData = addBull(param, true, true);
		
		RequestManager.getInstance().sendRequest(serverTeamchatURL, reqData, listener, true);
	}
	
	/**
	 * Approve and reject both pass bUpdate true, so the stored teamchat update time travels with
	 * the answer.
	 */
	public void approveContactRequest(String approveId, RequestListener listener) {
		String param = ParamFactory.getApproveContactParam(approveId);

		String reqData = addBull(param, true, true);
		
		RequestManager.getInstance().sendRequest(serverTeamchatURL, reqData, listener, true);
	}
	
	public void rejectContactRequest(String rejectId, RequestListener listener) {
		String param = ParamFactory.getRejectContactParam(rejectId);

		String reqData = addBull(param, true, true);
		
		RequestManager.getInstance().sendRequest(serverTeamchatURL, reqData, listener, true);
	}

	/**
	 * Passes a null listener, so no callback is registered for this request.
	 */
	public void updateContactPtnForUser() {
		String param = ParamFactory.getUpdateContactPtnParam();

		String reqData = addBull(param, false, true);
		
		RequestManager.getInstance().sendRequest(serverTeamchatURL, reqData, null, true);
	}
	
	/**
	 * This is a batch whose only possible entry marks received ids. It is added only when the
	 * receive-id text is longer than one character: a one-character value is skipped, and a
	 * two-character one is included.
	 */
	public void update(RequestListener listener) {
		StringBuffer params = new StringBuffer();

		String msgParam = MsgManager.getInstance().getReceiveID();
		if (msgParam != null && msgParam.length() > 1) {
			params.append(ParamFactory.getMarkMsgParam(msgParam));
		}

		// Even with nothing to mark, the call still goes out with an empty params text and the
		// stored teamchat update time.
		String reqData = addBull(params.toString(), true, true);
		
		RequestManager.getInstance().sendRequest(serverTeamchatURL, reqData, listener, true);
	}
	
	// wraps the given sub-requests into one messageservice.batchRequestSubmit call
	private String addBull(String param, boolean bUpdate, boolean bSendUser) {
		// Params and method come first, the requestContext is appended after them, and the whole
		// text is wrapped once more by JSONUtil.format.
		StringBuffer value = new StringBuffer();
			
		value.append(JSONUtil.formatArrayAnd("params", param));
		value.append(JSONUtil.formatAnd("method", "messageservice.batchRequestSubmit"));
		
		StringBuffer reqContextValue = new StringBuffer();

		String seeesionId = UserDataManager.getInstance().getSessionID();
		// A missing session id leaves the sessionId entry out rather than sending a null value.
		if (seeesionId != null) {
			reqContextValue.append(JSONUtil.format("sessionId", seeesionId));
			reqContextValue.append(",");
		}

		// bUpdate chooses between the stored KEY_UPDATE_TEAMCHAT_TIME and -1L. Only addContact,
		// approveContactRequest, rejectContactRequest and update pass true.
		if (bUpdate) {
			long updateTime = UserDataManager.getInstance().getUpdateTime("KEY_UPDATE_TEAMCHAT_TIME");
			reqContextValue.append(JSONUtil.format("lastUpdateTime", updateTime));
		} else {
			reqContextValue.append(JSONUtil.format("lastUpdateTime", -1L));
		}

		String userId = UserDataManager.getInstance().getUserID();
		// userId is added only when the caller asks for it and one is stored. For example, session
		// "s", bUpdate false and user "u" give sessionId, then lastUpdateTime -1, then userId,
		// joined by commas.
		if (bSendUser && userId != null) {
			if (reqContextValue.length() > 1) {
				reqContextValue.append(",");
			}
			reqContextValue.append(JSONUtil.format("userId", userId));
		}

		// The context entries are joined into one requestContext object with formatSuper, and that
		// object follows the method entry in the final text.
		String reqContext = JSONUtil.formatSuper("requestContext", reqContextValue.toString());

		StringBuffer reqSubmitValue = new StringBuffer(value);
		reqSubmitValue.append(reqContext);

		return JSONUtil.format(reqSubmitValue.toString());
	}
	
	/**
	 * POI lookups send a ParamFactory string straight to the POI endpoint with no session context.
	 * radis, pageNumber and perpage are passed through unchanged.
	 */
	public void findNearbySite(double lat, double lon, int radis, int pageNumber, int perpage, RequestListener listener) {
		String params = ParamFactory.getFetchPoiParam(lat, lon, radis, pageNumber, perpage);
		RequestManager.getInstance().sendRequest(serverPOIURL, params, listener, false);
	}
	
	/**
	 * Fetches deals for one offer id from the POI endpoint, again with no session context.
	 */
	public void getSiteDealsById(int offerId, RequestListener listener) {
		String params = ParamFactory.getFeatchDealsParam(offerId);
		RequestManager.getInstance().sendRequest(serverPOIURL, params, listener, false);
	}
	
	/**
	 * The context is always built but is attached only when no session id is stored. When a
	 * session exists, the request carries just the username and password.
	 */
	public void accountLogin(String accountname, String accountpasswd, 
							 RequestListener listener) {
		RPCRequest r = new RPCRequest();
		r.setMethod("account.accountLogin");
		
		RequestContext requestContext = new RequestContext();
		String sessionId = UserDataManager.getInstance().getSessionID();
		requestContext.setSessionId(sessionId);
		requestContext.setLastUpdateTime(UserDataManager.getInstance().getDefaultTime());
		User u = UserDataManager.getInstance().getUser();
		if (u != null) {
			requestContext.setUserId(u.getId());
		}
		
		AccountLoginRequest request = new AccountLoginRequest();
		request.setUsername(accountname);
		request.setPassword(accountpasswd);
		if (UserDataManager.getInstance().getSessionID() == null) {
			request.setRequestContext(requestContext);
		}
		
		List<Object> listObject = new ArrayList<Object>();
		listObject.add(request);
		r.setParams(listObject);
		
		RequestManager.getInstance().sendRequest(serverAccountingURL, 
							r.toJson(), listener, false);
	}
	
	/**
	 * Follows the accountLogin pattern with an access token in place of a password, and the
	 * context goes along only when there is no session.
	 */
	public void getAccount(String accountname, String token,
			 RequestListener listener) {
		RPCRequest r = new RPCRequest();
		r.setMethod("account.getAccount");
		
		RequestContext requestContext = new RequestContext();
		String sessionId = UserDataManager.getInstance().getSessionID();
		requestContext.setSessionId(sessionId);
		requestContext.setLastUpdateTime(UserDataManager.getInstance().getDefaultTime());
		User u = UserDataManager.getInstance().getUser();
		if (u != null) {
			requestContext.setUserId(u.getId());
		}
		
		GetAccountRequest request = new GetAccountRequest();
		request.setUsername(accountname);
		request.setAccessToken(token);
		if (UserDataManager.getInstance().getSessionID() == null) {
			request.setRequestContext(requestContext);
		}
		
		List<Object> listObject = new ArrayList<Object>();
		listObject.add(request);
		r.setParams(listObject);
		
		RequestManager.getInstance().sendRequest(serverAccountingURL, 
							r.toJson(), listener, false);
	}
	
	/**
	 * Card ids are put on the request only when the app profile asks for customer ids. Otherwise
	 * CardIDList is not sent at all, whatever it holds.
	 */
	public void getCards(String accountname, String token,
			 List<String> CardIDList,
			 RequestListener listener) {
		RPCRequest r = new RPCRequest();
		r.setMethod("account.getCards");
		
		RequestContext requestContext = new RequestContext();
		String sessionId = UserDataManager.getInstance().getSessionID();
		requestContext.setSessionId(sessionId);
		requestContext.setLastUpdateTime(UserDataManager.getInstance().getDefaultTime());
		User u = UserDataManager.getInstance().getUser();
		if (u != null) {
			requestContext.setUserId(u.getId());
		}
		
		GetCardsRequest request = new GetCardsRequest();
		request.setUsername(accountname);
		request.setAccessToken(token);
		if (UserDataManager.getInstance().getSessionID() == null) {
			request.setRequestContext(requestContext);
		}
		
		if (AppProfile.getInstance().isNeedCustomerIds()) {
			request.setCustomIDs(CardIDList);
		}
		
		List<Object> listObject = new ArrayList<Object>();
		listObject.add(request);
		r.setParams(listObject);
		
		RequestManager.getInstance().sendRequest(serverAccountingURL, 
							r.toJson(), listener, false);
	}
	
	/**
	 * Mirrors getCards for drivers, forwarding driverId under the same profile condition.
	 */
	public void getDrivers(String accountname, String token,
			 List<String> driverId,
			 RequestListener listener) {
		RPCRequest r = new RPCRequest();
		r.setMethod("account.getDrivers");
		
		RequestContext requestContext = new RequestContext();
		String sessionId = UserDataManager.getInstance().getSessionID();
		requestContext.setSessionId(sessionId);
		requestContext.setLastUpdateTime(UserDataManager.getInstance().getDefaultTime());
		User u = UserDataManager.getInstance().getUser();
		if (u != null) {
			requestContext.setUserId(u.getId());
		}
		
		GetDriversRequest request = new GetDriversRequest();
		request.setUsername(accountname);
		request.setAccessToken(token);
		if (UserDataManager.getInstance().getSessionID() == null) {
			request.setRequestContext(requestContext);
		}
		
		if (AppProfile.getInstance().isNeedCustomerIds()) {
			request.setCustomIDs(driverId);
		}
		
		List<Object> listObject = new ArrayList<Object>();
		listObject.add(request);
		r.setParams(listObject);
		
		RequestManager.getInstance().sendRequest(serverAccountingURL, 
							r.toJson(), listener, false);
	}
	
	/**
	 * Reads the lock reasons on the accounting endpoint, attaching the context only when there is
	 * no session, like the other read calls.
	 */
	public void getCardLockReasons(String accountname, String token,
			 RequestListener listener) {
		RPCRequest r = new RPCRequest();
		r.setMethod("account.getCardLockReasons");
		
		RequestContext requestContext = new RequestContext();
		String sessionId = UserDataManager.getInstance().getSessionID();
		requestContext.setSessionId(sessionId);
		requestContext.setLastUpdateTime(UserDataManager.getInstance().getDefaultTime());
		User u = UserDataManager.getInstance().getUser();
		if (u != null) {
			requestContext.setUserId(u.getId());
		}
		
		GetCardLockReasonsRequest request = new GetCardLockReasonsRequest();
		request.setUsername(accountname);
		request.setAccessToken(token);
		if (UserDataManager.getInstance().getSessionID() == null) {
			request.setRequestContext(requestContext);
		}
		
		List<Object> listObject = new ArrayList<Object>();
		listObject.add(request);
		r.setParams(listObject);
		
		RequestManager.getInstance().sendRequest(serverAccountingURL, 
							r.toJson(), listener, false);
	}
	
	/**
	 * Unlike the read calls, lock and unlock always attach the full context, whether or not a
	 * session id is stored.
	 */
	public void lockCard(String accountname, String token,
			 List<LockCardRequestNode> lockCardRequest,
			 RequestListener listener) {
		RPCRequest r = new RPCRequest();
		r.setMethod("account.lockCards");
		
		RequestContext requestContext = new RequestContext();
		String sessionId = UserDataManager.getInstance().getSessionID();
		requestContext.setSessionId(sessionId);
		requestContext.setLastUpdateTime(UserDataManager.getInstance().getDefaultTime());
		User u = UserDataManager.getInstance().getUser();
		if (u != null) {
			requestContext.setUserId(u.getId());
		}
		
		LockCardRequest request = new LockCardRequest();
		request.setUsername(accountname);
		request.setAccessToken(token);
		request.setRequestContext(requestContext);
		// The list of lock nodes is forwarded as given, so an empty list still produces a request.
		request.setLockCardList(lockCardRequest);
		
		List<Object> listObject = new ArrayList<Object>();
		listObject.add(request);
		r.setParams(listObject);
		
		RequestManager.getInstance().sendRequest(serverAccountingURL, 
							r.toJson(), listener, false);
	}
	
	public void unlockCard(String accountname, String token,
			 List<Card> cardList,
			 RequestListener listener) {
		RPCRequest r = new RPCRequest();
		r.setMethod("account.unlockCards");
		
		RequestContext requestContext = new RequestContext();
		String sessionId = UserDataManager.getInstance().getSessionID();
		requestContext.setSessionId(sessionId);
		requestContext.setLastUpdateTime(UserDataManager.getInstance().getDefaultTime());
		User u = UserDataManager.getInstance().getUser();
		if (u != null) {
			requestContext.setUserId(u.getId());
		}
		
		UnlockCardRequest request = new UnlockCardRequest();
		request.setUsername(accountname);
		request.setAccessToken(token);
		request.setRequestContext(requestContext);
		// The unlock call sends Card objects rather than lock nodes.
		request.setUnlockCardList(cardList);
		
		List<Object> listObject = new ArrayList<Object>();
		listObject.add(request);
		r.setParams(listObject);
		
		RequestManager.getInstance().sendRequest(serverAccountingURL, 
							r.toJson(), listener, false);
	}
	
	/**
	 * Invoices and driver-id reset use ParamFactory strings instead of RPCRequest objects, but
	 * they go to the same accounting endpoint.
	 */
	public void getInvoices(String accountname, String token,
			 List<String> IDList,
			 RequestListener listener) {
		String params = ParamFactory.getGetInvoicesParam(accountname, token, IDList);
		
		RequestManager.getInstance().sendRequest(serverAccountingURL, params, listener, false);
	}
	
	public void resetDriverId(String accountname, String token,
			 List<Integer> IDList,
			 RequestListener listener) {
		String params = ParamFactory.getResetDriverIdparam(accountname, token, IDList);
		
		RequestManager.getInstance().sendRequest(serverAccountingURL, params, listener, false);
	}
	
	// job server
	public void getJobSummary(RequestListener listener) {
		RPCRequest r = new RPCRequest();
		r.setMethod("task.summarizeTaskStatus");
		
		RequestContext requestContext = new RequestContext();
		String sessionId = UserDataManager.getInstance().getSessionID();
		requestContext.setSessionId(sessionId);
		requestContext.setLastUpdateTime(UserDataManager.getInstance().getDefaultTime());
		
		SummarizeTaskStatusRequest request = new SummarizeTaskStatusRequest();
		
		User u = UserDataManager.getInstance().getUser();
		if (u != null) {
			requestContext.setUserId(u.getId());
			request.setCompanyId(u.getCompanyId());
		}
		
		request.setRequestContext(requestContext);
		
		List<Object> listObject = new ArrayList<Object>();
		listObject.add(request);
		r.setParams(listObject);
		
		RequestManager.getInstance().sendRequest(serverJobURL, 
							r.toJson(), listener, false);
	}
	
	/**
	 * Create and update hand the caller's Task through unchanged inside a context with the session
	 * id, default time and user id.
	 */
	public void createTask(Task inputTask, RequestListener listener) {
		RPCRequest r = new RPCRequest();
		r.setMethod("task.createTask");
		
		RequestContext requestContext = new RequestContext();
		String sessionId = UserDataManager.getInstance().getSessionID();
		requestContext.setSessionId(sessionId);
		requestContext.setLastUpdateTime(UserDataManager.getInstance().getDefaultTime());
		User u = UserDataManager.getInstance().getUser();
		if (u != null) {
			requestContext.setUserId(u.getId());
		}
		
		CreateTaskRequest request = new CreateTaskRequest();
		request.setRequestContext(requestContext);
		request.setTask(inputTask);
		
		List<Object> listObject = new ArrayList<Object>();
		listObject.add(request);
		r.setParams(listObject);
		
		RequestManager.getInstance().sendRequest(serverJobURL, 
							r.toJson(), listener, false);
	}
	
	public void updateTask(Task inputTask, RequestListener listener) {
		RPCRequest r = new RPCRequest();
		r.setMethod("task.updateTask");
		
		RequestContext requestContext = new RequestContext();
		String sessionId = UserDataManager.getInstance().getSessionID();
		requestContext.setSessionId(sessionId);
		requestContext.setLastUpdateTime(UserDataManager.getInstance().getDefaultTime());
		User u = UserDataManager.getInstance().getUser();
		if (u != null) {
			requestContext.setUserId(u.getId());
		}
		
		UpdateTaskRequest request = new UpdateTaskRequest();
		request.setRequestContext(requestContext);
		request.setTask(inputTask);
		
		List<Object> listObject = new ArrayList<Object>();
		listObject.add(request);
		r.setParams(listObject);
		
		RequestManager.getInstance().sendRequest(serverJobURL, 
							r.toJson(), listener, false);
	}
	
	/**
	 * Sends task.cancelTask with only the task id. inputTask must be non-null, because getId is
	 * called on it.
	 */
	public void deleteTask(Task inputTask, RequestListener listener) {
		RPCRequest r = new RPCRequest();
		r.setMethod("task.cancelTask");
		
		RequestContext requestContext = new RequestContext();
		String sessionId = UserDataManager.getInstance().getSessionID();
		requestContext.setSessionId(sessionId);
		requestContext.setLastUpdateTime(UserDataManager.getInstance().getDefaultTime());
		User u = UserDataManager.getInstance().getUser();
		if (u != null) {
			requestContext.setUserId(u.getId());
		}
		
		CancelTaskRequest request = new CancelTaskRequest();
		request.setRequestContext(requestContext);
		request.setTaskId(inputTask.getId());
		
		List<Object> listObject = new ArrayList<Object>();
		listObject.add(request);
		r.setParams(listObject);
		
		RequestManager.getInstance().sendRequest(serverJobURL, 
							r.toJson(), listener, false);
	}
	
	public void listTask(RequestListener listener) {
		RPCRequest r = new RPCRequest();
		r.setMethod("task.listTask");
		
		RequestContext requestContext = new RequestContext();
		String sessionId = UserDataManager.getInstance().getSessionID();
		requestContext.setSessionId(sessionId);
		// This is the only task call that uses the stored KEY_UPDATE_TASK_TIME as lastUpdateTime
		// instead of the default time.
		requestContext.setLastUpdateTime(UserDataManager.getInstance().getUpdateTime("KEY_UPDATE_TASK_TIME"));
		User u = UserDataManager.getInstance().getUser();
		if (u != null) {
			requestContext.setUserId(u.getId());
		}
		
		ListTaskRequest request = new ListTaskRequest();
		// The last GPS fix and the current time in milliseconds are stamped when the request is
		// built, not when it reaches the server.
		request.setGps(GPSManager.getInstance().getLastGps());
		request.setTimestamp(System.currentTimeMillis());
		request.setRequestContext(requestContext);
		
		List<Object> listObject = new ArrayList<Object>();
		listObject.add(request);
		r.setParams(listObject);
		
		RequestManager.getInstance().sendRequest(serverJobURL, 
							r.toJson(), listener, false);
	}
	
	/**
	 * Read, accept, reject, start and complete each stamp the last GPS fix and
	 * System.currentTimeMillis(), and send only the task id. The task passed in must therefore be
	 * non-null.
	 */
	public void readTask(Task task, RequestListener listener) {
		RPCRequest r = new RPCRequest();
		r.setMethod("task.readTask");
		
		RequestContext requestContext = new RequestContext();
		String sessionId = UserDataManager.getInstance().getSessionID();
		requestContext.setSessionId(sessionId);
		requestContext.setLastUpdateTime(UserDataManager.getInstance().getDefaultTime());
		User u = UserDataManager.getInstance().getUser();
		if (u != null) {
			requestContext.setUserId(u.getId());
		}
		
		ReadTaskRequest request = new ReadTaskRequest();
		request.setGps(GPSManager.getInstance().getLastGps());
		request.setTimestamp(System.currentTimeMillis());
		request.setRequestContext(requestContext);
		request.setTaskId(task.getId());
		
		List<Object> listObject = new ArrayList<Object>();
		listObject.add(request);
		r.setParams(listObject);
		
		RequestManager.getInstance().sendRequest(serverJobURL, 
							r.toJson(), listener, false);
	}
	
	public void acceptTask(Task task, RequestListener listener) {
		RPCRequest r = new RPCRequest();
		r.setMethod("task.acceptTask");
		
		RequestContext requestContext = new RequestContext();
		String sessionId = UserDataManager.getInstance().getSessionID();
		requestContext.setSessionId(sessionId);
		requestContext.setLastUpdateTime(UserDataManager.getInstance().getDefaultTime());
		User u = UserDataManager.getInstance().getUser();
		if (u != null) {
			requestContext.setUserId(u.getId());
		}
		
		AcceptTaskRequest request = new AcceptTaskRequest();
		request.setTaskId(task.getId());
		request.setTimestamp(System.currentTimeMillis());
		request.setGps(GPSManager.getInstance().getLastGps());
		request.setRequestContext(requestContext);
		
		List<Object> listObject = new ArrayList<Object>();
		listObject.add(request);
		r.setParams(listObject);
		
		RequestManager.getInstance().sendRequest(serverJobURL, 
							r.toJson(), listener, false);
	}
	
	public void rejectTask(Task task, String note, 
						   RequestListener listener) {
		RPCRequest r = new RPCRequest();
		r.setMethod("task.rejectTask");
		
		RequestContext requestContext = new RequestContext();
		String sessionId = UserDataManager.getInstance().getSessionID();
		requestContext.setSessionId(sessionId);
		requestContext.setLastUpdateTime(UserDataManager.getInstance().getDefaultTime());
		User u = UserDataManager.getInstance().getUser();
		if (u != null) {
			requestContext.setUserId(u.getId());
		}
		
		RejectTaskRequest request = new RejectTaskRequest();
		request.setGps(GPSManager.getInstance().getLastGps());
		request.setTimestamp(System.currentTimeMillis());
		request.setRequestContext(requestContext);
		request.setTaskId(task.getId());
		// The note is sent as given alongside the task id.
		request.setNote(note);
		
		List<Object> listObject = new ArrayList<Object>();
		listObject.add(request);
		r.setParams(listObject);
		
		RequestManager.getInstance().sendRequest(serverJobURL, 
							r.toJson(), listener, false);
	}
	
	public void startTask(Task task, RequestListener listener) {
		RPCRequest r = new RPCRequest();
		r.setMethod("task.startTask");
		
		RequestContext requestContext = new RequestContext();
		String sessionId = UserDataManager.getInstance().getSessionID();
		requestContext.setSessionId(sessionId);
		requestContext.setLastUpdateTime(UserDataManager.getInstance().getDefaultTime());
		User u = UserDataManager.getInstance().getUser();
		if (u != null) {
			requestContext.setUserId(u.getId());
		}
		
		StartTaskRequest request = new StartTaskRequest();
		request.setGps(GPSManager.getInstance().getLastGps());
		request.setTimestamp(System.currentTimeMillis());
		request.setRequestContext(requestContext);
		request.setTaskId(task.getId());
		
		List<Object> listObject = new ArrayList<Object>();
		listObject.add(request);
		r.setParams(listObject);
		
		RequestManager.getInstance().sendRequest(serverJobURL, 
							r.toJson(), listener, false);
	}
	
	public void completeTask(Task task, RequestListener listener) {
		RPCRequest r = new RPCRequest();
		r.setMethod("task.completeTask");
		
		RequestContext requestContext = new RequestContext();
		String sessionId = UserDataManager.getInstance().getSessionID();
		requestContext.setSessionId(sessionId);
		requestContext.setLastUpdateTime(UserDataManager.getInstance().getDefaultTime());
		User u = UserDataManager.getInstance().getUser();
		if (u != null) {
			requestContext.setUserId(u.getId());
		}
		
		CompleteTaskRequest request = new CompleteTaskRequest();
		request.setTaskId(task.getId());
		request.setGps(GPSManager.getInstance().getLastGps());
		request.setTimestamp(System.currentTimeMillis());
		request.setRequestContext(requestContext);
		
		List<Object> listObject = new ArrayList<Object>();
		listObject.add(request);
		r.setParams(listObject);
		
		RequestManager.getInstance().sendRequest(serverJobURL, 
							r.toJson(), listener, false);
	}
	
	/**
	 * Template requests are sent to the job endpoint although the method is in the provision
	 * namespace. The app version and the template list go along.
	 */
	public void getTemplteText(TemplateList[] templateList, RequestListener listener) {
		RPCRequest r = new RPCRequest();
		r.setMethod("provision.getTemplate");
		
		RequestContext requestContext = new RequestContext();
		String sessionId = UserDataManager.getInstance().getSessionID();
		requestContext.setSessionId(sessionId);
		requestContext.setLastUpdateTime(UserDataManager.getInstance().getDefaultTime());
		User u = UserDataManager.getInstance().getUser();
		if (u != null) {
			requestContext.setUserId(u.getId());
		}
		
		GetTemplateRequest request = new GetTemplateRequest();
		request.setRequestContext(requestContext);
		request.setApplicationVersion(AppProfile.getInstance().getAppVersion());
		request.setTemplateList(templateList);
		
		List<Object> listObject = new ArrayList<Object>();
		listObject.add(request);
		r.setParams(listObject);
		
		RequestManager.getInstance().sendRequest(serverJobURL, 
							r.toJson(), listener, false);
	}
	
	/**
	 * Uses the stored KEY_UPDATE_USER_TIME as lastUpdateTime and, like getTemplteText, sends to
	 * the job endpoint.
	 */
	public void getCompanyUsers(RequestListener listener) {
		RPCRequest r = new RPCRequest();
		r.setMethod("provision.getCompanyUser");
		
		RequestContext requestContext = new RequestContext();
		String sessionId = UserDataManager.getInstance().getSessionID();
		requestContext.setSessionId(sessionId);
		requestContext.setLastUpdateTime(UserDataManager.getInstance().getUpdateTime("KEY_UPDATE_USER_TIME"));
		User u = UserDataManager.getInstance().getUser();
		if (u != null) {
			requestContext.setUserId(u.getId());
		}
		
		GetCompanyUserRequest request = new GetCompanyUserRequest();
		request.setRequestContext(requestContext);
		
		List<Object> listObject = new ArrayList<Object>();
		listObject.add(request);
		r.setParams(listObject);
		
		RequestManager.getInstance().sendRequest(serverJobURL, 
							r.toJson(), listener, false);
	}
	
	/**
	 * Sends the whole Vector of users in one createCompanyUser call to the profile endpoint.
	 */
	public void createCompanyUsers(Vector<User> userList, RequestListener listener) {
		RPCRequest r = new RPCRequest();
		r.setMethod("provision.createCompanyUser");
		
		RequestContext requestContext = new RequestContext();
		String sessionId = UserDataManager.getInstance().getSessionID();
		requestContext.setSessionId(sessionId);
		requestContext.setLastUpdateTime(UserDataManager.getInstance().getDefaultTime());
		User u = UserDataManager.getInstance().getUser();
		if (u != null) {
			requestContext.setUserId(u.getId());
		}
		
		CreateComUserRequest request = new CreateComUserRequest();
		request.setRequestContext(requestContext);
		request.setComUser(userList);
		
		List<Object> listObject = new ArrayList<Object>();
		listObject.add(request);
		r.setParams(listObject);
		
		RequestManager.getInstance().sendRequest(serverProfileURL, 
							r.toJson(), listener, false);
	}
    /**
     * Lists the events of one task by its id on the job endpoint. The id is passed through without
     * checks.
     */
    public void listTaskEvent(RequestListener listener, long TaskId) {
        RPCRequest r = new RPCRequest();
        r.setMethod("task.listTaskEvent");

        RequestContext requestContext = new RequestContext();
        String sessionId = UserDataManager.getInstance().getSessionID();
        requestContext.setSessionId(sessionId);
        requestContext.setLastUpdateTime(UserDataManager.getInstance().getDefaultTime());
        User u = UserDataManager.getInstance().getUser();
        if (u != null) {
            requestContext.setUserId(u.getId());
        }

        ListTaskEventRequest request = new ListTaskEventRequest();
        request.setRequestContext(requestContext);
        request.setTaskId(TaskId);

        List<Object> listObject = new ArrayList<Object>();
        listObject.add(request);
        r.setParams(listObject);

        RequestManager.getInstance().sendRequest(serverJobURL,
                r.toJson(), listener, false);
    }
    /**
     * Takes a list of user ids and asks for each one's latest task event. The list is passed
     * through as given.
     */
    public void getLastTaskEvent(RequestListener listener, List<Long> userList) {
        RPCRequest r = new RPCRequest();
        r.setMethod("task.getLastTaskEvent");

        RequestContext requestContext = new RequestContext();
        String sessionId = UserDataManager.getInstance().getSessionID();
        requestContext.setSessionId(sessionId);
        requestContext.setLastUpdateTime(UserDataManager.getInstance().getDefaultTime());
        User u = UserDataManager.getInstance().getUser();
        if (u != null) {
            requestContext.setUserId(u.getId());
        }

        GetLastTaskEventRequest request = new GetLastTaskEventRequest();
        request.setRequestContext(requestContext);
        request.setUserIdList(userList);
        List<Object> listObject = new ArrayList<Object>();
        listObject.add(request);
        r.setParams(listObject);

        RequestManager.getInstance().sendRequest(serverJobURL,
                r.toJson(), listener, false);
    }

    /**
     * Calls location.getLatestLocation but sends it to the job endpoint, like the task event
     * calls, with the same context pattern.
     */
    public void getLastLocation(RequestListener listener, List<Long> userList) {
        RPCRequest r = new RPCRequest();
        r.setMethod("location.getLatestLocation");

        RequestContext requestContext = new RequestContext();
        String sessionId = UserDataManager.getInstance().getSessionID();
        requestContext.setSessionId(sessionId);
        requestContext.setLastUpdateTime(UserDataManager.getInstance().getDefaultTime());
        User u = UserDataManager.getInstance().getUser();
        if (u != null) {
            requestContext.setUserId(u.getId());
        }

        GetLastLocationRequest request = new GetLastLocationRequest();
        request.setRequestContext(requestContext);
        request.setUserIdList(userList);
        List<Object> listObject = new ArrayList<Object>();
        listObject.add(request);
        r.setParams(listObject);

        RequestManager.getInstance().sendRequest(serverJobURL,
                r.toJson(), listener, false);
    }
}
