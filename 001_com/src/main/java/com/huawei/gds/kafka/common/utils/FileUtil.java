/*
 * Static helpers for quoting field strings, validating a file path with ESAPI, encoding SQL text
 * with ESAPI codecs, finding the folder that holds a class's code, and creating a directory. The
 * methods share no state. createInstancePath calls getJarFolder only as a check before it hands
 * off to createDir.
 */
package com.huawei.gds.kafka.common.utils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.owasp.esapi.ESAPI;
import org.owasp.esapi.codecs.Codec;
import org.owasp.esapi.codecs.MySQLCodec;
import org.owasp.esapi.codecs.OracleCodec;
import org.owasp.esapi.errors.ValidationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(FileUtil.class);
    private static final char[] EMPTY_CHAR_ARRAY = new char[]{};

    public static final String GDS_KAFKA = "gds-kafka";
    public static final String GK = "gk";

    /**
     * Returns a new array of the same length in which each non-empty entry is escaped and then
     * wrapped in the quote char. For example, with quote " the entry a"b becomes "a\"b". Null and
     * empty entries are copied unchanged.
     */
    public static String[] addQuoteChar(String[] lines, char quoteChar) {
        String escape  = "\\";
        String escapeEscape = escape + escape;

        String[] newLines = new String[lines.length];
        String quoteString = String.valueOf(quoteChar);
        String escapeQuote = escape + quoteString;
        for (int i = 0; i < lines.length; i++) {
            String data = lines[i];
            newLines[i] = data;
            if (StringUtils.isEmpty(data)) {
                continue;
            } else {
                // escape char
                if (data.contains(escape)) {
                    // Backslashes are doubled before quotes are escaped, because in the reverse
                    // order the backslash added before each quote would be doubled as well.
                    data = data.replace(escape, escapeEscape);
                }
                if (data.contains(quoteString)) {
                    data = data.replace(quoteString, escapeQuote);
                }
                newLines[i] = quoteString + data + quoteString;
            }
        }
        return newLines;
    }

    /**
     * Canonicalizes the parent directory and validates it against root with ESAPI, then validates
     * the name against an extension list that holds only the empty entry, and rejoins the two
     * parts. Any ValidationException or IOException yields null.
     */
    public static String validateFilePath(String filePath) {
        try {
            File parent = new File("/");
            File currFile = new File(filePath);
            String orgParentStr = currFile.getParentFile().getCanonicalPath();
            String orgFileName = currFile.getName();

            List<String> allowedExtensions = new ArrayList<>();
            allowedExtensions.add("");

            String parentPath = ESAPI.validator()
                    .getValidDirectoryPath(
                            "File Path Checker",
                            orgParentStr,
                            parent,
                            false);
            String fileName = ESAPI.validator()
                    .getValidFileName("File Path Checker", orgFileName, allowedExtensions, false);

            return  parentPath + File.separator + fileName;
        } catch (ValidationException | IOException e) {
            return null;
        }
    }

    /**
     * The empty immune array leaves no character exempt from Oracle encoding.
     */
    public static String encodeSafeSql(String sql) {
        Codec<Character> codec = new OracleCodec();
        return codec.encode(EMPTY_CHAR_ARRAY, sql);
    }

    public static String encodeSafeSqlForSingleQuotes(String sql) {
        final String singleQuote = "'";
        // The single quote is passed as immune, so the MySQL codec leaves it unencoded.
        Codec<Character> codec = new MySQLCodec(1);
        return codec.encode(singleQuote.toCharArray(), sql);
    }

    /**
     * URL-decodes the class's code-source path as UTF-8 and keeps it up to and including the last
     * slash, so /opt/app/x.jar gives /opt/app/. A path that already ends in / is returned whole,
     * and a decoding failure returns null.
     */
    public static String getJarFolder(Class clazz) {
        String rawPath = clazz.getProtectionDomain().getCodeSource().getLocation().getPath();
        String path;
        try {
            path = URLDecoder.decode(rawPath, CommonUtil.DEFAULT_CHARSET);
        } catch (UnsupportedEncodingException exception) {
            LOGGER.error("Invalid path, including unsupported char.");
            return null;
        }

        if (path.endsWith("/")) {
            return path;
        } else {
            return path.substring(0, path.lastIndexOf("/") + 1);
        }
    }

    /**
     * basePath is only checked for null, and the directory is made at dirPath as given.
     */
    public static boolean createInstancePath(Class clazz, String dirPath) {
        String basePath = getJarFolder(clazz);

        if (basePath == null || dirPath == null) {
            LOGGER.warn("Path input is null, will not create dir.");
            return false;
        }

        return createDir(dirPath);
    }

    public static boolean createDir(String destPath) {
        // Rejects any path that contains * ? " ' | < > or &.
        if (destPath.matches(CommonUtil.DIR_NAME_CHAR_BLACKLIST_REGEX)) {
            LOGGER.warn("Invalid input pathname to create a folder: " + destPath);
            return false;
        }

        File destDir = new File(destPath);
        if (!(destDir.exists() && destDir.isDirectory())) {
            // mkdir creates only the last path element, so a missing parent makes it return false.
            boolean res = destDir.mkdir();
            if (!res) {
                LOGGER.warn("Create dir " + destDir + " failed.");
            }
            return res;
        } else {
            LOGGER.debug("Dir already exists: " + destDir);
            return true;
        }
    }
}
