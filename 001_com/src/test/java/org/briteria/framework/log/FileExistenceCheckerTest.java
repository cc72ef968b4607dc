/*
 * Starts a FileExistenceChecker on a file in a JUnit temporary directory and polls isFileExist
 * three times: while the file is missing, after it is created, and after it is deleted once the
 * checker is stopped. Two system properties shorten the checker's intervals to 20 ms, and they are
 * cleared after each test.
 */
package org.briteria.framework.log;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The checker follows a log file appearing and disappearing, with short intervals set through
 * AppProperties, and stops following once stopped.
 */
class FileExistenceCheckerTest {
    @TempDir
    File dir;

    @AfterEach
    void clearProperties() {
        System.clearProperty("log_filecheck_interval");
        System.clearProperty("log_filecheck_sleep_before_recheck");
    }

    /**
     * Polls the condition every 10 ms until it holds or millis pass, then checks once more, so a
     * change right at the deadline still counts.
     */
    private static boolean within(long millis, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10);
        }
        return condition.getAsBoolean();
    }

    @Test
    void followsFileUntilStopped() throws Exception {
        System.setProperty("log_filecheck_interval", "20");
        System.setProperty("log_filecheck_sleep_before_recheck", "20");
        File log = new File(dir, "app.log");
        FileExistenceChecker checker = new FileExistenceChecker(" " + log.getPath() + " ");

        checker.start();
        assertTrue(within(5000, () -> !checker.isFileExist()), "missing file reported");
        Files.createFile(log.toPath());
        assertTrue(within(5000, checker::isFileExist), "created file reported");

        checker.setRunning(false);
        // Waits 200 ms, ten of the 20 ms intervals, before deleting the file.
        Thread.sleep(200);
        Files.delete(log.toPath());
        // The condition must stay false for the whole 300 ms, so isFileExist has to keep returning
        // true after the delete.
        assertFalse(within(300, () -> !checker.isFileExist()), "a stopped checker keeps its last result");
    }
}
