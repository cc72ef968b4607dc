/*
 * Runs the create-table tool in a separate process against the MariaDB source database ct_rules,
 * which has three tables, and checks which tables appear in the target schema under a whitelist, a
 * blacklist, an input mapping file and two source schemas at once. It also checks that the parser
 * rejects a command line without the target password. Finally, it checks that passwords encrypted
 * from an scc.conf decrypt only under the algorithm named for them. CreateTableRun supplies the
 * process launch and the database helpers used throughout.
 */
package com.huawei.util.createtable;

import static com.huawei.util.createtable.CreateTableRun.dwsArgs;
import static com.huawei.util.createtable.CreateTableRun.dwsExecute;
import static com.huawei.util.createtable.CreateTableRun.mariadbExecute;
import static com.huawei.util.createtable.CreateTableRun.queryStrings;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.seccomponent.crypt.CryptoAPI;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Which source tables the tool takes (whitelist, blacklist, input mapping file), the options it
 * requires, and encrypted passwords; the source is the MariaDB database ct_rules.
 */
class CreateTableChoiceTest {
    @TempDir
    File dir;

    @BeforeAll
    static void createSource() throws Exception {
        // Runs once before all tests; Beta has a capital letter and comes out as beta in the
        // target, and gamma has no primary key yet is still created.
        mariadbExecute("DROP DATABASE IF EXISTS ct_rules", "CREATE DATABASE ct_rules",
            "CREATE TABLE ct_rules.alpha (id INT PRIMARY KEY, a VARCHAR(10))",
            "CREATE TABLE ct_rules.Beta (id INT PRIMARY KEY, b VARCHAR(10))",
            "CREATE TABLE ct_rules.gamma (c VARCHAR(10))");
    }

    /**
     * Target options for the given schema, then MySQL source options for the MariaDB on port
     * 33069, then any extra options; the list is mutable, so tests replace values in place after
     * indexOf of the option.
     */
    private static List<String> mysqlArgs(String dwsSchema, String... more) {
        List<String> args = dwsArgs(dwsSchema);
        args.addAll(Arrays.asList("-SRC_TYPE", "mysql", "-SRC_URL", "127.0.0.1:33069", "-USR", "dws", "-PWD", "dws",
            "-SRC_D", "ct_rules", "-SRC_S", "ct_rules"));
        args.addAll(Arrays.asList(more));
        return args;
    }

    private static List<String> tables(String schema) throws Exception {
        // Table names in one target schema, sorted, so assertions can compare exact lists.
        return queryStrings("SELECT tablename FROM pg_tables WHERE schemaname = ? ORDER BY tablename", schema);
    }

    private File write(String name, String text) throws Exception {
        File file = new File(dir, name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    void whitelistBlacklistAndMappingFile() throws Exception {
        // Target schemas are dropped first so tables left by an earlier run cannot satisfy the
        // assertions.
        dwsExecute("DROP SCHEMA IF EXISTS ct_white CASCADE", "DROP SCHEMA IF EXISTS ct_black CASCADE",
            "DROP SCHEMA IF EXISTS ct_mapped CASCADE");
        // Whitelist entries have the form database-schema:table,table and are separated by
        // semicolons; the other-other entry matches no source here, so only alpha and Beta are
        // created.
        File white = write("white.txt", "ct_rules-ct_rules:alpha,Beta;other-other:x\n");
        CreateTableRun run = CreateTableRun.run(dir, Collections.<String>emptyList(),
            mysqlArgs("ct_white", "-WHITE_PATH", white.getPath()));
        assertEquals(Arrays.asList("alpha", "beta"), tables("ct_white"), run.output);

        File black = write("black.txt", "ct_rules-ct_rules:alpha\n");
        run = CreateTableRun.run(dir, Collections.<String>emptyList(),
            mysqlArgs("ct_black", "-BLACK_PATH", black.getPath()));
        // Everything except the blacklisted alpha is created, gamma included.
        assertEquals(Arrays.asList("beta", "gamma"), tables("ct_black"), run.output);

        // The mapping file carries a comment line, a '# source => target' line and a
        // 'target.*=source.*' line; gamma_copy lands in ct_mapped although -DWS_S is ct_white, and
        // the -PRE prefix does not reach the name.
        File mapping = write("input_mapping.txt", "/*whitelist*/\n# ct_rules.gamma => ct_mapped.gamma_copy\n"
            + "gamma_copy.*=gamma.*\n");
        run = CreateTableRun.run(dir, Collections.<String>emptyList(), mysqlArgs("ct_white",
            "-INPUT_TABLE_MAPPING_FILE", mapping.getPath(), "-PRE", "ignored_"));
        assertEquals(Collections.singletonList("gamma_copy"), tables("ct_mapped"), run.output);
        // success_list reports the pair exactly as written on the mapping file's '#' line.
        assertEquals(Collections.singletonList("ct_rules.gamma => ct_mapped.gamma_copy"),
            run.result.getJSONArray("success_list"));
    }

    @Test
    void twoSourceSchemasIntoOneNewSchema() throws Exception {
        mariadbExecute("DROP DATABASE IF EXISTS ct_rules2", "CREATE DATABASE ct_rules2",
            "CREATE TABLE ct_rules2.delta (id INT PRIMARY KEY)");
        dwsExecute("DROP SCHEMA IF EXISTS ct_both CASCADE");
        List<String> args = mysqlArgs("ct_both", "-THREAD_NUM", "2");
        // Source schemas are joined with a colon, and both feed the single target schema ct_both,
        // run with two threads.
        args.set(args.indexOf("-SRC_S") + 1, "ct_rules:ct_rules2");
        CreateTableRun run = CreateTableRun.run(dir, Collections.<String>emptyList(), args);
        assertEquals(Arrays.asList("alpha", "beta", "delta", "gamma"), tables("ct_both"), run.output);
    }

    @Test
    void requiredOptionMissing() {
        List<String> args = mysqlArgs("public");
        // The full list parses to a configuration, so the null result below can only come from the
        // removed option.
        assertNotNull(CreateTableConfigParser.parse(args.toArray(new String[0])));
        int pos = args.indexOf("-DWS_P");
        // Removes -DWS_P together with its value.
        args.subList(pos, pos + 2).clear();
        assertNull(CreateTableConfigParser.parse(args.toArray(new String[0])));
    }

    @Test
    void encryptedPasswords() throws Exception {
        File conf = write("scc.conf", "key.passphrase=create table test\nkey.salt=ct salt\nkey.iterations=1000\n");
        CryptoAPI api = new CryptoAPI();
        // The test's own CryptoAPI reads the same scc.conf that the child process is pointed to
        // through -Dscc.config.path, so the child can decrypt what is encrypted here, as the first
        // run checks.
        api.initialize(conf.getPath());
        List<String> jvm = Collections.singletonList("-Dscc.config.path=" + dir.getPath());
        dwsExecute("DROP SCHEMA IF EXISTS ct_crypt CASCADE");
        List<String> args = mysqlArgs("ct_crypt", "-SRC_T", "alpha", "-SOURCE_PWD_ENCRYPT_TYPE", "SMcompatible",
            "-DWS_PWD_ENCRYPT_TYPE", "generalCipher");
        // The source password uses the SM-compatible algorithm and the target password the general
        // one, matching the two *_PWD_ENCRYPT_TYPE options.
        args.set(args.indexOf("-PWD") + 1, api.encrypt(CryptoAPI.ALG_SM_COMPATIBLE, "dws"));
        args.set(args.indexOf("-DWS_P") + 1, api.encrypt(CryptoAPI.ALG_GENERAL, "dws"));
        CreateTableRun run = CreateTableRun.run(dir, jvm, args);
        assertEquals(Collections.singletonList("alpha"), tables("ct_crypt"), run.output);

        // a password encrypted with the other algorithm does not decrypt: the run ends, saying why
        args.set(args.indexOf("-DWS_P") + 1, api.encrypt(CryptoAPI.ALG_SM_COMPATIBLE, "dws"));
        // The target password is now SM-compatible while generalCipher is still declared, so the
        // run creates nothing and its output reports all_success false.
        run = CreateTableRun.run(dir, jvm, new ArrayList<>(args));
        assertTrue(run.output.contains("Decrypt string with GENERALCIPHER failed"), run.output);
        assertTrue(run.output.contains("{\"all_success\":false}"), run.output);
    }
}
