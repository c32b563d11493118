/*
 * Static helpers drive a JBoss AS server through its management client. Deploy, replace and
 * undeploy each build a deployment plan and pass it to the shared private execute. execute waits
 * at most TIMEOUT milliseconds for the result and turns a timeout, an interruption or any action
 * that did not run into an IOException. getDeploymentState reads a deployment's enabled attribute,
 * and waitForRespose polls the web context over HTTP until it answers.
 */
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.jboss.as.controller.client.ModelControllerClient;
import org.jboss.as.controller.client.helpers.Operations;
import org.jboss.as.controller.client.helpers.standalone.*;
import org.jboss.as.controller.client.helpers.standalone.ServerUpdateActionResult.Result;
import org.jboss.dmr.ModelNode;

// The steps that TestAS6779Main runs on the server.
public class AS7ManagerTestUtils {

	// The program's RESPONSE_TIMEOUT and WAIT_TIMEOUT.
	private static final long TIMEOUT = 10 * 1024L;

	public static void deploy(String name, File file, ServerDeploymentManager manager) throws IOException {
		execute(manager.newDeploymentPlan().add(name, file).andDeploy().build(), manager);
	}

	public static void replace(String name, File file, ServerDeploymentManager manager) throws IOException {
		execute(manager.newDeploymentPlan().replace(name, file).build(), manager);
	}

	public static void quietlyUndeploy(String name, ServerDeploymentManager manager) {
		try {
			// Undeploying and removing the content in one plan frees the name for a later deploy,
			// and every failure here, such as an unknown name, is swallowed.
			execute(manager.newDeploymentPlan().undeploy(name).andRemoveUndeployed().build(), manager);
		} catch (IOException e) {
			// Nothing was deployed under this name, as after a deploy that failed.
		}
	}

	public static boolean getDeploymentState(String name, ModelControllerClient client) throws IOException {
		// Reads the boolean enabled attribute at deployment=name, and when no deployment has that
		// name the outcome is not successful, so the check below throws.
		ModelNode result = client.execute(Operations.createReadAttributeOperation(Operations.createAddress("deployment", name), "enabled"));
		if (!Operations.isSuccessfulOutcome(result))
			throw new IOException(Operations.getFailureDescription(result).asString());
		return Operations.readResult(result).asBoolean();
	}

	// The page at the context root that the war gives, or null when it did not answer 200 in time.
	public static String waitForRespose(String name, String host, int port) throws IOException, InterruptedException {
		URL url = new URL("http", host, port, "/" + name);
		// TIMEOUT is 10 * 1024 = 10240 ms, so with the 100 ms sleep polling makes roughly a
		// hundred tries over about ten seconds.
		long end = System.currentTimeMillis() + TIMEOUT;
		do {
			try {
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				// Any status other than 200, like a connection error, falls through to the sleep
				// and tries again, and the body is decoded with the platform's default charset.
				if (connection.getResponseCode() == 200)
					return new String(connection.getInputStream().readAllBytes());
			} catch (IOException e) {
				// Not served yet.
			}
			Thread.sleep(100);
		} while (System.currentTimeMillis() < end);
		return null;
	}

	private static void execute(DeploymentPlan plan, ServerDeploymentManager manager) throws IOException {
		ServerDeploymentPlanResult result;
		try {
			// Timeouts, interruption and execution failures are all wrapped in IOException, so
			// callers handle a single exception type.
			result = manager.execute(plan).get(TIMEOUT, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			throw new IOException(e);
		}
		// Every action in the plan, such as both the add and the deploy from deploy, must report
		// EXECUTED, and the first one that does not raises with its result name as the message and
		// the server's exception as the cause.
		for (DeploymentAction action : plan.getDeploymentActions()) {
			ServerDeploymentActionResult actionResult = result.getDeploymentActionResult(action.getId());
			if (actionResult.getResult() != Result.EXECUTED)
				throw new IOException(String.valueOf(actionResult.getResult()), actionResult.getDeploymentException());
		}
	}
}
