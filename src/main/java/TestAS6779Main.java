/*
 * Runs ten rounds of deployment checks against a management client on localhost port 9999, which
 * authenticates through the nested callback handler. Each round deploys a war, replaces it with a
 * second war, then waits for a response on localhost port 8080 and prints FAIL unless that
 * response contains "GWT". It then deploys the first war under a fixed name and queries its state.
 * Each step undeploys in a finally block and prints its own exceptions, so later steps and rounds
 * still run.
 */
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.sasl.RealmCallback;

import org.jboss.as.controller.client.ModelControllerClient;
import org.jboss.as.controller.client.helpers.standalone.ServerDeploymentManager;

public class TestAS6779Main {

	private static final int RESPONSE_TIMEOUT = 10 * 1024;
	private static final long WAIT_TIMEOUT = 10 * 1024L;

	File minimalistic = new File("wars/minimalistic.war");
	File gwt = new File("wars/gwt-helloworld.war");

	private ServerDeploymentManager manager;
	private ModelControllerClient client;

	public static void main(String[] args) {
		new TestAS6779Main();
	}

	/**
	 * Static counter shared by all instances; it numbers the rounds from 0.
	 */
	private static int count = 0;

	public TestAS6779Main() {
		try {
			client = ModelControllerClient.Factory.create("localhost", 9999, new Tools71CallbackHandler());
			manager = ServerDeploymentManager.Factory.create(client);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		executeOnce();
		executeOnce();
		executeOnce();
		executeOnce();
		executeOnce();

		executeOnce();
		executeOnce();
		executeOnce();
		executeOnce();
		executeOnce();
		try {
			client.close();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}

	private void executeOnce() {

		// Post-increment prints 0 for the first round and 9 for the tenth.
		System.out.println("Beginning " + count++);
		try {
			canReplaceWar();

		} catch (Exception e) {
			e.printStackTrace();
		}
		// A separate try keeps a failed replacement check from skipping the state check.
		try {
			getEnabledStateIfDeploymentIsDeployed();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected static class Tools71CallbackHandler implements CallbackHandler {
		@Override
		public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
			// A lone name request gets a fixed user and returns before the realm loop.
			if (callbacks.length == 1 && callbacks[0] instanceof NameCallback) {
				((NameCallback) callbacks[0]).setName("anonymous JBossTools user");
				return;
			}
			NameCallback name = null;
			PasswordCallback pass = null;
			for (Callback current : callbacks) {
				if (current instanceof RealmCallback) {
					RealmCallback rcb = (RealmCallback) current;
					rcb.setText(rcb.getDefaultText()); // Use the realm suggested.
				}
				if (current instanceof NameCallback) {
					name = (NameCallback) current;
				} else if (current instanceof PasswordCallback) {
					pass = (PasswordCallback) current;
				}
			}
			name.setName("admin");
			pass.setPassword("<PASSWORD>".toCharArray());
		}
	}

	public void canReplaceWar() throws Exception {
		// The file name is the deployment name for both deploy and replace, so the second war
		// replaces the same deployment.
		final String name = minimalistic.getName();
		try {
			// Deploy the original.
			AS7ManagerTestUtils.deploy(name, minimalistic, manager);

			// Replace with the new one.
			AS7ManagerTestUtils.replace(name, gwt, manager);

			// Check the new deployment
			String response = AS7ManagerTestUtils.waitForRespose("minimalistic", "localhost", 8080);

			// A failed check is only reported on stderr, so the round continues.
			if (response == null || response.indexOf("GWT") < 0)
				System.err.println("FAIL");
		} finally {
			// Undeploying in finally lets the next round deploy the same name again.
			AS7ManagerTestUtils.quietlyUndeploy(name, manager);
		}
	}

	public void getEnabledStateIfDeploymentIsDeployed() throws URISyntaxException, IOException {

		String deploymentName = "testDeployment";
		try {
			AS7ManagerTestUtils.deploy(deploymentName, minimalistic, manager);
			AS7ManagerTestUtils.getDeploymentState(deploymentName, client);
		} finally {
			AS7ManagerTestUtils.quietlyUndeploy(deploymentName, manager);
		}
	}
}
