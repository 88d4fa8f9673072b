/*
 * Reads a remote file over an SSH media connection as a byte stream with a movable pointer, on top
 * of LinearFileReader. Sequential reads go through an online handler, and the bytes are kept in a
 * buffer of up to two adjacent windows, [bufferStart, bufferMiddle) and [bufferMiddle, bufferEnd).
 * readByte, prevByte, readByte0 and read(byte[]) call updateBuffer only when the pointer leaves
 * that range, and updateBuffer picks a handler move from where the pointer sits. Metadata reads
 * (comparison blocks, read at a position, checkEquals) use an offline handler instead, set up by
 * initOfflineHandler and closed by disposeOfflineHandler. In background view modes a runner thread
 * prefetches the next window on the same online handler, guarded by handlerRunnerLock. setMedia
 * must come before any read, because init and handler creation dereference the TelShManager.
 */
package zalmerio.eye.data.inputs.io;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.log4j.Logger;

import zalmerio.eye.data.log.external.MediaFile;
import zalmerio.eye.media.telsh.SSHFileHandlerRunner;
import zalmerio.eye.media.telsh.SshFileHandler;
import zalmerio.eye.media.telsh.SshFileHandlerResult;
import zalmerio.eye.media.telsh.TelShManager;
import zalmerio.eye.media.telsh.TelShSession;
import zalmerio.eye.media.telsh.TelShSessionRequest;
import zalmerio.eye.util.ZalmerioI18nUtil;

public class LinearFileSshMediaReader extends LinearFileReader {

	static Logger log = Logger.getLogger(LinearFileSshMediaReader.class);

	/**
	 * Taken from the "blockSize" property, or 512 when it is unset; updateFromSshUtil also copies
	 * it into blockSize, which sets the size of the single comparison block.
	 */
	protected int defaultBlockSize;

	/**
	 * Terminal width and row bounds passed to createSshhandler; terminalRows is derived from these
	 * bounds by calculateTerminalRows.
	 */
	protected int terminalCols;
	protected int minTerminalRows;
	protected int maxTerminalRows;

	/**
	 * Semicolon-separated view modes that turn on background prefetching; initFastReadModes parses
	 * it into fastReadModes.
	 */
	protected String fastReadModesStr;

	/**
	 * When true, the out-of-range error messages in the byte readers also dump the whole buffer as
	 * text.
	 */
	protected boolean doPrintBytesToLog = false;

	// For connect , open session , and create some of the usefull handlers
	protected TelShManager media;
	// Session for's not background readers
	protected TelShSession onlineSession;
	// Helper handlers
	// Handler for online reading of the file
	// offlineHandler just for the meta data informaion
	protected SshFileHandler onlineHandler;
	protected SshFileHandler offlineHandler;

	/**
	 * initialized is set only by a successful init. onlineShellStarted records that initSession
	 * succeeded on the current onlineHandler, and it is cleared whenever that handler is replaced.
	 */
	protected boolean initialized = false;
	protected boolean onlineShellStarted = false;
	/**
	 * Set by dispose and cleared at the start of the public read paths. While it is set,
	 * updateBuffer swallows its exceptions and does not report success, and null handler results
	 * are not flagged as errors.
	 */
	protected boolean isCancel = false;

	/**
	 * Holds the file bytes of [bufferStart, bufferEnd), so file position p sits at index p -
	 * bufferStart. bufferMiddle is where the newer window begins, and it equals bufferEnd when
	 * only one window is held.
	 */
	protected byte[] buffer;
	protected long bufferStart;
	protected long bufferMiddle;// To enable the window when reading back ward
								// or forward
	protected long bufferEnd;
	/**
	 * Position of the next byte readByte returns; seek, the byte readers and read(byte[]) move it.
	 */
	protected long pointer;

	protected int terminalRows;

	/**
	 * Cached answer of isBackgroundMode, valid while dataViewMode equals lastDataViewMode.
	 */
	protected boolean isBackgroundMode = false;
	protected HashSet fastReadModes = null;

	/**
	 * The prefetching runner, its current thread, and the lock that guards creating, starting and
	 * closing them.
	 */
	protected SSHFileHandlerRunner handlerRunner = null;
	protected Thread handlerRunerThread = null;
	protected Object handlerRunnerLock = new Object();

	/**
	 * updateLines is cleared because this reader keeps no line numbers; the line-number overrides
	 * below do nothing.
	 */
	public LinearFileSshMediaReader() {
		updateLines = false;
	}

	public LinearFileSshMediaReader(File f) {
		super(f);
		updateLines = false;
	}

	/**
	 * Splits fastReadModesStr on ';' into a set of mode strings. With the default "-1;",
	 * String.split drops the trailing empty piece, so the set holds only "-1". Must run after
	 * fastReadModesStr is set, or split fails on null.
	 */
	protected void initFastReadModes() {
		String[] fastReadModesArr = fastReadModesStr.split(";");
		fastReadModes = new HashSet();
		for (int i = 0; i < fastReadModesArr.length; i++) {
			fastReadModes.add(String.valueOf(fastReadModesArr[i]));
		}
	}

	/**
	 * With start and end both 0, any pointer of 0 or more lies outside the buffer, so the next
	 * byte read triggers updateBuffer.
	 */
	public void clearBuffer() {
		buffer = new byte[0];
		bufferStart = 0;
		bufferMiddle = 0;
		bufferEnd = 0;
	}

	/**
	 * Tears down the online side in order: the cancel flag first, then the buffer, then the
	 * prefetch runner, and last the handler and session. The runner reads through onlineHandler,
	 * so it is stopped before that handler is disposed. Afterwards the next updateBuffer runs init
	 * again.
	 */
	public void dispose() {
		if (log.isDebugEnabled()) {
			log.debug("Started dispose with file " + file.getPath());
		}
		isCancel = true;
		super.dispose();
		clearBuffer();
		closeHandlerRunner();
		if (onlineHandler != null) {
			if (log.isDebugEnabled()) {
				log.debug("Started disposing onlineHandler with file "
						+ file.getPath());
			}
			onlineHandler.dispose();
			if (log.isDebugEnabled()) {
				log.debug("Finished disposing onlineHandler with file "
						+ file.getPath());
			}
			onlineHandler = null;
		}
		if (onlineSession != null) {
			try {
				// A failed close is only logged; the session reference is dropped either way.
				media.closeSession(onlineSession);
			} catch (IOException e) {
				log.error("failed to close session for file" + file.getPath(),
						e);
			}
			onlineSession = null;
		}
		initialized = false;
		onlineShellStarted = false;
		if (log.isDebugEnabled()) {
			log.debug("Finished dispose with file " + file.getPath());
		}
	}

	/**
	 * Interrupts the prefetch thread without waiting for it, then disposes the runner. Both fields
	 * are nulled, so the next prefetch builds a new runner.
	 */
	protected void closeHandlerRunner() {
		synchronized (handlerRunnerLock) {
			if (handlerRunerThread != null) {
				handlerRunerThread.interrupt();
				handlerRunerThread = null;
			}
			if (handlerRunner != null) {
				handlerRunner.dispose();
				handlerRunner = null;
			}
		}
	}

	/**
	 * Updates the buffer for online use so that it covers the current pointer,
	 * according to the current data window sizes.
	 */
	public void updateBuffer() throws IOException {
		// Each call starts uncancelled. A length of -1, meaning no file or a failed length, just
		// empties the buffer.
		isCancel = false;
		long fLength = length();
		if (fLength == -1) {
			clearBuffer();
			return;
		}
		// The finished flag stays false until a branch below completes; readers return -1 while it
		// is false after calling here.
		setUpdateBufferFinishedOk(false);
		boolean setUpdate = true;
		boolean setUpdateBufferFinished = true;
		int copyLength1 = 0;
		int copyLength2 = 0;
		SshFileHandlerResult result = null;
		byte[] bytes = null;

		// init may fail and leave initialized false; the method then logs at the end and sets the
		// error flag.
		if (!initialized) {
			init();
		}

		if (initialized) {
			// A handler that is missing, or that reports it cannot be used, is replaced. A proxy
			// from the offline handler is preferred; otherwise a new handler is made on a fresh
			// session, or on no session when the media supports forwarding. Either way its shell
			// must be started again.
			if (onlineHandler == null || !onlineHandler.canBeUsed()) {
				onlineShellStarted = false;
				// Check if there is already proxy created handler
				if (offlineHandler != null) {
					onlineHandler = offlineHandler.createProxyHandler();
				}
				if (onlineHandler == null) {
					if (!media.isSupportForward()) {
						TelShSessionRequest sessionRequest = new TelShSessionRequest();
						sessionRequest.setLargeWindows(true);
						onlineSession = media.getSession(sessionRequest);
					}

					if (onlineSession == null && !media.isSupportForward()) {
						log
								.error(
										"Failed to get new session for online handler of file "
												+ file.getName(),
										new Throwable());
						return;
					} else {
						calculateTerminalRows();
						onlineHandler = media.createSshhandler(onlineSession,
								true, terminalCols, terminalRows, -1);
						onlineHandler.setFastForward(isFastForward());
						onlineHandler.setLength(file.length());
					}
				} else {
					calculateTerminalRows();
					onlineHandler.setFastForward(isFastForward());
					onlineHandler.setLength(file.length());
				}
			}
			if (!onlineShellStarted) {
				onlineShellStarted = initSession(onlineHandler);
			}
		}
		if (initialized && onlineShellStarted) {
			if (log.isDebugEnabled()) {
				log.debug("Updating buffer: pointer = " + pointer
						+ ", bufferStart = " + bufferStart + ", bufferMiddle = "
						+ bufferMiddle + ", bufferEnd = " + bufferEnd
						+ ", bufferLength = " + buffer.length
						+ " with file " + file.getPath());
			}
			try {

				// When the handler has not opened the file yet and the pointer is not at
				// bufferStart, the file is opened here first. If the opening window covers the
				// pointer, nothing more is needed; otherwise that window stays as the buffer and
				// the branches below move from it. At pointer == bufferStart the open is left to
				// its own branch, which also starts prefetching.
				if (!onlineHandler.isOpened() && pointer != bufferStart) {

					result = onlineHandler.open(file.getPath(), updateLines);

					if (result != null) {
						updateBufferData(result);

						if (pointer >= bufferStart && pointer < bufferEnd) {
							if (!isCancel) {
								setUpdateBufferFinishedOk(true);
							}
							setBufferUpdated(true);
							return;
						}
					}

				}

				// Check for the background mode
				if (isBackgroundMode() && handlerRunner != null
						&& pointer == bufferEnd) {
					// In background mode the next window has already been read on the runner
					// thread. This branch consumes it when the pointer is at bufferEnd, where
					// that window continues the buffer.
					result = getNextResultFromRunner();
					if (result != null) {
						if (result.isNotConsistent()) {
							adjustNonConsistentResult(result);
						} else {
							// Same merge as a forward step: with one window held, keep it and
							// append the prefetched window; with two held, drop the older one.
							// Example with 1000-byte windows: a buffer 1000..3000 with middle 2000
							// plus a prefetched 3000..4000 becomes 2000..4000 with middle 3000.
							if (bufferMiddle == bufferEnd) {
								copyLength1 = (int) (bufferMiddle - bufferStart);
								copyLength2 = result.getLength();
								bytes = new byte[copyLength1 + copyLength2];
								System.arraycopy(buffer, 0, bytes, 0,
										copyLength1);
								System.arraycopy(result.getBytes(), 0, bytes,
										copyLength1, copyLength2);
								updateBufferData(bufferStart, bufferMiddle,
										result.getEndPosition(), bytes);
							} else {
								copyLength1 = (int) (bufferEnd - bufferMiddle);
								copyLength2 = result.getLength();
								bytes = new byte[copyLength2 + copyLength1];
								System.arraycopy(buffer, (int) (bufferMiddle
										- bufferStart), bytes, 0, copyLength1);
								System.arraycopy(result.getBytes(), 0, bytes,
										copyLength1, copyLength2);
								updateBufferData(bufferMiddle, bufferEnd,
										result.getEndPosition(), bytes);
							}
						}
						if (!isCancel) {
							setUpdateBufferFinishedOk(true);
						}
					}
					setBufferUpdated(true);
					return;
				} else {
					// A prefetched window does not fit a pointer elsewhere, so the runner is
					// dropped after its read ends, before the handler is used here.
					if (handlerRunner != null) {
						waitForRunnerThread();
						closeHandlerRunner();
					}

					// Far jumps backward: position 0 uses goToBeginning, and any other position is
					// read afresh at the pointer. The result window replaces the buffer instead of
					// being merged into it.
					if (pointer < bufferStart - 1) {
						if (pointer == 0) {
							result = onlineHandler.goToBeginning();
						} else {
							result = onlineHandler.read(pointer, -1);
						}
						if (result != null) {
							if (result.isNotConsistent()) {
								adjustNonConsistentResult(result);
							} else {
								updateBufferData(result);
							}
						} else {
							setUpdateBufferFinished = false;
						}
					} else if (pointer == bufferStart - 1) {
						// Step one window back

						boolean needToRead = true;
						// The merge below assumes the handler's window starts at bufferStart. If
						// the handler is one window ahead (its window starts at bufferMiddle), an
						// extra backward step aligns it first. For any other mismatch the pointer
						// is read afresh and the merge is skipped.
						if (bufferStart != onlineHandler.getWindowStart()) {
							if (bufferMiddle == onlineHandler.getWindowStart()) {
								result = onlineHandler.backwardOneWindow();
								if (result == null) {
									needToRead = false;
									setUpdateBufferFinished = false;
								}
							} else {
								needToRead = false;
								result = onlineHandler.read(pointer, -1);
								if (result != null) {
									if (result.isNotConsistent()) {
										adjustNonConsistentResult(result);
									} else {
										updateBufferData(result);
									}
								} else {
									setUpdateBufferFinished = false;
								}
							}
						}
						if (needToRead) {
							result = onlineHandler.backwardOneWindow();
							if (result != null) {
								if (result.isNotConsistent()) {
									adjustNonConsistentResult(result);
								} else {
									// The older window [bufferStart, bufferMiddle) is placed after
									// the new one, and [bufferMiddle, bufferEnd) is dropped.
									// Example with 1000-byte windows: a buffer 1000..3000 (middle
									// 2000) with pointer 999 gets back window 0..1000 and becomes
									// 0..2000 with middle 1000.
									copyLength1 = (int) (bufferMiddle - bufferStart);
									copyLength2 = result.getLength();
									bytes = new byte[copyLength2 + copyLength1];
									System.arraycopy(buffer, 0, bytes,
											copyLength2, copyLength1);
									System.arraycopy(result.getBytes(), 0,
											bytes, 0, copyLength2);
									updateBufferData(result.getStartPosition(),
											bufferStart, bufferMiddle, bytes);
								}
							} else {
								setUpdateBufferFinished = false;
							}
						}
					} else if (pointer == bufferStart) {
						// The first read at position 0 lands here, since an empty buffer has
						// bufferStart 0. An already opened handler leaves the buffer unchanged.
						if (!onlineHandler.isOpened()) {
							result = onlineHandler
									.open(file.getPath(), updateLines);
							if (result != null) {
								if (result.isNotConsistent()) {
									adjustNonConsistentResult(result);
								} else {
									updateBufferData(result);
								}
								// In background mode start reading the next
								// window ahead
								if (isBackgroundMode()
										&& bufferEnd < length()) {
									prepareNextWindowFromRunner("FirstTime");
								}
							} else {
								setUpdateBufferFinished = false;
							}
						}
					} else if (length() > onlineHandler.getLength()
							&& pointer >= onlineHandler.getLength()
							&& pointer < length()) {
						// The file has grown, reopen it
						onlineHandler.setLength(length());
						// The grown-file check comes ahead of the window steps. A pointer past the
						// length the handler was opened with, but within the current length, gets
						// a reopen at the new length and then a fresh read at the pointer.
						result = onlineHandler.reOpen(file.getPath(),
								updateLines);
						if (result != null) {
							result = onlineHandler.read(pointer, -1);
							if (result != null) {
								if (result.isNotConsistent()) {
									adjustNonConsistentResult(result);
								} else {
									updateBufferData(result);
								}
							} else {
								setUpdateBufferFinished = false;
							}
						} else {
							setUpdateBufferFinished = false;
						}
					} else if (pointer == bufferMiddle) {
						// Reached when a single window is held and the pointer hits its end,
						// because bufferMiddle equals bufferEnd then and this check comes before
						// the bufferEnd one. The new window is appended: with 1000-byte windows,
						// 0..1000 becomes 0..2000 with middle 1000.
						result = onlineHandler.forwardOneWindow();
						if (result != null) {
							if (result.isNotConsistent()) {
								adjustNonConsistentResult(result);
							} else {
								copyLength1 = (int) (bufferMiddle - bufferStart);
								copyLength2 = result.getLength();
								bytes = new byte[copyLength1 + copyLength2];

								System.arraycopy(buffer, 0, bytes, 0,
										copyLength1);
								System.arraycopy(result.getBytes(), 0, bytes,
										copyLength1, copyLength2);
								updateBufferData(bufferStart, bufferMiddle,
										result.getEndPosition(), bytes);
							}
						} else {
							setUpdateBufferFinished = false;
						}
					} else if (pointer == bufferEnd) {
						boolean needToRead = true;
						// Mirror of the backward case: the append assumes the handler's window
						// ends at bufferEnd. A handler one window behind (ending at bufferMiddle)
						// is stepped forward once to align. Any other mismatch is handled by
						// reading at the pointer.
						if (bufferEnd != onlineHandler.getWindowEnd()) {
							if (bufferMiddle == onlineHandler.getWindowEnd()) {
								result = onlineHandler.forwardOneWindow();
								if (result == null) {
									needToRead = false;
									setUpdateBufferFinished = false;
								}
							} else {
								needToRead = false;
								result = onlineHandler.read(pointer, -1);
								if (result != null) {
									if (result.isNotConsistent()) {
										adjustNonConsistentResult(result);
									} else {
										updateBufferData(result);
									}
								} else {
									setUpdateBufferFinished = false;
								}
							}
						}
						if (needToRead) {
							result = onlineHandler.forwardOneWindow();
							if (result != null) {
								if (result.isNotConsistent()) {
									adjustNonConsistentResult(result);
								} else {
									// Drops the older window and keeps [bufferMiddle, bufferEnd)
									// before the new one. With 1000-byte windows, 0..2000 (middle
									// 1000) becomes 1000..3000 with middle 2000, so stepping
									// forward holds at most two windows.
									copyLength1 = (int) (bufferEnd - bufferMiddle);
									copyLength2 = result.getLength();
									bytes = new byte[copyLength2 + copyLength1];
									System.arraycopy(buffer, (int) (bufferMiddle
											- bufferStart), bytes, 0,
											copyLength1);
									System.arraycopy(result.getBytes(), 0,
											bytes, copyLength1, copyLength2);

									updateBufferData(bufferMiddle, bufferEnd,
											result.getEndPosition(), bytes);
								}
							} else {
								setUpdateBufferFinished = false;
							}
						}
					} else if (pointer == length() - 1) {
						// For the last byte, the handler reopens first if the file grew and then
						// jumps to the end window. If that window ends past both the pointer and
						// the current file length, it is replaced by a read at the pointer.
						boolean needToRead = true;
						if (length() > onlineHandler.getLength()) {
							onlineHandler.setLength(length());
							result = onlineHandler.reOpen(file.getPath(),
									updateLines);

							if (result == null) {
								needToRead = false;
								setUpdateBufferFinished = false;
							}
						}
						if (needToRead) {
							result = onlineHandler.goToEnd();
							if (result != null) {
								if (result.isNotConsistent()) {
									adjustNonConsistentResult(result);
								} else {
									if (pointer < result.getEndPosition()
											&& length() < result
													.getEndPosition()) {
										result = onlineHandler.read(pointer, -1);
										if (result != null) {
											if (result.isNotConsistent()) {
												adjustNonConsistentResult(result);
											} else {
												updateBufferData(result);
											}
										} else {
											setUpdateBufferFinished = false;
										}
									} else {
										updateBufferData(result);
									}
								}
							} else {
								setUpdateBufferFinished = false;
							}
						}

					} else if (pointer > bufferEnd) {
						// A forward jump past the buffer reads afresh at the pointer and replaces
						// the buffer.
						result = onlineHandler.read(pointer, -1);
						if (result != null) {
							//set the buffer to be consistent
							if (result.isNotConsistent()) {
								adjustNonConsistentResult(result);
							} else {
								updateBufferData(result);
							}
						} else {
							setUpdateBufferFinished = false;
						}
					} else {
						// The pointer lies inside the buffer at a position no branch handles, so
						// the buffer is left alone and neither flag is set.
						setUpdate = false;
						setUpdateBufferFinished = false;
						log.error("updateBuffer will have no effect on the "
								+ "buffer: pointer = " + pointer
								+ ", bufferStart = " + bufferStart
								+ ", bufferMiddle = " + bufferMiddle
								+ ", bufferEnd = " + bufferEnd
								+ ", bufferLength = " + buffer.length,
								new Throwable());
					}
				}
			} catch (Exception e) {
				// When cancelled, the exception is swallowed and the method returns normally with
				// the finished flag false. Otherwise the error flag is set and the exception is
				// rethrown, with any non-IO exception wrapped as an IOException whose cause is the
				// original.
				setUpdateBufferFinished = false;
				if (!isCancel) {
					log.error(
							"Failed to update the buffer for file "
									+ ((file != null) ? file.getPath() : ""), e);
					setError(true);

					if (e instanceof IOException) {
						throw (IOException) e;
					} else {
						try {
							throw (IOException) new IOException(e.getMessage())
									.initCause(e);
						} catch (Throwable t) {
							throw new IOException(e.getMessage());
						}
					}
				}
			}
			// To mark that there was a change in the underline buffer
			if (setUpdate) {
				setBufferUpdated(true);
			}
			if (setUpdateBufferFinished && !isCancel) {
				setUpdateBufferFinishedOk(true);
			}
		} else {
			// Reached when init failed or initSession returned false.
			log.error("Online shell not started, cannot update buffer for file "
					+ file.getPath(), new Throwable());
			setError(true);
		}
	}

	/**
	 * Starts a prefetch thread, named by the caller, on the existing runner or on a new runner
	 * built over onlineHandler. Each call creates a new Thread, since a finished Thread cannot be
	 * restarted.
	 */
	private void prepareNextWindowFromRunner(String name) {
		synchronized (handlerRunnerLock) {
			if (handlerRunner == null) {
				handlerRunner = new SSHFileHandlerRunner(onlineHandler);
			}
			handlerRunerThread = new Thread(handlerRunner, name);
			handlerRunerThread.start();
		}
	}

	/**
	 * Takes one prefetched window. If no runner exists one is started first, then the call blocks
	 * until the runner thread ends. After a successful take another prefetch starts unless the
	 * runner reports EOF, so the next window is read while the caller consumes this one.
	 */
	private SshFileHandlerResult getNextResultFromRunner() throws IOException {
		SshFileHandlerResult result = null;
		SSHFileHandlerRunner currentRunner = handlerRunner;

		if (currentRunner == null) {
			prepareNextWindowFromRunner("NotExpected");
			currentRunner = handlerRunner;
		}

		if (currentRunner != null) {
			// Wait for the runner to finish reading before taking its result
			waitForRunnerThread();

			if (currentRunner.isError()) {
				log.error(
						"Failed to get next result from runner of file "
								+ file.getName(), new Throwable());
				throw new IOException(
						"Failed to get next windows from runner");
			}
			result = currentRunner.getNextResult();
			// The error state is cleared only after a successful take and before the next
			// prefetch starts. On an error, the exception above leaves it set.
			currentRunner.clearError();
			if (!currentRunner.isEOF()) {
				prepareNextWindowFromRunner("Regular");
			}
		}
		return result;
	}

	/**
	 * Method to "synchronize" the logic for the runner thread.
	 */
	protected void waitForRunnerThread() {
		// The thread field is copied to a local, so closeHandlerRunner nulling it in the meantime
		// cannot cause a NullPointerException. An interrupt ends the wait early.
		Thread currentHandlerRunerThread = handlerRunerThread;
		if (currentHandlerRunerThread != null
				&& currentHandlerRunerThread.isAlive()) {
			try {
				currentHandlerRunerThread.join();
			} catch (InterruptedException e) {
				// nothing
			}
		}
	}

	protected boolean isBackgroundMode() {
		// Recomputes only when dataViewMode has changed since the last call. A mode counts as
		// background if its decimal string is in fastReadModes; for example, with fastReadModes
		// {"5"} and mode 5, prefetching is on.
		if (dataViewMode == lastDataViewMode) {
			return isBackgroundMode;
		} else {
			this.isBackgroundMode = false;
			isBackgroundMode = (fastReadModes != null && fastReadModes
					.contains(String.valueOf(dataViewMode)));
			this.lastDataViewMode = dataViewMode;
			return isBackgroundMode;
		}
	}

	/**
	 * Rebuilds the buffer from the handler's current window rather than from the given result, as
	 * a single window with its middle set to its end. When that window ends past the known length,
	 * the file length and lastLength are raised to it; file must be a MediaFile for that cast. A
	 * read failure is only logged and leaves the previous buffer.
	 */
	private void adjustNonConsistentResult(SshFileHandlerResult result) {
		// set the buffer from the current window
		try {
			result = onlineHandler.getCurrentWindow();
			if (result != null) {
				result.setMiddlePosition(result.getEndPosition());
				updateBufferData(result);
				// Adjust length here
				if (result.getEndPosition() > length()) {
					long newLength = result.getEndPosition();
					((MediaFile) file).setLength(newLength);
					lastLength = newLength;
				}
			}
		} catch (IOException ex) {
			log.error("Failed to adjust non consistent result", ex);
		}

	}

	/**
	 * A single result becomes a single-window buffer, with the middle set to the end.
	 */
	private void updateBufferData(SshFileHandlerResult result) {
		updateBufferData(result.getStartPosition(), result.getEndPosition(),
				result.getEndPosition(), result.getBytes());
	}

	/**
	 * A mismatch between the range and the byte count is only logged, and the fields are set
	 * anyway. For example, start 1000 and end 2000 with 900 bytes logs an error.
	 */
	private void updateBufferData(long bufferStart, long bufferMiddle,
			long bufferEnd, byte[] bytes) {
		this.bufferStart = bufferStart;
		this.bufferMiddle = bufferMiddle;
		this.bufferEnd = bufferEnd;
		this.buffer = bytes;
		if (bufferEnd > 0 && bufferStart >= 0 && bytes != null
				&& (bufferEnd - bufferStart) != bytes.length) {
			String message = "Illegal updateBufferData data start = "
					+ bufferStart + " , end = " + bufferEnd + " ,length = "
					+ bytes.length + " , file = " + file.getPath();
			log.error(message, new IllegalArgumentException());
		}
	}

	/**
	 * Switching files restarts at position 0 with an empty buffer, so the next read refills from
	 * the new file. isUpdateLines always returns false here, so the line number becomes -1.
	 */
	public void setFile(File f, String type) {
		super.setFile(f, type);
		this.pointer = 0;
		this.currentLineNumber = isUpdateLines() ? 0 : -1;
		clearBuffer();
	}

	/**
	 * Comparison info is skipped until media is set.
	 */
	protected void updateCompareInfo() {
		if (media != null) {
			super.updateCompareInfo();
		}
	}

	public void updateBlocksInfo() {
		updateBlocksInfo(blockSize);
	}

	/**
	 * Stores the first metaDataBlockSize bytes of the file, or the whole file if shorter, as the
	 * only comparison block at position 0, and counts the BOM bytes at its start. Example: block
	 * size 512 and a 300-byte file give a 300-byte block. On failure blocks becomes empty and the
	 * error flag is set; updatedBlocks is set either way, so getBlocks(-1, -1) does not retry a
	 * failed attempt.
	 */
	protected void updateBlocksInfo(int metaDataBlockSize) {
		isCancel = false;

		SshFileHandlerResult result = null;
		int copyLength = 0;
		byte[] bytes;

		initOfflineHandler();
		try {
			// We do not want to read whole file
			if (file.length() > metaDataBlockSize) {
				copyLength = metaDataBlockSize;
			} else {
				copyLength = (int) file.length();
			}
			bytes = new byte[copyLength];
			result = offlineHandler.open(file.getPath(), false);
			if (result != null) {
				// The opening window may be shorter than requested; only the bytes it holds are
				// copied.
				copyLength = result.getLength() > copyLength ? copyLength
						: result.getLength();
				System.arraycopy(result.getBytes(), 0, bytes, 0, copyLength);
				// Create the blocks and add the block
				blocks = new BlockInfo[1];
				blocks[0] = new BlockInfo(0, bytes);
				bomChars = ZalmerioI18nUtil.getBomBytesCount(blocks[0].bytes);
			} else if (!isCancel) {
				// A null result is logged only if the handler does not already report a failed
				// status, but the error flag is set either way.
				if (offlineHandler.getStatus() == null
						|| !offlineHandler.getStatus().isFailed()) {
					log.error("Result of opening file " + file.getPath()
							+ " is null", new Throwable());
				}
				setError(true);
				blocks = new BlockInfo[0];
			}
		} catch (Exception e) {
			log.error(
					"Failed to update block info for file " + file.getPath(), e);
			setError(true);
			blocks = new BlockInfo[0];
		}
		disposeOfflineHandler();
		updatedBlocks = true;
	}

	public BlockInfo[] getBlocks(long start, long end) {
		return getBlocks(start, end, blockSize);
	}

	/**
	 * start and end only choose the policy. With both -1, the blocks are computed once and reused
	 * even if empty. With any other values, existing blocks are reused and an empty array triggers
	 * a new attempt.
	 */
	public BlockInfo[] getBlocks(long start, long end, int metaDataBlockSize) {
		isCancel = false;
		if (start == -1 && end == -1) {
			if (!updatedBlocks) {
				updateBlocksInfo(metaDataBlockSize);
			}
			return blocks;
		} else {
			if (blocks.length > 0) {
				return blocks;
			} else {
				updateBlocksInfo(metaDataBlockSize);
				return blocks;
			}
		}
	}

	/**
	 * Reads len bytes at pos through the offline handler, clamped to the end of the file: with
	 * length 1000, pos 900 and len 200, 100 bytes are asked for. If the opening window spans the
	 * range it is trimmed with adjustResult; otherwise a separate read is made. For an empty file
	 * the opening result is returned unchanged; on failure the result is null and the error flag
	 * is set.
	 */
	public byte[] read(long pos, int len, boolean deflate) {
		isCancel = false;
		byte[] bytes = null;
		SshFileHandlerResult result = null;
		try {
			if (pos + len > length()) {
				len = (int) length() - (int) pos;
			}
		} catch (IOException e) {
		}
		initOfflineHandler();
		try {
			result = offlineHandler.open(file.getPath(), false);
			if (result != null) {
				if (length() > 0) {
					if (pos >= result.getStartPosition()
							&& (pos + len) <= result.getEndPosition()) {
						offlineHandler.adjustResult(result, pos, len);
					} else {
						result = offlineHandler.read(pos, len);
					}
				}
				if (result != null) {
					bytes = result.getBytes();
				} else if (!isCancel) {
					log.error("Result of reading " + len
							+ " bytes from position " + pos + " from file "
							+ file.getPath() + " is null.", new Throwable());
					setError(true);
				}
			} else if (!isCancel) {
				if (offlineHandler.getStatus() == null
						|| !offlineHandler.getStatus().isFailed()) {
					log.error("Result of opening file " + file.getPath()
							+ " is null.", new Throwable());
				}
				setError(true);
			}

		} catch (IOException e) {
			log.error("Failed to read " + len + " bytes from position " + pos
					+ " from file " + file.getPath(), e);
			setError(true);
		}
		disposeOfflineHandler();
		return bytes;
	}

	/**
	 * Tells whether f still holds the same content. A length shorter than the last one seen gives
	 * false, and without kept compare info any file that is not shorter is accepted. Otherwise
	 * each stored block is compared with the bytes at its position in f, stopping at the first
	 * mismatch; a block reaching past the end of f, a null block array or a failed open give
	 * false.
	 */
	public boolean checkEquals(File f) {
		isCancel = false;
		// A file that became shorter is not the same file
		if (lastLength > f.length()) {
			return false;
		} else if (!isKeepCompareInfo()) {
			return true;
		}
		if (!updatedBlocks) {
			updateCompareInfo();
		}
		SshFileHandlerResult res = null;
		boolean result = true;

		initOfflineHandler();
		try {
			res = offlineHandler.open(f.getPath(), false);
			if (res != null) {
				if (blocks != null) {
					for (int i = 0; result && i < blocks.length; i++) {
						if (f.length() - blocks[i].point >= blocks[i].bytes.length) {

							// The current window is reused when the block starts inside it;
							// otherwise the block is read afresh.
							if (blocks[i].point >= res.getStartPosition()
									&& blocks[i].point < res.getEndPosition()) {
								offlineHandler.adjustResult(res, blocks[i].point,
										blocks[i].bytes.length);
							} else {
								res = offlineHandler.read(blocks[i].point,
										blocks[i].bytes.length);
							}

							if (res != null) {
								result = Arrays.equals(blocks[i].bytes, res
										.getBytes());
							} else if (!isCancel) {
								log
										.error(
												"Result of reading " + blocks[i].bytes.length
														+ " bytes from position " + blocks[i].point
														+ " from file "
														+ file.getPath() + " is null.",
												new Throwable());
								setError(true);
							}
						} else {
							result = false;
						}
					}
				} else {
					result = false;
				}

			} else if (!isCancel) {
				if (offlineHandler.getStatus() == null
						|| !offlineHandler.getStatus().isFailed()) {
					log.error("Result of opening file " + f.getPath()
							+ " is null.", new Throwable());
				}
				setError(true);
				result = false;
			}
		} catch (IOException e) {
			log.error("Failed to read from file " + f.getPath(), e);
			setError(true);
			result = false;
		}

		disposeOfflineHandler();

		return result;
	}

	/**
	 * The pointer moves back before the refill and stays moved even when -1 is returned for a
	 * failed refill or an empty buffer. At position 0 nothing moves and -1 is returned.
	 */
	public byte prevByte() throws IOException {
		if (pointer == 0) {
			return -1;
		}
		pointer--;
		boolean calledUpdateBuffer = false;
		if (pointer < bufferStart || pointer >= bufferEnd) {
			calledUpdateBuffer = true;
			updateBuffer();
		}
		if (buffer.length == 0) {
			return -1;
		}

		// After a refill, the byte is used only if updateBuffer reported that it finished.
		if (!calledUpdateBuffer || isUpdateBufferFinishedOk()) {
			byte b = -1;
			try {
				// An index outside the buffer is logged with the buffer bounds and then rethrown.
				b = buffer[(int) (pointer - bufferStart)];
			} catch (ArrayIndexOutOfBoundsException e) {
				String message = "An error occurred while reading from file "
						+ file.getName() + ", pointer = " + pointer
						+ ", bufferStart = " + bufferStart + ", bufferMiddle = "
						+ bufferMiddle + ", bufferEnd = " + bufferEnd
						+ ", bufferLength = " + buffer.length;
				if (doPrintBytesToLog) {
					message += ", buffer = " + new String(buffer);
				}
				log.error(message, e);
				throw e;
			}
			return b;
		} else {
			return -1;
		}
	}

	/**
	 * The line number is ignored because this reader keeps none.
	 */
	public void seek(long pos, int LineNumber) throws IOException {
		seek(pos);
	}

	/**
	 * Line tracking is switched off for this reader: these overrides do nothing and isUpdateLines
	 * always returns false.
	 */
	public void setCurrentLineNumber(int lineNumber) {
	}

	protected void updateLastLineNumber(long pointer) throws IOException {
	}

	public void readAndUpdateLineNumber(long goToPointer) throws IOException {
	}

	public boolean isUpdateLines() {
		return false;
	}

	public void setUpdateLines(boolean updateLines) {
	}

	/**
	 * Unlike prevByte, a pointer at or past the current length returns -1 without touching the
	 * handler. The pointer moves only when a byte is returned.
	 */
	public byte readByte() throws IOException {
		boolean calledUpdateBuffer = false;
		if (pointer < bufferStart || pointer >= bufferEnd) {
			if (pointer >= length()) {
				return -1;
			}
			calledUpdateBuffer = true;
			updateBuffer();
		}
		if (buffer.length == 0) {
			return -1;
		}
		if (!calledUpdateBuffer || isUpdateBufferFinishedOk()) {
			byte b = -1;
			try {
				b = buffer[(int) (pointer - bufferStart)];
			} catch (ArrayIndexOutOfBoundsException e) {
				String message = "An error occurred while reading from file "
						+ file.getName() + ", pointer = " + pointer
						+ ", bufferStart = " + bufferStart + ", bufferMiddle = "
						+ bufferMiddle + ", bufferEnd = " + bufferEnd
						+ ", bufferLength = " + buffer.length;
				if (doPrintBytesToLog) {
					message += ", buffer = " + new String(buffer);
				}
				log.error(message, e);
				throw e;
			}
			pointer++;
			return b;
		} else {
			return -1;
		}
	}

	public byte readByte0() throws IOException {
		// End of file is tested against the cached lastLength, without refreshing the length, so
		// only a pointer exactly at that position returns -1 here.
		if (pointer == lastLength) {
			return -1;
		}
		boolean calledUpdateBuffer = false;
		if (pointer < bufferStart || pointer >= bufferEnd) {
			calledUpdateBuffer = true;
			updateBuffer();
		}
		if (buffer.length == 0) {
			return -1;
		}
		if (!calledUpdateBuffer || isUpdateBufferFinishedOk()) {
			byte b = -1;
			try {
				b = buffer[(int) (pointer - bufferStart)];
			} catch (ArrayIndexOutOfBoundsException e) {
				String message = "An error occurred while reading from file "
						+ file.getName() + ", pointer = " + pointer
						+ ", bufferStart = " + bufferStart + ", bufferMiddle = "
						+ bufferMiddle + ", bufferEnd = " + bufferEnd
						+ ", bufferLength = " + buffer.length;
				if (doPrintBytesToLog) {
					message += ", buffer = " + new String(buffer);
				}
				log.error(message, e);
				throw e;
			}
			pointer++;
			// isUpdateLines in this class returns false, so no line is counted here.
			if ((char) b == '\n' && isUpdateLines()) {
				currentLineNumber++;
			}
			return b;
		} else {
			return -1;
		}
	}

	public void seek(long pos) throws IOException {
		// Accepts positions from 0 up to the larger of the cached and current lengths. The current
		// length is fetched, refreshing lastLength, only when pos exceeds the cached one. Other
		// positions are ignored without notice.
		if (pos >= 0 && (pos <= lastLength || pos <= length())) {
			this.pointer = pos;
		}
	}

	public long getPointer() throws IOException {
		return this.pointer;
	}

	/**
	 * Refreshes lastLength on each call. Returns -1 when there is no file or the length cannot be
	 * read, and callers such as updateBuffer treat -1 as having no data.
	 */
	public long length() throws IOException {
		if (file == null) {
			return -1;
		}
		try {
			lastLength = file.length();
		} catch (Exception e) {
			log.error("Failed to get length for file" + file.getPath(), e);
			return -1;
		}
		return lastLength;
	}

	/**
	 * Refills the buffer when the pointer is outside it. Returns 0 at the end and -1 when the
	 * update did not finish. The count is limited by the remaining length, the array size and the
	 * bytes left in the buffer.
	 */
	public int read(byte[] bytes) throws IOException {
		if (getPointer() >= length()) {
			return 0;
		}
		// Example: length 5000, pointer 4990 and a 64-byte array give 10. After any refill the
		// count is further cut to bufferEnd - pointer.
		int num = (int) (length() - pointer);
		num = (num > bytes.length) ? bytes.length : num;
		boolean calledUpdateBuffer = false;
		if (pointer < bufferStart || pointer >= bufferEnd) {
			calledUpdateBuffer = true;
			updateBuffer();
		}
		if (!calledUpdateBuffer || isUpdateBufferFinishedOk()) {
			num = (int) Math.min(num, bufferEnd - pointer);
			System.arraycopy(buffer, (int) (pointer - bufferStart), bytes, 0,
					num);
			pointer += num;
			return num;
		} else {
			return -1;
		}
	}

	/**
	 * The listed view modes set the online handler's fast-forward flag, which is pushed to the
	 * handler on creation and by updateByDataViewMode.
	 */
	protected boolean isFastForward() {
		return getDataViewMode() == 3
				|| getDataViewMode() == 4
				|| getDataViewMode() == 6
				|| getDataViewMode() == 2
				|| getDataViewMode() == 7;
	}

	/**
	 * Called when the view mode may have changed. Leaving background mode stops any prefetch
	 * runner, and the handler's fast-forward flag is refreshed.
	 */
	protected void updateByDataViewMode() {
		if (!isBackgroundMode()) {
			closeHandlerRunner();
		}
		if (onlineHandler != null) {
			onlineHandler.setFastForward(isFastForward());
		}
	}

	/**
	 * Loads the reader settings from the media's SSH properties. Then, when compare info is kept
	 * and the view mode is not 7, it records the comparison info.
	 */
	public void setMedia(TelShManager media) {
		this.media = media;
		if (media != null) {
			updateFromSshUtil();
		}
		if (isKeepCompareInfo() && dataViewMode != 7) {
			updateCompareInfo();
		}
	}

	/**
	 * Defaults apply to missing properties, and blockSize is reset to the default each time media
	 * is set.
	 */
	protected void updateFromSshUtil() {
		defaultBlockSize = media.getSshUtil().getPropertyAsInt("blockSize", 512);
		blockSize = defaultBlockSize;
		terminalCols = media.getSshUtil().getPropertyAsInt("terminalCols",
				5000);
		minTerminalRows = media.getSshUtil().getPropertyAsInt("minTerminalRows",
				101);
		maxTerminalRows = media.getSshUtil().getPropertyAsInt("maxTerminalRows",
				1001);
		fastReadModesStr = media.getSshUtil().getProperty("fastReadModes",
				"-1;");
		initFastReadModes();
		doPrintBytesToLog = media.getSshUtil().getPropertyAsBoolean(
				"doPrintBytesToLog", false);
	}

	/**
	 * Connects when needed, then gets an online handler. A proxy of the offline handler is used if
	 * one is set, replacing any existing online handler; otherwise a new handler is made on a new
	 * large-window session, or on no session when the media supports forwarding. initialized
	 * becomes true only once a handler is in hand; on failure it stays false and the error flag is
	 * set.
	 */
	public void init() {
		if (log.isDebugEnabled()) {
			log.debug("Started init with file " + file.getPath());
		}
		boolean isConnected = media.isConnected();
		boolean isSessionOpen = false;
		if (isConnected) {
			if (media.isSupportForward()) {
				if (onlineHandler != null) {
					isSessionOpen = onlineHandler.isOpened();
				}
			} else {
				if (onlineSession != null) {
					// check session
					isSessionOpen = media.isSessionCanBeUsed(onlineSession) &&
							onlineSession.isOpen();
				}
			}
		} else {
			isConnected = media.connect();
		}

		if (offlineHandler != null) {
			onlineHandler = offlineHandler.createProxyHandler();
		}
		if (onlineHandler == null) {
			if (isConnected && !isSessionOpen) {
				if (!media.isSupportForward()) {
					TelShSessionRequest sessionRequest = new TelShSessionRequest();
					sessionRequest.setLargeWindows(true);
					onlineSession = media.getSession(sessionRequest);
				}

				if (onlineSession == null && !media.isSupportForward()) {
					log.error("Cannot create session for account "
							+ media.getAccount().getAccountName(),
							new Throwable());
					setError(true);
				} else {
					calculateTerminalRows();
					onlineHandler = media.createSshhandler(onlineSession,
							true, terminalCols, terminalRows, -1);
					onlineHandler.setFastForward(isFastForward());
					onlineHandler.setLength(file.length());
					// Setting initialized only when everything is OK
					initialized = true;
				}
			} else {
				log.error("Cannot initialize when not connected to account "
						+ media.getAccount().getAccountName(), new Throwable());
				setError(true);
			}
		} else {
			calculateTerminalRows();
			onlineHandler.setFastForward(isFastForward());
			onlineHandler.setLength(file.length());
			// Setting initialized only when everything is OK
			initialized = true;
		}
		if (log.isDebugEnabled()) {
			log.debug("Finished init with file " + file.getPath());
		}
	}

	/**
	 * Starts the handler's shell on the media. Any failure, whether a false result or an
	 * IOException, sets the error flag and returns false, so updateBuffer does not read.
	 */
	private boolean initSession(SshFileHandler handler) {
		if (log.isDebugEnabled()) {
			log.debug("Started initSession with file " + file.getPath());
		}
		boolean result = false;
		try {
			if (handler.initSession(media)) {
				result = true;
			} else {
				log.error("Failed to initialize session for account "
						+ media.getAccount().getAccountName(), new Throwable());
				setError(true);
			}
		} catch (IOException e) {
			log.error("Failed to initialize session for file " + file.getPath(),
					e);
			setError(true);
		}
		if (log.isDebugEnabled()) {
			log.debug("Finished initSession with file " + file.getPath());
		}
		return result;
	}

	/**
	 * Replaces the file without resetting the pointer or the buffer, unlike setFile.
	 */
	public void setFileRef(File ref) {
		file = ref;
	}

	/**
	 * Divides maxTerminalRows among the open readers, with minTerminalRows as the floor. With the
	 * defaults 1001 and 101, 4 readers give 250 rows, while 20 readers give 50, which is raised to
	 * 101.
	 */
	private void calculateTerminalRows() {
		try {
			terminalRows = maxTerminalRows;
			if (totalReaders > 1) {
				terminalRows = terminalRows / totalReaders;
			}
			if (terminalRows < minTerminalRows) {
				terminalRows = minTerminalRows;
			}
		} catch (Exception e) {
			log.error("Failed to calculate terminal rows", e);
		}
	}

	public void setOfflineHandler(SshFileHandler handler) {
		this.offlineHandler = handler;
	}

	/**
	 * Prepares the offline handler before each metadata operation by giving it the current length
	 * and clearing its input; each caller closes it afterwards with disposeOfflineHandler. A
	 * missing handler is only logged.
	 */
	private void initOfflineHandler() {
		if (offlineHandler != null) {
			if (log.isDebugEnabled()) {
				log.debug("Started initOfflineHandler with file "
						+ file.getPath());
			}
			offlineHandler.setLength(file.length());
			offlineHandler.clearInput(true);
			if (log.isDebugEnabled()) {
				log.debug("Finished initOfflineHandler with file "
						+ file.getPath());
			}
		} else {
			log.error("Cannot initialize offline handler in file "
					+ file.getPath() + " when it is null", new Throwable());
		}
	}

	/**
	 * Closes the offline handler after each metadata operation; the handler object is kept for the
	 * next call.
	 */
	private void disposeOfflineHandler() {
		if (offlineHandler != null) {
			if (log.isDebugEnabled()) {
				log.debug("Started disposeOfflineHandler with file "
						+ file.getPath());
			}
			try {
				offlineHandler.close();
			} catch (IOException e) {
				log.error(
						"Failed to dispose offline handler for file "
								+ file.getPath(), e);
			}
			if (log.isDebugEnabled()) {
				log.debug("Finished disposeOfflineHandler with file "
						+ file.getPath());
			}
		} else {
			log.error("Cannot dispose offline handler in file " + file.getPath()
					+ " when it is null.", new Throwable());
		}

	}
}
