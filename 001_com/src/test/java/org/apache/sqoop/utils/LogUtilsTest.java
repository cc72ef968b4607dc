/*
 * Tests job log housekeeping in LogUtils against a temporary log root. The cdm.log.dir property is
 * set before LogUtils is first used, and its local folder is checked to sit under that root. Log
 * files are written with backdated modification times. An old log whose name holds job_local and a
 * number moves into a subfolder named by that number modulo 90, while newer logs and logs without
 * a number stay put. The tests also rename, remove and delete logs by job id or prefix, zip a
 * folder under its own name, and keep the submission id in the MDC.
 */
package org.apache.sqoop.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job log housekeeping on a temporary log folder (set by cdm.log.dir before LogUtils loads).
 */
class LogUtilsTest {
    @TempDir
    static File logRoot;

    private static File local;

    @BeforeAll
    static void useTemporaryLogFolder() {
        // This must run before LogUtils is first touched, because the assertion below shows the
        // local folder comes from this property.
        System.setProperty("cdm.log.dir", logRoot.getPath());
        local = LogUtils.CDM_LOCAL_LOG_DIR;
        assertEquals(new File(logRoot, "local").getAbsoluteFile(), local);
        // mkdirs returns true only when it creates the folder, which proves the folder was new.
        assertTrue(local.mkdirs());
    }

    @AfterAll
    static void clearProperty() {
        System.clearProperty("cdm.log.dir");
    }

    /**
     * Writes the file's own name as its content, then sets its last-modified time ageDays days
     * back.
     */
    private static File log(String name, long ageDays) throws IOException {
        File file = new File(local, name);
        Files.write(file.toPath(), name.getBytes(StandardCharsets.UTF_8));
        assertTrue(file.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(ageDays)));
        return file;
    }

    @Test
    void movesOldLogsIntoNumberedFoldersAndRenames() throws IOException {
        // This log is four days old and holds job number 1234, so it moves. The log at 0 days
        // stays where it is.
        log("sync_job_local1234.log", 4);
        log("sync_job_local95.log", 0);
        log("other.log", 4);
        log("load_7.log", 0);

        LogUtils.moveLogToDir();
        // The number in load_7.log is replaced by the job id, giving load_job_local181.log.
        LogUtils.renameLog("load", 7, "job_local181");

        // 1234 % 90 = 64; the recent log and the one without a job number stay
        assertTrue(new File(local, "64/sync_job_local1234.log").isFile());
        assertFalse(new File(local, "sync_job_local1234.log").exists());
        assertTrue(new File(local, "sync_job_local95.log").isFile());
        assertTrue(new File(local, "other.log").isFile());
        assertTrue(new File(local, "load_job_local181.log").isFile());
        assertFalse(new File(local, "load_7.log").exists());
        // A name with no job number gives -1.
        assertEquals(-1, LogUtils.getDirIndex("no number"));
    }

    @Test
    void removesAndDeletesLogsOfJobs() throws IOException {
        // Both logs hold 1234, so both move into folder 64.
        log("a_job_local1234_1.log", 4);
        log("copy_job_local1234_2.log", 4);
        LogUtils.moveLogToDir();
        // These are created after the move, so they stay in the top folder.
        log("copy_3.log", 0);
        log("keep_job_local5.log", 0);

        // Only the log whose name holds job_local1234_1 is removed, while the _2 log with the same
        // number stays.
        LogUtils.removeLog(Collections.singletonList("job_local1234_1"));
        assertFalse(new File(local, "64/a_job_local1234_1.log").exists());
        assertTrue(new File(local, "64/copy_job_local1234_2.log").isFile());

        // Deleting by the "copy" prefix reaches both the numbered subfolder and the top folder,
        // and other prefixes are kept.
        LogUtils.deleteLog("copy");
        assertFalse(new File(local, "64/copy_job_local1234_2.log").exists());
        assertFalse(new File(local, "copy_3.log").exists());
        assertTrue(new File(local, "keep_job_local5.log").isFile());
    }

    @Test
    void zipsFolderAndKeepsSubmissionIdInMdc() throws IOException {
        File dir = new File(logRoot, "zip/logs");
        assertTrue(new File(dir, "sub").mkdirs());
        Files.write(new File(dir, "a.log").toPath(), "aaa".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "sub/b.log").toPath(), "bbb".getBytes(StandardCharsets.UTF_8));
        File zip = new File(logRoot, "logs.zip");

        LogUtils.compress(dir, zip);

        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                names.add(entry.getName());
            }
        }
        Collections.sort(names);
        // Entry paths start with the zipped folder's own name and keep the subfolder.
        assertEquals(Arrays.asList("logs/a.log", "logs/sub/b.log"), names);

        LogUtils.putMDC("job_local1");
        // The empty id does not replace the id already set.
        LogUtils.putMDC("");
        assertEquals("job_local1", LogUtils.getMDCSubmissionId());
        LogUtils.removeMDC();
        // Once removed, the submission id reads back as null.
        assertNull(LogUtils.getMDCSubmissionId());
    }
}
