package com.zenrarex.directreader.sqlite;

import java.util.Date;

// Fields shared by the items kept in SQLite
public class QueryItem {
	public Date modified;
	public String ext;
	public String name;
	public String path;
	public String size;
	public String device;
	private String addedDate;

	public void setAddedDate(String addedDate) {
		this.addedDate = addedDate;
	}
}
