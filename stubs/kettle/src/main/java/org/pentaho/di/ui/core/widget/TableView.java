/* Stand-in for the Kettle class org.pentaho.di.ui.core.widget.TableView: only the members this project calls, on a plain SWT table. */
package org.pentaho.di.ui.core.widget;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * An editable grid: column 0 holds the row number, columns 1.. the values. A row is empty when all
 * its value columns are.
 */
public class TableView extends Composite {
    /**
     * The grid itself.
     */
    public Table table;

    /**
     * @param columnNames headers of the value columns (1..)
     * @param rows        number of rows to start with
     */
    public TableView(Composite parent, int style, String[] columnNames, int rows) {
        super(parent, SWT.NONE);
        setLayout(new FillLayout());
        // A plain table with no cell editor, unlike Kettle's TableView, which edits cells in
        // place.
        table = new Table(this, style | SWT.FULL_SELECTION);
        table.setHeaderVisible(true);
        new TableColumn(table, SWT.RIGHT).setText("#");
        for (String columnName : columnNames) {
            new TableColumn(table, SWT.LEFT).setText(columnName);
        }
        table.setItemCount(rows);
        setRowNums();
        optWidth(true);
    }

    /**
     * Number of rows that are not empty.
     */
    public int nrNonEmpty() {
        int count = 0;
        for (TableItem item : table.getItems()) {
            if (!isEmpty(item)) {
                count++;
            }
        }
        return count;
    }

    /**
     * The nr-th (from 0) row that is not empty, or null.
     */
    public TableItem getNonEmpty(int nr) {
        int count = 0;
        for (TableItem item : table.getItems()) {
            if (!isEmpty(item)) {
                if (count == nr) {
                    return item;
                }
                count++;
            }
        }
        return null;
    }

    /**
     * Numbers the rows 1, 2, ... in column 0.
     */
    public void setRowNums() {
        for (int i = 0; i < table.getItemCount(); i++) {
            table.getItem(i).setText(0, String.valueOf(i + 1));
        }
    }

    /**
     * Sizes each column to its content, and to its header too when header is true.
     */
    public void optWidth(boolean header) {
        for (TableColumn column : table.getColumns()) {
            String text = column.getText();
            if (!header) {
                column.setText("");
            }
            column.pack();
            column.setText(text);
        }
    }

    private boolean isEmpty(TableItem item) {
        for (int i = 1; i < table.getColumnCount(); i++) {
            if (!item.getText(i).isEmpty()) {
                return false;
            }
        }
        return true;
    }
}
