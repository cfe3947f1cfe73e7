/*
 * Parses HOCON text, optionally layering an override over defaults, resolves substitutions and
 * renders the result as concise JSON. Gson then maps that JSON either into a caller-given class
 * or, for aliases, walks a two-level object of string arrays into an Aliase.
 */
package com.zoho.dbanalyzer.utils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigRenderOptions;
import com.zoho.dbanalyzer.model.schema.Aliase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HoconFileUtil {
    private static final Logger LOGGER = Logger.getLogger(HoconFileUtil.class.getName());

    public static <T> T readHoconFile(String defaultFileContent, String overriddenFileContent, Class<T> type) throws IOException {
    	Config config;
    	if (overriddenFileContent != null) {
			LOGGER.log(Level.INFO, "Input file overridden :: {0}", type.getName());
    		// Keys in the override win, and missing keys come from the default; nested objects
    		// merge key by key.
    		config = ConfigFactory.parseString(overriddenFileContent).withFallback(ConfigFactory.parseString(defaultFileContent));
    	} else {
    		config = ConfigFactory.parseString(defaultFileContent);
    	}
        
        // resolve() replaces substitutions across both layers first; concise() gives compact JSON
        // that Gson can read.
        String jsonString = config.resolve().root().render(ConfigRenderOptions.concise());

        return new Gson().fromJson(jsonString, type);
    }

	public static Aliase readHoconFile(String defaultFileContent, String overriddenFileContent) {
		Config config;
		if (overriddenFileContent != null) {
			config = ConfigFactory.parseString(overriddenFileContent)
					.withFallback(ConfigFactory.parseString(defaultFileContent));
		} else {
			config = ConfigFactory.parseString(defaultFileContent);
		}

		String jsonString = config.resolve().root().render(ConfigRenderOptions.concise());

		Aliase aliases = new Aliase();
		JsonObject mainObj = new Gson().fromJson(jsonString, JsonObject.class);
		// Expects {dbType: {key: [strings]}}, e.g. {"mysql":{"int":["INTEGER","INT4"]}} calls
		// addAlias("mysql", "int", [INTEGER, INT4]); any other shape makes getAsJsonObject or
		// getAsJsonArray throw.
		for (String dbType : mainObj.keySet()) {
			JsonObject obj = mainObj.get(dbType).getAsJsonObject();
			for (String key : obj.keySet()) {
				JsonArray jsonArr = obj.get(key).getAsJsonArray();
				List<String> list = new ArrayList<>();
				for (int i = 0; i < jsonArr.size(); i++) {
					list.add(jsonArr.get(i).getAsString());
				}
				aliases.addAlias(dbType, key, list);
			}
		}
		return aliases;
    }
}
