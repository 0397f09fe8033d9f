/*
 * Writes a walked report's field data to a UTF-8 text file, fielddata.txt, in the report's working
 * path, with CRLF line endings. validate registers and opens the file, then writes the report
 * description. The walker callbacks set the current form, record and group names and clear their
 * written flags. log writes each non-empty value, printing any pending headings first.
 * onWalkFinished closes the stream and deletes the file when the walk failed.
 */
package com.elvobex.totalmobile.fileeditor;

import com.elvobex.model.Comps;
import com.elvobex.model.DataFormMapping;
import com.elvobex.model.Definition;
import com.elvobex.model.FormElementType.FormType;
import com.elvobex.model.ListingComps;
import com.elvobex.model.RentalComps;
import com.elvobex.model.SalesComps;
import com.elvobex.model.TotalXML;

import java.io.File;
import java.io.FileOutputStream;

public class FieldDataWriter 
extends ReportWalker
{
	private File file;
	private FileOutputStream outputStream;
	private String formName;
	private String groupName;
	private String recordName;
	
	/**
	 * Each flag means its heading has been written for the current name. Clearing a flag when its
	 * name changes makes the heading print once, and only when a value actually follows.
	 */
	private boolean formWritten = false;
	private boolean groupWritten = false;
	private boolean recordWritten = false;
	
	private void writeLine(String contents)
	{
		try
		{
			this.outputStream.write(contents.getBytes("UTF-8"));
			this.outputStream.write("\r\n".getBytes("UTF-8"));
		}
		catch(Throwable t)
		{
		}
	}
	
	private void writeGroupHeader(String groupName)
	{
		try
		{
			this.outputStream.write("\r\n".getBytes("UTF-8"));
			this.outputStream.write(("\t\t"+ groupName.toUpperCase() + "\r\n").getBytes("UTF-8"));
		}
		catch(Throwable t)
		{
		}
	}

	private void writeItemHeader(String fieldName)
	{
		try
		{
			this.outputStream.write("\r\n".getBytes("UTF-8"));
			this.outputStream.write(("\t"+ fieldName.toUpperCase() + "\r\n").getBytes("UTF-8"));
		}
		catch(Throwable t)
		{
		}
	}
	
	/**
	 * Emits headings in a fixed order: the bare form name, then the record with one tab, then the
	 * group with two tabs. A record heading therefore appears before the group heading under it.
	 */
	private void writePendingHeaders()
	{
		if(!this.formWritten)
		{
			this.formWritten = true;
			this.writeLine(this.formName);
		}
		
		if(!this.recordWritten)
		{
			this.recordWritten = true;
			this.writeItemHeader(this.recordName);
		}
		
		if(!this.groupWritten)
		{
			this.groupWritten = true;
			this.writeGroupHeader(this.groupName);
		}
	}
	
	@Override
	protected boolean onCompWalked(
		TotalXML xml, Comps comps, int lCompNumber)
	{
		// A record is named by the comp's AD_ADDR1 field. When that is null or empty, a type label
		// is used instead: comp 3 of a SalesComps becomes "Comparable 3". Any other Comps type
		// keeps the empty or null name.
		this.recordName = comps.getCompFieldValue(lCompNumber,"AD_ADDR1");
		if(this.recordName == null || this.recordName.length() == 0)
		{
			if(comps instanceof SalesComps)
				this.recordName = "Comparable "+ lCompNumber;
			else if(comps instanceof RentalComps)
				this.recordName = "Rental "+ lCompNumber;
			else if(comps instanceof ListingComps)
				this.recordName = "Listing "+ lCompNumber;
		}
		
		// reset record written status
		this.recordWritten = false;
		return true;		
	}

	@Override
	protected void onWalkFinished(
		TotalXML xml, boolean success)
	{
		try
		{
			if(this.outputStream != null)
				this.outputStream.close();
		}
		catch(Throwable t)
		{
		}
		
		// The stream is closed first, then a failed walk removes the partial file.
		if(!success)
		{
			if(this.file!=null)
				this.file.delete();
		}
	}

	@Override
	protected boolean onMappingStart(
		TotalXML total, DataFormMapping mapping)
	{
		boolean success = false;
		
		// reset written
		this.formWritten = false;
		
		try
		{
    		// Data-group forms are headed "Inspection"; every other form type uses the mapping's
    		// text.
    		if(mapping.getFormType() == FormType.FORMTYPE_DATAGROUPS)
    			this.formName = "Inspection";
    		else if(FormType.isComparable(mapping.getFormType()))
    			this.formName = mapping.getText();
    		else
    			this.formName = mapping.getText();

    		// success
    		success = true;
		}
		catch(Throwable t)
		{
		}
		
		return success;
	}

	@Override
	public void log(
		String dataField,
		String dataValue)
	{
		try
		{
			// Null or empty values are skipped, so records or groups without values produce no
			// headings. For example, field "Beds" with value "3" writes three tabs then "Beds: 3".
			if(dataValue != null && dataValue.length()>0)
			{
				// write group, field
				this.writePendingHeaders();
				
				// write line
				this.outputStream.write(("\t\t\t"+ dataField +
					": "+ dataValue + "\r\n").getBytes("UTF-8"));
			}
		}
		catch(Throwable t)
		{
		}
	}
	
	@Override
	protected void onMappingEnd(
		TotalXML total, DataFormMapping mapping)
	{
		try
		{
			// The blank-line separator is written only when this form printed at least one value.
			if(this.formWritten)
				this.outputStream.write("\r\n\r\n".getBytes("UTF-8"));
		}
		catch(Throwable t)
		{
		}
		
		return;
	}

	@Override
	public void onStatus(String statusText)
	{
		// Status text becomes the group heading for the values that follow.
		this.groupName = statusText;
		
		// reset group written status
		this.groupWritten = false;
	}

	@Override
	protected boolean onGroupItem(
		TotalXML total,
		int listRowId, Definition definition)
	{
		// Group items are headed by their definition's name.
		this.recordName = definition.getName();
		
		// reset record written status
		this.recordWritten = false;
		return true;		
	}

	@Override
	protected boolean validate(TotalXML total)
	{
		try
		{
			// register the field data file
			total.getFieldNotes().addDrawingNote("fielddata.txt");
			this.file = new File(total.getWorkingPath(), "fielddata.txt");
			// Opening the stream replaces any existing file; any failure here makes validate
			// return false.
			this.outputStream = new FileOutputStream(this.file);
			
			// write report description
			String report = total.getReportDescription();
			this.outputStream.write(("File: " + report + "\r\n").getBytes("UTF-8"));
			
			// successfully opened stream
			return true;
		}
		catch(Throwable t)
		{
		}
		
		return false;
	}

	@Override
	protected boolean onWalkBegin(TotalXML total)
	{
		return true;
	}

	@Override
	protected boolean onWalkEnd(TotalXML total)
	{
		return true;
	}
}
