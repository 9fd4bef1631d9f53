/*
 * Builds a Gson whose Date fields are written and read through the injected DateFormat, so JSON
 * date text follows that format's pattern.
 */
package com.zenrarex.directreader.provider;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.zenrarex.directreader.Log;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

public class GsonProvider implements Provider<Gson> {
	@Inject private DateFormat dateFormat;

	@Override
	public Gson get() {
		GsonBuilder gsonBuilder = new GsonBuilder()
		.registerTypeAdapter(Date.class, new DateSerializer())
		.registerTypeAdapter(Date.class, new DateDeserializer());
		
		return gsonBuilder.create();
	}

	private class DateDeserializer implements JsonDeserializer<Date> {
		@Override
		public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
			Date date;
			try {
				Log.v("GsonProvider", "json.toString() => " + json.getAsString());
				// ISO-style text, with a 'T' between date and time and a trailing 'Z', is
				// rewritten to space-separated form before parsing; replace acts on every
				// occurrence of each letter.
				date = dateFormat.parse(json.getAsString().replace("Z", "").replace("T", " "));
			} catch(ParseException ex) {
				Log.v("GsonProvider", "Fail", ex);
				// A value that cannot be parsed becomes the current time instead of failing the
				// whole deserialization.
				date = new Date();
			}
			return date;
		}
	}

	private class DateSerializer implements JsonSerializer<Date> {
		@Override
		public JsonElement serialize(Date date, Type typeOfId, JsonSerializationContext context) {
			// Dates are written with the injected format directly, with none of the 'T' and 'Z'
			// rewriting that is applied on read.
			String dateStr = dateFormat.format(date);
			return new JsonPrimitive(dateStr);
		}
	}
}
