/*
 * Checks the crash-report round trip: an exception escaping a plain thread must reach the
 * application's default uncaught-exception handler, which writes the stack trace to error.log and
 * stores "true" under ERROR_CAUGHT. The next call to the application's onCreate must clear that
 * flag and mail the log. setUp runs a GreenMail SMTP server on a free loopback port and points the
 * mail code at it through two process-wide system properties, which tearDown clears again.
 */
package com.branerex;

import static com.branerex.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.preference.PreferenceManager;

import com.branerex.exception.ApplicationUncaughtExceptionHandler;
import com.branerex.utils.Constants;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.velmelia.android.common.utils.GMail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

/** A crash leaves error.log and the flag; the next start mails the report (to GreenMail on loopback). */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
	private GreenMail smtp;

	@Before
	public void setUp() throws Exception {
		// Reported as mounted so the application directory that holds error.log can be written.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		int port;
		// Binding port 0 lets the system pick a free port; the socket is closed at once so
		// GreenMail can bind the same number.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		// ErrorManager's own (placeholder) account
		smtp.setUser("report.sender@mail.example", "report.sender@mail.example", "MAIL_PASSWORD_PLACEHOLDER");
		System.setProperty(GMail.SMTP_HOST_PROPERTY, "127.0.0.1");
		System.setProperty(GMail.SMTP_PORT_PROPERTY, String.valueOf(port));
	}

	@After
	public void tearDown() {
		smtp.stop();
		System.clearProperty(GMail.SMTP_HOST_PROPERTY);
		System.clearProperty(GMail.SMTP_PORT_PROPERTY);
	}

	@Test
	public void crashLeavesLogAndFlagAndTheNextStartMailsTheReport() throws Exception {
		File log = new File(Constants.APPLICATION_DIRECTORY_PATH, "error.log");
		// Removing any earlier log means the read below can only see what this crash wrote.
		log.delete();
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ApplicationUncaughtExceptionHandler);

		// Thrown on its own thread so the exception reaches the default handler instead of failing
		// the test; join returns only after that thread, handler included, has finished.
		Thread crashing = new Thread(() -> {
			throw new IllegalStateException("shelf went up in smoke");
		});
		crashing.start();
		crashing.join();

		String trace = new String(Files.readAllBytes(log.toPath()), "UTF-8");
		assertTrue(trace, trace.contains("IllegalStateException: shelf went up in smoke"));
		assertEquals("true", flag());

		// the next start of the application
		RuntimeEnvironment.getApplication().onCreate();
		// The flag is cleared before onCreate returns, while the mail goes out in the background,
		// hence the wait of up to 15 seconds for one message.
		assertEquals("", flag());
		assertTrue(smtp.waitForIncomingEmail(15000, 1));
		idle();

		MimeMessage report = smtp.getReceivedMessages()[0];
		assertEquals("Defect of Zo Reader  1.0", report.getSubject());
		assertEquals("report.inbox@mail.example", report.getAllRecipients()[0].toString());
		Multipart parts = (Multipart) report.getContent();
		assertEquals(2, parts.getCount());
		assertTrue(((String) parts.getBodyPart(0).getContent()).startsWith("Device: "));
		BodyPart attachment = parts.getBodyPart(1);
		assertEquals("error.log", attachment.getFileName());
		ByteArrayOutputStream attached = new ByteArrayOutputStream();
		attachment.getDataHandler().writeTo(attached);
		// MIME transport turns line ends into CRLF, so they are turned back to LF before comparing
		// with the file's text.
		assertEquals(trace, attached.toString("UTF-8").replace("\r\n", "\n"));
	}

	/**
	 * An absent key and a cleared one both read as "".
	 */
	private static String flag() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("ERROR_CAUGHT", "");
	}
}
