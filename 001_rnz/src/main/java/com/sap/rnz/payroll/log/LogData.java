package com.sap.rnz.payroll.log;

import com.sap.rnz.util.Utilities;
import com.sap.rnz.util.XmlUtilities;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Log data container.
 */
public class LogData
{
	/**
	 * Joins a parent's id to a child's part; an id without this separator has no parent.
	 */
	protected static final String PATH_SEPARATOR = "@";
	/**
	 * Splits the last path segment into name and type at its last occurrence, so a name may
	 * contain dots but a type may not.
	 */
	protected static final String NAME_SEPARATOR = ".";
	
    protected String 				filename;
    /**
     * Entries keyed by id in archive order; null until getEntries() first reads the archive.
     */
    protected Map<String,Entry>	    entries;
    
    /**
     * Shared by every entry; the stream getters throw if one is requested while the other is open,
     * so at most one is in use.
     */
    protected ZipInputStream 	    zistream;
    protected ZipOutputStream	    zostream;
    
	/**
	 * Base view of one archive entry; its id is either taken from the archive or built on demand
	 * from parent, name and type.
	 */
	public class Entry
	{
        String id;
        String name;
        String type;
        String description;
        String[] segments;
        Entry parent;
        
        protected Entry()
        {
        }
        protected Entry(Entry parent, String name, String type, String description)
        {
            this.parent = parent;
            this.name = name;
            this.type = type;
            this.description = description;
        }
        
        /**
         * Name and type come from the id, e.g. 0042.employee yields name 0042 and type employee;
         * the given id is kept so getId never rebuilds it.
         */
        protected Entry(String id, String description)
        {
            this(null,getEntryName(id),getEntryType(id),description);
            this.id = id;
        }
        
        public String  getId()
        {
            // Built once from parent, name and type and then cached, so a later setName does not
            // change the id.
            if ( id == null ) {
                id = LogData.getEntryId(parent,name,type);
            }
            return id;
        }
        public String  getType()
        {
            return type;
        }
        public String getName()
        {
            return name;
        }
        public void setName(String name) {
            this.name = name;
        }
        public void setDescription(String description) {
            this.description = description;
        }
        public String getDescription()
        {
            return description;
        }
        public Entry getParent()
        {
            // Without an explicit parent, the parent id is rebuilt from every segment but the
            // last, joined by PATH_SEPARATOR, and looked up in the container; e.g. segments
            // [0042.employee, 2020.period] give 0042.employee. An id with a single segment yields
            // null.
            if ( parent == null ) {
                if ( getSegments() != null && segments.length > 1 ) {
                    StringBuffer parentId = new StringBuffer();
                    for ( int i = 0; i < segments.length-2; i++ ) {
                        parentId.append(segments[i]).append(PATH_SEPARATOR);
                    }
                    parentId.append(segments[segments.length-2]);
                    parent = getEntryById(parentId.toString());
                }
            }
            return parent;
        }
        /**
         * Returns the container's shared input stream positioned at this entry's data; it stays
         * usable only until the container is closed or another entry is read.
         */
        public InputStream getInputStream()
        {
            return LogData.this.getInputStreamForEntry(this);
        }
        public OutputStream getOutputStream()
        {
            return  LogData.this.getOutputStreamForEntry(this);
        }
		public void flush()
		{
		}
        /**
         * Closes the container's streams, not just this entry's, which ends any other entry's
         * reading or writing as well.
         */
        public void close()
        {
            LogData.this.close();
        }
        
        /**
         * Cached split of the id at PATH_SEPARATOR, used by getParent.
         */
        protected String[] getSegments() {
            if ( segments == null && getId() != null ) {
                segments = Utilities.getSegments(id,PATH_SEPARATOR);
            }
            return segments;
        }
    }
    
	/**
	 * Entry whose content is an XML document held as its root element; name and description fall
	 * back to the root's id and description attributes.
	 */
	public class DocumentEntry extends Entry
	{
		Element		root;
		
		protected DocumentEntry(String id, String description)
		{			
			super(id,description);
		}
		
		public DocumentEntry(Entry parent,String name,String type,String description,Element root)
		{
			super(parent,name,type,description);
			this.root = root;
		}
		public String getName()
		{
			if ( name == null && getRoot() != null ) {
				name = root.getAttribute("id");
			}
			return name;
		}        
        public String getDescription()
        {
			if ( description == null && getRoot() != null ) {
				description = root.getAttribute("description");
			}
			return description;
        }
		public Element getRoot()
		{
            // Parsed lazily: the entry's stream is read into a DOM, its first child becomes the
            // root, and the shared stream is closed again. Any failure is caught and leaves root
            // null, so getters return null and the next call tries again.
            if ( root == null  ) {
    			try {
    	            InputStream istream = getInputStream();
                    Document document =
                        XmlUtilities.getDocumentFromStream(istream);
    				root = (Element)document.getFirstChild();
    				LogData.this.close();
                }
                catch(Exception ex) {                  
                }
            }
            return root;
		}
		public void flush()
		{
			// Nothing to write until a root exists, either from getRoot or from the constructor
			// that takes one.
			if ( root == null ) return;
			
			try
			{
				// The first flush after a close creates the archive file anew, so every entry to
				// keep must be flushed before the container is closed; each flush adds a new zip
				// entry. An open input stream makes this throw, which is wrapped below.
				OutputStream ostream = getOutputStream();
				
				XmlUtilities.writeNodeToStream(root,ostream);
	            
	            ostream.flush();
			}
			catch(Exception ex) {
				throw new RuntimeException("Cannot write entry: id="+getId(), ex);
			}
		}
        /**
         * Drops the parsed root so a later getRoot reparses, then resets XmlUtilities and closes
         * the shared streams.
         */
        public void close()
        {
	        root = null;
    	    XmlUtilities.reset();
        	
            super.close();
        }
	}
    
	/**
	 * Metadata entry whose getters read attributes of the root once and cache them; a missing
	 * attribute gives the empty string from DOM getAttribute, which is cached like any other
	 * value.
	 */
	public class Metainfo extends DocumentEntry
	{
		/* Type definition */
		public static final String Type = "metainfo";
		
		Element		node;
		String 		dataVersion;
		String 		dataId;
		String 		dataTime;
		String 		dataCountry;
		String 		dataProgram;
		String 		dataVariant;
		
		protected Metainfo(String id, String description)
		{
			super(id,description);
		}
		
		public Metainfo(String name,String description,Element root)
		{
			super(null,name,Type,description,root);
		}
		public Element getNode()
		{
			if ( node == null && getRoot() != null ) {
				// Period.getRoot attaches this node to each period's document as user data.
				node = (Element)Utilities.getNode(root,"metainfo","name",null);
			}
			return node;
		}
		public String getDataVersion()
		{
			if ( dataVersion == null && getRoot() != null ) {
				dataVersion = getRoot().getAttribute("version");
			}
			return dataVersion;
		}
		public String getDataId()
		{
			if ( dataId == null && getRoot() != null ) {
				dataId = getRoot().getAttribute("id");
			}
			return dataId;
		}
		public String getDataTime()
		{
			if ( dataTime == null && getRoot() != null ) {
				dataTime = getRoot().getAttribute("time");
			}
			return dataTime;
		}
		public String getDataCountry()
		{
			if ( dataCountry == null && getRoot() != null ) {
				dataCountry = getRoot().getAttribute("country");
			}
			return dataCountry;
		}
		public String getDataProgram()
		{
			if ( dataProgram == null && getRoot() != null ) {
				dataProgram = getRoot().getAttribute("program");
			}
			return dataProgram;
		}
		
		public String getDataVariant()
		{
			if ( dataVariant == null && getRoot() != null ) {
				dataVariant = getRoot().getAttribute("variant");
			}
			return dataVariant;
		}
        public void close()
        {
	        // Only the node cache is cleared; the attribute caches stay set.
	        node = null;
    	        
        	super.close();
        }
	}
    
    public class Period extends DocumentEntry
    {
		/* Type definition */
		public static final String Type = "period";
		
        Metainfo		metainfo;
        
        protected Period(String id,String description)
        {
            super(id,description);
        }
        
        public Period(Employee parent,String name,String description,Element root)
        {
            super(parent,name,Type,description,root);
        }
        public Element getRoot()
        {
            // After parsing, the default metainfo node is attached to the period's document as
            // user data metainfo, where LogTable.MetaInfo.getInstance reads column definitions.
            // Reading the metainfo parses another entry, which works because super.getRoot has
            // already closed the shared stream.
            if ( root == null ) {
                super.getRoot();
                if ( root != null && getMetainfo().getNode() != null ) {
                	root.getOwnerDocument().setUserData("metainfo",metainfo.getNode(),null);
                }
            }
            return root;
        }
        
        public Metainfo getMetainfo()
        {
            // Always the container's default metainfo with id 1.metainfo, not one tied to this
            // period.
            if ( metainfo == null ) {
                metainfo = getDefaultMetaInfo();
            }
            return metainfo;
        }
        public void close()
        {
	        metainfo = null;
    	        
        	super.close();
        }
    }
    
    public class Employee extends DocumentEntry
    {
		/* Type definition */
		public static final String Type = "employee";
		
        String successful;
        Entry[] periods;
        protected Employee(String id, String description)
        {
            super(id,description);
        }
                
        public Employee(String number,String fullname,Element root)
        {
            super(null,number,Type,fullname,root);
        }
        public boolean isSuccessful()
        {
        	if ( successful == null && getRoot() != null ) {
	        	successful = root.getAttribute("valid");
        	}
        	// Only a valid attribute equal to true counts; a missing attribute gives the empty
        	// string and so false.
        	return (successful == null)?false:successful.equals("true");
        }
        
        public Entry[] getPeriods()
        {
            // Cached on first call: collects entries of type period whose getParent() is this very
            // object, since Entry keeps Object identity equality, so a match relies on the
            // container holding one Entry object per id.
            if ( periods == null ) {
                periods = getEntries(new Object(){
                    public boolean equals(Object obj) {
                        Entry entry = (Entry)obj;
                        if ( !Period.Type.equals(entry.getType()) ) {
                            return false;
                        }
                        return Employee.this.equals(entry.getParent());
                    }
                });
            }
            return periods;
        }
        public void close()
        {
        	// Closes each cached period first; all share the container's streams, which
        	// super.close closes too.
        	if ( periods != null ) {
        		for ( int i=0; i < periods.length; i++ ) {
        			periods[i].close();
        		}
        	}
    	    
        	super.close();
        }
        
    }
    
    public LogData(String filename) {
        this.filename = filename;
    }
    public String getPath() {
        return filename;
    }
    
    /**
     * Loads the entry map on first use; returns null for an unknown id.
     */
    public Entry getEntryById(String id) {
        return (Entry)getEntries().get(id);
    }
    
    /**
     * validator acts as a filter: its equals method is called with each entry in archive order and
     * entries for which it returns true are collected; no match gives an empty array.
     */
    public Entry[] getEntries(Object validator) {
        List<LogData.Entry> list = new ArrayList<LogData.Entry>();
        if ( !getEntries().isEmpty() ) {
            Iterator it = entries.values().iterator();
            while ( it.hasNext() ) {
            	Entry entry = (Entry)it.next();
                if ( validator.equals(entry) ) {
                    list.add(entry);
                }
            }
        }
        return list.toArray(new Entry[list.size()]);
    }
    
    /**
     * A null type matches every entry.
     */
    public Entry[] getEntriesByType(final String type) {
        return getEntries(new Object(){
            public boolean equals(Object obj) {
                if ( type == null ) {
                    return true;
                }
            	return type.equals(((Entry)obj).getType());
            }
        });
    }
    /**
     * Each read closes any earlier input stream, reopens the file and scans entries in order until
     * the zip name equals the entry's id, leaving the stream at that entry's data; reaching the
     * end throws RuntimeException.
     */
    protected InputStream getInputStreamForEntry(Entry entry) {
        
        if ( zostream != null ) {
            throw new IllegalStateException("output stream opened");
        }
        
        close();
        
        try {
            zistream = new ZipInputStream(new FileInputStream(filename));
            ZipEntry zEntry = null;
            do {
                zEntry = zistream.getNextEntry();
                if ( zEntry == null ) {
                    throw new RuntimeException("Entry not found: file="+filename+", id="+entry.getId());
                }
            }
            while ( !zEntry.getName().equals(entry.getId()) );
        }
        catch(IOException ex) {
        }
        return zistream;
    }
    
    /**
     * The output stream is reused across calls so successive entries go into one archive; the file
     * is truncated when it is first created. The description becomes the zip entry comment, which
     * getEntries reads back as the description.
     */
    protected OutputStream getOutputStreamForEntry(Entry entry) {
       
        if ( zistream != null ) {
            throw new IllegalStateException("input stream opened");
        }
        
        try {
            if ( zostream == null ) {
                zostream = new ZipOutputStream(new FileOutputStream(filename,false));
            }
            ZipEntry zentry = new ZipEntry(entry.getId());
            zentry.setComment(entry.getDescription());
            zostream.putNextEntry(zentry);
        }
        catch(IOException ex) {
        }
        return zostream;
    }
    
    /**
     * Built only once: if reading fails the map stays empty or partly filled and is not reread.
     * ZipFile reads the archive's central directory, which holds the entry comments used as
     * descriptions.
     */
    protected synchronized Map getEntries() {
        if ( entries == null ) {
            entries = new LinkedHashMap<String,Entry>();
            try {
                ZipFile zfile = new ZipFile(filename);
                Enumeration zentries = zfile.entries();
                
                while ( zentries.hasMoreElements() ) {
                    addEntry((ZipEntry)zentries.nextElement());
                }
            }
            catch(IOException ex) {
            }
        }
        return entries;
    }
    
    protected static String getEntryId(Entry parent,String name,String type) {
        StringBuffer buffer = new StringBuffer();
        if ( parent != null ) {
            buffer.append(parent.getId()).append(PATH_SEPARATOR);
        }
        buffer.append(name).append(NAME_SEPARATOR).append(type);
        return buffer.toString();
    }
    protected static String getEntryType(String id) {
        return id.substring(id.lastIndexOf(NAME_SEPARATOR)+1);
    }
    /**
     * With no PATH_SEPARATOR the start index is -1+1 = 0, so 1.metainfo yields the name 1.
     */
    protected static String getEntryName(String id) {
        return id.substring(id.lastIndexOf(PATH_SEPARATOR)+1,id.lastIndexOf(NAME_SEPARATOR));
    }
    
    protected void addEntry(ZipEntry zentry) {
    	Entry entry = getInstance(zentry.getName(),zentry.getComment());
    	// A later zip entry with the same name replaces the earlier one.
    	entries.put(entry.getId(),entry);
    }
    
    protected Entry getInstance(String id,String description) {
    	Entry entry = null;
    	
    	String type = getEntryType(id);
    	
    	if ( type != null ) {
    		if ( type.equals(Metainfo.Type) ) {
    			entry = new Metainfo(id,description);
    		}
    		else if ( type.equals(Period.Type) ) {
    			entry = new Period(id,description);
    		}
    		else if ( type.equals(Employee.Type) ) {
    			entry = new Employee(id,description);
    		}
    	}
    	// Unknown types fall back to a plain Entry.
    	if ( entry == null ) {
    		entry = new Entry(id,description);
    	}
    	return entry;
    }
    
    /**
     * Closes whichever stream is open and clears its field, so the next read or write reopens the
     * file; errors while closing are caught here.
     */
    public void close() {
        try {
            if ( zistream != null ) {
                zistream.close();
                zistream = null;
            }
        }
        catch(Exception ex) {
        }
        
        try {
            if ( zostream != null ) {
                zostream.close();
                zostream = null;
            }
        }
        catch(Exception ex) {
        }
    }
    
    /**
     * Looks up the entry with id 1.metainfo; null when the archive has none.
     */
    public Metainfo getDefaultMetaInfo() {
        return (Metainfo)getEntryById(getEntryId(null,"1",Metainfo.Type));
    }
}
