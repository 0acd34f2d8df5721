/*
 * Lists the friend accounts for a cid; addAccount appends a new JFGFriendAccount without checking
 * for duplicates.
 */
package com.talririo.entity.jniCall;

import java.util.ArrayList;

public class JFGShareListInfo {
	public ArrayList<JFGFriendAccount> friends = new ArrayList<JFGFriendAccount>();
	public String cid;

	public void addAccount(String account, String alias, String url) {
		friends.add(new JFGFriendAccount(account, alias, url));
	}
}
