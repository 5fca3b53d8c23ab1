package com.mibetec.storm.bolts.functions;

import backtype.storm.tuple.Values;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.json.simple.JSONObject;

import storm.trident.operation.BaseFunction;
import storm.trident.operation.TridentCollector;
import storm.trident.tuple.TridentTuple;

public class BucketFunction extends BaseFunction{
	public enum Intervals{
		SECONDS,MINUTES,HOURS,DAYS,WEEKS,MONTHS,YEARS
	}
	
	/**
	 * Parse the JSON to get the available buckets to save the data into.
	 * @param tuple
	 * @param buckets
	 */
	public void parse(TridentTuple tuple, HashMap<String,String> buckets){
		JSONObject message = (JSONObject) tuple.getValue(0);
		// Intervals are recovered by stripping brackets and quotes, e.g. ["minutes","hours"] gives
		// minutes and hours; spaces are not trimmed, and an empty array yields one empty name that
		// truncate rejects.
		List<String> intervals = new ArrayList<String>(
				Arrays.asList(
						message.get("interval").toString()
						.replace("[", "")
						.replace("]", "")
						.replace("\"", "")
						.split(",")
						)
					);
		
		String created_at = message.get("created_at").toString();
		
		for (String interval:intervals){
			String bucket = truncate(created_at,interval);
			// A repeated interval overwrites its own entry, so each interval name appears once.
			buckets.put(interval, bucket);
		}
	}

	/**
	 * Convert a String representation of a date string into a Timestamp
	 * @param created_at
	 * @return
	 */
	public Timestamp convertToTimestamp(String created_at){
		// Expects a trailing numeric zone offset such as +0200.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
		Timestamp timestamp = new Timestamp(0L);
		
		try {
			timestamp.setTime(format.parse(created_at).getTime());
		} catch (ParseException e) {
			// On a parse failure the timestamp stays at the epoch, so the message is bucketed
			// there instead of being dropped.
			e.printStackTrace();
		}
		return timestamp;
	} 
	
	/**
	 * Convert from Timestamp to Calendar for easier manipulation
	 * @param timestamp
	 * @return
	 */
	public Calendar convertToCalendar(Timestamp timestamp){
		long milliseconds = timestamp.getTime();
		
		Calendar calendar = Calendar.getInstance();
		// truncate formats getTime() in this Calendar's zone, so bucket strings are UTC whatever the
		// JVM default zone.
		calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
		calendar.setTimeInMillis(milliseconds);
		return calendar; 
	}
	
	/**
	 * Truncate a dateTime to a given resolution
	 * @param created_at
	 * @param periodicity
	 * @return
	 */
	public String truncate(String created_at, String periodicity){
		// Case-insensitive, e.g. "hours" maps to HOURS; any other name throws
		// IllegalArgumentException and fails the tuple.
		Intervals interval = Intervals.valueOf(periodicity.toUpperCase());
		Timestamp timestamp = convertToTimestamp(created_at);
		Calendar calendar = convertToCalendar(timestamp);
		String bucket = "";
		
		switch (interval){
		// 2000-01-01 01:01:01
		case SECONDS:
			SimpleDateFormat secondsFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			secondsFormat.setTimeZone(calendar.getTimeZone());
			bucket = secondsFormat.format(calendar.getTime()); 
			break; 
		
		// 2000-01-01 01:01
		case MINUTES:
			SimpleDateFormat minutesFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			minutesFormat.setTimeZone(calendar.getTimeZone());
			bucket = minutesFormat.format(calendar.getTime());
			break; 
			 
		// 2000-01-01 01
		case HOURS:
			SimpleDateFormat hoursFormat = new SimpleDateFormat("yyyy-MM-dd HH");
			hoursFormat.setTimeZone(calendar.getTimeZone());
			bucket = hoursFormat.format(calendar.getTime());
			break;
			 
		// 2000-01-01
		case DAYS:
			SimpleDateFormat daysFormat = new SimpleDateFormat("yyyy-MM-dd");
			daysFormat.setTimeZone(calendar.getTimeZone());
			bucket = daysFormat.format(calendar.getTime());
			break;
			 
		// 2000-20
		case WEEKS: 
			// Week numbers are not zero-padded and follow the default locale's week rules; the year
			// is the week's own, so late December can fall in week 1 of the next year.
			SimpleDateFormat weeksFormat = new SimpleDateFormat("YYYY-w");
			weeksFormat.setTimeZone(calendar.getTimeZone());
			bucket = weeksFormat.format(calendar.getTime());
			break; 
			
		// 2000-10  
		case MONTHS: 
			SimpleDateFormat monthsFormat = new SimpleDateFormat("yyyy-MM");
			monthsFormat.setTimeZone(calendar.getTimeZone());
			bucket = monthsFormat.format(calendar.getTime());
			break;
		
		// 2000
		case YEARS:
			SimpleDateFormat yearsFormat = new SimpleDateFormat("yyyy");
			yearsFormat.setTimeZone(calendar.getTimeZone());
			bucket = yearsFormat.format(calendar.getTime());
			break;
		default:
			break;
		}
		return bucket;
	}

	@SuppressWarnings("unchecked")
	public void execute(TridentTuple tuple, TridentCollector collector) {
		HashMap<String,String> buckets = new HashMap<String,String>();
		parse(tuple,buckets); 
		collector.emit(new Values(buckets));
	} 
}
