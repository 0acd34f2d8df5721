/*
 * Holds one contact's name, phone number and catalog string; the invite adapter uses the catalog's
 * first character as the contact's section key.
 */
package com.sollabex.zja.smart.sort;

public class ContactItem {

	private String catalog;

	private String name;

	private String phone;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCatalog() {
		return catalog;
	}

	public void setCatalog(String catalog) {
		this.catalog = catalog;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}
}
