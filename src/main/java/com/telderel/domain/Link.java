/*
 * Holds a link preview that round-trips through JSON text. getInstance reads it, the setters fill
 * or update fields, and toJsonString writes it back for storage. The loaded flag is part of that
 * text too, so it survives the round trip.
 */
package com.telderel.domain;

import com.google.gson.Gson;

//==================================================================================================
//     Preview of a web link attached to a fun post, kept in Fun.link as JSON text (Gson bean)
//     loaded: the preview image is in the image cache
//==================================================================================================
public class Link
{
	private String url;
	private String title;
	private String description;
	private String image;
	private String site;
	private boolean loaded;

	public Link()
	{
	}

	/**
	 * @return null when json is empty or not a link
	 */
	public static Link getInstance(String json)
	{
		// Every parse exception is swallowed, so a caller cannot tell malformed text from null
		// input; both give null.
		try {
			return new Gson().fromJson(json, Link.class);
		} catch (Exception e) {
			return null;
		}
	}

	public String toJsonString()
	{
		// All fields are written, loaded included, and a fresh Gson is built on each call.
		return new Gson().toJson(this);
	}

	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getImage()
	{
		return image;
	}

	public void setImage(String image)
	{
		this.image = image;
	}

	public String getSite()
	{
		return site;
	}

	public void setSite(String site)
	{
		this.site = site;
	}

	public boolean isLoaded()
	{
		return loaded;
	}

	public void setLoaded(boolean loaded)
	{
		this.loaded = loaded;
	}
}
