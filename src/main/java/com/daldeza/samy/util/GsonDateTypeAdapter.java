package com.daldeza.samy.util;

import android.annotation.SuppressLint;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

/**
 * Writes dates as Sync2Manager.DATE_FORMAT and reads DATE_FORMAT_MS or DATE_FORMAT, in the device's
 * time zone. One instance is shared by the service threads, so a formatter is made per call.
 */
@SuppressLint("SimpleDateFormat")
public class GsonDateTypeAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {

	public String dateToString(Date date)
	{
		return new SimpleDateFormat(Sync2Manager.DATE_FORMAT).format(date);
	}

	@Override
	public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context)
	{
		return new JsonPrimitive(dateToString(src));
	}

	@Override
	public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
	{
		String s = json.getAsString();
		try {
			// Order matters: parse(String) may match only a leading part of the text, so a shorter
			// pattern tried first could accept a longer date and lose its extra part.
			return new SimpleDateFormat(Sync2Manager.DATE_FORMAT_MS).parse(s);
		} catch (ParseException e) {
			try {
				return new SimpleDateFormat(Sync2Manager.DATE_FORMAT).parse(s);
			} catch (ParseException e2) {
				// Only the second parse error is kept as the cause.
				throw new JsonParseException("Unparseable date: " + s, e2);
			}
		}
	}
}
