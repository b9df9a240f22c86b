/*
 * Splits fixed-width payroll operation lines into their parts, using per-operation masks and field
 * lists read from an R/3 system through RFC calls. Definitions are kept in two Hashtables keyed by
 * operation name; getCache picks the first for an empty program class or one starting with 'C',
 * and the second for any other class. loadFromR3 refills both tables in one bulk call, while
 * getOperationStructure fetches a single operation on a cache miss and caches it. saveToFile and
 * loadFromFile persist both tables plus the language, so an instance can work from a file alone.
 * parse then walks an operation's mask column by column over the value.
 */
package com.sap.rnz.payroll.env.operation.r3;

import com.sap.mw.jco.JCO;
import com.sap.rnz.jco.JcoUtils;
import com.sap.rnz.payroll.access.R3Connection;
import com.sap.rnz.payroll.exception.PayrollToolsException;
import com.sap.rnz.util.ILogger;
import com.sap.rnz.util.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;

/**
 * This class is used to parse payroll operations in PY area 
 */
public final class OpParser {
	/**
	 * Maps operation name to MetaOperation for program classes that are empty or start with 'C';
	 * loadFromR3 and loadFromFile replace the whole table.
	 */
	private Hashtable m_opdefs_payroll;
	/**
	 * Same mapping for every other program class.
	 */
	private Hashtable m_opdefs_time;
	/**
	 * Stays null with the no-argument constructor; a cache miss in getOperationStructure then
	 * throws IllegalArgumentException.
	 */
	private R3Connection m_r3conn=null;
	
	/**
	 * Sent as IV_LANGUAGE on single-operation lookups and saved with the caches; in this class
	 * only loadFromFile assigns it.
	 */
	private String m_language=null;
	
	public OpParser(R3Connection newConn) {
		super();
		m_opdefs_payroll=new Hashtable();
		m_opdefs_time=new Hashtable();
		
		m_r3conn=newConn;
	}

	public OpParser() {
		super();
		m_opdefs_payroll=new Hashtable();
		m_opdefs_time=new Hashtable();
	}
	
	/** 
	 * must connect to R/3 and read operation record information there
	 * @throws OperationParseException, PayrollToolsException 
	 */
	public void loadFromR3(String language) throws OperationParseException, PayrollToolsException {
		JCO.Function func=null;
		JCO.Client client = null;
		try {
			// The bulk call returns three tables, read in this order: texts and parameters attach
			// to MetaOperations created from ET_OPMODELS.
			func=m_r3conn.createFunction("ZRVC_GET_HR_OPERATION_STRUCS");
			
			client = m_r3conn.getClient();
			client.execute(func);
			
			// A bad return code aborts with EV_RC in the message, before either cache is replaced.
			if (!JcoUtils.isRfcReturnCodeOkay(func))
				throw new RuntimeException("Failed to load operation parameters, "+func.getExportParameterList().getString("EV_RC"));
				
			JCO.Table tbl=func.getExportParameterList().getTable("ET_OPMODELS");
			// Both caches become fresh tables, so entries from earlier loads or from loadFromFile
			// are dropped.
			m_opdefs_payroll=new Hashtable(tbl.getNumRows());
			m_opdefs_time=new Hashtable(tbl.getNumRows());
			for (int i=0; i<tbl.getNumRows(); i++) {
				tbl.setRow(i);
				MetaOperation op = new MetaOperation();
				op.setName((String)tbl.getValue("OPERATION_NAME"));
				op.setMask((String)tbl.getValue("OPERATION_MODEL"));
				// A repeated name under the same cache overwrites the earlier row.
				getCache((String)tbl.getValue("PROGRAM_CLASS")).put(op.getName(), op);
			}
			// load op texts
			tbl = func.getExportParameterList().getTable("ET_OPTEXTS");
			for (int i=0; i<tbl.getNumRows(); i++) {
				tbl.setRow(i);
				MetaOperation op = (MetaOperation) getCache((String)tbl.getValue("PROGRAM_CLASS")).get((String)tbl.getValue("OPERATION_NAME"));
				// Text rows for operations not listed in ET_OPMODELS are skipped silently;
				// parameter rows below are handled the same way.
				if (op!=null) { 
					op.setDescription((String)tbl.getValue("OPERATION_LTEXT"));
				}
			}			
			
			tbl = func.getExportParameterList().getTable("ET_PARAMETERS");
			for (int i=0; i<tbl.getNumRows(); i++) {
				tbl.setRow(i);
				MetaOperation op=(MetaOperation)getCache((String)tbl.getValue("PROCL")).get((String)tbl.getValue("OPNAM"));
				if (op!=null) {
					MetaSignedField sf=new MetaSignedField();					
					sf.setName((String)tbl.getValue("OPFLD"));
					sf.setDescription((String)tbl.getValue("OPTXT"));
					sf.setSign((String)tbl.getValue("OSIGN"));
					sf.setType((String)tbl.getValue("TYPEV"));
					sf.setReact((String)tbl.getValue("REACT"));
					// Each field carries its COUNTRY; how fields are grouped by country is left to
					// MetaOperation.
					op.addSignedField(sf, (String)tbl.getValue("COUNTRY"));
				}				
			}			
			
		} finally {
			// The client is released even when execute or row reading throws.
			if (client!=null) JCO.releaseClient(client);
		}
	}
	
	/**
	 * Builds one MetaOperation from a single-operation lookup, adding one signed field per table
	 * row; this moves the table's row cursor.
	 */
	private static MetaOperation getMetaOperation(String name, String mask, String description,JCO.Table tbl) {
		MetaOperation retop=new MetaOperation();
		retop.setName(name);
		retop.setDescription(description);
		retop.setMask(mask);
		for (int i=0; i<tbl.getNumRows(); i++) {
			tbl.setRow(i);
			MetaSignedField sf=new MetaSignedField();
			sf.setName((String)tbl.getValue("OPFLD"));
			sf.setDescription((String)tbl.getValue("OPTXT"));
			sf.setSign((String)tbl.getValue("OSIGN"));
			sf.setType((String)tbl.getValue("TYPEV"));
			sf.setReact((String)tbl.getValue("REACT"));
			retop.addSignedField(sf, (String)tbl.getValue("COUNTRY"));
		}	
		return retop;
	}
	
	/** 
	 * Connect to R/3, query for RFC: ZRVC_GET_HR_OPERATION_STRUC, and return the information in the class format
	 */
	private MetaOperation loadOperationStructure(String name,String pclass) throws OperationParseException, PayrollToolsException {
		JCO.Function func=null;
		JCO.Table tbl=null;
		MetaOperation op=null;
		
		if (m_r3conn==null) throw new IllegalArgumentException("Loading \""+name+"\". No R3 connection");
		
		JCO.Client client = null;
		try {
			func=m_r3conn.createFunction("ZRVC_GET_HR_OPERATION_STRUC");			
			client = m_r3conn.getClient();
			
			// JCo's setValue takes the value first and the parameter name second.
			func.getImportParameterList().setValue(name, "IV_OPERATION_NAME");
			func.getImportParameterList().setValue(pclass,"IV_PROGRAM_CLASS");
			func.getImportParameterList().setValue(m_language,"IV_LANGUAGE");
			
			client.execute(func);
			
			// A failed lookup is logged at DEBUG and answered with null rather than an exception;
			// parse turns that null into OperationParseException.
			if (!JcoUtils.isRfcReturnCodeOkay(func)) {
				Logger.getDefault().log(ILogger.Severity.DEBUG, name+", "+pclass+", "+func.getExportParameterList().getString("EV_MSG"));
				return null;
			}
			tbl=func.getExportParameterList().getTable("ET_PARAMETERS");
			String longtext=func.getExportParameterList().getString("EV_LONGTEXT");
			String model=func.getExportParameterList().getString("EV_MODEL");
			op=getMetaOperation(name, model, longtext, tbl);
		} finally {
			if (client!=null) JCO.releaseClient(client);
		}
		// Only successful lookups are cached, so a failing name goes back to R/3 on every call.
		if (op!=null)
			// cache operation
			getCache(pclass).put(name, op);
		
		return op;
	}
	
	/**  
	* This function does the parsing basically.
	* It gets a string by parameter and returns parsed structure for operation.
	* If parsing fails throws exception (parsed structure wasn't created)
	*/
	public OperationStructure parse(String name, String pclass, String value) throws OperationParseException, Throwable {
		int i = 0;
		MetaOperation op=getOperationStructure(name, pclass);
		
		boolean stop = false;
		
		if (op==null)
			throw new OperationParseException("Unable to find operation \""+name+"\" information.");
			
		// Upper-casing lets lowercase mask letters match the MetaOperation mask constants.
		String mask=op.getMask().toUpperCase();
		StringBuffer opname=new StringBuffer();
		StringBuffer opsign=new StringBuffer();
		StringBuffer opfld=new StringBuffer();
		StringBuffer opvar=new StringBuffer();
		StringBuffer opadd=new StringBuffer();
		StringBuffer opreact = new StringBuffer();
		char cm;
		
		// Mask column i reads value column i. For a 10-column mask and a 6-character value, lv is
		// 5, so columns 6 to 9 fall past the end.
		int lv=value.length()-1;
		for (i = 0; i < mask.length(); i++) {

			// decide for each character in the mask what to do
			cm = mask.charAt(i);
			switch (cm) {
			case MetaOperation.MASK_OP_ADD:
				// A short value ends the whole scan here, so any later parts stay empty.
				if (i <= lv)
					opadd.append(value.charAt(i));
				else
					stop = true;
				break;

			case MetaOperation.MASK_OP_FIELD:
				if (i > lv) { // end of operation line - break cycle
					stop = true;
				} else // append field in op buff
					opfld.append(value.charAt(i));
				break;
			case MetaOperation.MASK_OP_NAME:
				// Name columns are mandatory; a value that ends inside the name cannot be parsed.
				if (i > lv) { // operation name must be complete
					throw new OperationParseException("Unable to parse operation\""+name+"\" at postion "+i);
				} else
					opname.append(value.charAt(i));
				break;
			case MetaOperation.MASK_OP_REACT:
				if (i <= lv)
					opreact.append(value.charAt(i));
				else
					stop = true;
				break;
			case MetaOperation.MASK_OP_SIGN:
				if (i > lv) { // end of operation line - break cycle
					stop = true;
				} else
					opsign.append(value.charAt(i));
				break;
			case MetaOperation.MASK_OP_VAR:
				// Past the end, variable columns are padded with spaces and the scan goes on, so
				// the parameter keeps the mask's full width.
				if (i <= lv)
					opvar.append(value.charAt(i));
				else
					opvar.append(' ');
				break;
			// Other mask characters consume their value column without storing it.
			default: // do nothing
				break;
			}
			if (stop)
				break;
		}

		OperationStructure retos=new OperationStructure(op);
		// Only the sign is trimmed; the other parts keep their padding.
		String opsignS=opsign.toString().trim();
		String opfldS=opfld.toString();
		String opvarS=opvar.toString();
		retos.setOperation(opname.toString());
		retos.setParamDescription(op.getDescription());
		retos.setSign(opsignS);
		retos.setField(opfld.toString());
		retos.setAdditional(opadd.toString());
		retos.setReact(opreact.toString());
		retos.setParam(opvarS);
		return retos;
	}
	
	private Hashtable getCache(String type) {
		// Example: class "CA" selects the payroll table, and class "T" selects the time table.
		return type.length()==0||type.charAt(0)=='C'?m_opdefs_payroll:m_opdefs_time;
	}
	 
	public MetaOperation getOperationStructure(String name, String pclass) 
		throws OperationParseException, PayrollToolsException {
		MetaOperation mo=null;		
		// look in cache
		mo=(MetaOperation)getCache(pclass).get(name);
		if (mo!=null)
			return mo;
		else {
			return loadOperationStructure(name,pclass);
		}			
	}
	
	/**
	 * Save information into the file with the passed name 
	 * @param fileName	
	 */
	public void saveToFile(String fileName) throws IOException {
		// The write order (payroll, time, language) must match the read order in loadFromFile, and
		// all cached objects must be Serializable.
		ObjectOutputStream os=new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(fileName)));
		os.writeObject(m_opdefs_payroll);
		os.writeObject(m_opdefs_time);
		os.writeObject(m_language);
		os.close();
	}
	
	/**
	 * Read model definition from file
	 */
	public void loadFromFile(String fileName) {
		File file=new File(fileName);		
		// A missing file leaves the current state unchanged.
		if (file.exists()) {
			try {
				ObjectInputStream is=new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)));
				m_opdefs_payroll=(Hashtable)is.readObject();
				m_opdefs_time=(Hashtable)is.readObject();
				m_language=(String)is.readObject();
				is.close();
			} catch (Exception e) { 
				Logger.getDefault().error(null, e);
			}
		} 
	}
}
