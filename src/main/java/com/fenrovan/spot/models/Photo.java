/*
 * Holds the URLs of several renderings of one image, filled from JSON keys or setters, with a
 * title and description set only through setters. getVariant picks one URL by a case-insensitive
 * variant name, and isValid checks that all four URLs are non-empty, reporting through a
 * caller-supplied error list.
 */
package com.fenrovan.spot.models;

import com.fenrovan.models.ModelBase;

import java.util.List;

import org.json.JSONObject;

public class Photo implements ModelBase {

	private String title;
	private String description;
	private String imageUrl;
	private String thumbUrl;
	private String thumbLargeUrl;
	private String previewUrl;


	public Photo() {
		super();
	}
	
	/**
	 * Each of the four URL keys is read only if present, so absent keys leave their field null. If
	 * a getString fails, the exception is printed and any keys after it in this order stay unread.
	 */
	public Photo(JSONObject json) {
		super();

		if (json != null) {

			try {
				if (json.has("image_url")) {
					imageUrl = json.getString("image_url");
				}
				if (json.has("thumb_url")) {
					thumbUrl = json.getString("thumb_url");
				}
				if (json.has("thumb_large_url")) {
					thumbLargeUrl = json.getString("thumb_large_url");
				}
				if (json.has("preview_url")) {
					previewUrl = json.getString("preview_url");
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getImageUrl() {
		return imageUrl;
	}
	
	public void setImageUrl(String url) {
		this.imageUrl = url;
	}
	
	public String getThumbUrl() {
		return thumbUrl;
	}
	
	public void setThumbUrl(String url) {
		this.thumbUrl = url;
	}
	
	public String getThumbLargeUrl() {
		return thumbLargeUrl;
	}
	
	public void setThumbLargeUrl(String url) {
		this.thumbLargeUrl = url;		
	}
	
	public String getPreviewUrl() {
		return previewUrl;
	}
	
	public void setPreviewUrl(String url) {
		this.previewUrl = url;
	}
	
	/**
	 * A null, empty or "image" variant gives imageUrl; matching ignores case, so "THUMB" gives
	 * thumbUrl; any unknown name gives null.
	 */
	public String getVariant(String variant) {
		
		if (variant == null || variant.compareToIgnoreCase("") == 0 || variant.compareToIgnoreCase("image") == 0) {
			return imageUrl;
		}
		else if (variant.compareToIgnoreCase("thumb") == 0) {
			return thumbUrl;
		}
		else if (variant.compareToIgnoreCase("thumb_large") == 0) {
			return thumbLargeUrl;
		}
		else if (variant.compareToIgnoreCase("preview") == 0) {
			return previewUrl;			
		}
		return null;
	}
	
	/**
	 * Stops at the first null or empty URL, adds one message to errors, and returns whether the
	 * list is empty. The result depends on the whole list, so a list passed in with one earlier
	 * entry gives false even when every URL is present.
	 */
	public boolean isValid(List<String> errors) {

		if (imageUrl == null || imageUrl.length() == 0) {
			errors.add("One or more URLs in ClosedPhoto are invalid");
			return (errors.size() < 1);
		}
							
	    if (thumbUrl == null || thumbUrl.length() == 0) {
			errors.add("One or more URLs in ClosedPhoto are invalid");
		    return (errors.size() < 1);
	    }
	    				
	    if (thumbLargeUrl == null || thumbLargeUrl.length() == 0) {
			errors.add("One or more URLs in ClosedPhoto are invalid");
		    return (errors.size() < 1);
	    }
	    				
	    if (previewUrl == null || previewUrl.length() == 0) {
			errors.add("One or more URLs in ClosedPhoto are invalid");
		    return (errors.size() < 1);
	    }
	    		
		return (errors.size() < 1);
	}

}
