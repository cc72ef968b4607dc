/*
 * Builds the source-to-target field mapping for the dialog's field table. Each non-empty row's
 * names are resolved to positions in the source and target row metadata. Rows that fail to resolve
 * are listed in a confirmation prompt. The mapping editor then opens seeded with the resolved
 * pairs. Its result replaces the table contents, and the caller is told whether the pairs differ
 * from the seed.
 */
package com.huawei.dws.kettle.plugins.tableoutput.util;

import com.huawei.dws.kettle.plugins.Constants;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;
import org.pentaho.di.core.Const;
import org.pentaho.di.core.SourceToTargetMapping;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.i18n.BaseMessages;
import org.pentaho.di.ui.core.dialog.EnterMappingDialog;
import org.pentaho.di.ui.core.gui.GUIResource;
import org.pentaho.di.ui.core.widget.TableView;

/**
 * Mapping tool utility class.
 */
public class TableFieldMappingUtil {
	/**
	 * Generates field mappings based on names, asks user about missing fields.
	 * @param shell             UI
	 * @param tableFields       table view to populate
	 * @param sourceFields      source fields
	 * @param targetFields      target fields
	 * @return true if the mapping was changed.
	 **/
	public static boolean generateMappings(
			Shell shell, TableView tableFields, RowMetaInterface sourceFields, RowMetaInterface targetFields) {
		// Any missing argument returns false before any UI is shown.
		if (shell == null || tableFields == null || sourceFields == null || targetFields == null) {
			return false;
		}

		List<SourceToTargetMapping> mappings = new ArrayList<>();
		// Fills mappings as a side effect and returns the text describing unresolved rows, empty
		// when every row resolved.
		String message = matchSourceTargetFields(tableFields, sourceFields, targetFields, mappings);

		// If the user declines the prompt, the table is left untouched and the method reports no
		// change.
		if (StringUtils.isNotEmpty(message)) {
			MessageDialog.setDefaultImage(GUIResource.getInstance().getImageSpoon());
			boolean goOn = MessageDialog.openConfirm(shell,
					BaseMessages.getString(
							Constants.PKG, "TableOutputDialog.DoMapping.SomeFieldsNotFoundTitle"), message);
			if (!goOn) {
				return false;
			}
		}
		return repopulateMapping(shell, tableFields, sourceFields, targetFields, mappings);
	}

	/**
	 * Re-populate the mapping between the source and target field.
	 * @param mappings     previous mappings
	 * @return true if the mappings are modified
	 */
	private static boolean repopulateMapping(
			Shell shell, TableView tableFields, RowMetaInterface sourceFields,
			RowMetaInterface targetFields, List<SourceToTargetMapping> mappings) {
		// Snapshot of the seeded pairs, used after the editor closes to tell whether anything
		// changed.
		List<SourceToTargetMapping> preMappings = new ArrayList<>(mappings);
		// Now create a pop-up with the mapping options...
		EnterMappingDialog dialog = new EnterMappingDialog(
				shell, sourceFields.getFieldNames(), targetFields.getFieldNames(), mappings);
		// A null result, when the editor returns none, keeps the table as it was and reports no
		// change.
		mappings = dialog.open();
		if (mappings != null) {
			// The table is cleared and resized to exactly one row per mapping before the rows are
			// refilled.
			tableFields.table.removeAll();
			tableFields.table.setItemCount(mappings.size());

			// Display the results.
			for (int i = 0; i < mappings.size(); i++) {
				SourceToTargetMapping mapping = mappings.get(i);
				TableItem item = tableFields.table.getItem(i);
				// Column 2 holds the source name and column 1 the target name, the same columns
				// matchSourceTargetFields reads.
				item.setText(2, sourceFields.getValueMeta(mapping.getSourcePosition()).getName());
				item.setText(1, targetFields.getValueMeta(mapping.getTargetPosition()).getName());
			}
			tableFields.setRowNums();
			tableFields.optWidth(true);

			return isMappingModified(preMappings, mappings);
		}
		return false;
	}

	/**
	 * Compares pairs position by position, so the same pairs in a different order count as
	 * modified; e.g. seeded [(0,1)] against edited [(0,2)] returns true.
	 */
	private static boolean isMappingModified(
			List<SourceToTargetMapping> preMappings, List<SourceToTargetMapping> postMappings) {
		// Treats a missing list as a change.
		if (preMappings == null || postMappings == null) {
			return true;
		}
		if (preMappings.size() != postMappings.size()) {
			return true;
		}
		for (int i = 0; i < preMappings.size(); i++) {
			if (preMappings.get(i).getSourcePosition() != postMappings.get(i).getSourcePosition() ||
					preMappings.get(i).getTargetPosition() != postMappings.get(i).getTargetPosition()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Match the source field to target field, return all un-matched fields.
	 */
	private static String matchSourceTargetFields(TableView tableFields, RowMetaInterface sourceFields,
			RowMetaInterface targetFields, List<SourceToTargetMapping> mappings) {
		StringBuilder missingSrcFields = new StringBuilder();
		StringBuilder missingTgtFields = new StringBuilder();

		// Only non-empty rows are considered; blank rows in the table are skipped.
		int nrFields = tableFields.nrNonEmpty();

		for (int i = 0; i < nrFields; i++) {
			TableItem item = tableFields.getNonEmpty(i);
			String tgt = item.getText(1);
			String src = item.getText(2);

			// A negative index means the name is not in the row metadata.
			int tgtIndex = targetFields.indexOfValue(tgt);
			if (tgtIndex < 0) {
				// Each unresolved row adds a new line, three spaces and "source --> target", e.g.
				// "   id --> cust_id".
				missingTgtFields.append(Const.CR).append("   ").append(src).append(" --> ").append(tgt);
			}
			int srcIndex = sourceFields.indexOfValue(src);
			if (srcIndex < 0) {
				missingSrcFields.append(Const.CR).append("   ").append(src).append(" --> ").append(tgt);
			}
			// Only rows whose names both resolve become mappings; a row missing on both sides
			// appears in both lists.
			if (tgtIndex >= 0 && srcIndex >= 0) {
				SourceToTargetMapping mapping = new SourceToTargetMapping(srcIndex, tgtIndex);
				mappings.add(mapping);
			}
		}

		// Unresolved source rows are reported before unresolved target rows, each block ending
		// with a line break.
		String message = "";
		if (missingSrcFields.length() > 0) {
			message += BaseMessages.getString(
					Constants.PKG, "TableOutputDialog.DoMapping.SomeSourceFieldsNotFound",
					missingSrcFields.toString()) + Const.CR;
		}
		if (missingTgtFields.length() > 0) {
			message += BaseMessages.getString(
					Constants.PKG, "TableOutputDialog.DoMapping.SomeTargetFieldsNotFound",
					missingTgtFields.toString()) + Const.CR;
		}
		return message;
	}
}
