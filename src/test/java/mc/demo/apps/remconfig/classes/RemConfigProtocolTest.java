/*
 * Checks RemClass's parsing of device packets against RemLinkStub. link() writes a data file with
 * a DEVICE line, a VERSION line and the given parameters, starts the stub on a free port and walks
 * through the login. exchange() then writes an app request over the socket, feeds the one reply
 * line to rem.newPacket and returns the kind of the newest event caught by the listener registered
 * in listen(). The version and header that RemClass keeps from a Gp packet shape its later
 * requests, so the tests order their exchanges as the protocol does.
 */
package mc.demo.apps.remconfig.classes;

import static mc.demo.apps.remconfig.classes.RemClass.RemEventKind.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import remlink.RemLinkStub;

/**
 * The device protocol through RemClass.newPacket and its events, against the device side of the
 * RemLink stand-in (its own implementation of the protocol).
 */
public class RemConfigProtocolTest {

	/**
	 * Two parameter lines, group|paramid|description|value|max|min|maxlength, sent by the stub in
	 * this order: P20 first, then P10.
	 */
	private static final String PARAMS = "Site|P20|Site name|Pump station north|0|0|24\nAlarms|P10|High level cm|250|500|10|3\n";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final RemClass rem = new RemClass();
	private final List<RemDataIncomeEvent> events = new ArrayList<>();
	private final List<RemLinkStub> stubs = new ArrayList<>();
	private Socket socket;
	private BufferedReader in;
	private Writer out;

	@Before
	public void listen() {
		rem.addRemDataIncomeEventListener(events::add);
	}

	@After
	public void close() throws Exception {
		if (socket != null) socket.close();
		for (RemLinkStub stub : stubs) stub.close();
	}

	/** Starts a stand-in device with these parameters and logs in; RemLink's lines are rekUnknown. */
	private RemLinkStub link(String params) throws Exception {
		File data = tmp.newFile();
		Files.writeString(data.toPath(), "DEVICE|H|RemHD-GSM|100200|3|017|4527300N|0091100E\nVERSION|12|4.1.3|2.0.1|RHD|SN0417\n" + params);
		RemLinkStub stub = RemLinkStub.start(0, "u", "p", data);
		stubs.add(stub);
		// A second link drops the first socket, while rem keeps what it has already parsed.
		if (socket != null) socket.close();
		socket = new Socket("127.0.0.1", stub.getPort());
		in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		out = new OutputStreamWriter(socket.getOutputStream());
		events.clear();
		// LOGIN, PASSWORD, WAIT and CONNECTED are not protocol packets, so each yields rekUnknown;
		// a null exchange only reads, which covers the two lines the stub sends unprompted.
		assertEquals(rekUnknown, exchange(null));
		assertEquals(rekUnknown, exchange("u"));
		assertEquals(rekUnknown, exchange("p"));
		assertEquals(rekUnknown, exchange(null));
		assertEquals("[LOGIN, PASSWORD, WAIT, CONNECTED]", packets());
		return stub;
	}

	/** Sends a line as the screens do (null sends nothing) and passes the reply to RemClass. */
	private RemClass.RemEventKind exchange(String message) throws Exception {
		if (message != null) {
			out.write(message + "\r\n");
			out.flush();
		}
		// Blocks until the stub sends a line, so exchange fits only where a reply is due.
		rem.newPacket(in.readLine());
		return events.get(events.size() - 1).getDataIncomeEvent();
	}

	private String packets() {
		List<String> packets = new ArrayList<>();
		for (RemDataIncomeEvent e : events) packets.add(e.getPacket());
		return packets.toString();
	}

	@Test
	public void downloadFromOneDeviceAndUploadToAnother() throws Exception {
		link(PARAMS);
		// The Gp payload mirrors the VERSION line: configuration 12, firmware 4.1.3, serial
		// SN0417; the class name comes from the packet header.
		assertEquals(rekGp, exchange(rem.sendRequestGp()));
		assertEquals("12", rem.getVersion().getVersionConfiguration());
		assertEquals("4.1.3", rem.getVersion().getVersionFirmware());
		assertEquals("SN0417", rem.getVersion().getSerialNumber());
		assertEquals("RemHD-GSM", rem.getClassName());
		// the next request carries the packet's central, group and device code
		assertTrue(rem.sendRequestConfigDownload().startsWith("100200|3|017|"));

		assertEquals(rekCnfDownLoadAck, exchange(rem.sendRequestConfigDownload()));
		assertEquals("2", rem.getConfigurationItemsNum());
		// The ack carried the count 2, and the stub sends the first CnfParam right behind it, so
		// this read needs no request.
		assertEquals(rekCnfParam, exchange(null));
		// Acknowledging the first item brings the second and last one.
		assertEquals(rekCnfParam, exchange(rem.sendConfigurationItemAck()));

		// same version, other values: the downloaded items go out whole
		RemLinkStub other = link(PARAMS.replace("Pump station north", "Well 7").replace("|250|", "|300|"));
		assertEquals(rekGp, exchange(rem.sendRequestGp()));
		VersionConfigurationRecord version = rem.getVersion();
		// Version 13 against the stub's 12 makes the start ack "0"; restoring 12, with the count
		// still 2, makes it "1".
		VersionConfigurationRecord newer = new VersionConfigurationRecord();
		newer.setVersionConfiguration("13");
		rem.setVersion(newer);
		assertEquals(rekCnfUpLoadNotValidAck, exchange(rem.sendStartUpLoadConfiguration()));
		rem.setVersion(version);
		assertEquals(rekCnfUpLoadValidAck, exchange(rem.sendStartUpLoadConfiguration()));
		assertEquals(rekCnfParamAck, exchange(rem.sendConfigurationParam(1)));
		assertEquals(rekCnfParamAck, exchange(rem.sendConfigurationParam(2)));
		// The stub sends Position unasked, right after the ack of the second item.
		assertEquals(rekPosition, exchange(null));
		// The second stub's table now holds the first device's values in place of "Well 7" and
		// "300".
		assertEquals("Pump station north", other.value("P20"));
		assertEquals("250", other.value("P10"));
	}

	@Test
	public void wrongChecksumOrUnknownKindChangesNothing() {
		String gp = RemLinkStub.seal("100200|3|017|H|RemHD-GSM|Gp|RHD|SN0417|2.0.1|12|4.1.3");
		// Changing a field after sealing leaves the old checksum in place, so the packet fails its
		// check.
		rem.newPacket(gp.replace("|12|", "|13|"));
		// an app message has a valid checksum but no device kind
		rem.newPacket(rem.sendRequestGp());
		assertEquals(rekUnknown, events.get(0).getDataIncomeEvent());
		assertEquals(rekUnknown, events.get(1).getDataIncomeEvent());
		// Neither packet was accepted, so no version, class name or header is kept, and requests
		// still go out with a zeroed header.
		assertNull(rem.getVersion());
		assertNull(rem.getClassName());
		assertTrue(rem.sendRequestGp().startsWith("000000|0|000|"));
		rem.newPacket(gp);
		// The unaltered packet is accepted as the third event.
		assertEquals(rekGp, events.get(2).getDataIncomeEvent());
	}

	@Test
	public void firmwareIsCheckedOnlyForCheckedSenders() {
		// Senders A and V pass whatever the firmware; for H the cases place the boundary between
		// 4.1.0, refused, and 4.1.1, accepted.
		String[][] cases = {{"A", "3.0.0", "true"}, {"V", "3.0.0", "true"}, {"H", "3.0.0", "false"}, {"H", "3.1.0", "false"},
				{"H", "4.0.5", "false"}, {"H", "4.1.0", "false"}, {"H", "4.1.1", "true"}, {"H", "5.0.0", "true"}};
		for (String[] c : cases) {
			rem.newPacket(RemLinkStub.seal("100200|3|017|" + c[0] + "|RemHD-GSM|Gp|RHD|SN0417|2.0.1|12|" + c[1]));
			assertEquals(c[0] + " " + c[1], Boolean.valueOf(c[2]), rem.isAValidFirmwareVersion());
		}
	}
}
