/*
 * Holds one report entry as plain strings: when it was created, its comments, its address and
 * address name, its status and its customer type. The class is Serializable, so a whole report can
 * be passed as one value, for example as an Intent extra.
 */
package com.pritaria.eataxidriver.model;

import java.io.Serializable;

public class ReportModel implements Serializable {
	private String created;
	private String comments;
	private String address;
	private String addressName;
	/**
	 * Backs getJobStatus and setJobStatus; the raw string is kept as given and is not mapped to
	 * the numeric Utils status codes.
	 */
	private String status;
	private String customerType;

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getAddressName() {
		return addressName;
	}

	public void setAddressName(String addressName) {
		this.addressName = addressName;
	}

	public void setJobStatus(String status) {
		this.status = status;
	}

	public String getJobStatus() {
		return status;
	}

	public String getJobComments() {
		return comments;
	}

	public void setJobComments(String comments) {
		this.comments = comments;
	}

	public String getCustomerType() {
		return customerType;
	}

	public void setCustomerType(String customerType) {
		this.customerType = customerType;
	}

	public String getCreated() {
		return created;
	}

	public void setCreated(String created) {
		this.created = created;
	}
}
