/*
 * JUnit tests run against a live server on localhost, using management port 9999 and HTTP port
 * 8080. One client and one deployment manager are opened in @BeforeClass and shared by all tests.
 * The tests run the whole program and check its printed output and what it leaves behind. They
 * also check the enabled attribute across a deploy and undeploy, the failure paths for a missing
 * war and context, and the answers the callback handler gives.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

import javax.security.auth.callback.*;
import javax.security.sasl.RealmCallback;

import org.jboss.as.controller.client.ModelControllerClient;
import org.jboss.as.controller.client.helpers.standalone.ServerDeploymentManager;
import org.junit.*;

// Needs the server that ./server.sh starts.
public class TestAS6779MainTest {

	private static ModelControllerClient client;
	private static ServerDeploymentManager manager;

	@BeforeClass
	public static void connect() throws IOException {
		client = ModelControllerClient.Factory.create("localhost", 9999, new TestAS6779Main.Tools71CallbackHandler());
		manager = ServerDeploymentManager.Factory.create(client);
	}

	@Test
	public void programRunsTenRoundsAndLeavesNoDeployment() throws Exception {
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Errors go to the same capturing stream, so stack traces land in printed, and the finally
		// block restores both streams even when main throws.
		System.setOut(new PrintStream(printed, true));
		System.setErr(System.out);
		try {
			TestAS6779Main.main(new String[0]);
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		String output = printed.toString();
		// The regex flag (?s) lets .* span line breaks, so FAIL or Exception anywhere in the
		// output fails the test, and the captured output is used as the assertion message.
		assertTrue(output, output.contains("Beginning 9") && !output.matches("(?s).*(FAIL|Exception).*"));
		// getDeploymentState throws when no deployment has the name, which proves the program
		// removed both names.
		assertThrows(IOException.class, () -> AS7ManagerTestUtils.getDeploymentState("minimalistic.war", client));
		assertThrows(IOException.class, () -> AS7ManagerTestUtils.getDeploymentState("testDeployment", client));
	}

	@Test
	public void enabledStateFollowsTheDeployment() throws Exception {
		// Using a name other than the file's own avoids clashing with the program's
		// minimalistic.war.
		AS7ManagerTestUtils.deploy("state.war", new File("wars/minimalistic.war"), manager);
		assertTrue(AS7ManagerTestUtils.getDeploymentState("state.war", client));
		AS7ManagerTestUtils.quietlyUndeploy("state.war", manager);
		assertThrows(IOException.class, () -> AS7ManagerTestUtils.getDeploymentState("state.war", client));
	}

	@Test
	public void missingWarAndContextFail() throws Exception {
		assertThrows(IOException.class, () -> AS7ManagerTestUtils.deploy("missing.war", new File("wars/missing.war"), manager));
		// No context named missing is served, so the call polls for the full ten seconds before
		// returning null.
		assertNull(AS7ManagerTestUtils.waitForRespose("missing", "localhost", 8080));
	}

	@Test
	public void callbackHandlerAnswersPrompts() throws Exception {
		CallbackHandler handler = new TestAS6779Main.Tools71CallbackHandler();
		NameCallback anonymous = new NameCallback("n");
		handler.handle(new Callback[] { anonymous });
		// With only a NameCallback the handler answers as the anonymous user, and once a realm
		// prompt is present it fills in the realm's default and the admin name and password.
		assertEquals("anonymous JBossTools user", anonymous.getName());
		RealmCallback realm = new RealmCallback("r", "ManagementRealm");
		NameCallback name = new NameCallback("n");
		PasswordCallback password = new PasswordCallback("p", false);
		handler.handle(new Callback[] { realm, name, password });
		assertEquals("ManagementRealm", realm.getText());
		assertEquals("admin", name.getName());
		assertEquals("<PASSWORD>", new String(password.getPassword()));
	}
}
