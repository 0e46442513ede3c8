/*
 * Holds one chat partner's message history as rows of three strings (index, owner, text),
 * addressed by the CHAT_* constants, and tracks the highest message index added.
 */
package com.pelriren.pop.app.base;

import java.util.ArrayList;

public class ChatPartnerInfo {

	public static final String OWNER_MINE = "0";
	public static final String OWNER_PARTNER = "1";
	
	public static final int CHAT_AUTOINDEX = 0;
	public static final int CHAT_OWNER = 1;
	public static final int CHAT_CONTENTS = 2;

	public static final int CHAT_INFO_COUNT = 3;
	
	public String ObjectID;
	public String ID;
	public int AutoIndex;
	public int LastContentIndex;
	public boolean HasNewMessage;
	
	public ArrayList<String[]> ChatContents;
	
	public ChatPartnerInfo() {
		ObjectID = "";
		ID = "";
		AutoIndex = 0;
		ChatContents = new ArrayList<String []>();
		LastContentIndex = 0;
		HasNewMessage = false;
	}
	
	/**
	 * Rows are appended in call order, not sorted. LastContentIndex only grows: adding indexes 7
	 * then 5 leaves it at 7.
	 */
	public void addChatContent(String owner, String contents, int autoIndex) {
		String[] chatContent = new String[CHAT_INFO_COUNT];
		
		chatContent[CHAT_AUTOINDEX] = "" + autoIndex;
		chatContent[CHAT_OWNER] = owner;
		chatContent[CHAT_CONTENTS] = contents;

		ChatContents.add(chatContent);
		
		if (autoIndex > LastContentIndex) {
			LastContentIndex = autoIndex;
		}
	}
}
