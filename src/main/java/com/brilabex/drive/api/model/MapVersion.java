/*
 * An empty class with no fields or methods.
 */
package com.brilabex.drive.api.model;

public class MapVersion {
}
