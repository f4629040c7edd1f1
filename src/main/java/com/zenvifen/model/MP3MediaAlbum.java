/*
 * Holds an album title and its list of MP3 groups, which is created on the first add.
 */
package com.zenvifen.model;

import java.util.ArrayList;

public class MP3MediaAlbum {

	public String getTitle() {
		return mTitle == null ? "" : mTitle;
	}

	public void setTitle(String theTitle) {
		mTitle = theTitle;
	}

	/**
	 * When no list exists yet, this returns a new empty list that is not stored, so items added to
	 * it are lost; use the add methods.
	 */
	public ArrayList<MP3MediaGroup> getMP3GroupsArray() {
		return mMP3GroupsArray == null ? new ArrayList<MP3MediaGroup>() : mMP3GroupsArray;
	}

	public MP3MediaGroup addMP3MediaGroup(MP3MediaGroup theMP3MediaGroup) {
		if ( mMP3GroupsArray == null ) {
			mMP3GroupsArray = new ArrayList<MP3MediaGroup>();
		}
		MP3MediaGroup mediaGroup = theMP3MediaGroup;
		// A null argument adds a new empty group and returns it.
		if ( mediaGroup == null ) {
			mediaGroup = new MP3MediaGroup();
		}
		mMP3GroupsArray.add(mediaGroup);
		return mediaGroup;
	}

	public void addMP3MediaGroups(ArrayList<MP3MediaGroup> theMP3MediaGroups) {
		if ( mMP3GroupsArray == null ) {
			mMP3GroupsArray = new ArrayList<MP3MediaGroup>();
		}
		mMP3GroupsArray.addAll(theMP3MediaGroups);
	}

	private String mTitle;
	private ArrayList<MP3MediaGroup> mMP3GroupsArray;

}
