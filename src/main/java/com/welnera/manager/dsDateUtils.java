package com.welnera.manager;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class dsDateUtils 
{
	public static int[][] DayTable = new int[][] 
	{ 
		new int[] { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 }, 
		new int[] { 31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 } 
	};
	
	private static int IsLeapYear(int Year)
	{
		int result = 0;
		if((Year % 4 == 0) && ((Year % 100 != 0) || (Year % 400 == 0))) result = 1;
		return result;
	}

	public static double timeInMillisToFloat(long time)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		return CalendarToFloat(cal);
	}	
	
	public static double CalendarToFloat(java.util.Calendar c)
	{
		return EncodeDateTime(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND), c.get(Calendar.MILLISECOND));
	}	
	
	public static double EncodeDate(int Year, int Month, int Day)
	{
		int i;
		int isLeapYear = IsLeapYear(Year);
		
		if((Year >= 1) && (Year <= 9999) && (Month >= 1) && (Month <= 12) && (Day >= 1) && (Day <= DayTable[isLeapYear][Month - 1]))
		{
			for(i = 0; i <= Month - 2; i++) Day += DayTable[isLeapYear][i];	
			i = Year - 1;
			return i * 365 + i / 4 - i / 100 + i / 400 + Day - 693594;						
		}
		
		return 0.0;
	}	

	public static double EncodeTime(int Hour, int Min, int Sec, int MSec)
	{
		final int HoursPerDay = 24;
		final int MinsPerHour = 60;
		final int SecsPerMin = 60;
		final int MSecsPerSec = 1000;
		final int MinsPerDay = HoursPerDay * MinsPerHour;
		final int SecsPerDay = SecsPerMin * MinsPerDay;
		final double MSecsPerDay = 86400000;

		if((Hour < HoursPerDay) && (Min < MinsPerHour) && (Sec < SecsPerMin) && (MSec < MSecsPerSec))
		return (Hour*(MinsPerHour*SecsPerMin*MSecsPerSec) + Min*(SecsPerMin*MSecsPerSec) + Sec*MSecsPerSec + MSec) / MSecsPerDay;
		else
		return 0.0;		
	}	

	public static double EncodeDateTime(int Year, int Month, int Day, int Hour, int Min, int Sec, int MSec)
	{
		double result = EncodeDate(Year, Month, Day);
		if(result >= 0) result += EncodeTime(Hour, Min, Sec, MSec);		
		else result -= EncodeTime(Hour, Min, Sec, MSec);
		return result;
	}

	public static Calendar UTCCalendarToLocalCalendar(Calendar c)
	{
		Calendar localTime = Calendar.getInstance();		
		localTime.setTimeInMillis(c.getTimeInMillis());
		return localTime;
	}

	public static Calendar LocalCalendarToUTCCalendar(Calendar c)
	{
		Calendar utc = new GregorianCalendar(TimeZone.getTimeZone("UTC"));		
		utc.setTimeInMillis(c.getTimeInMillis());
		return utc;
	}	
	
    /**
     * Calculates the number of days between two calendar dates in a manner
     * which is independent of the Calendar type used.
     *
     * @param now The first calendar date.
     * @param then The second calendar date.
     * @return The number of whole days between the two dates, regardless of order.
     */	
	public static int DaysBetween(Calendar now, Calendar then)
	{
       return (int)(MillisecondsBetween(now, then) / (24 * 3600L * 1000L));
	}
	
	/**
     * Calculates the number of hours between two calendar dates in a manner
     * which is independent of the Calendar type used.
     *
     * @param now The first calendar date.
     * @param then The second calendar date.
     * @return The number of whole hours between the two dates, regardless of order.
     */	
	public static int HoursBetween(Calendar now, Calendar then)
	{
		return (int)(MillisecondsBetween(now, then) / (3600L * 1000L));
	}

	/**
     * Calculates the number of minutes between two calendar dates in a manner
     * which is independent of the Calendar type used.
     *
     * @param now The first calendar date.
     * @param then The second calendar date.
     * @return The number of whole minutes between the two dates, regardless of order.
     */		
	public static int MinutesBetween(Calendar now, Calendar then)
	{
		return (int)(MillisecondsBetween(now, then) / (60L * 1000L));
	}
	
	/**
     * Calculates the number of milliseconds between two calendar dates in a manner
     * which is independent of the Calendar type used.
     *
     * @param now The first calendar date.
     * @param then The second calendar date.
     * @return The absolute number of milliseconds between the two dates.
     */		
	public static long MillisecondsBetween(Calendar now, Calendar then)
	{
		long millisNow = now.getTimeInMillis();
		long millisThen = then.getTimeInMillis();
		
		if (millisNow < millisThen)
		{
			return millisThen - millisNow;
		}

		else
		{
			return millisNow - millisThen;
		}
   }	
}
