/*
 * Checks DialogUtil's field and connection helpers and TableFieldMappingUtil.generateMappings; the
 * dialog helpers open real SWT dialogs. Each dialog test first calls answer(), which schedules a
 * timer on the UI thread, and then calls the helper. While the helper's dialog runs its event
 * loop, the timer finds the dialog by title and presses its buttons. shell() creates one Display
 * and Shell on first use, shared by all tests and disposed in tearDown, and openDialogs treats
 * every other visible shell as a dialog. FieldsStepMeta stands in for a previous step that only
 * supplies field names.
 */
package com.huawei.dws.kettle.plugins.tableoutput.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.dws.kettle.plugins.tableoutput.DwsTableOutputMeta;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.exception.KettleStepException;
import org.pentaho.di.core.exception.KettleXMLException;
import org.pentaho.di.core.row.RowMeta;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.row.ValueMetaInterface;
import org.pentaho.di.core.row.value.ValueMetaBase;
import org.pentaho.di.core.variables.VariableSpace;
import org.pentaho.di.i18n.BaseMessages;
import org.pentaho.di.repository.ObjectId;
import org.pentaho.di.repository.Repository;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransHopMeta;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepDataInterface;
import org.pentaho.di.trans.step.StepInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.ui.core.dialog.EnterMappingDialog;
import org.pentaho.di.ui.core.widget.TableView;
import org.pentaho.metastore.api.IMetaStore;
import org.w3c.dom.Node;

/**
 * The step dialog's helpers. The field look-ups read a transformation and the local PostgreSQL
 * (system properties dws.pg.host and dws.pg.port, default 127.0.0.1:54329); the mapping and
 * connection helpers open real SWT dialogs (run under Xvfb where there is no screen), which the
 * test answers by pressing their buttons.
 */
class DialogHelpersTest {
    private static final String HOST = System.getProperty("dws.pg.host", "127.0.0.1");
    private static final String PORT = System.getProperty("dws.pg.port", "54329");
    /**
     * 200 polls at 50 ms give a dialog about ten seconds to appear.
     */
    private static final int DIALOG_WAIT_TRIES = 200;

    /**
     * Created lazily by shell() on the test thread, which then is the UI thread for every SWT call
     * here.
     */
    private static Display display;
    private static Shell shell;

    @BeforeAll
    static void setUp() throws SQLException {
        try (Connection connection = DriverManager.getConnection("jdbc:postgresql://" + HOST + ":" + PORT + "/dws",
                "dws", "dws"); Statement statement = connection.createStatement()) {
            statement.execute("CREATE SCHEMA IF NOT EXISTS kettle_test");
            statement.execute("DROP TABLE IF EXISTS kettle_test.dialog_fields");
            // Columns are created as zeta, alpha, mid, so a sorted result differs from the table
            // order.
            statement.execute("CREATE TABLE kettle_test.dialog_fields (zeta int, alpha text, mid date)");
        }
    }

    @AfterAll
    static void tearDown() {
        if (display != null) {
            // Disposed only if a test created it; disposing the display disposes its shells too.
            display.dispose();
        }
    }

    @Test
    void getInputFieldsGivesThePreviousStepsFieldsSorted() {
        TransMeta transMeta = new TransMeta();
        // The fields are given unsorted, so the sorting is visible.
        StepMeta input = new StepMeta("input", new FieldsStepMeta("b_name", "a_id", "c_time"));
        StepMeta output = new StepMeta("output", new DwsTableOutputMeta());
        transMeta.addStep(input);
        transMeta.addStep(output);
        transMeta.addTransHop(new TransHopMeta(input, output));

        assertArrayEquals(new String[] {"a_id", "b_name", "c_time"},
                DialogUtil.getInputFields(transMeta, "output").orElse(null));
        // input has no previous step, so it gets an empty array, not an empty Optional.
        assertArrayEquals(new String[0], DialogUtil.getInputFields(transMeta, "input").orElse(null));
        // An unknown step name or a null transformation gives an empty Optional.
        assertFalse(DialogUtil.getInputFields(transMeta, "no such step").isPresent());
        assertFalse(DialogUtil.getInputFields(null, "output").isPresent());
    }

    @Test
    void getTableFieldsGivesTheTableColumnsSorted() {
        TransMeta transMeta = transMetaWithConnection();
        // The table name is passed as ${TABLE} and resolved from this variable.
        transMeta.setVariable("TABLE", "dialog_fields");

        assertArrayEquals(new String[] {"alpha", "mid", "zeta"},
                DialogUtil.getTableFields(transMeta, "dws", "${TABLE}", "kettle_test", () -> "dialog").orElse(null));
        // With an empty schema the same table is not found; an unknown connection name or a
        // missing table give nothing either.
        assertFalse(DialogUtil.getTableFields(transMeta, "dws", "dialog_fields", "", () -> "dialog").isPresent());
        assertFalse(DialogUtil.getTableFields(transMeta, "nope", "dialog_fields", "kettle_test", () -> "dialog")
                .isPresent());
        assertFalse(DialogUtil.getTableFields(transMeta, "dws", "no_such_table", "kettle_test", () -> "dialog")
                .isPresent());
    }

    @Test
    void generateMappingsFillsTheTableFromTheMappingDialog() {
        RowMetaInterface source = fields("id", "name", "price");
        // The target spells ID in capitals and lists price before name.
        RowMetaInterface target = fields("ID", "price", "name");

        // Rows that all match: no question; the dialog shows the same pairs and OK keeps them.
        TableView matched = tableView(new String[][] {{"ID", "id"}, {"name", "name"}});
        // Registered before the call, because generateMappings blocks in the dialog until a button
        // is pressed.
        List<String> seen = answer(EnterMappingDialog.TITLE, "OK");
        // false means nothing changed, and seen holding one title shows the dialog did open.
        assertFalse(TableFieldMappingUtil.generateMappings(shell(), matched, source, target));
        assertEquals(1, seen.size());
        assertRows(matched, new String[][] {{"ID", "id"}, {"name", "name"}});

        // An empty table: "Guess" pairs the fields by name, so the mapping changed.
        TableView empty = tableView(new String[][] {{"", ""}});
        answer(EnterMappingDialog.TITLE, "Guess", "OK");
        // true, because the rows now differ from what the table held.
        assertTrue(TableFieldMappingUtil.generateMappings(shell(), empty, source, target));
        // Guessed rows follow the stream fields' order (id, name, price), not the target's.
        assertRows(empty, new String[][] {{"ID", "id"}, {"name", "name"}, {"price", "price"}});

        // A stream field that is not there: the user is asked first; Cancel in the mapping dialog
        // leaves the table as it was.
        TableView unknown = tableView(new String[][] {{"ID", "no_such_field"}});
        // The question's title comes from the core TableOutput message bundle.
        String title = BaseMessages.getString(org.pentaho.di.trans.steps.tableoutput.TableOutput.class,
                "TableOutputDialog.DoMapping.SomeFieldsNotFoundTitle");
        // Two timers run side by side, each waiting for its own title, so the order in which the
        // dialogs open does not matter.
        List<String> asked = answer(title, "OK");
        List<String> mapping = answer(EnterMappingDialog.TITLE, "Cancel");
        // Cancel returns false and leaves the table untouched.
        assertFalse(TableFieldMappingUtil.generateMappings(shell(), unknown, source, target));
        assertEquals(1, asked.size());
        assertEquals(1, mapping.size());
        assertRows(unknown, new String[][] {{"ID", "no_such_field"}});
    }

    @Test
    void validateSelectedConnectionWarnsOnlyWithoutAPostgresqlConnection() {
        TransMeta transMeta = transMetaWithConnection();
        // The warning's title comes from the step's own bundle.
        String title = BaseMessages.getString(DwsTableOutputMeta.class, "DwsTableOutput.UnsupportedConnection");

        List<String> warnings = answer(title, "Close");
        DialogUtil.validateSelectedConnection(shell(), transMeta, "not a connection");
        // Pumps events until the warning is answered, whether it opened during the call or after
        // it.
        runEventsUntil(() -> !warnings.isEmpty());
        assertEquals(1, warnings.size());

        List<String> none = new ArrayList<>();
        DialogUtil.validateSelectedConnection(shell(), transMeta, "dws");
        // Queued behind the events already pending, it records whether any dialog is open once
        // they have run.
        display.asyncExec(() -> none.add(openDialogs().isEmpty() ? "no dialog" : "dialog"));
        runEventsUntil(() -> !none.isEmpty());
        assertEquals("no dialog", none.get(0));
    }

    private static Shell shell() {
        // The first call creates the Display on the calling thread, making that thread the UI
        // thread.
        if (display == null) {
            display = Display.getDefault();
            shell = new Shell(display);
            shell.setText("test");
        }
        return shell;
    }

    private static TransMeta transMetaWithConnection() {
        TransMeta transMeta = new TransMeta();
        transMeta.addDatabase(new DatabaseMeta("dws", "POSTGRESQL", "Native", HOST, "dws", PORT, "dws", "dws"));
        return transMeta;
    }

    private static RowMetaInterface fields(String... names) {
        RowMetaInterface rowMeta = new RowMeta();
        for (String name : names) {
            rowMeta.addValueMeta(new ValueMetaBase(name, ValueMetaInterface.TYPE_STRING));
        }
        return rowMeta;
    }

    /**
     * Column 1 the table field, column 2 the stream field, as the step dialog has them.
     */
    private static TableView tableView(String[][] rows) {
        // Column 0 is TableView's row number column, so the two named columns are 1 and 2.
        TableView tableView = new TableView(shell(), SWT.BORDER, new String[] {"Table field", "Stream field"},
                rows.length);
        for (int i = 0; i < rows.length; i++) {
            tableView.table.getItem(i).setText(1, rows[i][0]);
            tableView.table.getItem(i).setText(2, rows[i][1]);
        }
        return tableView;
    }

    private static void assertRows(TableView tableView, String[][] rows) {
        assertEquals(rows.length, tableView.table.getItemCount());
        for (int i = 0; i < rows.length; i++) {
            assertEquals(rows[i][0], tableView.table.getItem(i).getText(1));
            assertEquals(rows[i][1], tableView.table.getItem(i).getText(2));
            // Row numbers are 1-based, so the first row shows 1.
            assertEquals(String.valueOf(i + 1), tableView.table.getItem(i).getText(0));
        }
    }

    /**
     * Waits (on the UI thread) for a dialog with that title and presses its buttons in order. The
     * returned list gets the title once the dialog was answered. A dialog that never comes is not
     * waited for past DIALOG_WAIT_TRIES polls; one still open then is closed.
     */
    private static List<String> answer(String title, String... buttons) {
        List<String> answered = new ArrayList<>();
        Display current = shell().getDisplay();
        // timerExec runs the poll on the UI thread 50 ms later, and the poll reschedules itself
        // until the dialog shows.
        current.timerExec(50, new Runnable() {
            private int tries;

            @Override
            public void run() {
                for (Shell dialog : openDialogs()) {
                    // Only the first dialog with a matching title is answered, and return stops
                    // any further polls.
                    if (title.equals(dialog.getText())) {
                        answered.add(title);
                        for (String button : buttons) {
                            press(dialog, button);
                        }
                        return;
                    }
                }
                // After 200 tries every open dialog is disposed, not only one with this title.
                if (++tries < DIALOG_WAIT_TRIES) {
                    current.timerExec(50, this);
                } else {
                    openDialogs().forEach(Shell::dispose);
                }
            }
        });
        return answered;
    }

    private static List<Shell> openDialogs() {
        List<Shell> dialogs = new ArrayList<>();
        for (Shell open : shell().getDisplay().getShells()) {
            // Any visible, undisposed shell other than the test's own counts as a dialog.
            if (open != shell && !open.isDisposed() && open.isVisible()) {
                dialogs.add(open);
            }
        }
        return dialogs;
    }

    private static void press(Composite parent, String text) {
        Button button = findButton(parent, text);
        assertNotNull(button, "button " + text);
        // Fires the selection listeners directly instead of a real click; assertNotNull fails the
        // test when the button is missing.
        button.notifyListeners(SWT.Selection, new Event());
    }

    private static Button findButton(Composite parent, String text) {
        // A dialog closed by an earlier button press is already disposed, so it is not searched.
        if (parent.isDisposed()) {
            return null;
        }
        for (Control child : parent.getChildren()) {
            // & marks a mnemonic in SWT labels, so a button labelled &OK is matched by OK.
            if (child instanceof Button && text.equals(((Button) child).getText().replace("&", ""))) {
                return (Button) child;
            }
            // Searches nested composites depth-first and returns the first match.
            if (child instanceof Composite) {
                Button found = findButton((Composite) child, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void runEventsUntil(java.util.function.BooleanSupplier condition) {
        // Gives up after ten seconds without failing; the assertion after the call reports the
        // timeout.
        long end = System.currentTimeMillis() + 10_000L;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            if (!display.readAndDispatch()) {
                // An empty timer wakes display.sleep within 20 ms, so the condition is checked
                // again even when no event arrives.
                display.timerExec(20, () -> { });
                display.sleep();
            }
        }
    }

    /**
     * A step that sends on the fields it receives plus the named string fields.
     */
    private static final class FieldsStepMeta extends BaseStepMeta {
        private final String[] names;

        FieldsStepMeta(String... names) {
            this.names = names;
        }

        /**
         * Appends the names as string fields after whatever the row already holds.
         */
        @Override
        public void getFields(RowMetaInterface row, String origin, RowMetaInterface[] info, StepMeta nextStep,
                VariableSpace space, Repository repository, IMetaStore metaStore) throws KettleStepException {
            for (String name : names) {
                row.addValueMeta(new ValueMetaBase(name, ValueMetaInterface.TYPE_STRING));
            }
        }

        @Override
        public String getXML() {
            // Nothing to store; the tests only call getFields.
            return "";
        }

        /**
         * The tests never load, save or run this step, so these methods only throw.
         */
        @Override
        public void loadXML(Node stepNode, List<DatabaseMeta> databases, IMetaStore metaStore)
                throws KettleXMLException {
            throw new KettleXMLException("not stored");
        }

        @Override
        public void readRep(Repository rep, IMetaStore metaStore, ObjectId stepId, List<DatabaseMeta> databases)
                throws KettleException {
            throw new KettleException("not stored");
        }

        @Override
        public void saveRep(Repository rep, IMetaStore metaStore, ObjectId transId, ObjectId stepId)
                throws KettleException {
            throw new KettleException("not stored");
        }

        @Override
        public StepInterface getStep(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr,
                TransMeta transMeta, Trans trans) {
            throw new UnsupportedOperationException("design time only");
        }

        @Override
        public StepDataInterface getStepData() {
            throw new UnsupportedOperationException("design time only");
        }
    }
}
