/*
 * Builds the schema table maps used for table creation from an input mapping file and, optionally,
 * from the source database. Header lines of the form "# srcSchema.srcTable => dstSchema.dstTable"
 * are parsed and grouped by source and target schema pair into schemaTableMapList. Each configured
 * source schema whose table entry is "T" is then expanded to all of its tables in the database,
 * minus those the file already maps, with no target given.
 */
package com.huawei.util.createtable;

import com.huawei.gds.kafka.common.exception.DwsOperatorException;
import com.huawei.gds.kafka.common.utils.CommonUtil;
import com.huawei.gds.kafka.common.utils.FileUtil;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to process table mapping file
 */
public class TableMappingFileReader {
    private static final Logger LOGGER = LoggerFactory.getLogger(TableMappingFileReader.class);
    private final CreateTableConfig conf;

    private final String filePath;

    private final List<SchemaTableMap> schemaTableMapList = new ArrayList<>();

    /**
     * Throws DwsOperatorException when the configured path fails validation, so filePath is
     * non-null afterwards.
     */
    public TableMappingFileReader(CreateTableConfig conf) throws DwsOperatorException {
        this.conf = conf;
        String mappingFilePath = FileUtil.validateFilePath(conf.getInputTableMappingFilePath());
        if (mappingFilePath == null) {
            LOGGER.error("Invalid table mapping file path");
            throw new DwsOperatorException("Invalid table mapping file path");
        }
        this.filePath = mappingFilePath;
    }

    public List<SchemaTableMap> getSchemaTableMappingForCreateTable(SourceDBClient dbClient, String level)
            throws SQLException, DwsOperatorException {
        // File entries must be loaded first, because addAllTablesForSchema subtracts the tables
        // they already map. The returned list is the internal field, and each call appends to it.
        readSchemaTableMappingFromFileForCreateTable();
        addAllTablesForSchema(dbClient, level);
        return schemaTableMapList;
    }

    private void readSchemaTableMappingFromFileForCreateTable() throws DwsOperatorException {
        try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(filePath),
                StandardCharsets.UTF_8))) {
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                String[] lineArray = line.trim().split(CommonUtil.BLANK_REGEX, -1);
                // Only header lines with four blank-separated tokens ('#', source, '=>', target)
                // count; column lines are ignored here.
                if (line.trim().startsWith("#")
                        && lineArray.length == 4
                        && line.contains("=>")) {
                    String[] srcSchemaTable = lineArray[1].split(CommonUtil.DOT_REGEX);
                    String[] dstSchemaTable = lineArray[3].split(CommonUtil.DOT_REGEX);
                    // Source and target must each split on the dot pattern into exactly two parts;
                    // for example "a.b.c" or "ab" makes the line be skipped without a log.
                    if (srcSchemaTable.length != 2 || dstSchemaTable.length != 2) {
                        continue;
                    }
                    String srcSchema = srcSchemaTable[0];
                    String dstSchema = dstSchemaTable[0];
                    String srcTable = srcSchemaTable[1];
                    String dstTable = dstSchemaTable[1];
                    insertSchemaTableMapping(srcSchema, dstSchema, srcTable, dstTable);
                }
            }
        } catch (IOException exception) {
            LOGGER.error("Read table mapping file failed. " + exception);
            // The IOException is logged and rethrown as DwsOperatorException.
            throw new DwsOperatorException("Read table mapping file failed.");
        }
    }

    /**
     * Tables are grouped by the pair of source schema and target schema: the first map with both
     * names equal gets the table pair appended, otherwise a new map is started with this pair.
     */
    private void insertSchemaTableMapping(String srcSchema, String dstSchema, String srcTable, String dstTable) {
        boolean needNewSchemaMap = true;
        for (SchemaTableMap mapAlreadyExist : schemaTableMapList) {
            if (srcSchema.equals(mapAlreadyExist.getSrcSchema()) && dstSchema.equals(mapAlreadyExist.getDstSchema())) {
                mapAlreadyExist.appendSchemaTableMap(srcTable, dstTable);
                needNewSchemaMap = false;
                break;
            }
        }
        if (needNewSchemaMap) {
            schemaTableMapList.add(new SchemaTableMap(srcSchema, srcTable, dstSchema, dstTable));
        }
    }

    private void addAllTablesForSchema(SourceDBClient dbClient, String level) throws SQLException {
        // Without a configured source table list there is nothing to expand.
        if (conf.getSrcTable() == null) {
            return;
        }

        // SRC_S and SRC_T are colon-separated lists paired by index; for example, SRC_S "s1:s2"
        // with SRC_T "T:orders" expands only s1.
        String[] srcSchemas = conf.getSrcSchema().split(CommonUtil.COLON_REGEX);
        String[] srcTables = conf.getSrcTable().split(CommonUtil.COLON_REGEX);
        if (srcSchemas.length != srcTables.length) {
            LOGGER.error("Invalid input in param SRC_S and SRC_T, length not match");
            return;
        }

        // 1. check if we need all table of a specific schema
        List<String> srcSchemasMapAllTables = new ArrayList<>();
        for (int i = 0; i < srcSchemas.length; i++) {
            if (srcTables[i].equals("T")) {
                srcSchemasMapAllTables.add(srcSchemas[i]);
            }
        }

        // 2. get all tables
        for (String schema : srcSchemasMapAllTables) {
            List<String> allTables = dbClient.getTablesBySchema(schema, level);
            List<String> tableAlreadyMapped = getTableAlreadyMapped(schema);
            // Tables already mapped by the file are removed so that a source table is not listed
            // twice; an empty remainder adds no map.
            allTables.removeAll(tableAlreadyMapped);
            if (allTables.size() == 0) {
                continue;
            }
            // The map carries only source names; the target schema and each target table are null.
            SchemaTableMap schemaTableMap = new SchemaTableMap(schema, null, null, null);
            for (String table : allTables) {
                schemaTableMap.appendSchemaTableMap(table, null);
            }
            schemaTableMapList.add(schemaTableMap);
        }
    }

    private List<String> getTableAlreadyMapped(String schema) {
        List<String> tableAlreadyMapped = new ArrayList<>();
        for (SchemaTableMap schemaTableMap : schemaTableMapList) {
            // Matching uses the source schema only, so tables mapped to any target schema count as
            // already mapped.
            if (schemaTableMap.getSrcSchema().equals(schema)) {
                tableAlreadyMapped.addAll(schemaTableMap.getSrcTable());
            }
        }
        return tableAlreadyMapped;
    }
}
