/*
 * Holds one user's profile as mutable state: login and id, first and last name, country ISO code,
 * gender, birthday, avatar, locations, a personal message, and the twitter, share-pos and sync
 * values. An instance is made in one of two ways. The public constructor fills all fifteen fields
 * at once. The nested Builder starts from login and id and fills the rest by chained calls on one
 * shared instance. Fields that are never written stay null for strings and 0 for ints, and
 * toString lists all of them.
 */
package com.brilabex.drive.workmates;

public class User {
	private String mLogin;
	private String mWorkmateSync;
	private int mTwitter;
	private String mAvatar;
	private int mSharePos;
	private int mId;
	private String mLocations;
	private String mPersMsg;
	private String mFirstName;
	private String mLastName;
	private String mCountryIso;
	private int mGender;
	private String mBirthday;
	private String mMessageSync;
	private String mReceiveInfo;

	/**
	 * Arguments are positional and many share a type, so a swapped pair still compiles. The fifth
	 * argument is the share-pos value that getSharePos returns.
	 */
	public User(String login, String workmateSync, int twitter, String avatar,
			int sharePos, int id, String locations, String persMsg,
			String firstName, String lastName, String countryIso, int gender,
			String birthday, String messageSync, String receiveInfo) {
		this.mLogin = login;
		this.mWorkmateSync = workmateSync;
		this.mTwitter = twitter;
		this.mAvatar = avatar;
		this.mSharePos = sharePos;
		this.mId = id;
		this.mLocations = locations;
		this.mPersMsg = persMsg;
		this.mFirstName = firstName;
		this.mLastName = lastName;
		this.mCountryIso = countryIso;
		this.mGender = gender;
		this.mBirthday = birthday;
		this.mMessageSync = messageSync;
		this.mReceiveInfo = receiveInfo;
	}

	/**
	 * Package-private starting point for Builder. Only login and id are set, so every other string
	 * stays null and every int stays 0 until a Builder call or setter writes it.
	 */
	User(String login, int id) {
		this.mLogin = login;
		this.mId = id;
	}

	public String getLogin() {
		return mLogin;
	}

	public String getWorkmateSync() {
		return mWorkmateSync;
	}

	public int getTwitter() {
		return mTwitter;
	}

	public String getAvatar() {
		return mAvatar;
	}

	public int getId() {
		return mId;
	}

	public String getLocations() {
		return mLocations;
	}

	public String getPersMsg() {
		return mPersMsg;
	}

	public String getFirstName() {
		return mFirstName;
	}

	public String getLastName() {
		return mLastName;
	}

	public String getCountryIso() {
		return mCountryIso;
	}

	public int getGender() {
		return mGender;
	}

	public String getBirthday() {
		return mBirthday;
	}

	/**
	 * Reads the message-sync field. Its getter, setter and Builder method all use this spelling,
	 * so searching for the field name alone will not find them.
	 */
	public String getMessageSyng() {
		return mMessageSync;
	}

	public String getReceiveInfo() {
		return mReceiveInfo;
	}

	public void setLogin(String login) {
		mLogin = login;
	}

	public void setWorkmateSync(String workmateSync) {
		mWorkmateSync = workmateSync;
	}

	public void setTwitter(int twitter) {
		mTwitter = twitter;
	}

	public void setAvatar(String avatar) {
		mAvatar = avatar;
	}

	/**
	 * The parameter has the same name as the field, so the this prefix is what makes the
	 * assignment reach the field. Without it the value would be written back to the parameter and
	 * lost.
	 */
	public void setId(int mId) {
		this.mId = mId;
	}

	public void setLocations(String locations) {
		mLocations = locations;
	}

	public void setPersMsg(String persMsg) {
		mPersMsg = persMsg;
	}

	public void setFirstName(String firstName) {
		mFirstName = firstName;
	}

	public void setLastName(String lastName) {
		mLastName = lastName;
	}

	public void setCountryIso(String countryIso) {
		mCountryIso = countryIso;
	}

	public void setGender(int gender) {
		mGender = gender;
	}

	public void setBirthday(String birthday) {
		mBirthday = birthday;
	}

	public void setMessageSyng(String messageSync) {
		mMessageSync = messageSync;
	}

	public void setReceiveInfo(String receiveInfo) {
		mReceiveInfo = receiveInfo;
	}

	public int getSharePos() {
		return mSharePos;
	}

	public void setSharePos(int sharePos) {
		mSharePos = sharePos;
	}

	@Override
	public String toString() {
		// Prints every field in a fixed order, with unset strings shown as null and unset ints as
		// 0.
		return "User [mLogin=" + mLogin + ", mWorkmateSync=" + mWorkmateSync
				+ ", mTwitter=" + mTwitter + ", mAvatar=" + mAvatar
				+ ", mSharePos=" + mSharePos + ", mId=" + mId + ", mLocations="
				+ mLocations + ", mPersMsg=" + mPersMsg + ", mFirstName="
				+ mFirstName + ", mLastName=" + mLastName + ", mCountryIso="
				+ mCountryIso + ", mGender=" + mGender + ", mBirthday="
				+ mBirthday + ", mMessageSync=" + mMessageSync
				+ ", mReceiveInfo=" + mReceiveInfo + "]";
	}

	/**
	 * Has no method for login or id, because both come from its constructor; change them later
	 * through the User setters.
	 */
	public static class Builder {
		/**
		 * The single User that every chained call writes to, reaching its private fields directly
		 * as the nested class is allowed to.
		 */
		private final User mUser;

		public Builder(String login, int id) {
			mUser = new User(login, id);
		}

		/**
		 * Returns the same instance on each call without checking any field, so Builder calls made
		 * after build still change the User already returned.
		 */
		public User build() {
			return mUser;
		}

		public Builder workmateSync(String workmateSync) {
			mUser.mWorkmateSync = workmateSync;
			return this;
		}

		public Builder twitter(int twitter) {
			mUser.mTwitter = twitter;
			return this;
		}

		public Builder avatar(String avatar) {
			mUser.mAvatar = avatar;
			return this;
		}

		/**
		 * Sets the share-pos field, the fifth argument of the full constructor.
		 */
		public Builder sharePos(int sharePos) {
			mUser.mSharePos = sharePos;
			return this;
		}

		public Builder locations(String locations) {
			mUser.mLocations = locations;
			return this;
		}

		public Builder persMsg(String persMsg) {
			mUser.mPersMsg = persMsg;
			return this;
		}

		public Builder firstName(String firstName) {
			mUser.mFirstName = firstName;
			return this;
		}

		public Builder lastName(String lastName) {
			mUser.mLastName = lastName;
			return this;
		}

		public Builder countryIso(String countryIso) {
			mUser.mCountryIso = countryIso;
			return this;
		}

		public Builder gender(int gender) {
			mUser.mGender = gender;
			return this;
		}

		public Builder birthday(String birthday) {
			mUser.mBirthday = birthday;
			return this;
		}

		public Builder messageSyng(String messageSync) {
			mUser.mMessageSync = messageSync;
			return this;
		}

		public Builder receiveInfo(String receiveInfo) {
			mUser.mReceiveInfo = receiveInfo;
			return this;
		}
	}
}
