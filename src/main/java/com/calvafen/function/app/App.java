/*
 * Holds one store app as seven strings, each set and read through a paired accessor, with nothing
 * checked, defaulted or derived, so every field is null until it is set. The id is a string even
 * when it is numeric. The icon field keeps whatever the store sent; the tests expect the stored
 * icon to be a path such as /app/icon/pianfang.png.
 */
package com.calvafen.function.app;

public class App {
	private String	id;
	private String	packge;
	private String	name;
	private String	icon;
	private String	apk;
	private String	content;
	private String	version;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPackge() {
		return packge;
	}

	public void setPackge(String packge) {
		this.packge = packge;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getApk() {
		return apk;
	}

	public void setApk(String apk) {
		this.apk = apk;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
