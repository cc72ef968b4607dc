/*
 * Static helpers for the step dialog. They list the incoming field names and the columns of a
 * target table, both sorted, and warn when the chosen connection is not PostgreSQL. The two
 * lookups return an empty Optional instead of throwing when input is missing or fails to resolve.
 * The connection check is queued on the SWT UI thread rather than run at once.
 */
package com.huawei.dws.kettle.plugins.tableoutput.util;

import com.huawei.dws.kettle.plugins.tableoutput.DwsTableOutputMeta;

import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.pentaho.di.core.Const;
import org.pentaho.di.core.database.Database;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.database.PostgreSQLDatabaseMeta;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.logging.LoggingObjectInterface;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.util.Utils;
import org.pentaho.di.i18n.BaseMessages;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.ui.core.gui.GUIResource;

/**
 * UI dialog utility class.
 */
public class DialogUtil {
	/**
	 * Class whose package locates the message bundle for the warning texts.
	 */
	private static final Class<?> PKG = DwsTableOutputMeta.class;

	/**
	 * Get the input fields of step meta.
	 */
	public static Optional<String[]> getInputFields(TransMeta transMeta, String stepName) {
		// With no transformation or step name there is nothing to look up, so the caller gets an
		// empty result.
		if (transMeta == null || StringUtils.isEmpty(stepName)) {
			return Optional.empty();
		}

		StepMeta stepMeta = transMeta.findStep(stepName);
		if (stepMeta == null) {
			return Optional.empty();
		}

		try {
			// Fields that arrive at this step from its previous steps, not the step's own output.
			RowMetaInterface row = transMeta.getPrevStepFields(stepMeta);
			// Remember these fields...
			String[] fieldNames = new String[row.size()];
			for (int i = 0; i < row.size(); i++) {
				fieldNames[i] = row.getValueMeta(i).getName();
			}
			// Names are returned sorted, e.g. {"qty", "id"} becomes {"id", "qty"}.
			return Optional.of(Const.sortStrings(fieldNames));
		} catch (KettleException e) {
			return Optional.empty();
		}
	}

	/**
	 * Get the table fields for the selected database table.
	 */
	public static Optional<String[]> getTableFields(
			TransMeta transMeta, String connectionName, String tableName,
			String schemaName, LoggingObjectInterface loggingObject) {
		// All three names are required; an empty schema name also yields an empty result.
		if (Utils.isEmpty(tableName) || Utils.isEmpty(connectionName) || Utils.isEmpty(schemaName)) {
			return Optional.empty();
		}
		DatabaseMeta databaseMeta = transMeta.findDatabase(connectionName);
		if (databaseMeta == null) {
			return Optional.empty();
		}

		// try-with-resources closes the database connection on every path, including a failed
		// connect.
		try (Database db = new Database(loggingObject, databaseMeta)) {
			db.connect();

			// Schema and table names go through variable substitution first, so names given as
			// variables resolve to their current values.
			RowMetaInterface tableFields = db.getTableFieldsMeta(
					transMeta.environmentSubstitute(schemaName),
					transMeta.environmentSubstitute(tableName));
			if (null != tableFields && tableFields.getFieldNames() != null) {
				return Optional.of(Const.sortStrings(tableFields.getFieldNames()));
			}
		} catch (Exception ignored) {
		}
		// Reached when the lookup threw or returned no field names.
		return Optional.empty();
	}

	/**
	 * Popup a dialog box if the selected database connection is not a PostgreSQL connection.
	 */
	public static void validateSelectedConnection(Shell shell, TransMeta transMeta, String connectionName) {
		// Missing shell, transformation or connection name skips the check with no dialog.
		if (shell == null || transMeta == null || StringUtils.isEmpty(connectionName)) {
			return;
		}

		Runnable connectionCheck = () -> {
			final DatabaseMeta databaseMeta = transMeta.findDatabase(connectionName);
			// An unknown connection name gets the same warning as a connection of a different
			// database type.
			if (databaseMeta == null || !(databaseMeta.getDatabaseInterface() instanceof PostgreSQLDatabaseMeta)) {
				final String title = BaseMessages.getString(PKG, "DwsTableOutput.UnsupportedConnection");
				final String message = BaseMessages.getString(PKG, "DwsTableOutput.OnlySupportPG");
				final String close = BaseMessages.getString(PKG, "System.Button.Close");

				// Warning dialog with a single Close button, which is also the default.
				MessageDialog md = new MessageDialog(shell, title,
						GUIResource.getInstance().getImageSpoon(),
						message,
						MessageDialog.WARNING,
						new String[] { close }, 0);
				md.open();
			}
		};
		// asyncExec queues the check on the UI thread, so this method returns before the lookup
		// runs and before any dialog appears.
		shell.getDisplay().asyncExec(connectionCheck);
	}
}
