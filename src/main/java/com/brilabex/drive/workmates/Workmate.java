/*
 * Holds one workmate record: an id, a display name, the id of the user it belongs to, profile
 * fields, an avatar with a reload value, a sync value, a deleted flag and a map icon. Status is
 * fixed at 2 for every instance. Sync is written only by the package-private Builder.sync, because
 * neither constructor nor any setter sets it. The Builder begins from name, id and user id and
 * mutates one shared instance, which build hands out directly. Unset strings are null, unset ints
 * 0, and deleted starts false.
 */
package com.brilabex.drive.workmates;

public class Workmate {
	private int mId;
	private String mName;
	private int mUserId;
	/**
	 * Fixed at 2 for every instance. No constructor, setter or Builder method can change it, and
	 * getStatus and toString report it.
	 */
	private final int mStatus = 2;
	private String mPersMsg;
	private int mTwitter;
	private String mAvatar;
	private int mSync;
	private int mReloadAvatar;
	private String mFirstName;
	private String mLastName;
	private String mCountryIso;
	private int mGender;
	private String mBirthday;
	/**
	 * Starts false and changes only through the full constructor, setDeleted or Builder.deleted.
	 */
	private boolean mDeleted = false;
	private String mMapIcon;

	/**
	 * Used by Builder. It sets only id, name and user id, leaving strings null, ints 0 and the
	 * deleted flag false.
	 */
	Workmate(int id, String name, int userId) {
		this.mId = id;
		this.mName = name;
		this.mUserId = userId;
	}

	/**
	 * Sets every field except sync, which stays 0, and status, which is fixed. The reload argument
	 * goes to the reload-avatar field and map_icon to the map icon.
	 */
	public Workmate(int id, String name, int userId, String persMsg,
			int twitter, String avatar, int reload, String firstName,
			String lastName, String countryIso, int gender, String birthday,
			boolean deleted, String map_icon) {
		this.mId = id;
		this.mName = name;
		this.mUserId = userId;
		this.mPersMsg = persMsg;
		this.mTwitter = twitter;
		this.mAvatar = avatar;
		this.mReloadAvatar = reload;
		this.mFirstName = firstName;
		this.mLastName = lastName;
		this.mCountryIso = countryIso;
		this.mGender = gender;
		this.mBirthday = birthday;
		this.mDeleted = deleted;
		this.mMapIcon = map_icon;
	}

	public int getId() {
		return mId;
	}

	public void setId(int id) {
		mId = id;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public int getUserId() {
		return mUserId;
	}

	public void setUserId(int userId) {
		mUserId = userId;
	}

	public int getStatus() {
		return mStatus;
	}

	public String getPersMsg() {
		return mPersMsg;
	}

	public void setPersMsg(String persMsg) {
		this.mPersMsg = persMsg;
	}

	public int getTwitter() {
		return mTwitter;
	}

	public void setTwitter(int twitter) {
		this.mTwitter = twitter;
	}

	public String getAvatar() {
		return mAvatar;
	}

	public void setAvatar(String avatar) {
		this.mAvatar = avatar;
	}

	public int getSync() {
		return mSync;
	}

	public int getReloadAvatar() {
		return mReloadAvatar;
	}

	public void setReloadAvatar(int reloadAvatar) {
		this.mReloadAvatar = reloadAvatar;
	}

	public String getFirstName() {
		return mFirstName;
	}

	public void setFirstName(String firstName) {
		this.mFirstName = firstName;
	}

	public String getLastName() {
		return mLastName;
	}

	public void setLastName(String lastName) {
		this.mLastName = lastName;
	}

	public String getCountryIso() {
		return mCountryIso;
	}

	public void setCountryIso(String countryIso) {
		this.mCountryIso = countryIso;
	}

	public int getGender() {
		return mGender;
	}

	public void setGender(int gender) {
		this.mGender = gender;
	}

	public String getBirthday() {
		return mBirthday;
	}

	public void setBirthday(String birthday) {
		this.mBirthday = birthday;
	}

	public boolean isDeleted() {
		return mDeleted;
	}

	public void setDeleted(boolean deleted) {
		this.mDeleted = deleted;
	}

	public String getMapIcon() {
		return mMapIcon;
	}

	public void setMapIcon(String mapIcon) {
		this.mMapIcon = mapIcon;
	}

	@Override
	public String toString() {
		return "Workmate [mId=" + mId + ", mName=" + mName + ", mUserId="
				+ mUserId + ", mStatus=" + mStatus + ", mPersMsg=" + mPersMsg
				+ ", mTwitter=" + mTwitter + ", mAvatar=" + mAvatar
				+ ", mSync=" + mSync + ", mReloadAvatar=" + mReloadAvatar
				+ ", mFirstName=" + mFirstName + ", mLastName=" + mLastName
				+ ", mCountryIso=" + mCountryIso + ", mGender=" + mGender
				+ ", mBirthday=" + mBirthday + ", mDeleted=" + mDeleted
				+ ", mMapIcon=" + mMapIcon + "]";
	}

	public static class Builder {
		private final Workmate mFriend;

		/**
		 * Takes the name before the id, the reverse of the constructor, and swaps them when
		 * passing them on. For example, new Builder("a", 7, 3) gives id 7, name "a" and user id 3.
		 */
		public Builder(String name, int id, int userId) {
			mFriend = new Workmate(id, name, userId);
		}

		/**
		 * Returns the same mutable instance each time, with no checks on its fields.
		 */
		public Workmate build() {
			return mFriend;
		}

		public Builder twitter(int twitter) {
			mFriend.mTwitter = twitter;
			return this;
		}

		/**
		 * Package-private and the only shown writer of the sync field; the value passed as
		 * lastUpdate is stored as sync.
		 */
		Builder sync(int lastUpdate) {
			mFriend.mSync = lastUpdate;
			return this;
		}

		public Builder avatar(String avatar) {
			mFriend.mAvatar = avatar;
			return this;
		}

		public Builder reloadAvatar(int reloadAvatar) {
			mFriend.mReloadAvatar = reloadAvatar;
			return this;
		}

		public Builder persMsg(String persMsg) {
			mFriend.mPersMsg = persMsg;
			return this;
		}

		public Builder firstName(String firstName) {
			mFriend.mFirstName = firstName;
			return this;
		}

		public Builder lastName(String lastName) {
			mFriend.mLastName = lastName;
			return this;
		}

		public Builder countryIso(String countryIso) {
			mFriend.mCountryIso = countryIso;
			return this;
		}

		public Builder gender(int gender) {
			mFriend.mGender = gender;
			return this;
		}

		public Builder birthday(String birthday) {
			mFriend.mBirthday = birthday;
			return this;
		}

		public Builder deleted(boolean deleted) {
			mFriend.mDeleted = deleted;
			return this;
		}

		public Builder mapIcon(String mapIcon) {
			mFriend.mMapIcon = mapIcon;
			return this;
		}

	}

}
