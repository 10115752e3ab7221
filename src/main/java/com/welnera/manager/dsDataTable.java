/*
 * Wraps a dsDataSet, which holds a list of named, typed fields plus rows of string values, and
 * reads cells by row number and field name. Each typed getter resolves the name to a position with
 * getColumnIndex, takes that position from the row's value list and parses it. It substitutes a
 * default when the stored value is null. Fields must be present, through addFields or a dsDataSet
 * given to setData or Assign, before any lookup, since positions follow field order.
 */
package com.welnera.manager;

import com.welnera.webservice.dsDataField;
import com.welnera.webservice.dsDataRow;
import com.welnera.webservice.dsDataSet;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.Vector;

public class dsDataTable
{
	/**
	 * Starts as a new, empty dsDataSet so the object is usable before setData or Assign is called.
	 */
	private dsDataSet mDataSet = new dsDataSet();
	
	public void Assign(dsDataSet dataSet)
	{
		mDataSet = dataSet;
	}
	
	public void setData(dsDataSet dataSet)
	{
		mDataSet = dataSet;
	}

	public dsDataSet getData()
	{
		return mDataSet;
	}

	public int getCount()
	{
		return mDataSet.getdataRows().size();
	}
	
	/**
	 * fields and types are parallel arrays: types needs at least as many entries as fields, and
	 * new fields are appended after any existing ones.
	 */
	public void addFields(String[] fields, String[] types)
	{
		dsDataField field;
		int count = fields.length;
		int i;

		Vector<dsDataField> dsFields = mDataSet.getdataFields();

		for(i = 0; i < count; i++)
		{
			field = new dsDataField();
			field.setfieldName(fields[i]);
			field.setdataType(types[i]);
			dsFields.add(field);
		}		
	}
	
	public void addRow(dsDataRow row)
	{
		mDataSet.getdataRows().add(row);
	}
	
	public int getInteger(int row, String column)
	{
		int value = 0;
		int columnIndex = getColumnIndex(column);
		Vector<dsDataRow> rows = mDataSet.getdataRows();
		dsDataRow rowData = rows.get(row);	
		String strValue = rowData.getvalues().get(columnIndex);
		// A null cell yields 0. Text that is not an integer throws NumberFormatException, and an
		// out-of-range row throws from Vector.get.
		if(strValue != null) value = Integer.valueOf(strValue);		
		return value;
	}
	
	public double getFloat(int row, String column)
	{
		double value = 0;
		int columnIndex = getColumnIndex(column);
		Vector<dsDataRow> rows = mDataSet.getdataRows();
		dsDataRow rowData = rows.get(row);	
		String strValue = rowData.getvalues().get(columnIndex);
		if(strValue != null) value = Double.valueOf(strValue);		
		return value;
	}
	
	public boolean getBoolean(int row, String column)
	{
		boolean value = false;
		int columnIndex = getColumnIndex(column);
		Vector<dsDataRow> rows = mDataSet.getdataRows();
		dsDataRow rowData = rows.get(row);	
		String strValue = rowData.getvalues().get(columnIndex);
		if(strValue != null) value = Boolean.valueOf(strValue);		
		return value;
	}
	
	public String getString(int row, String column)
	{
		String strValue = "";
		int columnIndex = getColumnIndex(column);
		Vector<dsDataRow> rows = mDataSet.getdataRows();
		dsDataRow rowData = rows.get(row);	
		strValue = rowData.getvalues().get(columnIndex);
		if(strValue == null) strValue = "";		
		return strValue;
	}	
	
	public Calendar getDate(int row, String column)
	{
		Calendar calValue = null;		
		int columnIndex = getColumnIndex(column);
		Vector<dsDataRow> rows = mDataSet.getdataRows();
		dsDataRow rowData = rows.get(row);	
		String strValue = rowData.getvalues().get(columnIndex);
		if(strValue != null && strValue.equals("") == false)
		{
			// Expects year:month:day with a 1-based month, so a month part of 3 becomes Calendar
			// month index 2; the calendar uses the default time zone.
			String[] parts = strValue.split(":");
			int year = Integer.valueOf(parts[0]);
			int month = Integer.valueOf(parts[1]) - 1;
			int day = Integer.valueOf(parts[2]);
			calValue = new GregorianCalendar(year, month, day);
		}
		
		return calValue;
	}
	
	public Calendar getDateTime(int row, String column)
	{
		Calendar calValue = null;
		int columnIndex = getColumnIndex(column);
		Vector<dsDataRow> rows = mDataSet.getdataRows();
		dsDataRow rowData = rows.get(row);	
		String strValue = rowData.getvalues().get(columnIndex);
		if(strValue != null && strValue.equals("") == false)
		{
			String[] parts = strValue.split(":");
			int year = Integer.valueOf(parts[0]);
			int month = Integer.valueOf(parts[1]) - 1;
			int day = Integer.valueOf(parts[2]);
			int hour = Integer.valueOf(parts[3]);
			int minute = Integer.valueOf(parts[4]);
			// Expects year:month:day:hour:minute interpreted as UTC; clear() zeroes the seconds
			// and milliseconds that set() leaves alone.
			calValue = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
			calValue.clear();
			calValue.set(year, month, day, hour, minute);
		}
		
		return calValue;
	}
	
	/**
	 * Case-sensitive linear search that returns the first matching position; when no name matches,
	 * the result equals the number of fields.
	 */
	public int getColumnIndex(String column)
	{
		int index = 0;
		Vector<dsDataField> fields = mDataSet.getdataFields();
		
		for(dsDataField field: fields)
		{	
			if(column.equals(field.getfieldName())) 
			{
				break;
			} 
			
			else
			{
				index++;				
			}
		}
		
		return index;		
	}
}
