/*
 * Builds the list of VPN gateways and the hotspot-protection settings by feeding configuration XML
 * files to a HotspotProtectionParser, whose callbacks fill this object's fields. The constructor
 * reads a global file and then a profile file, so the second can add to the gateways of the first
 * or, through the override callback, replace them. A gateway flagged as default becomes
 * defaultGateway, and the last such gateway read wins. After loading, the user's stored VPN host
 * is checked against the final list.
 */
package com.sollevel.config;

import android.content.Context;

import com.sollevel.device.Logger2;
import com.sollevel.device.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 
 * VpnConfig.java
 * 
 * Contains list of gateways and VPN configuration.
 * 
 */
public class VpnConfig {

	private boolean hotspotProtection;
	private GatewayConfig defaultGateway;
	private int defaultConnectLevel;
	private boolean defaultConnectFlag;
	private List<GatewayConfig> gateways = new ArrayList<GatewayConfig>();
	private ConfigManager configFinder;
	private Context context;
	/**
	 * Field initialisers run before the constructor body, so this listener and the gateways list
	 * already exist when loadConfigFile starts parsing.
	 */
	private HotspotProtectionParser gatewayListener = new HotspotProtectionParser(
			new HotspotProtectionParser.GatewayListener() {

				@Override
				public void addGateway(GatewayConfig gateway) {
					if (gateway == null) {
						Logger2.error("OM.VpnConfig", new Object[]{"gateway cannot be null!"});
						return;
					} else {
						gateways.add(gateway);
						if (gateway.isDefault()) {
							defaultGateway = gateway;
							Logger2.info("OM.VpnConfig", "Default gateway is:",
									gateway.getHostName());
						}
					}

					// Looks up a localised resource file for the gateway's display text. If no
					// file is found the path is empty, opening it throws, the exception is logged,
					// input stays null and the display text is left unset.
					ResourceEntry res = gateway.getResourceText();
					if (res != null) {
						String resourceFilename = res.getResourceFileName();
						String resourceName = res.getResourceId();
						String resourcePath = findGatewayConfigPath(resourceFilename, resourceName);

						FileInputStream input = null;
						ResourceXmlParser parser = new ResourceXmlParser();

						try {
							input = new FileInputStream(resourcePath);
							parser.readXML(input);
						} catch (Exception ex) {
							Logger2.error("OM.VpnConfig", "Exception:", ex.getMessage());
						}
						if (input != null) {
							gateway.setDisplayText(parser.getResourceValue(resourceName));
						}
					} else {
						Logger2.error("OM.VpnConfig", new Object[]{"resource cannot be null!"});
					}
				}

				@Override
				public void onDefaultConnectLevel(int level, boolean flag) {
					defaultConnectLevel = level;
					defaultConnectFlag = flag;
				}

				@Override
				public void onOverrideGatewayList(boolean override) {
					Logger2.info("OM.VpnConfig", "override=", override);
					if (override) {
						gateways.clear();
					}
				}

				@Override
				public void onHotspotProtection(boolean enable) {
					hotspotProtection = enable;
				}
			});
	
	public VpnConfig(Context context, ConfigManager configFinder) {
		this.configFinder = configFinder;
		this.context = context;
		
		// Order matters: the global file is read before the profile files, and validation runs
		// last so it sees the complete gateway list.
		this.loadConfigFile(new ConfigManager.ConfigFile[] {
				ConfigManager.ConfigFile.AppProfile, ConfigManager.ConfigFile.AppBundle_OmClientConfig
				}, "GlobalHotspotProtection");
		this.loadConfigFile(new ConfigManager.ConfigFile[] {
				ConfigManager.ConfigFile.AppProfile, ConfigManager.ConfigFile.AppProfile_Custom
				}, "HotspotProtection");
		this.validateVpnHostName();
	}
	
	/**
	 * Returns "" when either argument is null or when no matching file exists in the three
	 * searched locations.
	 */
	private String findGatewayConfigPath(String resourceFilename, String resourceName) {
		String configPath = "";
		if (resourceFilename != null && resourceName != null) {
			Locale locale = Locale.getDefault();
			ConfigManager.ConfigFile[] filesToSearch = new ConfigManager.ConfigFile[] {
					ConfigManager.ConfigFile.AppProfile, ConfigManager.ConfigFile.AppProfile_Custom,
					ConfigManager.ConfigFile.AppBundle_OmClientConfig
					};
			String resourcePrefix = buildResourceName(locale, resourceFilename);
			File gatewayFile = configFinder.findConfigFile(filesToSearch, new PolicyFileName(resourcePrefix, "XML"));
			if (gatewayFile != null) {
				Logger2.info("OM.VpnConfig", gatewayFile.toString(), "found");
				configPath = gatewayFile.toString();
			}
		}
		return configPath;
	}

	/**
	 * Turns the locale into a hyphenated tag, but English and Spanish are forced to one region.
	 * For example, en_GB gives "name-en-US", es_MX gives "name-es-ES", and fr_CA gives
	 * "name-fr-CA".
	 */
	private String buildResourceName(Locale locale, String resourceFileName) {
		String localeString = locale.toString();
		localeString = localeString.replace("_", "-");
		String language = Locale.getDefault().getLanguage();
		if (language.equals("en")) {
			localeString = language + "-US";
		} else if (language.equals("es")) {
			localeString = language + "-ES";
		} 
		return (resourceFileName + "-" + localeString);
	}

	/**
	 * A missing file is skipped without logging; parse errors are logged, and the stream is closed
	 * whenever it was opened.
	 */
	private void loadConfigFile(ConfigManager.ConfigFile[] probeFiles, String name) {
		
		File gatewayFile = configFinder.findConfigFile(probeFiles, new PolicyFileName(name, "XML"));

		if (gatewayFile != null && gatewayFile.exists()) {
			FileInputStream input = null;

			try {
				input = new FileInputStream(gatewayFile);
				gatewayListener.readXML(input);
			} catch (Exception ex) {
				Logger2.error("OM.VpnConfig", "Exception:", ex.getMessage());
			} finally {
				if (input != null) {
					try {
						input.close();
					} catch (IOException ex) {
						Logger2.error("OM.VpnConfig", "IOException:", ex.getMessage());
					}
				}
			}
		}
				
	}

	private void validateVpnHostName() {
		// Runs once after both files are loaded. A stored host that matches no known
		// gateway exactly (case-sensitive) is replaced by the default gateway's host, or by ""
		// when there is none.
		UserPreferences prefs = UserPreferences.getInstance(context);
		boolean validVpnHostName = false;
		
		String vpnHostName = prefs.getVpnHostName();
		if (!StringUtils.isNullOrEmpty(vpnHostName)) {
			for (GatewayConfig gw : gateways) {
				if (gw.getHostName().equals(vpnHostName)) {
					validVpnHostName = true;
					break;
				}
			}
		}
		if (!validVpnHostName)
			prefs.setVpnHostName((defaultGateway != null) ? defaultGateway.getHostName() : "");
	}
	
	/**
	 * Prefers the default gateway's host, then the first gateway's host, and returns "" when
	 * neither yields a value.
	 */
	public String getDefaultHostName() {
		String vpnHostName = "";
		if (defaultGateway != null)
			vpnHostName = defaultGateway.getHostName();
		// Fall back to the first gateway.
		if (StringUtils.isNullOrEmpty(vpnHostName) && gateways.size() > 0) {
			GatewayConfig gwConfig = gateways.get(0);
			if (gwConfig != null)
				vpnHostName = gwConfig.getHostName();
		}
		return vpnHostName;
	}
}
