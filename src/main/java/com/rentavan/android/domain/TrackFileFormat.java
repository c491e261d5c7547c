/*
 * Lists the two track export formats, KML and GPX. Each has a file extension, a query fragment
 * that starts with '&' so it follows an existing query, and a MIME type. toString prints all three
 * inside brackets.
 */
package com.rentavan.android.domain;

public enum TrackFileFormat
{
	KML(".kml", "&filetype=kml&gGeoXml=true", "application/vnd.google-earth.kml+xml"),
	GPX(".gpx", "&filetype=gpxTrk", "application/gpx+xml");

	private String fileExtension;
	private String downloadParameter;
	private String mimeType;

	TrackFileFormat(String fileExtension, String downloadParameter, String mimeType)
	{
		this.fileExtension = fileExtension;
		this.downloadParameter = downloadParameter;
		this.mimeType = mimeType;
	}

	public String getFileExtension()
	{
		return this.fileExtension;
	}

	public String getDownloadParameter()
	{
		return this.downloadParameter;
	}

	public String getMimeType()
	{
		return this.mimeType;
	}

	@Override
  public String toString()
	{
		return String.format("[%s, %s, %s]", this.fileExtension, this.downloadParameter, this.mimeType);
	}
}
