/*
 * Holds one collection's ID, name and display name, plus links to its parent and child collections
 * by ID. It only has getters and setters and does no checks, so any field stays null until it is
 * set.
 */
package za.co.lannelor.domain;

import java.util.ArrayList;

public class Collection {
	private String collectionId;
	private String collectionName;
	private String displayName;
	private String parentCollectionId;
	private ArrayList<String> subCollectionIds;
	
	public String getCollectionName() {
		return collectionName;
	}
	public void setCollectionName(String collectionName) {
		this.collectionName = collectionName;
	}
	public String getParentCollectionId() {
		return parentCollectionId;
	}
	public void setParentCollectionId(String parentCollectionId) {
		this.parentCollectionId = parentCollectionId;
	}
	/**
	 * Returns the stored list itself, so changes the caller makes to it change this object's
	 * state.
	 */
	public ArrayList<String> getSubCollectionIds() {
		return subCollectionIds;
	}
	public void setSubCollectionIds(ArrayList<String> subCollectionIds) {
		this.subCollectionIds = subCollectionIds;
	}
	public String getCollectionId() {
		return collectionId;
	}
	public void setCollectionId(String collectionId) {
		this.collectionId = collectionId;
	}
	public String getDisplayName() {
		return displayName;
	}
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	
}
