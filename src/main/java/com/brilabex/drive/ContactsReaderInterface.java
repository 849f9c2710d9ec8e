/*
 * Declares a contact reader that can be reset, counted and read one entry at a time, with one
 * delimiter shared by all readers.
 */
package com.brilabex.drive;

abstract class ContactsReaderInterface
{
	private static final String CONTACTS_DELIMITER = "\uFFFF";
	
	abstract boolean Reset();
	abstract int GetCount();
	abstract String ReadNext();
	
	String delimiter() { return CONTACTS_DELIMITER; }
};
