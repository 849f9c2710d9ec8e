/*
 * Holds one address tied to a workmate id: a description, house number, street, postal code, city,
 * state, country and two integer position coordinates. The address type is fixed at 2 for every
 * instance. Last-update is written only through the package-private Builder.lastUpdate, because
 * neither constructor nor any setter sets it. The Builder starts from the workmate id and mutates
 * one shared instance, which build returns directly.
 */
package com.brilabex.drive.workmates;

public class WorkmateAddress {
	private int mWorkmateId;
	/**
	 * Fixed at 2 for every address. Nothing can change it, and getAddrType and toString report it.
	 */
	private final int mAddrType = 2;
	private int mLastUpdate;
	private String mDesc;
	private String mHouseNum;
	private String mStreet;
	private String mPostal;
	private String mCity;
	private String mCountry;
	private String mState;
	private int mPosX;
	private int mPosY;

	/**
	 * Used by Builder. The friendId value becomes the workmate id, and every other field stays
	 * null or 0.
	 */
	WorkmateAddress(int friendId) {
		this.mWorkmateId = friendId;
	}

	/**
	 * Sets every field except last-update, which stays 0, and the fixed address type.
	 */
	public WorkmateAddress(int workmateId, String desc, String houseNum,
			String street, String postal, String city, String country,
			String state, int posX, int posY) {
		this.mWorkmateId = workmateId;
		this.mDesc = desc;
		this.mHouseNum = houseNum;
		this.mStreet = street;
		this.mPostal = postal;
		this.mCity = city;
		this.mCountry = country;
		this.mState = state;
		this.mPosX = posX;
		this.mPosY = posY;
	}

	public int getWorkmateId() {
		return mWorkmateId;
	}

	public int getAddrType() {
		return mAddrType;
	}

	public int getLastUpdate() {
		return mLastUpdate;
	}

	public String getDesc() {
		return mDesc;
	}

	public String getHouseNum() {
		return mHouseNum;
	}

	public String getStreet() {
		return mStreet;
	}

	public String getPostal() {
		return mPostal;
	}

	public String getCity() {
		return mCity;
	}

	public String getCountry() {
		return mCountry;
	}

	public String getState() {
		return mState;
	}

	public int getPosX() {
		return mPosX;
	}

	public int getPosY() {
		return mPosY;
	}

	/**
	 * Each setter's parameter has the same name as its field, so the this prefix is needed for the
	 * value to reach the field rather than the parameter.
	 */
	public void setWorkmateId(int mWorkmateId) {
		this.mWorkmateId = mWorkmateId;
	}

	public void setDesc(String mDesc) {
		this.mDesc = mDesc;
	}

	public void setHouseNum(String mHouseNum) {
		this.mHouseNum = mHouseNum;
	}

	public void setStreet(String mStreet) {
		this.mStreet = mStreet;
	}

	public void setPostal(String mPostal) {
		this.mPostal = mPostal;
	}

	public void setCity(String mCity) {
		this.mCity = mCity;
	}

	public void setCountry(String mCountry) {
		this.mCountry = mCountry;
	}

	public void setState(String mState) {
		this.mState = mState;
	}

	public void setPosX(int mPosX) {
		this.mPosX = mPosX;
	}

	public void setPosY(int mPosY) {
		this.mPosY = mPosY;
	}

	@Override
	public String toString() {
		// Prints country last, after the two positions, instead of in field order.
		return "WorkmateAddress [mWorkmateId=" + mWorkmateId + ", mAddrType="
				+ mAddrType + ", mLastUpdate=" + mLastUpdate + ", mDesc="
				+ mDesc + ", mHouseNum=" + mHouseNum + ", mStreet=" + mStreet
				+ ", mPostal=" + mPostal + ", mCity=" + mCity + ", mState="
				+ mState + ", mPosX=" + mPosX + ", mPosY=" + mPosY
				+ ", mCountry=" + mCountry + "]";
	}

	public static class Builder {
		private final WorkmateAddress mInstance;

		public Builder(int workmateId) {
			mInstance = new WorkmateAddress(workmateId);
		}

		/**
		 * Returns the same instance on each call without checks, so later Builder calls still
		 * change it.
		 */
		public WorkmateAddress build() {
			return mInstance;
		}

		/**
		 * Package-private and the only shown writer of the last-update field.
		 */
		Builder lastUpdate(int lastUpdate) {
			mInstance.mLastUpdate = lastUpdate;
			return this;
		}

		public Builder desc(String desc) {
			mInstance.mDesc = desc;
			return this;
		}

		public Builder houseNum(String houseNum) {
			mInstance.mHouseNum = houseNum;
			return this;
		}

		public Builder street(String street) {
			mInstance.mStreet = street;
			return this;
		}

		public Builder postal(String postal) {
			mInstance.mPostal = postal;
			return this;
		}

		public Builder city(String city) {
			mInstance.mCity = city;
			return this;
		}

		public Builder country(String country) {
			mInstance.mCountry = country;
			return this;
		}

		public Builder state(String state) {
			mInstance.mState = state;
			return this;
		}

		public Builder posX(int posX) {
			mInstance.mPosX = posX;
			return this;
		}

		public Builder posY(int posY) {
			mInstance.mPosY = posY;
			return this;
		}
	}
}
