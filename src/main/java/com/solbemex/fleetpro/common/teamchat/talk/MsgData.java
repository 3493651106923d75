/*
 * Serializable chat message that serves outgoing messages created locally and incoming ones built
 * from server JSON. Voice and image payloads live in files under the app path: incoming Base64
 * content is decoded to a file, and getMsgData encodes the file back to Base64 for sending. The
 * read flag starts false only for received voice messages; the list adapter uses it to show an
 * unread dot.
 */
package com.solbemex.fleetpro.common.teamchat.talk;

import android.util.Base64;

import com.solbemex.fleetpro.common.teamchat.contact.Group;
import com.solbemex.fleetpro.common.teamchat.contact.Member;
import com.solbemex.fleetpro.common.teamchat.register.UserDataManager;
import com.solbemex.fleetpro.common.util.FileUtil;
import com.solbemex.fleetpro.common.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

public class MsgData implements Serializable {
  private boolean bReaded;
  private boolean bSent;
  private String fileName;
  private String msgID;
  private int msgType;
  private String receiverID;
  private String receiverGroupID;
  private String senderID;
  private long sendTime;
  private int sendModel;
  private long voiceLength;
  private String text;

  /**
   * Per-process counter that keeps file names distinct when several incoming messages are decoded
   * in the same millisecond.
   */
  private static final AtomicLong fileSeq = new AtomicLong();

  public static String VOICE_FILE_FORMAT = "voice.vc";
  public static String IMAGE_FILE_FORMAT = "image.jpg";
  
  public static final int VOICE_MSG = 1;
  public static final int TEXT_MSG = 2;
  public static final int IMAGE_MSG = 3;
  
  public static final int SEND_SINGLE = 0;
  public static final int SEND_GROUP = 1;
  
  /**
   * Outgoing message: stamped with the current time and the logged-in user as sender, and marked
   * read. For image and voice types the file name is the send time plus the type suffix, for
   * example a time of 1000 gives a name ending 1000image.jpg.
   */
  public MsgData(int type, int model) {
    msgType = type;
    sendTime = System.currentTimeMillis();
    senderID = UserDataManager.getInstance().getUserID();
    sendModel = model;
    bReaded = true;
    String strApp = Util.getAppPath();
    File file = new File(strApp);
    if (file.exists() == false)
    	file.mkdirs();

    if (type != MsgData.TEXT_MSG) {
      if (type == MsgData.IMAGE_MSG) {
        this.fileName = (strApp + "/" + this.sendTime + IMAGE_FILE_FORMAT);
        new File(this.fileName);
      }else if (type == MsgData.VOICE_MSG)  {
        this.fileName = (strApp + "/" + this.sendTime + VOICE_FILE_FORMAT);
        new File(this.fileName);
      } 
    }
  }

  public MsgData(JSONObject item) {
    this.senderID = item.optString("senderId");
    this.msgType = item.optInt("messageType");
    this.sendTime = item.optLong("sendTime");
    // Read as milliseconds by the chat list, which divides it by 1000 for display.
    this.voiceLength = item.optInt("messageDuration");
    this.sendModel = item.optInt("sendModel");
    this.msgID = item.optString("id");
    this.bReaded = true;
    this.receiverGroupID = item.optString("chatGroupId");
    
    String strApp = Util.getAppPath();
    File file = new File(strApp);
    if (file.exists() == false){
    	try {
    	    file.mkdirs();
    	}catch(Exception ex){
    	   ex.printStackTrace();
    	}
    }	
    
    if (this.msgType != MsgData.TEXT_MSG) {
      file = null;
      if (this.msgType == MsgData.IMAGE_MSG) {
        // File names use the current time plus the sequence number, not the server's sendTime.
        this.fileName = (strApp + "/" + System.currentTimeMillis() + "_" + fileSeq.incrementAndGet() + IMAGE_FILE_FORMAT);
        file = new File(this.fileName);
      }else if (this.msgType == MsgData.VOICE_MSG) {
          this.bReaded = false;
          this.fileName = (strApp + "/" + System.currentTimeMillis() + "_" + fileSeq.incrementAndGet() + VOICE_FILE_FORMAT);
          file = new File(this.fileName);
      }
      // content that is not valid Base64 is kept as text
      try{
          byte[] buf = Base64.decode(item.optString("content"), Base64.NO_WRAP);
          try (FileOutputStream stream = new FileOutputStream(file)) {
            stream.write(buf);
          } catch (Exception e) {
            e.printStackTrace();
          }
      } catch (Exception e) {
          this.msgType = MsgData.TEXT_MSG;
          this.text = item.optString("content");
      }
    } else
      this.text = item.optString("content");
  }

  /**
   * Any type other than voice or text is reported as IMAGE.
   */
  public String getTypeLog(){
	  String type;
	  switch(msgType){
	  case VOICE_MSG:
		  type = "VOICE";
		  break;
	  case TEXT_MSG:
		  type = "TEXT";
		  break;
	  default:
		  type = "IMAGE";
		  break;
	  }
	  return type;
  }
  
  public String getFilename() {
    return this.fileName;
  }

  public void setFilename(String filename) {
    this.fileName = filename;
  }

  public long getSendTime() {
    return this.sendTime;
  }

  public void setVoiceTime(long time) {
    this.voiceLength = time;
  }

  public long getVoiceLength() {
    return this.voiceLength;
  }

  public void setReceiveUserID(Member mb) {
    if (mb != null)
      this.receiverID = mb.getUserId();
    else
      this.receiverID = null;
  }

  public String getReceiveUserID() {
    return this.receiverID;
  }

  public void setReceiverGroupID(Group group) {
    if (group != null)
      this.receiverGroupID = group.getID();
    else
      this.receiverGroupID = null;
  }

  public String getReceiveGroupID() {
    return this.receiverGroupID;
  }

  public void setSendStatus(boolean status) {
    this.bSent = status;
  }

  public boolean isSent() {
    return this.bSent;
  }

  public void setReaded(boolean status) {
    this.bReaded = status;
  }

  public boolean isReaded() {
    return this.bReaded;
  }

  public String getSenderID() {
    return this.senderID;
  }

  public String getMsgID() {
    return this.msgID;
  }

  public int getType() {
    return this.msgType;
  }

  public void setText(String text) {
    this.text = text;
  }

  public String getText() {
    return this.text;
  }
  
  public int getSendModel(){
	return this.sendModel;    
  }

  /**
   * Compares the sender with the logged-in user ID taken at call time, so the result follows the
   * current login.
   */
  public boolean isMine() {
    String mine = UserDataManager.getInstance().getUserID();
    return this.senderID.contentEquals(mine);
  }

  /**
   * Reverse of the JSON constructor: text is returned as is, and file contents are Base64-encoded
   * without line breaks. Other types give null.
   */
  public String getMsgData() {
    int type = getType();
    String msgData = null;
    if (type == MsgData.TEXT_MSG)
      msgData = getText();
    else if (type == MsgData.VOICE_MSG || type == MsgData.IMAGE_MSG) {
      byte[] buf = FileUtil.read(this.fileName);      
      msgData = Base64.encodeToString(buf, Base64.NO_WRAP);
    } 
    return msgData;
  }

  public void clear() {
    if (this.fileName != null) {
      File file = new File(this.fileName);
      if (file.exists())
        file.delete();
    }
  }

  /**
   * Copies only the payload fields (duration, file name and text). Type, times, IDs and flags of
   * dest are left unchanged, and dest ends up sharing the same file.
   */
  public static void copyInfo(MsgData source, MsgData dest) {
    if (source != null && dest != null) {
      dest.voiceLength = source.voiceLength;
      dest.fileName = source.fileName;
      dest.text = source.text;
    }
  }

}
