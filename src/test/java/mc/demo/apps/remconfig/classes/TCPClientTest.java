/*
 * Checks that TCPClient.run returns once the server closes the socket: the listener answers LOGIN
 * with the right user and any other line with "wrong", so the stub rejects the password, sends
 * DISCONNECTED and closes.
 */
package mc.demo.apps.remconfig.classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import remlink.RemLinkStub;

/** TCPClient against the RemLink stand-in, which refuses a wrong account and closes the connection. */
public class TCPClientTest {

	@Test
	public void runReturnsWhenTheServerClosesTheConnection() throws Exception {
		RemLinkStub remLink = RemLinkStub.start(0, "user", "password", null);
		List<String> received = new CopyOnWriteArrayList<>();
		// A one-slot array lets the listener reach the client it is passed to.
		TCPClient[] client = new TCPClient[1];
		client[0] = new TCPClient(message -> {
			received.add(message);
			client[0].sendMessage(message.equals("LOGIN") ? "user" : "wrong");
		});
		client[0].setServerIp("127.0.0.1");
		client[0].setServerPort(remLink.getPort());
		Thread reader = new Thread(() -> {
			try {
				client[0].run();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		reader.setDaemon(true);
		reader.start();
		// The wait is capped at five seconds, and the thread is a daemon, so a run that never
		// returns cannot keep the JVM alive.
		reader.join(5000);
		remLink.close();

		assertFalse("run() still reading after the server closed", reader.isAlive());
		// PASSWORD was answered with "wrong", so DISCONNECTED is the last line delivered.
		assertEquals(Arrays.asList("LOGIN", "PASSWORD", "DISCONNECTED"), received);
	}
}
