package za.co.lannelor.domain;

import za.co.lannelor.LannelorApplication;

/**
 * The owner of highlights, notes and bookmarks. Jackson writes it as {"id":N}.
 */
public class User {

	private int id;

	/**
	 * The signed-in user.
	 */
	public User() {
		// The id is read once, when constructed, so a User made before a sign-in or sign-out keeps
		// the id of that moment.
		this(LannelorApplication.getInstance().getUserManager().getUserId());
	}

	public User(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}
}
