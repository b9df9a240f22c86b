/*
 * Filters directory listings by matching each whole entry name against a compiled pattern,
 * optionally keeping only matches that are existing subdirectories of the listed directory.
 */
package com.sap.rnz.payroll.env;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Accepts file names matching a regular expression, optionally only
 * those that denote existing directories.
 */
class RegExpFilenameFilter implements FilenameFilter
{    
	Pattern re;
	boolean onlyDirs=false;
		
	public RegExpFilenameFilter(String regexp, boolean matchOnlyDirs) {
		re=Pattern.compile(regexp);
		onlyDirs=matchOnlyDirs;
	}

	public boolean accept(File file, String fileName) 
	{
		if (re==null) return true;
		Matcher m=re.matcher(fileName);
		// matches() needs the entire name to match, so pattern "a" rejects "abc".
		if (m.matches()){ 
			if (onlyDirs){
				// The entry is resolved against the listed directory's absolute path before
				// checking that it exists as a directory.
				File dir=new File(file.getAbsolutePath()+File.separator+fileName);
				if (dir.exists() && dir.isDirectory()){
					return true;
				}
				else return false;
			}
			else return true;
		}
		else return false;
 	}
}
