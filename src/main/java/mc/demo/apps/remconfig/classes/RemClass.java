/*
 * Models one remote device: it turns incoming protocol packets and SMS texts into state and
 * events, builds outgoing request strings, and keeps the device's configuration and version in
 * step with a local database. newPacket checks and strips the CRC, UpdateByPacket folds the parsed
 * header and payload into the fields, and then listeners get an event whose kind comes from that
 * same header. The send methods reuse the header field, stamping it with the current central,
 * group and device codes before the protocol builds the message. The database methods read and
 * write rows keyed by id; notifyConfigSentToDataBase and checkVersion expect setDb to have been
 * called.
 */
package mc.demo.apps.remconfig.classes;

import android.database.Cursor;
import android.net.ParseException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import mc.demo.apps.database.DeviceConfigurationMetaData;
import mc.demo.apps.database.DeviceVersionMetaData;
import mc.demo.apps.database.RemConfigDataBase;

public class RemClass {

	//events
	public enum RemEventKind {rekUnknown,rekPosition, rekGp, rekCnfDownLoadAck , rekCnfParam, rekCnfUpLoadValidAck, rekCnfUpLoadNotValidAck, rekCnfParamAck};
	/**
	 * Listeners called by newPacket. A listener that adds or removes a listener during its
	 * callback changes this list while it is being iterated, and the ArrayList iterator rejects
	 * that.
	 */
	private List<RemDataIncomeListener> _remDataIncomeListener = new ArrayList<RemDataIncomeListener>();
	private List<RemSmsIncomeListener> _remSmsIncomeListener = new ArrayList<RemSmsIncomeListener>();
	
	/**
	 * Last received packet, with the CRC cut off when the CRC check passed, otherwise the raw text
	 * as it arrived.
	 */
	private String mPacket;
	/**
	 * Header parsed from the last valid packet, and null after a packet fails the CRC or header
	 * extraction. The send methods create one when it is null and overwrite its codes, so sending
	 * and receiving share this object.
	 */
	private HeaderRecord header ;
	
	private RemConfigProtocol protocol;
	private int id;
	private String showName;
	private String phoneNumber;
	private String centralCode;
	private String code;
	private String securityPassword;
	private List<ConfigurationRecord> configurationItems;
	private String apn;
	/**
	 * Expected number of configuration items, taken from the download acknowledgement or set to
	 * the row count after loading from the database; sendConfigurationParam bounds its 1-based
	 * index by it.
	 */
	private int configurationItemsNum;
	private String mSmsText;
	/**
	 * Set by UpdateByPacket from each upload acknowledgement and read straight after by
	 * eventByPacketKind to choose the valid or not-valid event.
	 */
	private boolean mInterruptUpload;
	/**
	 * Device version, filled from a general-purpose packet or loaded from the database;
	 * checkVersion may replace it with the stored one.
	 */
	private VersionConfigurationRecord mVersion;
	private boolean outOfService;
	private RemConfigDataBase mDb;
	private boolean sent;
	private String className;

	/**
	 * Codes start as "000000" so the send methods can take their substrings before any packet
	 * arrives, giving group "0" and device "000".
	 */
	public RemClass() {
		super();
		code = "000000";
		centralCode = "000000";
		protocol = new RemConfigProtocol();
		configurationItems = new ArrayList<ConfigurationRecord>();
		mInterruptUpload = false;
		mVersion = null;
		outOfService = false;
	}

	
	public synchronized void addRemDataIncomeEventListener(RemDataIncomeListener listener)  {
		_remDataIncomeListener.add(listener);
    }
    public synchronized void removeRemDataIncomeEventListener(RemDataIncomeListener listener)   {
    	_remDataIncomeListener.remove(listener);
    }

    public synchronized void addRemSmsIncomeEventListener(RemSmsIncomeListener listener)  {
    	_remSmsIncomeListener.add(listener);
    }
    public synchronized void removeRemSmsIncomeEventListener(RemSmsIncomeListener listener)   {
    	_remSmsIncomeListener.remove(listener);
    }
    
    /**
     * Runs on the thread that called newPacket. The kind must be computed after UpdateByPacket,
     * because it reads header and mInterruptUpload as just updated.
     */
    private synchronized void fireDataIncomeEvent() {
    	RemDataIncomeEvent event = new RemDataIncomeEvent(this);
    	event.setDataIncomeEvent(eventByPacketKind(header));
		event.setPacket(mPacket);
        Iterator<RemDataIncomeListener> i = _remDataIncomeListener.iterator();
        while(i.hasNext())  {
        	i.next().dataIncome(event);
        }
    }

    private synchronized void fireSmsIncomeEvent() {
    	RemSmsIncomeEvent event = new RemSmsIncomeEvent(this);
		event.setSmsText(mSmsText);
        Iterator<RemSmsIncomeListener> i = _remSmsIncomeListener.iterator();
        while(i.hasNext())  {
        	i.next().smsIncome(event);
        }
    }
	    
	// ---- packet ingress---
	public void newPacket(String packet) {
		// The header is cleared first, so a packet that fails the CRC fires rekUnknown with the
		// raw packet instead of the kind of the previous packet.
		mPacket = packet;
		header = null;
		if (protocol.checkCRC(packet)) {
			mPacket = protocol.cutCRC(packet);
			UpdateByPacket(mPacket);
		}
    	// Listeners are notified for every packet, valid or not.
    	fireDataIncomeEvent();
	}	

	// ---- sms ingress---
	public void newSms(String sms) {
		// Stored so fireSmsIncomeEvent can attach it; listeners run synchronously inside this
		// call.
		mSmsText = sms;
    	fireSmsIncomeEvent();
	}

	// ---- actions ----
	public String sendRequestGp() {
		if (protocol == null) return "";
		if (header == null) {
			header = new HeaderRecord();
		}
		header.setCodeCentral(centralCode);
		// Group is the first character of code and device is characters 2 to 4, so "1-234" gives
		// group "1" and device "234"; code needs at least five characters.
		header.setCodeGroup(code.substring(0, 1));
		header.setCodeDevice(code.substring(2, 5));
		return protocol.sendRequestGpMessage(header, this);
	}

	/**
	 * This method and the next two prepare the header exactly as sendRequestGp does; only the
	 * protocol message differs.
	 */
	public String sendRequestConfigDownload() {
		if (protocol == null) return "";
		if (header == null) {
			header = new HeaderRecord();
		}
		header.setCodeCentral(centralCode);
		header.setCodeGroup(code.substring(0, 1));
		header.setCodeDevice(code.substring(2, 5));
		return protocol.sendRequestConfigDownloadMessage(header, this);
	}
	
	public String sendConfigurationItemAck() {
		if (protocol == null) return "";
		if (header == null) {
			header = new HeaderRecord();
		}
		header.setCodeCentral(centralCode);
		header.setCodeGroup(code.substring(0, 1));
		header.setCodeDevice(code.substring(2, 5));
		return protocol.sendConfigurationItemAckMessage(header, this);
	}

	public String sendStartUpLoadConfiguration() {
		if (protocol == null) return "";
		if (header == null) {
			header = new HeaderRecord();
		}
		header.setCodeCentral(centralCode);
		header.setCodeGroup(code.substring(0, 1));
		header.setCodeDevice(code.substring(2, 5));
		return protocol.sendStartUpLoadConfigurationMessage(header, this);
	}
	
	/**
	 * itemNum is 1-based, so item 1 is index 0, and 0 or less would index before the list. A value
	 * above configurationItemsNum returns "" without touching the header.
	 */
	public String sendConfigurationParam(int itemNum) {
		if (protocol == null) return "";
		if (itemNum > configurationItemsNum) return "";
		if (header == null) {
			header = new HeaderRecord();
		}
		header.setCodeCentral(centralCode);
		header.setCodeGroup(code.substring(0, 1));
		header.setCodeDevice(code.substring(2, 5));
		return protocol.sendConfigurationParamMessage(header, configurationItems.get(itemNum-1));
	}
	
	/**
	 * If the configuration cursor is null, the list stays cleared and the count and version are
	 * untouched. mVersion is reset before the version query, so a null cursor or a missing row
	 * there leaves it null.
	 */
	public void loadConfigurationFromDataBase() {
		if (mDb == null) return;
		configurationItems.clear();
        Cursor cur;
        cur = mDb.fetchADeviceConfiguration(String.valueOf(id));
        if (cur == null) return;
        // On an empty cursor moveToFirst leaves it after the last row, so the loop does not run
        // and the count becomes 0.
        cur.moveToFirst();
        while (!cur.isAfterLast()) {
        	configurationItems.add(cursorToConfigurationRecord(cur));
        	cur.moveToNext();
        }
        cur.close();
        configurationItemsNum = configurationItems.size();
		mVersion = null;
        cur = mDb.fetchDeviceVersion(String.valueOf(id));
        if (cur == null) return;
        cur.moveToFirst();
        if (!cur.isAfterLast()) {
        	mVersion = cursorToVersionConfigurationRecord(cur);
        }
        cur.close();
	}
	
	/**
	 * Returns false and writes nothing when there is no database or no item. Otherwise it deletes
	 * the stored rows, inserts one row per item in list order, then stamps the last contact and
	 * className.
	 */
	public boolean saveConfigurationToDataBase() {
		if (mDb == null) return false;
		if (configurationItems == null) return false;
		if (configurationItems.size() == 0) return false;
		mDb.deleteADeviceConfiguration(String.valueOf(id));
		// One metadata object is reused for every row, and all its fields are set again before
		// each insert.
		DeviceConfigurationMetaData dcMeta = new DeviceConfigurationMetaData();
		for (ConfigurationRecord curCR : configurationItems) {
			dcMeta.setDvcid(String.valueOf(id));
			dcMeta.setParamid(curCR.getId());
			dcMeta.setGroupid(curCR.getGroup());
			dcMeta.setDescription(curCR.getDescription());
			dcMeta.setValue(curCR.getValue());
			dcMeta.setMax(curCR.getMax());
			dcMeta.setMin(curCR.getMin());
			dcMeta.setMaxlength(curCR.getMaxLength());
			mDb.insertADeviceConfiguration(dcMeta);
		}
		mDb.updateLastContactDate(String.valueOf(id));
		mDb.updateClassName(String.valueOf(id), className);
		return true;
	}

	/**
	 * Marks the stored configuration of this id as sent and records the contact.
	 */
	public void notifyConfigSentToDataBase() {
		mDb.changeADeviceConfigurationState(String.valueOf(id),true);
		mDb.updateLastContactDate(String.valueOf(id));
		setSent(true);
	}
	
	/**
	 * Same delete-then-insert pattern as saveConfigurationToDataBase for a single version row;
	 * false when there is no database or no version.
	 */
	public boolean saveVersionToDataBase() {
		if (mDb == null) return false;
		if (mVersion == null) return false;
		mDb.deleteADeviceVersion(String.valueOf(id));
		DeviceVersionMetaData dvMeta = new DeviceVersionMetaData();
		dvMeta.setBootVersion(mVersion.getVersionBoot());
		dvMeta.setConfigurationVersion(mVersion.getVersionConfiguration());
		dvMeta.setDvcid(String.valueOf(id));
		dvMeta.setFirmwareVersion(mVersion.getVersionFirmware());
		dvMeta.setIdentification(mVersion.getId());
		dvMeta.setSerialNumber(mVersion.getSerialNumber());
		mDb.insertADeviceVersion(dvMeta);
		return true;
	}
	
	/**
	 * A last header from sender psA or psV counts as valid without looking at the firmware.
	 * Otherwise the version string decides, and a missing version gives false.
	 */
	public boolean isAValidFirmwareVersion() {
		if (header != null)
			if (header.getSender() == RemConfigProtocol.ProtocolSender.psA) return true;
		if (header != null)
			if (header.getSender() == RemConfigProtocol.ProtocolSender.psV) return true;
		FirmwareVersionRecord fwvr = detectFirmwareVersion();
		if (fwvr == null) return false;
		// Rejected when major.minor.build is below 4.1.1, e.g. "3.1.0" and "4.0.5" fail while
		// "4.1.1" and "5.0.0" pass.
		if (fwvr.getMajor() < 4 || (fwvr.getMajor() == 4 && (fwvr.getMinor() < 1 || (fwvr.getMinor() == 1 && fwvr.getBuild() < 1)))) return false;
		return true;
	}
	
	/**
	 * Splits the firmware string on dots and needs at least three integer parts: "4.1.1" gives 4,
	 * 1, 1, "4.1" throws ArrayIndexOutOfBoundsException, and a non-numeric part throws
	 * NumberFormatException. Returns null when no version is held.
	 */
	private FirmwareVersionRecord detectFirmwareVersion() {
		String[] majorminorbuild;
		FirmwareVersionRecord result = new FirmwareVersionRecord();
		if (mVersion == null) return null;
		majorminorbuild = mVersion.getVersionFirmware().split("\\.");
		if (majorminorbuild.length == 0) return null;
		result.setMajor(Integer.parseInt(majorminorbuild[0]));
		result.setMinor(Integer.parseInt(majorminorbuild[1]));
		result.setBuild(Integer.parseInt(majorminorbuild[2]));
		return result;
	}
	
	/**
	 * Returns false without changing anything else when the header can't be extracted. Packet
	 * kinds outside the switch only update the codes.
	 */
	private boolean UpdateByPacket(String packet) {
		header = protocol.extractHeader(packet);
		if (header !=  null) {
			// Rebuilds code as group, dash, device, e.g. "1" and "234" give "1-234", matching the
			// substrings the send methods take.
			setCode(header.getCodeGroup() + "-" + header.getCodeDevice());
			setCentralCode(header.getCodeCentral());
			setClassName(header.getSenderClassName());
		} else {
			return false;
		}
		
		switch (header.getPacketKind()) {
			case pkGp:
				setVersion(protocol.extractGeneralPurpose(packet));
				break;
			// Parameters arrive one per packet and are appended. The download acknowledgement
			// clears the list, so it has to come before them.
			case pkCnfParam:
				configurationItems.add(protocol.extractConfigurationParam(packet));
				break;
			case pkCnfDownLoadAck:
				configurationItems.clear();
				configurationItemsNum = protocol
						.extractConfigurationParamsNumExpected(packet);
				break;
			case pkCnfUpLoadAck:
				// Reset on each acknowledgement so an earlier refusal does not carry over.
				mInterruptUpload = false;
				if (!protocol.continueUpload(packet)) {
					mInterruptUpload = true;
				}
				break;
		}
		return true;
	}
	
	/**
	 * A null header or packet kind maps to rekUnknown; the upload acknowledgement splits into two
	 * events depending on mInterruptUpload.
	 */
	private RemEventKind eventByPacketKind(HeaderRecord h) {
		if (h == null)  return RemEventKind.rekUnknown;
		if (h.getPacketKind() == null) return RemEventKind.rekUnknown;
		switch (h.getPacketKind()) {
			case pkPosition:
				return RemEventKind.rekPosition;
			case pkGp:
				return RemEventKind.rekGp;
			case pkCnfDownLoadAck:
				return RemEventKind.rekCnfDownLoadAck;
			case pkCnfParam:
				return RemEventKind.rekCnfParam;
			case pkCnfUpLoadAck:
				if (mInterruptUpload) {
					return RemEventKind.rekCnfUpLoadNotValidAck;
				}
				return RemEventKind.rekCnfUpLoadValidAck;
			case pkCnfParamAck:
				return RemEventKind.rekCnfParamAck;
		default:
			return RemEventKind.rekUnknown;
		}
	}
	
	/**
	 * Compares the configuration version of the first stored row with mVersion, ignoring case;
	 * equal gives true. When they differ, the stored version replaces mVersion and the result is
	 * false. No row or a null cursor gives false and leaves mVersion as is; mVersion must be
	 * non-null when a row exists.
	 */
	public boolean checkVersion() {
		VersionConfigurationRecord storedVersion = new VersionConfigurationRecord();
		Cursor cursor = mDb.fetchDeviceVersion(String.valueOf(id));
		if (cursor == null) return false;
		cursor.moveToFirst();
		// Only the first row is read. After the break the cursor still sits on it, so found is
		// true exactly when a row exists.
		while (!cursor.isAfterLast()) {
			storedVersion = cursorToVersionConfigurationRecord(cursor);
			break;
		}
		boolean found = !cursor.isAfterLast();
		cursor.close();
		if (found) {
			if (storedVersion.getVersionConfiguration().equalsIgnoreCase(mVersion
					.getVersionConfiguration())) {
				return true; // identici!!
			} else {
				mVersion = storedVersion;
				return false;
			}
		}
		return false;
	}
	
	/**
	 * Maps the row the cursor is on to a record by column name; the cursor must be positioned on a
	 * row.
	 */
	private ConfigurationRecord cursorToConfigurationRecord(Cursor cursor) throws ParseException {
        ConfigurationRecord confR = new ConfigurationRecord();
        confR.setId(cursor.getString(cursor
                .getColumnIndex(DeviceConfigurationMetaData.PARAMID)));
        confR.setGroup(cursor.getString(cursor
                .getColumnIndex(DeviceConfigurationMetaData.GROUP)));
        confR.setDescription(cursor.getString(cursor
                .getColumnIndex(DeviceConfigurationMetaData.DESCRIPTION)));
        confR.setValue(cursor.getString(cursor
                .getColumnIndex(DeviceConfigurationMetaData.VALUE)));
        confR.setMax(cursor.getString(cursor
                .getColumnIndex(DeviceConfigurationMetaData.MAX)));
        confR.setMin(cursor.getString(cursor
                .getColumnIndex(DeviceConfigurationMetaData.MIN)));
        confR.setMaxLength(cursor.getString(cursor
                .getColumnIndex(DeviceConfigurationMetaData.MAXLENGTH)));
		return confR;
	}	

	private VersionConfigurationRecord cursorToVersionConfigurationRecord(Cursor cursor) throws ParseException {
		VersionConfigurationRecord cvr = new VersionConfigurationRecord();
		cvr.setId(cursor.getString(cursor.getColumnIndex(DeviceVersionMetaData.IDENTIFICATION)));
		cvr.setSerialNumber(cursor.getString(cursor.getColumnIndex(DeviceVersionMetaData.SERIAL_NUMBER)));
		cvr.setVersionBoot(cursor.getString(cursor.getColumnIndex(DeviceVersionMetaData.BOOT_VERSION)));
		cvr.setVersionConfiguration(cursor.getString(cursor.getColumnIndex(DeviceVersionMetaData.CONFIGURATION_VERSION)));
		cvr.setVersionFirmware(cursor.getString(cursor.getColumnIndex(DeviceVersionMetaData.FIRMWARE_VERSION)));
		return cvr;
	}	
	
	
	// ---- getters/setters ----
	public String getCode() {
		if (this.code.length() > 0) {
			return this.code;
		}
		return "";
	}

	public void setCode(String code) {
		this.code = code;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getShowName() {
		return showName;
	}

	public void setShowName(String showName) {
		this.showName = showName;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getCentralCode() {
		return centralCode;
	}

	public void setCentralCode(String centralCode) {
		this.centralCode = centralCode;
	}

	public String getConfigurationItemsNum() {
		return String.valueOf(configurationItemsNum);
	}

	public void setDb(RemConfigDataBase db) {
		this.mDb = db;
	}

	public String getSecurityPassword() {
		return securityPassword;
	}

	public void setSecurityPassword(String securityPassword) {
		this.securityPassword = securityPassword;
	}

	public VersionConfigurationRecord getVersion() {
		return mVersion;
	}

	public void setVersion(VersionConfigurationRecord version) {
		this.mVersion = version;
	}

	public String getApn() {
		return apn;
	}

	public void setApn(String apn) {
		this.apn = apn;
	}

	public boolean isSent() {
		return sent;
	}

	public void setSent(boolean sent) {
		this.sent = sent;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public boolean isOutOfService() {
		return outOfService;
	}

	public void setOutOfService(boolean outOfService) {
		this.outOfService = outOfService;
	}
}
