package mc.demo.apps.database;

/**
 * Row holder for the DEVICEVERSIONS table; unlike the other metadata classes it is not Parcelable,
 * so it cannot be placed in an Intent or Bundle as is.
 */
public class DeviceVersionMetaData
{
	public static String TABLE_NAME 				= "DEVICEVERSIONS";
	public static String ID							= "_id";
	public static String DVCID						= "dvc_id";	
	public static String CONFIGURATION_VERSION 		= "dvcvrs_configuration_version";
	public static String FIRMWARE_VERSION 			= "dvcvrs_firmware_version";
	public static String BOOT_VERSION 				= "dvcvrs_boot_version";
	public static String IDENTIFICATION 			= "dvcvrs_identification";
	public static String SERIAL_NUMBER  			= "dvcvrs_serial_number";
	public static String SENT  						= "dvcvrs_configuration_sent";

	/**
	 * DVCID is declared as a column name but not listed here, so a projection built from this
	 * array does not return the device id and fDvcid stays unset when rows are read by these
	 * columns.
	 */
	public static String COLUMNS[] = 
		{
			ID,
			CONFIGURATION_VERSION,
			FIRMWARE_VERSION,
			BOOT_VERSION,
			IDENTIFICATION,
			SERIAL_NUMBER,
			SENT
		};

	/**
	 * All values, including the sent flag, are Strings, so any comparison or parsing is left to
	 * callers.
	 */
	String fID;
	String fDvcid;	
	String fConfigurationVersion;
	String fFirmwareVersion;
	String fBootVersion;
	String fIdentification;
	String fSerialNumber;
	String fSent;

	/**
	 * @return the fSent
	 */
	public String getSent() {
		return fSent;
	}
	/**
	 * @param sent the fSent to set
	 */
	public void setSent(String sent) {
		this.fSent = sent;
	}
	/**
	 * @return the fID
	 */
	public String getID() {
		return fID;
	}
	/**
	 * @param id the fID to set
	 */
	public void setID(String id) {
		this.fID = id;
	}
	/**
	 * @return the fDvcid
	 */
	public String getDvcid() {
		return fDvcid;
	}
	/**
	 * @param dvcid the fDvcid to set
	 */
	public void setDvcid(String dvcid) {
		this.fDvcid = dvcid;
	}
	/**
	 * @return the fConfigurationVersion
	 */
	public String getConfigurationVersion() {
		return fConfigurationVersion;
	}
	/**
	 * @param configurationVersion the fConfigurationVersion to set
	 */
	public void setConfigurationVersion(String configurationVersion) {
		this.fConfigurationVersion = configurationVersion;
	}
	/**
	 * @return the fFirmwareVersion
	 */
	public String getFirmwareVersion() {
		return fFirmwareVersion;
	}
	/**
	 * @param firmwareVersion the fFirmwareVersion to set
	 */
	public void setFirmwareVersion(String firmwareVersion) {
		this.fFirmwareVersion = firmwareVersion;
	}
	/**
	 * @return the fBootVersion
	 */
	public String getBootVersion() {
		return fBootVersion;
	}
	/**
	 * @param bootVersion the fBootVersion to set
	 */
	public void setBootVersion(String bootVersion) {
		this.fBootVersion = bootVersion;
	}
	/**
	 * @return the fIdentification
	 */
	public String getIdentification() {
		return fIdentification;
	}
	/**
	 * @param identification the fIdentification to set
	 */
	public void setIdentification(String identification) {
		this.fIdentification = identification;
	}
	/**
	 * @return the fSerialNumber
	 */
	public String getSerialNumber() {
		return fSerialNumber;
	}
	/**
	 * @param serialNumber the fSerialNumber to set
	 */
	public void setSerialNumber(String serialNumber) {
		this.fSerialNumber = serialNumber;
	}

	
	
}
