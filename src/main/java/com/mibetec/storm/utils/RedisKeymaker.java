package com.mibetec.storm.utils;

/**
 * The redis key maker serves as a repository for the common key value patterns used to access the
 * hash values in redis.
 * 
 */
public class RedisKeymaker {

    /**
     * Fixed name that no constructor substitutes into.
     */
    private String primaryKey = "primary-key";

    /**
     * The only template with no placeholder, so it reads the same whatever constructor was used.
     */
    private String projects = "set:projects";

    private String dimensions = "set:PROJECT:dimensions";

    private String keys = "set:PROJECT:DIMENSION:keys";

    /**
     * STAMP is never substituted in this class, so this key and intervalKeyValues are returned
     * with the literal STAMP token still in them.
     */
    private String orderedIntervalKeys = "zset:PROJECT:DIMENSION:keys:INTERVAL:STAMP";

    private String keyStampSet = "set:PROJECT:DIMENSION:KEY:INTERVAL";

    private String keyCalculations = "set:PROJECT:DIMENSION:KEY:calculations";

    private String calculationIntervals = "set:PROJECT:DIMENSION:KEY:CALCULATION:intervals";

    private String keyCalculationValues = "hash:PROJECT:DIMENSION:KEY:CALCULATION:INTERVAL";

    private String intervalKeyValues = "list:PROJECT:DIMENSION:KEY:INTERVAL:STAMP:values";

    private String values = "hash:PROJECT:DIMENSION:KEY:values";

    /**
     * The event, eventPrimaryKeys and eventIntervals templates are filled only by the
     * three-argument constructor. The four- and five-argument constructors leave them as
     * placeholders.
     */
    private String event = "PROJECT:DIMENSION:KEY:PK";

    private String eventPrimaryKeys = "PROJECT:DIMENSION:KEY:set";

    private String eventIntervals = "PROJECT:DIMENSION:KEY:intervals";

    private String projectRules = "set:PROJECT:rules";

    private String projectIntervalRules = "set:PROJECT:rules:INTERVAL";

    /**
     * Construct a keymaker for getting the dimensions for a project.
     * 
     * @param project
     *            validated project name to get dimensions for
     */
    public RedisKeymaker(String project) {
        // Each constructor fills only the templates for its own level. Any field it leaves alone
        // keeps its uppercase placeholders, so that getter returns an unfilled pattern.
        // String.replace throws NullPointerException on a null argument.
        dimensions = dimensions.replace("PROJECT", project);
    }

    /**
     * Construct a keymaker for getting the keys for a dimension.
     * 
     * @param project
     *            validated project name
     * @param dimension
     *            validated dimension to get keys for
     */
    public RedisKeymaker(String project, String dimension) {
        dimensions = dimensions.replace("PROJECT", project);
        // Replacement is case-sensitive and runs in order. The lowercase suffix keys therefore
        // survives the later KEY step, but a project value that itself contains DIMENSION or KEY
        // would be rewritten by the calls after it.
        keys = keys.replace("PROJECT", project).replace("DIMENSION", dimension);
        projectRules = projectRules.replace("PROJECT", project);
    }

    /**
     * Construct a redis key maker to retrieve event associated keys.
     * 
     * @param project
     *            validated project name
     * @param dimension
     *            validated dimension name
     * @param key
     *            validated key name
     */
    public RedisKeymaker(String project, String dimension, String key) {
        dimensions = dimensions.replace("PROJECT", project);
        keys = keys.replace("PROJECT", project).replace("DIMENSION", dimension);
        projectRules = projectRules.replace("PROJECT", project);

        keyCalculations = keyCalculations.replace("PROJECT", project).replace("DIMENSION",
                dimension).replace("KEY", key);
        values = values.replace("PROJECT", project).replace("DIMENSION", dimension).replace("KEY",
                key);
        event = event.replace("PROJECT", project).replace("DIMENSION", dimension).replace("KEY",
                key);
        eventPrimaryKeys = eventPrimaryKeys.replace("PROJECT", project)
                .replace("DIMENSION", dimension).replace("KEY", key);
        eventIntervals = eventIntervals.replace("PROJECT", project).replace("DIMENSION",
                dimension).replace("KEY", key);
    }

    /**
     * Create a redis key maker for retrieving calculations.
     * 
     * @param project
     *            validated project name
     * @param dimension
     *            validated dimension name
     * @param key
     *            validated key name
     * @param calculation
     *            validated calculation name
     */
    public RedisKeymaker(String project, String dimension, String key, String calculation) {
        dimensions = dimensions.replace("PROJECT", project);
        keys = keys.replace("PROJECT", project).replace("DIMENSION", dimension);
        projectRules = projectRules.replace("PROJECT", project);

        keyCalculations = keyCalculations.replace("PROJECT", project).replace("DIMENSION",
                dimension).replace("KEY", key);
        // Filled here and in the five-argument constructor, but not in the three-argument one.
        calculationIntervals = calculationIntervals.replace("PROJECT", project)
                .replace("DIMENSION", dimension).replace("KEY", key)
                .replace("CALCULATION", calculation);
        values = values.replace("PROJECT", project).replace("DIMENSION", dimension).replace("KEY",
                key);
    }

    /**
     * Create a redis key maker for retrieving rules and calculation values.
     * 
     * @param project
     *            validated project name
     * @param dimension
     *            validated dimension name
     * @param key
     *            validated key name
     * @param calculation
     *            validated calculation name
     * @param interval
     *            validated interval
     */
    public RedisKeymaker(String project, String dimension, String key, String calculation,
            String interval) {
        dimensions = dimensions.replace("PROJECT", project);
        keys = keys.replace("PROJECT", project).replace("DIMENSION", dimension);
        projectRules = projectRules.replace("PROJECT", project);

        keyCalculations = keyCalculations.replace("PROJECT", project).replace("DIMENSION",
                dimension).replace("KEY", key);
        calculationIntervals = calculationIntervals.replace("PROJECT", project)
                .replace("DIMENSION", dimension).replace("KEY", key)
                .replace("CALCULATION", calculation);
        values = values.replace("PROJECT", project).replace("DIMENSION", dimension).replace("KEY",
                key);

        // With project p, dimension d, key k, calculation c and interval i, this becomes
        // hash:p:d:k:c:i.
        keyCalculationValues = keyCalculationValues.replace("PROJECT", project)
                .replace("DIMENSION", dimension).replace("KEY", key)
                .replace("CALCULATION", calculation).replace("INTERVAL", interval);
        projectIntervalRules = projectIntervalRules.replace("PROJECT", project).replace("INTERVAL",
                interval);

        keyStampSet = keyStampSet.replace("PROJECT", project).replace("DIMENSION", dimension)
                .replace("KEY", key).replace("INTERVAL", interval);
        // There is no KEY step because this template has no KEY. The result varies only by
        // project, dimension and interval.
        orderedIntervalKeys = orderedIntervalKeys.replace("PROJECT", project)
                .replace("DIMENSION", dimension).replace("INTERVAL", interval);
        intervalKeyValues = intervalKeyValues.replace("PROJECT", project).replace("DIMENSION",
                dimension).replace("KEY", key).replace("INTERVAL", interval);
    }

    public String getPrimaryKey() {
        return primaryKey;
    }

    public String getProjectsRedisKey() {
        return projects;
    }

    public String getProjectDimensionsRedisKey() {
        return dimensions;
    }

    public String getDimensionKeysRedisKey() {
        return keys;
    }

    public String getKeyCalculationsRedisKey() {
        return this.keyCalculations;
    }

    public String getCalculationIntervalsRedisKey() {
        return this.calculationIntervals;
    }

    public String getKeyCalculationValuesRedisKey() {
        return this.keyCalculationValues;
    }

    /**
     * Appends a colon and the variable. Following the example above, variable x gives
     * hash:p:d:k:c:i:x.
     */
    public String getKeyCalculationValuesRedisKey(String variable) {
        return this.keyCalculationValues + ":" + variable;
    }

    public String getKeyValuesRedisKey() {
        return this.values;
    }

    public String getEventRedisKey() {
        return this.event;
    }

    public String getEventPrimaryKeysRedisKey() {
        return this.eventPrimaryKeys;
    }

    public String getEventIntervalsRedisKey() {
        return this.eventIntervals;
    }

    public String getProjectIntervalRulesRedisKey() {
        return this.projectIntervalRules;
    }

    public String getOrderedIntervalKeys() {
        return this.orderedIntervalKeys;
    }

    public String getIntervalKeyValues() {
        return this.intervalKeyValues;
    }

    public String getKeyStampSet() {
        return this.keyStampSet;
    }

}
