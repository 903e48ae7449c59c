/*
 * Filled by RemConfigProtocol.extractHeader from the first six fields of a line, e.g.
 * "100200|3|017|H|RemHD-GSM|CnfDownLoadAck|..." gives codes 100200, 3 and 017, sender psH, class
 * name RemHD-GSM and kind pkCnfDownLoadAck. The message builder reuses only the three codes, so a
 * header taken from a reply addresses the next message to the same device.
 */
package mc.demo.apps.remconfig.classes;

/**
 * Header of a device packet: codes, sender, the sender's class name and the packet kind.
 */
public class HeaderRecord {

	/**
	 * extractHeader accepts only six characters here, one for the group and three for the device.
	 */
	private String codeCentral;
	private String codeGroup;
	private String codeDevice;
	private RemConfigProtocol.ProtocolSender sender;
	private String senderClassName;
	private RemConfigProtocol.ProtocolPacketKind packetKind;

	public String getCodeCentral() {
		return codeCentral;
	}

	public void setCodeCentral(String codeCentral) {
		this.codeCentral = codeCentral;
	}

	public String getCodeGroup() {
		return codeGroup;
	}

	public void setCodeGroup(String codeGroup) {
		this.codeGroup = codeGroup;
	}

	public String getCodeDevice() {
		return codeDevice;
	}

	public void setCodeDevice(String codeDevice) {
		this.codeDevice = codeDevice;
	}

	public RemConfigProtocol.ProtocolSender getSender() {
		return sender;
	}

	public void setSender(RemConfigProtocol.ProtocolSender sender) {
		this.sender = sender;
	}

	public String getSenderClassName() {
		return senderClassName;
	}

	public void setSenderClassName(String senderClassName) {
		this.senderClassName = senderClassName;
	}

	public RemConfigProtocol.ProtocolPacketKind getPacketKind() {
		return packetKind;
	}

	public void setPacketKind(RemConfigProtocol.ProtocolPacketKind packetKind) {
		this.packetKind = packetKind;
	}
}
