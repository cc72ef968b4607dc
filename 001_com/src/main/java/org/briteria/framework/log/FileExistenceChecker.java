/*
 * Tracks in the background whether a named file still exists, so callers can poll isFileExist
 * instead of touching the disk. start hands a polling loop to a single daemon thread; the loop
 * writes a shared flag under a write lock, and readers take the read lock. The flag starts true
 * and becomes false only after two checks, a recheck delay apart, both find the file missing.
 * setRunning(false) ends the loop at its next test, after the current sleep.
 */
package org.briteria.framework.log;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.helpers.LogLog;
import org.briteria.framework.AppProperties;

public class FileExistenceChecker {
	private static final String PROP_CHECK_INTERVAL = "log_filecheck_interval";
	private static final int DEFAULT_INTERVAL_TIME =  60000;
	private static final String PROP_SLEEP_BEFORE_RECHECK = "log_filecheck_sleep_before_recheck";
	private static final int DEFAULT_SLEEP_BEFORE_RECHECK = 30000;

	/**
	 * A daemon thread, so a running checker does not keep the JVM alive.
	 */
	private final ExecutorService fileCheckerExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r);
			t.setDaemon(true);
			return t;
		}
	});

	/**
	 * The file is assumed to exist until a check finds otherwise.
	 */
	private boolean logFileExist = true;
	private String fileName;
	private int checkInterval;
	private int sleepBeforeRecheck;

	private Lock threadReadLock;
	private Lock threadWriteLock;
	/**
	 * volatile so a stop set from another thread is seen when the loop next tests it.
	 */
	private volatile boolean running=true;
	
	
	public void setRunning(boolean running) {
		this.running = running;
	}

	public FileExistenceChecker(String fileName) {
		this.fileName = fileName.trim();
		// Intervals in milliseconds are read once here, defaulting to 60000 between checks and
		// 30000 before a recheck.
		this.checkInterval=AppProperties.getAsInt(PROP_CHECK_INTERVAL, DEFAULT_INTERVAL_TIME);
		this.sleepBeforeRecheck= AppProperties.getAsInt(PROP_SLEEP_BEFORE_RECHECK, DEFAULT_SLEEP_BEFORE_RECHECK);		
		ReadWriteLock threadLock = new ReentrantReadWriteLock();
		threadReadLock = threadLock.readLock();
		threadWriteLock = threadLock.writeLock();
	}

	public void start() {
		fileCheckerExecutor.submit(new CheckerThread());
	}

	public boolean isFileExist() {
		try {
			threadReadLock.lock();
			return logFileExist;
		} finally {
			try {
				threadReadLock.unlock();
			} catch (Throwable t) {
				// An unlock failure is reported through log4j's internal LogLog and never thrown
				// to the caller.
				LogLog.error("unlock error", t);
			}
		}
	}

	private void setFileExist(boolean exist) {
		try {
			threadWriteLock.lock();
			logFileExist = exist;
		} finally {
			try {
				threadWriteLock.unlock();
			} catch (Throwable t) {
				LogLog.error("unlock error", t);
			}
		}
	}

	class CheckerThread implements Runnable {

		@Override
		public void run() {
			File file = new File(fileName);
			// With the default intervals, a file removed just after a check is flagged missing
			// about 90 seconds later: a 60 s wait plus a 30 s recheck.
			while (running) {
				boolean exist = file.exists();
				if (!exist) {
					try {
						Thread.sleep(sleepBeforeRecheck);
					} catch (InterruptedException e) {
						// Interrupts are logged and the loop keeps going; only the running flag
						// stops it.
						LogLog.error("FileChecker Thread InterruptedException", e);
					}
					exist = file.exists();
					if (!exist) {
						setFileExist(exist);
					}
				} else {
					// The write lock is taken only when the flag actually changes back to true.
					if(!isFileExist()) {
						setFileExist(true);
					}
				}
				
				try {
					Thread.sleep(checkInterval);
				} catch (InterruptedException e) {
					LogLog.error("FileChecker Thread InterruptedException", e);
				}
			}
		}

	}

}
