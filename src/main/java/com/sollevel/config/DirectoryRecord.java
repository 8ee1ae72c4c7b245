/*
 * Value object built once from the parsed configuration. Every field is final and is set in the
 * constructor with no checks, so nulls pass through as given.
 */
package com.sollevel.config;

import com.sollevel.config.EngineConfigParser.AutoConnectMode;

/**
 * One Directory element of the engine configuration: the directory id and file, and its
 * authentication and auto connect settings.
 */
public class DirectoryRecord
{
	private final String directoryId;
	private final String dirFileName;
	private final String media;
	private final String account;
	private final String icon;
	private final boolean usidEnabled;
	private final String authFormat;
	/**
	 * Two separate settings: a boolean flag and the AutoConnectMode from EngineConfigParser. This
	 * class never combines them; callers read each through its own getter.
	 */
	private final boolean forcedAutoConnect;
	private final AutoConnectMode dirAutoConnect;

	public DirectoryRecord(String directoryId, String dirFileName, String media, String account, String icon,
			boolean usidEnabled, String authFormat, boolean forcedAutoConnect, AutoConnectMode dirAutoConnect)
	{
		this.directoryId = directoryId;
		this.dirFileName = dirFileName;
		this.media = media;
		this.account = account;
		this.icon = icon;
		this.usidEnabled = usidEnabled;
		this.authFormat = authFormat;
		this.forcedAutoConnect = forcedAutoConnect;
		this.dirAutoConnect = dirAutoConnect;
	}

	public String getAuthFormat() { return authFormat; }

	public AutoConnectMode getDirAutoConnect() { return dirAutoConnect; }

	public String getDirFileName() { return dirFileName; }

	public String getDirectoryId() { return directoryId; }

	public boolean getForcedAutoConnect() { return forcedAutoConnect; }

	public boolean isUsidEnabled() { return usidEnabled; }
}
