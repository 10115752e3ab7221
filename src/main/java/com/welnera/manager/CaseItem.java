/*
 * Holds one case row for the case list: ID, name, status, notes, change date, type and priority,
 * each with a plain getter and setter. Cases.convertDataToList fills ID, name, type, status and
 * priority; notes and the change date are not set there.
 */
package com.welnera.manager;

import java.util.Date;

public class CaseItem {
	
	private Integer _caseid;
	private String _caseName;
	/**
	 * A primitive int, so an unset status reads 0, while the boxed Integer fields read null until
	 * set.
	 */
	private int _caseStatus;
	private String _caseNotes;
	private Date _caseChangedDate;
	private Integer _caseType;
	private Integer _casePriority;
	
	public Integer getCaseid()
	{
		return _caseid;
	}

	public void setCaseid(Integer value)
	{
		_caseid = value;
	}
	
	public String getCaseName()
	{
		return _caseName;
	}
	
	public void setCaseName(String value)
	{
		_caseName = value;
	}
	
	public int getCaseStatus()
	{
		return _caseStatus;
	}
	
	public void setCaseStatus(int value)
	{
		_caseStatus = value;
	}
	
	public String getCaseNotes()
	{
		return _caseNotes;
	}

	public void setCaseNotes(String value)
	{
		_caseNotes = value;
	}
	
	public Integer getCaseType() {
		return _caseType;
	}

	public void setCaseType(Integer value)
	{
		_caseType = value;
	}
	
	public Integer getCasePriority()
	{
		return _casePriority;
	}

	public void setCasePriority(Integer value)
	{
		_casePriority = value;
	}
	
	public Date getCaseChangedDate() {
		return _caseChangedDate;
	}

	public void setCaseChangedDate(Date value) {
		_caseChangedDate = value;
	}
	
}
