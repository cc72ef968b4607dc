/*
 * Extends the standard table output step's settings with one extra string, the write mode, and
 * supplies the step and step-data classes that run it. The write mode is saved and loaded next to
 * the inherited settings both as step XML and as repository attributes, under one shared key.
 * Lombok generates the accessors and an equality check that also compares the superclass state.
 */
package com.huawei.dws.kettle.plugins.tableoutput;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

import org.pentaho.di.core.annotations.Step;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.exception.KettleXMLException;
import org.pentaho.di.core.xml.XMLHandler;
import org.pentaho.di.repository.ObjectId;
import org.pentaho.di.repository.Repository;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepDataInterface;
import org.pentaho.di.trans.step.StepInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.steps.tableoutput.TableOutputMeta;
import org.pentaho.metastore.api.IMetaStore;
import org.w3c.dom.Node;

/**
 * Registers the class as a step plugin; name and description are message keys resolved in the
 * given i18n package, and the step is listed under the standard output category.
 */
@Step(
        id = "DwsTableOutputDemo",
        name = "DwsTableOutput.Title",
        description = "DwsTableOutput.Desc",
        image = "com/huawei/dws/kettle/plugins/tableoutput/resources/dws.svg",
    	categoryDescription = "i18n:org.pentaho.di.trans.step:BaseStep.Category.Output",
        i18nPackageName = "com.huawei.dws.kettle.plugins.tableoutput"
)
@Getter
@Setter
@EqualsAndHashCode(callSuper=true)
public class DwsTableOutputMeta extends TableOutputMeta {
	/**
	 * One key serves as both the XML tag and the repository attribute name, so both stores stay in
	 * step.
	 */
	private static final String KEY_WRITE_MODE = "write_mode";

	/**
	 * Stored exactly as read or set; nothing in this class checks its value.
	 */
	private String writeMode;

	@Override
	public StepInterface getStep(
			StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr, TransMeta transMeta, Trans trans) {
		// Each step copy in a running transformation gets its own DwsTableOutput instance.
		return new DwsTableOutput( stepMeta, stepDataInterface, copyNr, transMeta, trans );
	}

	@Override
	public StepDataInterface getStepData() {
		return new DwsTableOutputData();
	}

	@Override
	public String getXML() {
		StringBuilder retval = new StringBuilder();
		// The write mode tag comes before the inherited XML; loadXML finds it by tag name, so the
		// order does not matter when reading.
		retval.append("    ").append(XMLHandler.addTagValue(KEY_WRITE_MODE, writeMode));
		retval.append( super.getXML() );
		return retval.toString();
	}

	@Override
	public void loadXML( Node stepNode, List<DatabaseMeta> databases, IMetaStore metaStore )
			throws KettleXMLException {
		try {
			// Inherited settings load first; any failure from either read, including runtime
			// exceptions, is wrapped in a KettleXMLException.
			super.loadXML( stepNode, databases, metaStore );
			writeMode = XMLHandler.getTagValue( stepNode, KEY_WRITE_MODE );
		} catch ( Exception e ) {
			throw new KettleXMLException( "Unable to load step info from XML", e );
		}
	}

	@Override
	public void readRep( Repository rep, IMetaStore metaStore, ObjectId stepId, List<DatabaseMeta> databases )
			throws KettleException {
		try {
			// Any repository error, from this attribute or from the superclass, is rethrown with
			// the step id in the message.
			writeMode = rep.getStepAttributeString( stepId, KEY_WRITE_MODE );
			super.readRep( rep, metaStore, stepId, databases );
		} catch ( Exception e ) {
			throw new KettleException( "Unexpected error reading step info from the repository for step=" + stepId, e );
		}
	}

	@Override
	public void saveRep( Repository rep, IMetaStore metaStore, ObjectId transId, ObjectId stepId )
			throws KettleException {
		try {
			// Saved under the same key that readRep reads back.
			rep.saveStepAttribute( transId, stepId, KEY_WRITE_MODE, writeMode );
			super.saveRep( rep, metaStore, transId, stepId );
		} catch ( Exception e ) {
			throw new KettleException( "Unexpected error saving step info to the repository for step=" + stepId, e );
		}
	}
}
