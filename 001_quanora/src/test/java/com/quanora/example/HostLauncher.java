package com.quanora.example;

import com.quanora.stub.server.StubServer;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Starts the stand-in server and runs the example host (HostRun) under Robolectric, which plays
 * the phone. Prints the SDK's callbacks ([host]) and the screens that opened ([screen]).
 */
public class HostLauncher {

	public static void main(String[] args) {
		StubServer.ensureStarted();
		Result result;
		try {
			result = JUnitCore.runClasses(HostRun.class);
		} finally {
			StubServer.stop();
		}
		for (Failure failure : result.getFailures()) {
			System.out.println("FAILED: " + failure.getTrace());
		}
		System.out.println(result.wasSuccessful() ? "example host: done" : "example host: failed");
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
