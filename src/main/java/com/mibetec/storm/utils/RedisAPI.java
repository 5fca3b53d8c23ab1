/*
 * Holds the topology's Redis reads and writes behind one connection pool to localhost:6379. Each
 * method borrows a connection, selects the database chosen by setDatabase, runs one or a few
 * commands, and returns the connection in a finally block. Apart from getRuleHash, key names come
 * from a RedisKeymaker built from the project, dimension, key, calculation and interval passed in.
 * Counts and sums are written per bucket by incrementCount and incrementAggregate and read back by
 * getCount, getSum and the bulk getters. addEvent stores events.
 */
package com.mibetec.storm.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

/**
 * This class is responsible for all data writes and reads to Redis. There is a method to
 * handle each type of insert or query to our system.
 *
 */
public class RedisAPI {
	/**
	 * Of the pool settings, only the cap of 100 active connections is changed, in the constructor.
	 */
	private JedisPoolConfig poolConfig = new JedisPoolConfig();
	private JedisPool pool;
	/**
	 * Index selected on every borrowed connection; it stays null until setDatabase runs, so
	 * setDatabase must be called before any other method.
	 */
	private Integer database;

	public RedisAPI() {
		poolConfig.setMaxActive(100);
		pool = new JedisPool(poolConfig,"localhost",6379);
	}

	public void setDatabase(String database) {
		// A non-numeric string throws NumberFormatException; "2" selects database 2.
		this.database = Integer.valueOf(database);
	}

	/**
	 * SADD ignores duplicates, so registering the same project twice leaves a single member.
	 */
	public void addProject(String projectId) {
		RedisKeymaker rkm = new RedisKeymaker(projectId);
		Jedis jedis = pool.getResource();
		try {
					jedis.select(database);
					jedis.sadd(rkm.getProjectsRedisKey(),projectId);
		}
				finally {pool.returnResource(jedis);}
	}
	
	public void addProjectDimension(String projectId, String dimension) {
		RedisKeymaker rkm = new RedisKeymaker(projectId,dimension);
		Jedis jedis = pool.getResource();
		try {
					jedis.select(database);
					jedis.sadd(rkm.getProjectDimensionsRedisKey(),dimension);
		}
				finally {pool.returnResource(jedis);}
	}

	public void addDimensionKey(String projectId, String dimension, String key) { 
		RedisKeymaker rkm = new RedisKeymaker(projectId,dimension,key);
		Jedis jedis = pool.getResource();
		try {
					jedis.select(database);
					jedis.sadd(rkm.getDimensionKeysRedisKey(),key);
		}
				finally {pool.returnResource(jedis);}
	}

	/**
	 * The set is read before the connection goes back to the pool; a missing Redis key yields an
	 * empty set.
	 */
	public Set<String> getDimensionKeys(String projectId, String dimension) {
		RedisKeymaker rkm = new RedisKeymaker(projectId,dimension);
		Jedis jedis = pool.getResource();
		Set<String> set;
		try {
					jedis.select(database);
					set = jedis.smembers(rkm.getDimensionKeysRedisKey());
		}
				finally {pool.returnResource(jedis);}

		return set;		
	}

	/**
	 * Values are stored in a hash keyed by created_at, so two values with the same created_at
	 * overwrite each other and the last write wins.
	 */
	public void addValue(String projectId, String dimension, String key, String value, String created_at) {
		RedisKeymaker rkm = new RedisKeymaker(projectId,dimension,key);
		Jedis jedis = pool.getResource();
		try {
					jedis.select(database);
					jedis.hset(rkm.getKeyValuesRedisKey(),created_at,value);
		}
				finally {pool.returnResource(jedis);}
	}

	public void addIntervalKeyValue(String projectId, String dimension, String key, String interval, String value, String timestamp) { 
		RedisKeymaker rkm = new RedisKeymaker(projectId,dimension,key,"none",interval);
		// The STAMP token in the key template is replaced by the timestamp, giving one list per
		// timestamp; RPUSH appends, so the list keeps arrival order.
		String valueListKey = rkm.getIntervalKeyValues().replace("STAMP",timestamp);
		Jedis jedis = pool.getResource();
		try {
					jedis.select(database);
					jedis.rpush(valueListKey, value);
		}
				finally {pool.returnResource(jedis);}
	}

	/**
	 * Records the timestamp in a set; repeating the same timestamp adds nothing.
	 */
	public void addStampToSet(String projectId, String dimension, String key, String interval, String timestamp) { 
		RedisKeymaker rkm = new RedisKeymaker(projectId,dimension,key,"none",interval);
		Jedis jedis = pool.getResource();
		try {
					jedis.select(database);
					jedis.sadd(rkm.getKeyStampSet(), timestamp);
		}
				finally {pool.returnResource(jedis);}
	}

	public void incrementOrderedIntervalKey(String projectId, String dimension, String key, String interval, String timestamp) { 
		RedisKeymaker rkm = new RedisKeymaker(projectId,dimension,key,"none",interval);
		String orderedIntervalKey = rkm.getOrderedIntervalKeys().replace("STAMP",timestamp);
		Jedis jedis = pool.getResource();
		try {
					jedis.select(database);
					// ZINCRBY creates the member with score 1 if it is absent, so after three
					// calls with the same timestamp the key's score is 3.
					jedis.zincrby(orderedIntervalKey, 1.0, key);
		}
				finally {pool.returnResource(jedis);}
	}


	public List<Double> getIntervalKeyValues(String projectId, String dimension, String key, String interval, String timestamp) { 
		RedisKeymaker rkm = new RedisKeymaker(projectId,dimension,key,"none",interval);
		String valueListKey = rkm.getIntervalKeyValues().replace("STAMP",timestamp);
		Jedis jedis = pool.getResource();
		List<String> valuesList;
		try {
					jedis.select(database);
					// LRANGE 0 -1 returns the whole list; a missing list gives an empty result and
					// so an empty list of doubles.
					valuesList = jedis.lrange(valueListKey, 0, -1);
		}
				finally {pool.returnResource(jedis);}

		List<Double> values = new ArrayList<Double>();
		for (String s: valuesList) {
			// The strings are converted after the connection is returned; a non-numeric entry
			// throws NumberFormatException.
			values.add(Double.valueOf(s));
		}

		return values;	
	}

	public void addKeyCalculation(String projectId, String dimension, String key, String calculation) {
		RedisKeymaker rkm = new RedisKeymaker(projectId,dimension,key,calculation);
		Jedis jedis = pool.getResource();
		try {
					jedis.select(database);
					jedis.sadd(rkm.getKeyCalculationsRedisKey(),calculation);
		}
				finally {pool.returnResource(jedis);}
	}

	/**
	 * The periodicity is added to the calculation's intervals set; duplicates are ignored.
	 */
	public void addCalculationPeriodicity(String projectId, String dimension, String key, String calculation, String periodicity) {
		RedisKeymaker rkm = new RedisKeymaker(projectId,dimension,key,calculation);
		Jedis jedis = pool.getResource();
		try {
					jedis.select(database);
					jedis.sadd(rkm.getCalculationIntervalsRedisKey(),periodicity);
		} 
				finally {pool.returnResource(jedis);}
	}

	public void incrementCount(String projectId, String dimension, String key, String interval, String bucket) {
		RedisKeymaker rkm = new RedisKeymaker(projectId,dimension,key,"count",interval);
		Jedis jedis = pool.getResource();
		try {
					jedis.select(database);
					// HINCRBY treats a missing bucket field as 0, so the first call stores 1;
					// getCount and getBucketCounts read this same "count" hash.
					jedis.hincrBy(rkm.getKeyCalculationValuesRedisKey(),bucket,1);
		} 
				finally {pool.returnResource(jedis);}
	}

	public void incrementAggregate(String projectId, String dimension, String key, String interval, String bucket, Double value) {
		RedisKeymaker rkm = new RedisKeymaker(projectId,dimension,key,"sum",interval);
		Jedis jedis = pool.getResource();
		try {
					jedis.select(database);
					// HINCRBYFLOAT adds to the bucket's running total, for example 2.5 and then
					// 1.5 leave 4 under that bucket; getSum and getBucketSums read this "sum"
					// hash.
					jedis.hincrByFloat(rkm.getKeyCalculationValuesRedisKey(), bucket, value);
		} 
				finally {pool.returnResource(jedis);}
	}

	/**
	 * Returns every bucket of the "count" hash with its count as a string, or an empty map if
	 * nothing has been counted.
	 */
	public Map<String,String> getBucketCounts(String projectId, String dimension, String key, String interval) {
		RedisKeymaker rkm = new RedisKeymaker(projectId,dimension,key,"count",interval);
		Jedis jedis = pool.getResource();
		Map<String,String> hash;
		try {
					jedis.select(database);
					hash = jedis.hgetAll(rkm.getKeyCalculationValuesRedisKey());
		} 
				finally {pool.returnResource(jedis);}

		return hash;
	}

	public Map<String,String> getBucketSums(String projectId, String dimension, String key, String interval) {
		RedisKeymaker rkm = new RedisKeymaker(projectId,dimension,key,"sum",interval);
		Jedis jedis = pool.getResource();
		Map<String,String> hash;
		try {
					jedis.select(database);
					hash = jedis.hgetAll(rkm.getKeyCalculationValuesRedisKey());
		} 
				finally {pool.returnResource(jedis);}

		return hash;
	}

	public void persistAverage(String projectId, String dimension, String key, String interval, Double average, String timestamp) {
		RedisKeymaker rkm = new RedisKeymaker(projectId,dimension,key,"average",interval);
		Jedis jedis = pool.getResource();
		try {
					jedis.select(database);
					// getAverage looks up the field named by the bucket, so a value stored here is
					// found there only when timestamp equals that bucket string.
					jedis.hset(rkm.getKeyCalculationValuesRedisKey(),timestamp,String.valueOf(average));
		} 
				finally {pool.returnResource(jedis);}
	}

	public double getCount(String projectId, String dimension, String key, String interval, String bucket) {
		RedisKeymaker rkm = new RedisKeymaker(projectId,dimension,key,"count",interval);
		Jedis jedis = pool.getResource();
		String count;
		try {
					jedis.select(database);
					count = jedis.hget(rkm.getKeyCalculationValuesRedisKey(),bucket);
					// A bucket with no increments yet reads as 0, so a rule such as count < 5 can
					// match before any data for that bucket arrives.
					count = (count==null)?"0":count;
		}
		finally {pool.returnResource(jedis);}

		return Double.valueOf(count);		
	}

	public double getSum(String projectId, String dimension, String key, String interval, String bucket) {
		RedisKeymaker rkm = new RedisKeymaker(projectId,dimension,key,"sum",interval);
		Jedis jedis = pool.getResource();
		String sum = "0";
		try {
					jedis.select(database);
					sum = jedis.hget(rkm.getKeyCalculationValuesRedisKey(),bucket);
					sum = (sum==null)?"0":sum;
		}
		finally {pool.returnResource(jedis);}

		return Double.valueOf(sum);		
	}
	
	public double getAverage(String projectId, String dimension, String key, String interval, String bucket) {
		RedisKeymaker rkm = new RedisKeymaker(projectId,dimension,key,"average",interval);
		Jedis jedis = pool.getResource();
		String average = "0";
		try {
					jedis.select(database);
					// Reads the bucket's field. If that field is absent, the result is 0.
					average = jedis.hget(rkm.getKeyCalculationValuesRedisKey(), bucket);
					average = (average==null)?"0":average;
		}
		finally {pool.returnResource(jedis);}

		return Double.valueOf(average);		
	}
	
	public void persistStandardDeviation(String projectId, String dimension, String key, String interval, Double standardDeviation, String timestamp) {
		RedisKeymaker rkm = new RedisKeymaker(projectId,dimension,key,"standard_deviation",interval);
		Jedis jedis = pool.getResource();
		try {
					jedis.select(database);
					// As with persistAverage, getStandardDeviation finds this value only when the
					// timestamp matches the bucket it is later asked for.
					jedis.hset(rkm.getKeyCalculationValuesRedisKey(),timestamp,String.valueOf(standardDeviation));
		} 
				finally {pool.returnResource(jedis);}
	}
	
	public double getStandardDeviation(String projectId, String dimension, String key, String interval, String bucket) {
		RedisKeymaker rkm = new RedisKeymaker(projectId,dimension,key,"standard_deviation",interval);
		Jedis jedis = pool.getResource();
		String standardDeviation = "0";
		try {
					jedis.select(database);
					standardDeviation = jedis.hget(rkm.getKeyCalculationValuesRedisKey(), bucket);
					// An absent bucket field returns 0.
					standardDeviation = (standardDeviation==null)?"0":standardDeviation;
		}
		finally {pool.returnResource(jedis);}

		return Double.valueOf(standardDeviation);		
	}
	
	/**
	 * Returns the created_at-to-value hash written by addValue.
	 */
	public Map<String,String> getRawData(String projectId, String dimension, String key) {
		RedisKeymaker rkm = new RedisKeymaker(projectId,dimension,key);
		Jedis jedis = pool.getResource();
		Map<String,String> hash;
		try {
					jedis.select(database);
					hash = jedis.hgetAll(rkm.getKeyValuesRedisKey());
		} 
				finally {pool.returnResource(jedis);}

		return hash;
	}
	
	public void persistLinearRegression(String projectId, String dimension, String key, String interval, double[] coefficients, double[] confidenceIntervals, double correlationCoefficient, String variable) {
		RedisKeymaker rkm = new RedisKeymaker(projectId,dimension,key,"linear_regression",interval);
		Jedis jedis = pool.getResource();
		try {
					jedis.select(database);
					// coefficients must hold the intercept at index 0 and the slope at 1, and
					// confidenceIntervals must hold the 99, 95 and 90 percent values in that
					// order; the fields go into a hash selected by variable.
					jedis.hset(rkm.getKeyCalculationValuesRedisKey(variable),"intercept",String.valueOf(coefficients[0]));
					jedis.hset(rkm.getKeyCalculationValuesRedisKey(variable),"slope",String.valueOf(coefficients[1]));
					jedis.hset(rkm.getKeyCalculationValuesRedisKey(variable),"correlation",String.valueOf(correlationCoefficient));
					jedis.hset(rkm.getKeyCalculationValuesRedisKey(variable),"ci_99",String.valueOf(confidenceIntervals[0]));
					jedis.hset(rkm.getKeyCalculationValuesRedisKey(variable),"ci_95",String.valueOf(confidenceIntervals[1]));
					jedis.hset(rkm.getKeyCalculationValuesRedisKey(variable),"ci_90",String.valueOf(confidenceIntervals[2]));
		} finally {pool.returnResource(jedis);}
	}

	public void persistQuartiles(String projectId, String dimension, String key, String interval, String timestamp, double[] quartiles) {
		RedisKeymaker rkm = new RedisKeymaker(projectId,dimension,key,"quartiles",interval);
		Jedis jedis = pool.getResource();
		try {
					jedis.select(database);
					// quartiles needs five entries in order: lower fence, Q1, median, Q3, upper
					// fence; each timestamp gets its own hash.
					jedis.hset(rkm.getKeyCalculationValuesRedisKey(timestamp),"lower_fence",String.valueOf(quartiles[0]));
					jedis.hset(rkm.getKeyCalculationValuesRedisKey(timestamp),"Q1",String.valueOf(quartiles[1]));
					jedis.hset(rkm.getKeyCalculationValuesRedisKey(timestamp),"median",String.valueOf(quartiles[2]));
					jedis.hset(rkm.getKeyCalculationValuesRedisKey(timestamp),"Q3",String.valueOf(quartiles[3]));
					jedis.hset(rkm.getKeyCalculationValuesRedisKey(timestamp),"upper_fence",String.valueOf(quartiles[4]));
		} finally {pool.returnResource(jedis);}
	}
	
	public void addEvent(String projectId, String dimension, String key, HashMap<String,String> values) { 
		RedisKeymaker rkm = new RedisKeymaker(projectId,dimension,key);
		String event = rkm.getEventRedisKey();
		Jedis jedis = pool.getResource();
		try {
					jedis.select(database);
					String interval = values.get("interval");
					String intervalSet = rkm.getEventIntervalsRedisKey();
					// Only the first event for an interval is stored; once the interval is in this
					// set, later events with that interval are dropped without any error.
					if (!(jedis.sismember(intervalSet, interval))) {
						String pk = jedis.get(rkm.getPrimaryKey());
						String primaryKeySet = rkm.getEventPrimaryKeysRedisKey();
						// A missing counter means no event has been stored yet, so the first event
						// gets PK 0 and INCR moves the counter to 1 for the next one.
						pk = (pk==null)? "0" : pk;
						event = event.replace("PK",pk);
						jedis.sadd(primaryKeySet,pk);
						jedis.sadd(intervalSet, interval);
						jedis.incr(rkm.getPrimaryKey());
						// Every entry of values, including the rule settings the monitors add,
						// becomes a field of the event hash.
						for (String field : values.keySet()) {
							jedis.hset(event, field, values.get(field));
						}
					}
		} 
				finally {pool.returnResource(jedis);}
	}

	public Set<String> getProjectIntervalRules(String projectId, String dimension, String key, String calculation, String interval) { 
		RedisKeymaker rkm = new RedisKeymaker(projectId,dimension,key,calculation,interval);
		Jedis jedis = pool.getResource();
		Set<String> set;
		try {
					jedis.select(database);
					// Returns the members of the rules set keyed by project, dimension, key,
					// calculation and interval, or an empty set if there is none.
					set = jedis.smembers(rkm.getProjectIntervalRulesRedisKey());
		}
				finally {pool.returnResource(jedis);}

		return set;		
	}

	public Map<String,String> getRuleHash(String ruleKey) {
		Jedis jedis = pool.getResource();
		Map<String,String> hash;
		try {
					jedis.select(database);
					// The key is used exactly as given, with no RedisKeymaker; a missing key gives
					// an empty map.
					hash = jedis.hgetAll(ruleKey);
		} 
				finally {pool.returnResource(jedis);}

		return hash;
	}
}
