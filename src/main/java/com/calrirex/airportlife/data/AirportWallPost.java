/*
 * Models one wall post on an airport, built from a JSON object returned by the service. It
 * resolves the airport by code through DatabaseFetcher and parses dates with Itinerary.formatter.
 * Reading and adding comments go through the shared AirportLifeService, together with the user
 * currently held by the login manager. Comment is an inner class holding one comment's text and
 * timestamps, parsed from JSON the same way.
 */
package com.calrirex.airportlife.data;

import android.database.Cursor;
import android.util.Log;

import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class AirportWallPost {
	
	protected int id;
	protected Airport airport;
	protected User owner;
	protected String post;
	protected String originalPost;
	protected Date createdDate;
	protected Date modifiedDate;
	
	/**
	 * Fields are read in order and errors are only logged: a missing key or bad date stops parsing
	 * at that point, leaving the later fields at their defaults, 0 or null.
	 */
	public AirportWallPost(JSONObject jsonObject) {
		try {
			this.id = jsonObject.getInt("id");
			this.airport = DatabaseFetcher.fetchAirportByCode(jsonObject.getString("airport_code"));
			// The owner is a partial User carrying only the id and username from the post.
			this.owner = new User();
			this.owner.setUserId(jsonObject.getInt("user_id"));
			this.owner.setUsername(jsonObject.getString("username"));
			this.post = jsonObject.getString("post");
			this.originalPost = jsonObject.getString("post_original");
			this.createdDate = Itinerary.formatter.parse(jsonObject.getString("created_date"));
			this.modifiedDate = Itinerary.formatter.parse(jsonObject.getString("modified_date"));
		}
		catch (Exception ex) {
			Log.e("AirportWallPost", "Error while creating post: " + ex);
		}
		
	}
	
	public AirportWallPost(Cursor cur) {
		
	}
	
	public int getId() {
		return id;
	}
	
	public void setId(int _id) {
		this.id = _id;
	}
	
	public Airport getAirport() {
		return airport;
	}
	
	public void setAirport(Airport _airport) {
		this.airport = _airport;
	}
	
	public User getOwner() {
		return owner;
	}
	
	public void setOwner(User _owner) {
		this.owner = _owner;
	}
	
	public String getPost() {
		return post;
	}
	
	public void setPost(String p) {
		post = p;
	}
	
	public String getOriginalPost() {
		return originalPost;
	}
	
	public void setOriginalPost(String p) {
		originalPost = p;
	}
	
	public Date getCreatedDate() {
		return createdDate;
	}
	
	public void setCreatedDate(Date d) {
		createdDate = d;
	}
	
	public Date getModifiedDate() {
		return modifiedDate;
	}
	
	public void setModifiedDate(Date d) {
		modifiedDate = d;
	}
	
	/**
	 * Returns null when the service throws; the current user is passed as the login manager
	 * returns it, which is null when nobody is logged in.
	 */
	public List<Comment> fetchComments() {
		List<Comment> comments = null;
		try {
			AirportLifeService srv = AirportLifeServiceFactory.createService();
			AirportLifeLoginManager loginManager = AirportLifeLoginManagerFactory.createLoginManager();
			comments = srv.fetchComments(this, loginManager.fetchCurrentUser());
		}
		catch (ServiceException ex) {
			Log.e("AirportWallPost", "Failed to fetch comments: " + ex);
			comments = null;
		}
		
		return comments;
	}
	
	/**
	 * Returns true unless the service throws a ServiceException.
	 */
	public boolean addComment(String comment) {
		boolean success = true;
		
		try {
			AirportLifeService srv = AirportLifeServiceFactory.createService();
			AirportLifeLoginManager loginManager = AirportLifeLoginManagerFactory.createLoginManager();
			
			srv.addComment(this, loginManager.fetchCurrentUser(), comment);
		}
		catch (ServiceException ex) {
			Log.e("AirportWallPost", "Failed to fetch comments: " + ex);
			success = false;
		}
		
		return success;
	}
	
	/**
	 * Not static, so each Comment must be created through an enclosing AirportWallPost instance.
	 */
	public class Comment {
		protected String content;
		protected Date createdDate;
		protected Date modifiedDate;
		
		/**
		 * Same partial-on-error behaviour as the post constructor: parsing stops at the first bad
		 * field and the rest stay null.
		 */
		public Comment(JSONObject jsonObject) {
			try {
				this.content = jsonObject.getString("comment");
				this.createdDate = Itinerary.formatter.parse(jsonObject.getString("created_date"));
				this.modifiedDate = Itinerary.formatter.parse(jsonObject.getString("modified_date"));
			}
			catch (Exception ex) {
				Log.e("AirportWallPost.Comment", "Error while creating comment: " + ex);
			}
		}
		
		public String getContent() {
			return content;
		}
		
		public void setContent(String c) {
			content = c;
		}
		
		public Date getCreatedDate() {
			return createdDate;
		}
		
		public void setCreatedDate(Date d) {
			createdDate = d;
		}
		
		public Date getModifiedDate() {
			return modifiedDate;
		}
		
		public void setModifiedDate(Date d) {
			modifiedDate = d;
		}
	}
}
