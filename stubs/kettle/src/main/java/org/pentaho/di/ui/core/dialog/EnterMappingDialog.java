/* Stand-in for the Kettle class org.pentaho.di.ui.core.dialog.EnterMappingDialog: only the members this project calls, as a plain SWT dialog. */
package org.pentaho.di.ui.core.dialog;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.pentaho.di.core.SourceToTargetMapping;
import org.pentaho.di.ui.core.gui.GUIResource;

/**
 * Lets the user pair source fields with target fields. "Add" pairs the selected source and target,
 * "Delete" drops the selected pair, "Guess" pairs the unpaired fields whose names are equal
 * ignoring case. open() returns the pairs on OK and null on Cancel.
 */
public class EnterMappingDialog {
    /**
     * Title of the dialog's window.
     */
    public static final String TITLE = "Enter Mapping";

    private final Shell parent;
    private final String[] sourceFields;
    private final String[] targetFields;
    private final List<SourceToTargetMapping> mappings;
    private List<SourceToTargetMapping> result;

    public EnterMappingDialog(Shell parent, String[] sourceFields, String[] targetFields,
            List<SourceToTargetMapping> mappings) {
        this.parent = parent;
        this.sourceFields = sourceFields;
        this.targetFields = targetFields;
        this.mappings = new ArrayList<>(mappings);
    }

    /**
     * Shows the dialog and waits until it is closed.
     */
    public List<SourceToTargetMapping> open() {
        Display display = parent.getDisplay();
        Shell shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);
        shell.setText(TITLE);
        shell.setImage(GUIResource.getInstance().getImageSpoon());
        shell.setLayout(new GridLayout(3, true));

        // Kettle's own dialog also has options to hide fields that are already paired and to
        // select a matching target automatically, while this stub always lists every source and
        // target field.
        new Label(shell, SWT.NONE).setText("Source fields");
        new Label(shell, SWT.NONE).setText("Target fields");
        new Label(shell, SWT.NONE).setText("Mappings");
        org.eclipse.swt.widgets.List sourceList = list(shell, sourceFields);
        org.eclipse.swt.widgets.List targetList = list(shell, targetFields);
        org.eclipse.swt.widgets.List mappingList = list(shell, new String[0]);
        showMappings(mappingList);

        Button add = button(shell, "Add");
        add.addListener(SWT.Selection, event -> {
            if (sourceList.getSelectionIndex() >= 0 && targetList.getSelectionIndex() >= 0) {
                mappings.add(new SourceToTargetMapping(sourceList.getSelectionIndex(), targetList.getSelectionIndex()));
                showMappings(mappingList);
            }
        });
        Button delete = button(shell, "Delete");
        delete.addListener(SWT.Selection, event -> {
            if (mappingList.getSelectionIndex() >= 0) {
                mappings.remove(mappingList.getSelectionIndex());
                showMappings(mappingList);
            }
        });
        Button guess = button(shell, "Guess");
        guess.addListener(SWT.Selection, event -> {
            guess();
            showMappings(mappingList);
        });
        Button ok = button(shell, "OK");
        ok.addListener(SWT.Selection, event -> {
            result = new ArrayList<>(mappings);
            shell.dispose();
        });
        Button cancel = button(shell, "Cancel");
        cancel.addListener(SWT.Selection, event -> shell.dispose());
        shell.setDefaultButton(ok);

        shell.pack();
        shell.open();
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        return result;
    }

    private void guess() {
        for (int source = 0; source < sourceFields.length; source++) {
            if (isMapped(source, true)) {
                continue;
            }
            for (int target = 0; target < targetFields.length; target++) {
                if (!isMapped(target, false) && sourceFields[source].equalsIgnoreCase(targetFields[target])) {
                    mappings.add(new SourceToTargetMapping(source, target));
                    break;
                }
            }
        }
    }

    private boolean isMapped(int position, boolean source) {
        for (SourceToTargetMapping mapping : mappings) {
            if ((source ? mapping.getSourcePosition() : mapping.getTargetPosition()) == position) {
                return true;
            }
        }
        return false;
    }

    private void showMappings(org.eclipse.swt.widgets.List mappingList) {
        mappingList.removeAll();
        for (SourceToTargetMapping mapping : mappings) {
            mappingList.add(sourceFields[mapping.getSourcePosition()] + " --> "
                    + targetFields[mapping.getTargetPosition()]);
        }
    }

    private static org.eclipse.swt.widgets.List list(Shell shell, String[] items) {
        org.eclipse.swt.widgets.List list = new org.eclipse.swt.widgets.List(shell,
                SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL);
        list.setItems(items);
        GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
        layoutData.heightHint = 200;
        list.setLayoutData(layoutData);
        return list;
    }

    private static Button button(Shell shell, String text) {
        Button button = new Button(shell, SWT.PUSH);
        button.setText(text);
        button.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        return button;
    }
}
