/*
 * Sends the app's log to standard output, starts the app against the served data, waits for setup,
 * then prints the region count, content count and badge. It fails only if setup is not completed
 * within await's 10 s.
 */
package com.selravik.ikeafamily;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/**
 * Not a test: the README's start. Robolectric hosts the app as Android would; the SDK's server
 * stand-in serves stubs/sdkserver/data.json, the SDK is pointed at it, the launcher activity starts
 * and the app's log is printed. Run it with: mvn -q test -Dtest=StartApp
 */
public class StartApp extends AppTestBase {

	@Test
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		System.out.println("SDK server stand-in at " + server.getEndpoint());
		startAndSetUp();
		System.out.println(sdk().getRegions().size() + " regions, " + sdk().getContents().size() + " contents, badge " + sdk().getBadge());
	}
}
