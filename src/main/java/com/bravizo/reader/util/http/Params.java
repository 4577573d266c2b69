/*
 * Holds request parameters as an ordered list of name/value pairs that HttpManager turns into
 * queries, forms or multipart bodies. A String entry replaces an earlier entry of the same name
 * and moves to the end. File entries are appended and set hasFile, which makes post choose
 * multipart. HttpManager adds its client parameters into the caller's object.
 */
package com.bravizo.reader.util.http;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 类说明 参数设置类.  <br/>
 */
public class Params {
	public boolean hasFile = false;
	public static class Param{
		private String name;
		private Object value;
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public Object getValue() {
			// A null value reads back as an empty string, so callers never see null.
			return value != null ? value : "";
		}
		public void setValue(Object value) {
			this.value = value;
		}
		public Param() {
		}
		public Param(String name, Object value) {
			this.name = name;
			this.value = value;
		}
	}
	private List<Param> params = new ArrayList<Params.Param>();
	public void addBodyParameter(String name, String value) {
		if (params == null) {
			params = new ArrayList<Params.Param>();
		}
		Param temp = null;
		for (Param param : params) {
			if (param.getName().equals(name)) {
				temp = param;
			}
		}
		params.remove(temp);
		params.add(new Param(name, value));
	}

	/**
	 * File parameters are appended without the duplicate check, and hasFile makes post choose a
	 * multipart body.
	 */
	public void addBodyParameter(String name, File file) {
		if (params == null) {
			params = new ArrayList<Params.Param>();
		}
		params.add(new Param(name, file));
		hasFile = true;
	}

	public List<Param> getParams() {
		if (params == null) {
			params = new ArrayList<Params.Param>();
		}
		return params;
	}
}
