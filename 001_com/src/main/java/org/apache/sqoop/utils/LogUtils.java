/*
 * Manages per-job log files in a local subdirectory of the cdm.log.dir directory. It renames a
 * job's log from its persist id to its external id, moves logs older than three days into numbered
 * shard subdirectories, and deletes logs by job name or submission id from both the top level and
 * the shards. It also zips a file or directory tree and sets the submissionId key in the SLF4J
 * MDC. The shard number always comes from getDirIndex, so moveLogToDir and removeLog both depend
 * on the same job_local number in a name.
 */
package org.apache.sqoop.utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 日志工具类
 */
public class LogUtils {
  private static final Logger LOG = LoggerFactory.getLogger(LogUtils.class);
  public static final int BUFFER = 8192;
  /**
   * Falls back to the d:\ path when the cdm.log.dir system property is unset; it is read once at
   * class load, so later property changes have no effect.
   */
  public static final File CDM_LOG_DIR = new File(System.getProperty("cdm.log.dir", "d:\\"));
  /**
   * Every method here works in this directory or in its numbered shard subdirectories.
   */
  public static final File CDM_LOCAL_LOG_DIR = new File(
    StringUtils.join(new String[] {CDM_LOG_DIR.getAbsolutePath(), "local"}, File.separatorChar));
  /**
   * Captures the digits right after the first job_local; because find() is used, this may appear
   * anywhere in the name.
   */
  private static Pattern pattern = Pattern.compile("job_local(\\d+)");
  private static final int KEEP_LOG_UNMOVED_DAYS = 3;
  private static final int RETRY_TIME = 3;

  public static void moveLogToDir() {
    // Files last modified before now minus three days are moved; newer ones stay at the top level.
    DateTime deadLine = new DateTime().minusDays(KEEP_LOG_UNMOVED_DAYS);
    // listFiles returns null when the directory is missing or unreadable, which ends the method.
    File[] files = CDM_LOCAL_LOG_DIR.listFiles();
    if (null == files) {
      return;
    } 
    for (File log : files) {
      if (log.isFile()) {
        DateTime lastModify = new DateTime(log.lastModified());
        if (lastModify.isBefore(deadLine)) {
          // 对文件名中的job_local后面的数据取余分目录
          int index = getDirIndex(log.getName());
          // Files with no job_local number are left in place.
          if (index == -1) {
            continue;
          }
          // Example: CDM_LOCAL_LOG_DIR/x_job_local123.log moves to
          // CDM_LOCAL_LOG_DIR/33/x_job_local123.log, since 123 % 90 = 33.
          File destLog = new File(StringUtils.join(
            new Object[] {log.getParent(), index, log.getName()}, File.separator));
          if (!destLog.getParentFile().exists() && !destLog.getParentFile().mkdirs()) {
            LOG.error("Create parent directory failed.");
          }
          // Failures are only logged, so one file that cannot be moved does not stop the others.
          if (!log.renameTo(destLog)) {
            LOG.error("Rename failed.");
          }
        }
      }
    }
  }

  /**
   * Renames jobName_persistId.log to jobName_externalId.log, looking only at the top level of the
   * local directory and not in the shards.
   */
  public static void renameLog(String jobName, long jobPersistId, String externalId) {
    File logfile = new File(CDM_LOCAL_LOG_DIR + File.separator + jobName + "_" + jobPersistId
        + ".log");
    File newLog = new File(CDM_LOCAL_LOG_DIR + File.separator + jobName + "_" + externalId
        + ".log");
    try {
      if (logfile.exists()) {
        // Tries renameTo up to RETRY_TIME (3) times back to back and returns on the first success;
        // exceptions are logged, never thrown.
        for (int i = 0; i < RETRY_TIME; i++) {
          if (logfile.renameTo(newLog)) {
            LOG.info("Rename log file {} to {} successfully.", logfile, newLog);
            return;
          }
          LOG.warn("Rename log file {} to {} failed.", logfile, newLog);
        }
      } else {
        LOG.warn("Log file {} not exist.", logfile);
      }
    } catch (Exception e) {
      LOG.error("Rename log file {} to {} failed.", logfile, newLog, e);
    }
  }

  /**
   * Get job's sharding
   * @param submissionId id containing job_local followed by digits
   * @return the sharding index, or -1 if the id has no job_local number
   */
  public static int getDirIndex(String submissionId) {
    Matcher m = pattern.matcher(submissionId);
    if (m.find()) {
      // The number is parsed as a long, so values beyond int range still work, and the remainder
      // keeps the index in 0 to 89; for example, job_local1000 gives 1000 % 90 = 10.
      return (int) (Long.parseLong(m.group(1)) % 90);
    } else {
      return -1;
    }
  }

  /**
   * For each id, deletes files whose names contain it, both at the top level and in the shard
   * directory derived from that id; a null or empty list only logs.
   */
  public static void removeLog(List<String> externIds) {
    if (externIds == null || externIds.size() == 0) {
      LOG.info("Submission list is empty.");
      return;
    }
    LOG.info("Start to delete logs of submissions [{}]", externIds);
    for (String externId : externIds) {
      /*
       * Search and delete log under CDM_LOCAL_LOG_DIR and CDM_LOCAL_LOG_DIR/<sharding> directory
       */
      recurRemoveLog(CDM_LOCAL_LOG_DIR, externId);
      recurRemoveLog(new File(CDM_LOCAL_LOG_DIR + File.separator + getDirIndex(externId)),
        externId);
    }
    LOG.info("Delete logs of submissions [{}] successfully.", externIds);
  }

  /**
   * ZIP压缩
   * 
   * @param srcFile 需要压缩的文件
   * @param dstFile 结果文件
   */
  public static void compress(File srcFile, File dstFile) throws IOException {
    if (!srcFile.exists()) {
      throw new FileNotFoundException("Log directory not exists.");
    }

    // Try-with-resources closes the zip stream first and then the checksum and file streams, which
    // writes the archive's closing data.
    try (FileOutputStream out = new FileOutputStream(dstFile);
        CheckedOutputStream cos = new CheckedOutputStream(out, new CRC32());
        ZipOutputStream zipOut = new ZipOutputStream(cos);) {
      // An empty base path means top-level entry names are just srcFile's own name; for example, a
      // directory logs holding a.log yields the entry logs/a.log.
      String baseDir = "";
      compress(srcFile, zipOut, baseDir);
      zipOut.flush();
    }
  }

  public static void deleteLog(String jobName) {
    deleteLog(CDM_LOCAL_LOG_DIR, jobName);
    // Only numerically named subdirectories, the shard directories moveLogToDir creates, are
    // searched.
    FilenameFilter shardDirFilter = (dir, name) -> name.matches("\\d+");
    File[] subDir = CDM_LOCAL_LOG_DIR.listFiles(shardDirFilter);
    if (null == subDir) {
      return;
    }
    for (File f : subDir) {
      deleteLog(f, jobName);
    }
  }

  private static void deleteLog(File jobDir, String jobName) {
    // Quoting makes any regex characters in the job name match literally.
    String quotedJobName = Pattern.quote(jobName);
    // For jobName sync, this matches sync_job_local12_3.log or sync_42.log but not sync2_42.log,
    // because the whole name must match and an underscore must follow the job name.
    FilenameFilter logFileFilter = (dir, name) -> name.matches(quotedJobName + "_job_local[\\d_]+.log")
        || name.matches(quotedJobName + "_[\\d]+.log");
    File[] logFiles = jobDir.listFiles(logFileFilter);
    if (null == logFiles) {
      return;
    }
    for (File f : logFiles) {
      if (!f.delete()) {
        LOG.error("Delete log " + f + "failed. ");
      }
    }
  }

  /**
   * Remove log files directly under path whose names contain externId
   * 
   * @param file path
   * @param externId submission id to look for in file names
   */
  private static void recurRemoveLog(File file, String externId) {
    // Only direct children are scanned; subdirectories are not descended into.
    File[] files = file.listFiles();
    if (null == files) {
      return;
    }
    for (File log : files) {
      // 得到log文件以后，判断文件名中是否含有externId，如果含有则删除log文件
      if (log.isFile() && log.getName().contains(externId)) {
        if (!log.delete()) {
          LOG.error("Delete log failed. LOG File name : " + log);
        }
      }
    }
  }

  /**
   * 递归压缩文件夹
   * 
   * @param file 需要压缩的文件
   * @param zipOut 压缩的目的文件
   * @param baseDir 当前目录
   */
  private static void compress(File file, ZipOutputStream zipOut, String baseDir)
    throws IOException {
    // This is the recursion point: directories expand into their children, and anything else
    // becomes one entry.
    if (file.isDirectory()) {
      compressDirectory(file, zipOut, baseDir);
    } else {
      compressFile(file, zipOut, baseDir);
    }
  }

  /**
   * 压缩一个目录
   */
  private static void compressDirectory(File dir, ZipOutputStream zipOut, String baseDir)
    throws IOException {
    // An empty directory produces no zip entry at all, since only files get entries.
    File[] files = dir.listFiles();
    if (files != null) {
      for (File file : files) {
        // Each level appends the directory's name and a slash, which builds the path inside the
        // archive.
        compress(file, zipOut, baseDir + dir.getName() + "/");
      }
    }
  }

  /**
   * 压缩一个文件
   */
  private static void compressFile(File file, ZipOutputStream zipOut, String baseDir) {
    if (!file.exists()) {
      return;
    }
    // Errors opening or reading one file are logged and not rethrown, so compression goes on with
    // the remaining files.
    try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));) {
      ZipEntry zipEntry = new ZipEntry(baseDir + file.getName());
      zipOut.putNextEntry(zipEntry);
      int count;
      byte[] data = new byte[BUFFER];
      // Copies in BUFFER-sized (8192-byte) chunks; the entry is closed by the next putNextEntry or
      // when the stream is closed.
      while ((count = bis.read(data, 0, BUFFER)) != -1) {
        zipOut.write(data, 0, count);
      }
    } catch (FileNotFoundException e) {
      LOG.error("The output file doesn't exist.");
    } catch (IOException e) {
      LOG.error("Output Error.");
    }
  }

  public static void putMDC(String mdcSubmissionId) {
    // A null or empty id leaves any existing MDC value on this thread unchanged.
    if (org.apache.commons.lang.StringUtils.isNotEmpty(mdcSubmissionId)) {
      org.slf4j.MDC.put("submissionId", mdcSubmissionId);
    }
  }

  public static String getMDCSubmissionId() {
    return org.slf4j.MDC.get("submissionId");
  }

  /**
   * MDC values are per thread, so an id set with putMDC must be removed on the same thread.
   */
  public static void removeMDC() {
    org.slf4j.MDC.remove("submissionId");
  }
}
