package com.zendavel.qnote.api.test;

import android.app.Application;
import android.app.Instrumentation;
import android.util.Log;

import com.zendavel.nas.NasStandIn;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import junit.framework.TestCase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.TestClass;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Base of the API tests: a JUnit 3 style TestCase (setUp, test* methods), with
 * getInstrumentation() as in android.test.InstrumentationTestCase, which the SDK jar lacks. The
 * api classes log through android.util.Log, so the tests run in a Robolectric sandbox (see
 * Junit3Runner). The server is a setting: the system property qnote.test.host ("host" or
 * "host:port") names a notes server to test against; without it the NAS stand-in is started once,
 * on loopback, with the account the tests log in with.
 */
@RunWith(BaseApiTest.Junit3Runner.class)
@Config(application = Application.class)
public abstract class BaseApiTest extends TestCase {
	/** The account the tests log in with; the stand-in is given it. */
	static final String USER_NAME = "admin";
	static final String PASSWORD = "PASSWORD_PLACEHOLDER";

	private static NasStandIn nas;
	private static String serverUrl;

	private Instrumentation instrumentation;

	/**
	 * The notes server's base URL, http://host[:port]/qnote/, from the qnote.test.host setting or
	 * the stand-in's loopback address.
	 */
	protected static synchronized String getServerUrl() {
		if (serverUrl == null) {
			String host = System.getProperty("qnote.test.host");
			if (host != null && !host.trim().isEmpty()) {
				serverUrl = "http://" + host.trim() + "/qnote/";
			} else {
				try {
					nas = NasStandIn.start();
				} catch (IOException e) {
					throw new IllegalStateException("NAS stand-in did not start", e);
				}
				nas.addUser(USER_NAME, PASSWORD);
				serverUrl = nas.getBaseUrl();
			}
		}
		return serverUrl;
	}

	/** The stand-in, or null when qnote.test.host names another server. */
	protected static NasStandIn getNas() {
		getServerUrl();
		return nas;
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		getServerUrl();
	}

	/** Runs setUp before each test when the tests run under the JUnit 4 runner below. */
	@Before
	public final void setUpJunit4() throws Exception {
		setUp();
	}

	@After
	public final void tearDownJunit4() throws Exception {
		tearDown();
	}

	/** As in InstrumentationTestCase: an instrumentation runner injects it; null otherwise. */
	public void injectInstrumentation(Instrumentation instrumentation) {
		this.instrumentation = instrumentation;
	}

	public Instrumentation getInstrumentation() {
		return instrumentation;
	}

	protected void log(String message) {
		Log.i(getClass().getSimpleName(), message);
	}

	/**
	 * RobolectricTestRunner that also runs JUnit 3 style tests: every public void no-argument
	 * test* method counts as a test, as it does for a TestCase.
	 */
	public static class Junit3Runner extends RobolectricTestRunner {
		public Junit3Runner(Class<?> testClass) throws InitializationError {
			super(testClass);
		}

		@Override
		protected List<FrameworkMethod> computeTestMethods() {
			return testMethods(getTestClass());
		}

		@Override
		protected HelperTestRunner getHelperTestRunner(Class<?> bootstrappedTestClass) throws InitializationError {
			return new HelperTestRunner(bootstrappedTestClass) {
				@Override
				protected List<FrameworkMethod> computeTestMethods() {
					return testMethods(getTestClass());
				}
			};
		}

		static List<FrameworkMethod> testMethods(TestClass testClass) {
			List<FrameworkMethod> methods = new ArrayList<FrameworkMethod>(testClass.getAnnotatedMethods(Test.class));
			List<FrameworkMethod> junit3 = new ArrayList<FrameworkMethod>();
			for (Method m : testClass.getJavaClass().getMethods()) {
				if (m.getName().startsWith("test") && m.getParameterCount() == 0 && m.getReturnType() == void.class
						&& !Modifier.isStatic(m.getModifiers()) && m.getAnnotation(Test.class) == null) {
					junit3.add(new FrameworkMethod(m));
				}
			}
			junit3.sort(Comparator.comparing(FrameworkMethod::getName));
			methods.addAll(junit3);
			return methods;
		}
	}
}
