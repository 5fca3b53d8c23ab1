/*
 * Turns raw spout message bytes into one-field tuples. The bytes are decoded with the configured
 * charset, UTF-8 by default, then parsed by json-simple, and the parsed value is emitted as the
 * field "object". getFieldNames separately lists the message fields the topology expects, each
 * with the Java type name its value should have.
 */
package com.mibetec.storm.scheme;

import backtype.storm.spout.Scheme;
import backtype.storm.tuple.Fields;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.simple.JSONValue;
import org.json.simple.parser.ParseException;

/**
 * Deserializes each message as JSON and emits the parsed value as a 
 * single field named "object".
 *
 */
public class SimpleJSONScheme implements Scheme {

    private static final long serialVersionUID = -7734176307841199017L;
    private final String encoding;

    public SimpleJSONScheme(String encoding) {
        this.encoding = encoding;
    }

    public SimpleJSONScheme() {
        this("UTF-8"); //$NON-NLS-1$
    }

	@Override
    public List<Object> deserialize(byte[] bytes){
        String chars = null;
        try {
            chars =  new String(bytes, encoding);
        } catch (UnsupportedEncodingException e) {
           // The charset name is stored unchecked by the constructor, so an unknown name first
           // fails here, on each message, as an unchecked exception because deserialize declares
           // no checked ones.
           throw new IllegalStateException(e);
        }

        Object json = null;
		try {
			json = JSONValue.parseWithException(chars);
		} catch (ParseException e) {
			// Malformed JSON fails the whole message instead of emitting a tuple.
			throw new IllegalArgumentException(e);
		}
        return Collections.singletonList(json);
    }

    @Override
    public Fields getOutputFields() {
        return new Fields("object"); //$NON-NLS-1$
    }

    public static HashMap<String,String> getFieldNames() {
		HashMap<String,String> fieldNames = new HashMap<String,String>();
		fieldNames.put("account_id", "java.lang.String");
		fieldNames.put("project_id", "java.lang.String");
		fieldNames.put("dimension", "java.lang.String");
		fieldNames.put("key", "java.lang.String");
		fieldNames.put("value", "java.lang.String");
		fieldNames.put("created_at", "java.lang.String");
		// calculation and interval are expected to arrive as JSON arrays rather than plain
		// strings.
		fieldNames.put("calculation", "org.json.simple.JSONArray");
		fieldNames.put("interval", "org.json.simple.JSONArray");
		fieldNames.put("dbnumber", "java.lang.String");
		return fieldNames;
	}
}
