package mc.demo.apps.remconfig.classes;

import java.nio.charset.StandardCharsets;

/**
 * The device protocol. One packet is one text line of '|' separated fields:
 * "central code|group|device code|sender|sender class name|kind|payload...|CRC", e.g.
 * "100200|3|017|H|RemHD-GSM|CnfDownLoadAck|7|CRC". The sender is the ProtocolSender name without
 * "ps", the kind of a device packet the ProtocolPacketKind name without "pk"; the app sends as
 * sender "C", class name "RemConfig", with its own kinds. CRC is the CRC-16/CCITT-FALSE
 * (polynomial 0x1021, start 0xFFFF) of the UTF-8 bytes before the last '|', in four hex digits.
 * Fields cannot hold '|'.
 */
public class RemConfigProtocol {

	/**
	 * psA and psV are accepted without a firmware check; psH, the RemHD units, need it.
	 */
	public enum ProtocolSender {psA, psV, psH};

	/**
	 * Packets the device sends; their payloads:
	 * pkPosition latitude|longitude, pkGp id|serial number|boot|configuration|firmware version,
	 * pkCnfDownLoadAck the number of parameters that follow,
	 * pkCnfParam group|id|description|value|max|min|max length, pkCnfUpLoadAck "1" to go on or
	 * "0", pkCnfParamAck the id of the stored parameter.
	 */
	public enum ProtocolPacketKind {pkPosition, pkGp, pkCnfDownLoadAck, pkCnfParam, pkCnfUpLoadAck, pkCnfParamAck};

	private static final String SEPARATOR = "|";
	// index of the first payload field
	private static final int PAYLOAD = 6;
	private static final String APP_SENDER = "C|RemConfig";

	public boolean checkCRC(String packet) {
		int last = packet.lastIndexOf(SEPARATOR);
		return last >= 0 && packet.substring(last + 1).equalsIgnoreCase(crc(packet.substring(0, last)));
	}

	public String cutCRC(String packet) {
		return packet.substring(0, packet.lastIndexOf(SEPARATOR));
	}

	/**
	 * Returns null for a line that is not a device packet: codes of the wrong length, or an
	 * unknown sender or kind.
	 */
	public HeaderRecord extractHeader(String packet) {
		String[] f = fields(packet);
		if (f.length < PAYLOAD || f[0].length() != 6 || f[1].length() != 1 || f[2].length() != 3) return null;
		HeaderRecord header = new HeaderRecord();
		try {
			header.setSender(ProtocolSender.valueOf("ps" + f[3]));
			header.setPacketKind(ProtocolPacketKind.valueOf("pk" + f[5]));
		} catch (IllegalArgumentException e) {
			return null;
		}
		header.setCodeCentral(f[0]);
		header.setCodeGroup(f[1]);
		header.setCodeDevice(f[2]);
		header.setSenderClassName(f[4]);
		return header;
	}

	public VersionConfigurationRecord extractGeneralPurpose(String packet) {
		String[] f = fields(packet);
		VersionConfigurationRecord version = new VersionConfigurationRecord();
		version.setId(f[PAYLOAD]);
		version.setSerialNumber(f[PAYLOAD + 1]);
		version.setVersionBoot(f[PAYLOAD + 2]);
		version.setVersionConfiguration(f[PAYLOAD + 3]);
		version.setVersionFirmware(f[PAYLOAD + 4]);
		return version;
	}

	public ConfigurationRecord extractConfigurationParam(String packet) {
		String[] f = fields(packet);
		ConfigurationRecord item = new ConfigurationRecord();
		item.setGroup(f[PAYLOAD]);
		item.setId(f[PAYLOAD + 1]);
		item.setDescription(f[PAYLOAD + 2]);
		item.setValue(f[PAYLOAD + 3]);
		item.setMax(f[PAYLOAD + 4]);
		item.setMin(f[PAYLOAD + 5]);
		item.setMaxLength(f[PAYLOAD + 6]);
		return item;
	}

	public int extractConfigurationParamsNumExpected(String packet) {
		return Integer.parseInt(fields(packet)[PAYLOAD]);
	}

	public boolean continueUpload(String packet) {
		return fields(packet)[PAYLOAD].equals("1");
	}

	// ---- messages to the device ----
	public String sendRequestGpMessage(HeaderRecord header, RemClass rem) {
		return message(header, "GpRequest");
	}

	public String sendRequestConfigDownloadMessage(HeaderRecord header, RemClass rem) {
		return message(header, "CnfDownLoadRequest");
	}

	public String sendConfigurationItemAckMessage(HeaderRecord header, RemClass rem) {
		return message(header, "CnfParamReceived");
	}

	/**
	 * The device goes on only when the number of parameters and the configuration version match
	 * its own.
	 */
	public String sendStartUpLoadConfigurationMessage(HeaderRecord header, RemClass rem) {
		return message(header, "CnfUpLoadStart", rem.getConfigurationItemsNum(), rem.getVersion().getVersionConfiguration());
	}

	public String sendConfigurationParamMessage(HeaderRecord header, ConfigurationRecord item) {
		return message(header, "CnfParamSet", item.getId(), item.getValue());
	}

	private String message(HeaderRecord header, String kind, String... payload) {
		StringBuilder body = new StringBuilder(header.getCodeCentral() + SEPARATOR + header.getCodeGroup() + SEPARATOR
				+ header.getCodeDevice() + SEPARATOR + APP_SENDER + SEPARATOR + kind);
		for (String field : payload) {
			body.append(SEPARATOR).append(field);
		}
		return body + SEPARATOR + crc(body.toString());
	}

	private String crc(String body) {
		int crc = 0xFFFF;
		for (byte b : body.getBytes(StandardCharsets.UTF_8)) {
			crc ^= (b & 0xFF) << 8;
			for (int i = 0; i < 8; i++) {
				crc = ((crc & 0x8000) != 0) ? ((crc << 1) ^ 0x1021) & 0xFFFF : (crc << 1) & 0xFFFF;
			}
		}
		return RemConfigUtils.CRCLeftZeroPadding(Integer.toHexString(crc).toUpperCase());
	}

	private String[] fields(String packet) {
		// -1 keeps empty fields, e.g. an empty text value
		return packet.split("\\|", -1);
	}
}
