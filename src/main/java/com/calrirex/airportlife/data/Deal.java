/*
 * Holds one travel deal as plain fields. Each field has a setter, and values are stored exactly as
 * given, with no checking or conversion.
 */
package com.calrirex.airportlife.data;

/**
 * One travel deal from the downloaded deals feed. Dates are kept as the feed's month/day/year
 * text.
 */
public class Deal {
	private long id;
	private String category;
	/**
	 * The dates stay text. Month/day/year text does not sort by date, so ordering or comparing
	 * deals needs the dates parsed first.
	 */
	private String startDate;
	private String endDate;
	private String title;
	/**
	 * Both URLs are stored as given; nothing here checks that they are well formed.
	 */
	private String imgUrl;
	private String detail;
	private String targetUrl;

	public void setId(long id) { this.id = id; }

	public void setCategory(String category) { this.category = category; }

	public String getStartDate() { return startDate; }
	public void setStartDate(String startDate) { this.startDate = startDate; }

	public String getEndDate() { return endDate; }
	public void setEndDate(String endDate) { this.endDate = endDate; }

	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }

	public String getImgUrl() { return imgUrl; }
	public void setImgUrl(String imgUrl) { this.imgUrl = imgUrl; }

	public String getDetail() { return detail; }
	public void setDetail(String detail) { this.detail = detail; }

	public String getTargetUrl() { return targetUrl; }
	public void setTargetUrl(String targetUrl) { this.targetUrl = targetUrl; }
}
