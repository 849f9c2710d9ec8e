/*
 * Plain holder for one message: two ints and six strings with getters and setters and no checks.
 */
package com.alterix.speed.rtprincesa;

public class MessageDatabase {
	/**
	 * Package-private fields, so code in the same package can skip the accessors. Ints start at 0
	 * and strings at null.
	 */
	int Code, MessageId;
	String MessageText, MessageResponse, MessageType, MessageReaded, MessageRecPos, MessageRecTime;	
	public int getCode() { return Code; }
	public void setCode(int Code) { this.Code = Code; }
	/**
	 * Accessor names differ from the fields: getMsgID reads MessageId, and getMsgReaded reads
	 * MessageReaded.
	 */
	public int getMsgID() { return MessageId; }
	public void setMsgID(int MessageId) { this.MessageId = MessageId; }
	public String getMsgRecTime() { return MessageRecTime; }
	public void setMsgRecTime(String MessageRecTime) { this.MessageRecTime = MessageRecTime; }
	public String getMsgRecPos() { return MessageRecPos; }
	public void setMsgRecPos(String MessageRecPos) { this.MessageRecPos = MessageRecPos; }
	public String getMsgReaded() { return MessageReaded; }
	public void setMsgReaded(String MessageReaded) { this.MessageReaded = MessageReaded; }
	public String getMsgType() { return MessageType; }
	public void setMsgType(String MessageType) { this.MessageType = MessageType; }
	public String getMsgResponse() { return MessageResponse; }
	public void setMsgResponse(String MessageResponse) { this.MessageResponse = MessageResponse; }
	public String getMsgText() { return MessageText; }
	public void setMsgText(String MessageText) { this.MessageText = MessageText; }
}
