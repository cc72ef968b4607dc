package com.huawei.util.createtable;

import com.huawei.gds.kafka.common.utils.CommonUtil;
import com.huawei.gds.kafka.common.utils.FileUtil;

import io.netty.util.internal.StringUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.sqoop.parse.impl.Column;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to process table mapping file
 */
public class TableMappingFile {
    private static final Logger LOGGER = LoggerFactory.getLogger(TableMappingFile.class);

    /**
     * Entries in the form "srcSchema.srcTable => dstSchema.dstTable"; a table from
     * successTableListsInfo is written only when its key is in this list. The list is held by
     * reference, not copied.
     */
    private final List<String> successNewTableLists;

    /**
     * Each inner list holds source schema, source table, target schema and target table at indices
     * 0 to 3.
     */
    private final List<List<String>> successTableListsInfo;

    private String filePath;

    /**
     * When true, one line per column is written from the column info; otherwise a single wildcard
     * line is written per table.
     */
    private final Boolean isExactColInfo;

    /**
     * Old whitelist headers and their following lines that survive the merge, filled by
     * readOriginMapping.
     */
    private final List<String> originWhiteLines = new ArrayList<>();

    private final List<String> originBlackLines = new ArrayList<>();

    public TableMappingFile(CreateTableConfig conf,
                            List<String> successNewTableLists,
                            List<List<String>> successTableListsInfo) {
        this.filePath = conf.getTabMappingFilePath();
        this.isExactColInfo = conf.isExactColInfo();
        this.successNewTableLists = successNewTableLists;
        this.successTableListsInfo = successTableListsInfo;
    }

    /**
     * Write table mapping information to file
     * If the file already has table mapping information, merge them
     */
    public boolean writeFile() throws IOException {
        // The path is replaced by its validated form; a null or empty result returns false before
        // any file is opened.
        filePath = FileUtil.validateFilePath(filePath);
        if (StringUtil.isNullOrEmpty(filePath)) {
            LOGGER.error("File path is invalid. Will not write table mapping info to the file. {}", filePath);
            return false;
        }
        /*
         * If there are already written records in the file, it needs to merge the original records and the new records (new generated after successfully table creation)
         */
        File tableMappingFile = new File(filePath);
        if (tableMappingFile.exists()) {
            // With nothing new to add, the existing file is left untouched.
            if (successNewTableLists == null || successNewTableLists.isEmpty()) {
                return true;
            } else {
                return mergeFile();
            }
        } else {
            return writeNewFile();
        }
    }

    /**
     * Merge the original table mapping record to the table mapping file
     *
     * @return success or not
     */
    private boolean mergeFile() {
        // Reading must finish before writeNewFile runs, because that opens the file without append
        // and truncates it; after that the old lines exist only in the two buffers.
        if (!readOriginMapping()) {
            return false;
        }
        try {
            // The new whitelist is written first, so the kept old whitelist lines and then the
            // blacklist section follow it in the appended tail.
            writeNewFile();
            List<String> leftLines = new ArrayList<>(originWhiteLines);
            if (originBlackLines.size() > 0) {
                // The marker is rebuilt here because readOriginMapping never stores the marker
                // lines themselves.
                leftLines.add("/*blacklist*/");
                leftLines.addAll(originBlackLines);
            }
            appendLeftLines(leftLines);
            return true;
        } catch (IOException exception) {
            LOGGER.error("Rewrite existed table mapping file failed. " + exception);
            return false;
        }
    }

    /**
     * Write table mapping information to the table mapping file
     *
     * @return success or not
     * @throws IOException io exception
     */
    private boolean writeNewFile() throws IOException {
        // Opening the stream without append creates or truncates the file, so an empty success
        // list still leaves an empty file behind.
        try (BufferedWriter mappingFileWriter = new BufferedWriter(
                new OutputStreamWriter(new FileOutputStream(filePath), StandardCharsets.UTF_8))) {
            if (successNewTableLists == null || successNewTableLists.isEmpty()) {
                return true;
            }

            mappingFileWriter.write("/*whitelist*/\n");
            Map<String, List<Column>> tableColInfo = CreateTableApp.getTableColInfo();
            for (List<String> successTableInfo: successTableListsInfo) {
                String srcSchema = successTableInfo.get(0);
                String srcTable = successTableInfo.get(1);
                String dstSchema = successTableInfo.get(2);
                // Only the target table is lower-cased; the source names keep their case both in
                // the lookup key and in the written lines.
                String dstTable = successTableInfo.get(3).toLowerCase(Locale.ROOT);
                String srcSchemaTable = srcSchema + ".";
                srcSchemaTable += srcTable;
                // For info ["S","T","d","Orders"] the key is "S.T => d.orders", and the output is
                // "# S.T => d.orders" followed by either "orders.id=T.id" for each column or
                // "orders.*=T.*".
                if (successNewTableLists.contains(srcSchemaTable + " => " + dstSchema + "." + dstTable)) {
                    mappingFileWriter.write("# " + srcSchemaTable + " => " + dstSchema + "." + dstTable);
                    mappingFileWriter.write("\n");
                    if (isExactColInfo) {
                        // Column info is looked up by "srcSchema.srcTable" in its original case.
                        List<Column> columns = tableColInfo.get(srcSchemaTable);
                        for (Column col : columns) {
                            // The same lower-cased column name is used on both sides of the
                            // mapping line.
                            String columnName = col.getName().toLowerCase(Locale.ROOT);
                            mappingFileWriter.write(dstTable + "." + columnName + "=" + srcTable + "." + columnName);
                            mappingFileWriter.write("\n");
                        }
                    } else {
                        mappingFileWriter.write(dstTable + ".*=" + srcTable + ".*");
                        mappingFileWriter.write("\n");
                    }
                }
            }
            mappingFileWriter.flush();
        }
        return true;
    }

    /**
     * Read the original records in the table mapping file
     *
     * @return success or not
     */
    private boolean readOriginMapping() {
        // Collects the left-hand "schema.table" token of each new entry so that old blocks for
        // those sources can be recognised and dropped.
        List<String> successSourceTables = new ArrayList<>();
        for (String successLine : successNewTableLists) {
            String[] successLineArray = successLine.trim().split(CommonUtil.BLANK_REGEX, -1);
            successSourceTables.add(successLineArray[0]);
        }

        try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(filePath),
                StandardCharsets.UTF_8))) {
            // readingOriginWhiteLine tells whether the current old whitelist block is being kept;
            // readingBlackListLine tells whether lines belong to the blacklist section. Marker and
            // dropped header lines are consumed, not stored.
            boolean readingOriginWhiteLine = false;
            boolean readingBlackListLine = false;
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                String[] lineArray = line.trim().split(CommonUtil.BLANK_REGEX, -1);
                if (line.trim().contains("/*whitelist*/")) {
                    readingBlackListLine = false;
                    continue;
                } else if (line.trim().startsWith("#")
                        && lineArray.length == 4
                        && line.contains("=>")) {
                    readingOriginWhiteLine = false;
                    if (!successSourceTables.contains(lineArray[1])) {
                        originWhiteLines.add(line);
                        readingOriginWhiteLine = true;
                    }
                    continue;
                } else if (line.trim().contains("/*blacklist*/")) {
                    readingBlackListLine = true;
                    continue;
                } else if (readingBlackListLine && line.contains(".")) {
                    originBlackLines.add(line);
                    continue;
                } else if (readingOriginWhiteLine) {
                    originWhiteLines.add(line);
                }
            }
        } catch (IOException exception) {
            LOGGER.error("Read existed table mapping file failed. " + exception);
            return false;
        }
        return true;
    }

    /**
     * Add remaining information to the table mapping file
     *
     * @param leftLines Table mapping info need to be written
     * @throws IOException io exception
     */
    private void appendLeftLines(List<String> leftLines) throws IOException {
        // With nothing to append, the file is not reopened.
        if (leftLines == null || leftLines.isEmpty()) {
            return;
        }
        try (BufferedWriter mappingFileWriter = new BufferedWriter(
                new OutputStreamWriter(new FileOutputStream(filePath, true), StandardCharsets.UTF_8))) {
            for (String line : leftLines) {
                mappingFileWriter.write(line);
                mappingFileWriter.write("\n");
            }
            mappingFileWriter.flush();
        }
    }
}
