/*
 * A single search result as text fields, which can be passed in Bundles through Parcelable. Sites
 * fill it through setters or the list constructor. The parcel writes and reads nine strings in one
 * fixed order; TorrentArrayAdapter shows name, size, seeders, leechers and age.
 */
package com.pelravia.torrentsearch;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Torrent implements Parcelable
{
	private String strName;
	private String strSize;
	private String strFiles;
	private String strAge;
	private String strSeed;
	private String strLeech;
	private String strDetailsUrl;
	private String strTorrentUrl;
	private String strMagnetUrl;

	public void setStrName(String strName) {
		this.strName = strName;
	}

	public void setStrSize(String strSize) {
		this.strSize = strSize;
	}

	public void setStrAge(String strAge) {
		this.strAge = strAge;
	}

	public void setStrSeed(String strSeed) {
		this.strSeed = strSeed;
	}

	public void setStrLeech(String strLeech) {
		this.strLeech = strLeech;
	}

	public Torrent(){}

	public String getStrDetailsUrl() {
		return strDetailsUrl;
	}

	public void setStrDetailsUrl(String details_url) {
		this.strDetailsUrl = details_url;
	}

	public String getStrName() {
		return strName;
	}

	public String getStrSize() {
		return strSize;
	}

	public String getStrAge() {
		return strAge;
	}

	public String getStrSeed() {
		return strSeed;
	}

	public String getStrLeech() {
		return strLeech;
	}

	public String getTorrentUrl() {
		return strTorrentUrl;
	}

	public String getMagnetUrl()
	{
		return strMagnetUrl;
	}

	public void setMagnetUrl(String magnet) {
		strMagnetUrl = magnet;
	}

	public void setTorrentUrl(String url) {
		strTorrentUrl = url;
	}

	/**
	 * Takes positions 0 to 5 as name, size, files, age, seeders and leechers; a shorter list
	 * throws IndexOutOfBoundsException, and the URLs stay null.
	 */
	public Torrent(ArrayList<String> stringarray)
	{
			strName = stringarray.get(0);
			strSize = stringarray.get(1);
			strFiles = stringarray.get(2);
			strAge = stringarray.get(3);
			strSeed = stringarray.get(4);
			strLeech = stringarray.get(5);
	}
	
	@Override
	public String toString()
	{
		// The URLs are left out of this text.
		return "Torrent: " + strName + "\nSize=" + strSize + "\nFiles=" + strFiles +  "\nAge=" + strAge +  "\nSeeders=" + strSeed + "\nLeechers=" + strLeech 	;	
	}


	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order here must match the Parcel constructor exactly, since fields are read back by
		// position, not by name.
		dest.writeString(strName);
		dest.writeString(strSize);
		dest.writeString(strFiles);
		dest.writeString(strAge);
		dest.writeString(strSeed);
		dest.writeString(strLeech);
		dest.writeString(strTorrentUrl);
		dest.writeString(strMagnetUrl);
		dest.writeString(strDetailsUrl);
	}

	/**
	 * Reads the fields in the same order writeToParcel wrote them; null strings come back as null.
	 */
	private Torrent(Parcel in)
	{
		strName = in.readString();
		strSize = in.readString();
		strFiles = in.readString();
		strAge = in.readString();
		strSeed = in.readString();
		strLeech = in.readString();
		strTorrentUrl = in.readString();
		strMagnetUrl = in.readString();
		strDetailsUrl = in.readString();

	}


	public static final Creator<Torrent> CREATOR = new Creator<Torrent>() {

		@Override
		public Torrent createFromParcel(Parcel source) {
			return new Torrent(source);
		}

		@Override
		public Torrent[] newArray(int size) {
			return new Torrent[size];
		}
	};

}
