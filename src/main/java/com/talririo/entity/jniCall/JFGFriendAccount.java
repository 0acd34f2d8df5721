package com.talririo.entity.jniCall;

import java.io.Serializable;

/**
 * A friend or shared-user record: account, alias and portrait url.
 */
public class JFGFriendAccount implements Serializable {

	public String account;
	public String alias;
	public String url;

	public JFGFriendAccount(String account, String alias, String url) {
		this.account = account;
		this.alias = alias;
		this.url = url;
	}
}
