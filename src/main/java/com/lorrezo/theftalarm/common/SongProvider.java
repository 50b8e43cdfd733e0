/*
 * Holds one selectable sound: its display name and the path or URI used for playback and list
 * lookups.
 */
package com.lorrezo.theftalarm.common;

public class SongProvider {

	String songName, fullPath;
	
	
	
	public SongProvider(String songName, String fullPath) {
		this.songName = songName;
		this.fullPath = fullPath;
	}
	
	public String getSongName() {
		return songName;
	}
	
	public String getFullPath() {
		return fullPath;
	}
}
