/*
 * Keeps a message only if every field listed by SimpleJSONScheme.getFieldNames() is present and
 * its value's runtime class name equals the expected name.
 */
package com.mibetec.storm.bolts.filters;

import com.mibetec.storm.scheme.SimpleJSONScheme;

import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONObject;

import storm.trident.operation.Filter;
import storm.trident.operation.TridentOperationContext;
import storm.trident.tuple.TridentTuple;

public class JSONValidationFilter implements Filter{

	@SuppressWarnings("unchecked")
	public boolean isKeep(TridentTuple tuple) {
		JSONObject message = (JSONObject) tuple.getValue(0);
		HashMap<String, String> fields = SimpleJSONScheme.getFieldNames();
		boolean valid = true;
		// every expected field must be present with the expected class name
		for(String field: fields.keySet()){
			// Class names are compared exactly, so if the expected name is java.lang.Long, a value
			// written 1.5, which json-simple parses as Double, rejects the message.
			if(!(message.containsKey(field) && message.get(field).getClass().getName().equals(fields.get(field)))){
				valid = false;
				break;
			}
		}
		return valid;
	}

	public void prepare(Map conf, TridentOperationContext context) {
		
	}

	public void cleanup() {
		
	}
}
