package zalmerio.eye.media.telsh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;

import zalmerio.ShippedSettings;
import zalmerio.config.Configuration;

/**
 * Logs over SSH: a log opened through less on the remote shell, read by LessFileHandler from
 * the shell's recorded answer (an OpenSSH login: banner, prompts, then less's window and its
 * prompt), with the shipped ssh.xml, gives the file's lines and their byte range.
 */
public class LessFileHandlerTest {

	static {
		if (System.getProperty("zalmerio.home.root.path") == null) {
			System.setProperty("zalmerio.home.root.path", new java.io.File(System.getProperty("java.io.tmpdir"), "zalmerio-test-root").getAbsolutePath());
		}
	}

	@Test
	public void lessWindowAfterTheLoginIsReadAsTheFilesLines() throws Exception {
		ShippedSettings.copy(Paths.get(Configuration.ZALMERIO_ROOT_PATH), "conf/general/ssh");
		byte[] recorded = Files.readAllBytes(Paths.get("src/test/resources/zalmerio/eye/media/telsh/lessSession.txt"));
		TelShManager media = new TelShManager() {
			public boolean isSessionCanBeUsed(TelShSession session) {
				return true;
			}
		};
		TelnetAccount account = new TelnetAccount();
		account.setAccountName("ssh");
		media.setAccount(account);
		media.setUseProxy(false);
		media.hasLessCommand = true;
		media.lessVersion = 590;
		media.updateSshUtil();

		RecordedShellSession session = new RecordedShellSession(recorded);
		LessFileHandler handler = new LessFileHandler(session, 500, 100, media, false);
		try {
			handler.initSession(media);
			SshFileHandlerResult result = handler.open("/home/user/logs/app.log", false);
			assertNotNull(result);
			StringBuilder lines = new StringBuilder();
			for (int i = 1; i <= 6; i++) {
				lines.append("\n2026-12-12 10:00:0").append(i).append(",000 INFO [main] com.acme.App - ssh line ").append(i).append(" of app35");
			}
			// the window's bytes: no banner, prompt or terminal codes, only the lines (one line break each)
			assertEquals(lines.toString(), new String(result.getBytes(), StandardCharsets.US_ASCII));
			assertEquals(0, result.getStartPosition());
			assertEquals(426, result.getEndPosition());
		} finally {
			handler.dispose();
		}
	}

	/** A shell session that answers the less command with the recorded output of a real one. */
	static class RecordedShellSession extends TelShSession {
		private final LinkedBlockingQueue<byte[]> answers = new LinkedBlockingQueue<byte[]>();
		private final byte[] recorded;

		RecordedShellSession(byte[] recorded) {
			this.recorded = recorded;
			setId("recorded");
		}

		public boolean isOpen() {
			return true;
		}

		public void close() {
		}

		public boolean requestPseudoTerminal(String term, int columns, int rows, int width, int height, String modes) {
			hasPseudoTerminal = true;
			return true;
		}

		public void executeCommand(String command) {
		}

		public OutputStream getOutputStream() {
			return new ByteArrayOutputStream() {
				public void flush() throws IOException {
					if (toString(StandardCharsets.US_ASCII).startsWith("less ")) {
						answers.add(recorded);
					}
					reset();
				}
			};
		}

		/** One read a recorded answer; the end of the stream once the handler's reader is interrupted. */
		public InputStream getInputStream() {
			return new InputStream() {
				public int read() {
					throw new UnsupportedOperationException();
				}

				public int read(byte[] b, int off, int len) {
					try {
						byte[] next = answers.take();
						System.arraycopy(next, 0, b, off, next.length);
						return next.length;
					} catch (InterruptedException disposed) {
						return -1;
					}
				}
			};
		}

		public boolean startShell() {
			hasShell = true;
			return true;
		}
	}
}
