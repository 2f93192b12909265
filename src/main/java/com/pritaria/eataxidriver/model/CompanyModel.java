/*
 * Holds a company's name and URL as plain strings, read and written through getCompanyName and
 * getCompanyURL accessors.
 */
package com.pritaria.eataxidriver.model;

public class CompanyModel {
	private String name;
	private String url;
	public String getCompanyName() {
		return name;
	}
	public void setCompanyName(String name) {
		this.name = name;
	}
	public String getCompanyURL() {
		return url;
	}
	public void setCompanyURL(String url) {
		this.url = url;
	}
}
