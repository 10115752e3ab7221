/*
 * Plain unit tests of three helpers: dsDataTable's typed getters over string rows, dsURL's split
 * of a link into site, page and parameters, and dsDateUtils' day numbers counted from 30 December
 * 1899.
 */
package com.welnera.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welnera.webservice.dsDataRow;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	@Test
	public void dataTableReadsTypedValuesAndDates() {
		dsDataTable dt = new dsDataTable();
		dt.addFields(new String[] {"Id", "Time", "Handler", "Name", "Calc", "Created"},
				new String[] {"Integer", "Float", "Boolean", "String", "DateTime", "DateTime"});
		dsDataRow row = new dsDataRow();
		row.getvalues().addAll(Arrays.asList("12", "1.5", "true", "Ärende", "2026:12:20:00:00", "2026:12:03:10:05"));
		dt.addRow(row);
		dsDataRow empty = new dsDataRow();
		// Missing values read as defaults: 0, 0.0, false and "". Both date getters give null, the
		// empty-string date included.
		empty.getvalues().addAll(Arrays.asList(null, null, null, null, "", null));
		dt.addRow(empty);
		assertEquals(12, dt.getInteger(0, "Id"));
		assertEquals(1.5, dt.getFloat(0, "Time"), 0);
		assertTrue(dt.getBoolean(0, "Handler"));
		assertEquals("Ärende", dt.getString(0, "Name"));
		// Wire dates are yyyy:MM:dd:HH:mm. getDate keeps only the day, so 2026:12:20 becomes
		// GregorianCalendar(2026, 11, 20) because months count from 0; getDateTime reads in UTC.
		assertEquals(new GregorianCalendar(2026, 11, 20), dt.getDate(0, "Calc"));
		Calendar created = dt.getDateTime(0, "Created");
		assertEquals(TimeZone.getTimeZone("UTC"), created.getTimeZone());
		assertEquals(10, created.get(Calendar.HOUR_OF_DAY));
		assertEquals(5, created.get(Calendar.MINUTE));
		assertEquals(0, dt.getInteger(1, "Id"));
		assertEquals(0, dt.getFloat(1, "Time"), 0);
		assertFalse(dt.getBoolean(1, "Handler"));
		assertEquals("", dt.getString(1, "Name"));
		assertNull(dt.getDate(1, "Calc"));
		assertNull(dt.getDateTime(1, "Created"));
	}

	@Test
	public void linkIsSplitIntoSitePageAndParameters() {
		dsURL url = new dsURL("https://host/path/Case.aspx?ID=12&Flag");
		assertEquals("https://host/path/", url.getSite());
		assertEquals("Case", url.getPage());
		// Parameter names match regardless of case; a name with no value or an absent name both
		// give "".
		assertEquals("12", url.params.get("id"));
		assertEquals("", url.params.get("Flag"));
		assertEquals("", url.params.get("Other"));
		// An ftp link yields no page, and a link without .aspx yields no site.
		assertEquals("", new dsURL("ftp://host/Case.aspx").getPage());
		assertEquals("", new dsURL("http://host/Cases").getSite());
		url = new dsURL("http://host/Cases.aspx?Back=/path/Case.aspx");
		// The site ends at the slash before the page, not at a slash inside the query.
		assertEquals("http://host/", url.getSite());
		assertEquals("Cases", url.getPage());
		assertEquals("/path/Case.aspx", url.params.get("Back"));
	}

	@Test
	public void dateNumbersCountDaysFrom1899() {
		assertEquals(0, dsDateUtils.EncodeDate(1899, 12, 30), 0);
		// 2000-01-01 is day 36526 from 1899-12-30, and an impossible date such as 29 February 2023
		// gives 0.
		assertEquals(36526, dsDateUtils.EncodeDate(2000, 1, 1), 0);
		assertEquals(0, dsDateUtils.EncodeDate(2023, 2, 29), 0);
		// The time is a day fraction: 18:00 adds 0.75 to day 36527.
		assertEquals(36527.75, dsDateUtils.EncodeDateTime(2000, 1, 2, 18, 0, 0, 0), 0);
		Calendar a = new GregorianCalendar(2026, 0, 1, 12, 0);
		Calendar b = new GregorianCalendar(2026, 0, 3, 11, 0);
		// 47 hours count as one whole day; DaysBetween gives 1 here with the later date first.
		assertEquals(1, dsDateUtils.DaysBetween(b, a));
		assertEquals(47, dsDateUtils.HoursBetween(a, b));
	}
}
