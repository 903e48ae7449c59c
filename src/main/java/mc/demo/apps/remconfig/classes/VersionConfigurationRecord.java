/*
 * Holds the five payload fields of a device's Gp reply, read by extractGeneralPurpose in the order
 * id, serial number, boot, configuration and firmware version, all kept as text.
 * sendStartUpLoadConfigurationMessage sends the configuration version, through RemClass's
 * getVersion, next to the parameter count.
 */
package mc.demo.apps.remconfig.classes;

/**
 * Versions and identity a device reports in its general-purpose reply.
 */
public class VersionConfigurationRecord {

	private String id;
	private String serialNumber;
	private String versionBoot;
	private String versionConfiguration;
	private String versionFirmware;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public String getVersionBoot() {
		return versionBoot;
	}

	public void setVersionBoot(String versionBoot) {
		this.versionBoot = versionBoot;
	}

	public String getVersionConfiguration() {
		return versionConfiguration;
	}

	public void setVersionConfiguration(String versionConfiguration) {
		this.versionConfiguration = versionConfiguration;
	}

	public String getVersionFirmware() {
		return versionFirmware;
	}

	public void setVersionFirmware(String versionFirmware) {
		this.versionFirmware = versionFirmware;
	}
}
